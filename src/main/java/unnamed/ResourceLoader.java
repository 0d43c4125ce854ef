package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads entries out of a packed .rc resource file: an int entry count, then for each entry its
 * path (UTF), an int length and that many bytes.
 */
public class ResourceLoader {

    private DataInputStream in;

    /** Returns null when the file is missing. */
    public static ResourceLoader load(String path) {
        InputStream stream = ResourceLoader.class.getResourceAsStream(path);
        if (stream == null) return null;
        ResourceLoader loader = new ResourceLoader();
        loader.in = new DataInputStream(stream);
        return loader;
    }

    /** Returns the bytes of the named entry, or null when the pack does not hold it. */
    public byte[] readEntry(String name) throws IOException {
        // Reads from where the stream stands. Entries before the named one are read and dropped,
        // so the stream ends just past the match or at the end.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String entry = in.readUTF();
            // The length comes before the bytes, so an entry that does not match is still read in
            // full to reach the next one.
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            if (entry.equals(name)) return bytes;
        }
        return null;
    }

    public void close() throws IOException {
        in.close();
    }
}
