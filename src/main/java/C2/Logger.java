package C2;

/**
 * A message digest fed one byte at a time; getLength is its output size in bytes.
 */
public interface Logger {
    void write(byte b);

    int getLength();
}
