package playback;

// The outcome of decrypting one frame: dropped, or the Opus bytes in data.
public final class FrameResult {

    public final boolean dropped;
    public final Object data;

    public FrameResult(boolean dropped, Object data) {
        this.dropped = dropped;
        this.data = data;
    }
}
