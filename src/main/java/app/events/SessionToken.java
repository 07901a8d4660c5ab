package app.events;

// A token the server hands out (session_token, jwt_credential) and its lifetime in seconds.
public final class SessionToken {

    public final String token;
    public final int expiresInSeconds;

    public SessionToken(String token, int expiresInSeconds) {
        this.token = token;
        this.expiresInSeconds = expiresInSeconds;
    }
}
