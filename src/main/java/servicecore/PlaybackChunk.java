package servicecore;

// Decoded PCM for the playback thread; track picks the AudioTrack.
public final class PlaybackChunk {

    public final int track;
    public final byte[] samples;

    public PlaybackChunk(int track, byte[] samples) {
        this.track = track;
        this.samples = samples;
    }
}
