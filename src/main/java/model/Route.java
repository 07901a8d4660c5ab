package model;

// Where a voice frame is addressed: a talkgroup id, or a 16-digit DNI (tgid -1).
public final class Route {

    public final int tgid;
    public final String dni;

    public Route(int tgid, String dni) {
        this.tgid = tgid;
        this.dni = dni;
    }

    public String routeKey() {
        return dni != null ? "P:" + dni : "G:" + tgid;
    }

    public int priority() {
        return dni != null ? 1 : 2;
    }
}
