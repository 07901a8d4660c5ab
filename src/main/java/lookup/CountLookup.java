package lookup;

/**
 * Gives a count for a key; CompatUtils.prefetchIfPresent plays a tone only for a count above 0.
 */
public interface CountLookup {
    int countFor(String key);
}
