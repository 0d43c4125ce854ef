package unnamed;

/**
 * Reads entries out of a packed .rc resource file.
 */
public class ResourceLoader {

    public static ResourceLoader load(String path) {
        return null;
    }

    public byte[] readEntry(String name) {
        return null;
    }

    public void close() {}
}
