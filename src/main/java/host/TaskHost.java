package host;

/**
 * The device profile a tone is played for (CompatUtils.prefetchIfPresent).
 */
public interface TaskHost {
}
