/*
 * Reads a compiled script into arrays of names, named integer entries, label names, strings and
 * byte-chunk resources. The data comes either from a classpath resource or, when
 * Util.useCompressed is set, from an entry inside a .rc archive. Both paths parse the same layout,
 * where each section is an int count followed by that many records, read in a fixed order that
 * must match the file. After parsing, each name becomes the path /name.s and is passed to
 * ResourceManager.acquireSlot. newInstance then builds ScriptBridge objects from the loaded
 * values, and the lookup methods search resources and entries by name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class ScriptLoader {

    /**
     * A byte, so raising it past 127 wraps it to -128.
     */
    private byte counter = 0;
    public byte index;
    public byte mode;
    public String scriptPath;
    private InputStream stream;
    private DataInputStream dataStream;
    public String[] names;
    /**
     * One fresh CachedString is made per entry, so states and entries are allocated with the same
     * length.
     */
    public CachedString[] states;
    public ScriptEntry[] entries;
    /**
     * Read from the file between the entries and the label names, and copied into each bridge that
     * newInstance creates.
     */
    public int count;
    public String[] labelNames;
    public ResourceEntry[] resources;
    public String[] strings;

    public int getCounter() {
        return counter;
    }

    public void setCounter(int value) {
        counter = (byte)value;
    }

    public void decrementCounter() {
        counter--;
    }

    public void load(String path) {
        if (Util.useCompressed) {
            loadCompressed(path);
            return;
        }

        System.out.println(new StringBuffer().append("[script] ").append(path).toString());

        scriptPath = path;
        try {
            stream = getClass().getResourceAsStream(path);
            dataStream = new DataInputStream(stream);
            // When getResourceAsStream finds nothing, the message is logged and nothing is parsed
            // or acquired.
            if (stream == null) {
                Game.log(new StringBuffer().append("\u811a\u672c").append(path).append("\u6ca1\u6709\u627e\u5230").toString());
                return;
            }

            int nameCount = dataStream.readInt();
            names = new String[nameCount];
            for (int i = 0; i < nameCount; i++) {
                names[i] = dataStream.readUTF();
                System.out.println(names[i]);
            }

            int stateCount = dataStream.readInt();
            states = new CachedString[stateCount];
            entries = new ScriptEntry[stateCount];
            for (int i = 0; i < stateCount; i++) {
                states[i] = new CachedString();
                entries[i] = new ScriptEntry(this);
                entries[i].name = dataStream.readUTF();
                entries[i].value = dataStream.readInt();
            }

            count = dataStream.readInt();

            int labelCount = dataStream.readInt();
            labelNames = new String[labelCount];
            for (int i = 0; i < labelCount; i++) {
                labelNames[i] = dataStream.readUTF();
            }

            int stringCount = dataStream.readInt();
            strings = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                strings[i] = dataStream.readUTF();
            }

            int resourceCount = dataStream.readInt();
            resources = new ResourceEntry[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resources[i] = new ResourceEntry();
                resources[i].name = dataStream.readUTF();
                resources[i].id = dataStream.readInt();
                // Each resource is a name, an id, a chunk count and then, for each chunk, an int
                // length followed by that many bytes. Counts of 2 with lengths 3 and 0 therefore
                // give a ragged byte[][] with rows of 3 and 0 bytes.
                int chunkCount = dataStream.readInt();
                resources[i].chunks = new byte[chunkCount][];
                for (int chunk = 0; chunk < chunkCount; chunk++) {
                    int rowLength = dataStream.readInt();
                    resources[i].chunks[chunk] = new byte[rowLength];
                    for (int k = 0; k < rowLength; k++) {
                        resources[i].chunks[chunk][k] = dataStream.readByte();
                    }
                }
            }

            // The stream is closed and both references are cleared only after a full parse; an
            // exception jumps past this.
            stream.close();
            stream = null;
            dataStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This loop runs after a read error as well and requests one slot per script name, so the
        // name "intro" becomes "/intro.s".
        int length = names.length;
        for (int i = 0; i < length; i++) {
            ResourceManager.acquireSlot(new StringBuffer().append("/").append(names[i]).append(".s").toString());
        }
    }

    public void loadCompressed(String path) {
        scriptPath = path;
        ByteArrayInputStream byteStream = null;
        try {
            // The search starts at index 1 to step over a leading slash; a path with no further
            // slash, such as "/b", reads from "/ss.rc", and any other path uses "/" plus the first
            // split part plus ".rc".
            int slash = path.indexOf('/', 1);
            String resourceFile = null;
            if (slash == -1) {
                resourceFile = "/ss.rc";
            } else {
                String[] parts = Shapes.split(path, '/');
                resourceFile = new StringBuffer().append("/").append(parts[0]).append(".rc").toString();
            }

            ResourceLoader loader = null;
            // A failure to open the archive is swallowed, which leaves both loader and byteStream
            // null.
            try {
                loader = ResourceLoader.load(resourceFile);
            } catch (Exception e) {
                loader = null;
            }

            if (loader != null) {
                try {
                    byte[] bytes = loader.readEntry(path);
                    byteStream = new ByteArrayInputStream(bytes);
                } finally {
                    loader.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dataStream = new DataInputStream(byteStream);
        // With no bytes this message goes to System.out rather than Game.log, and nothing is
        // parsed or acquired.
        if (byteStream == null) {
            System.out.println(new StringBuffer().append("\u811a\u672c").append(path).append("\u6ca1\u6709\u627e\u5230").toString());
            return;
        }

        try {
            int nameCount = dataStream.readInt();
            names = new String[nameCount];
            for (int i = 0; i < nameCount; i++) {
                names[i] = dataStream.readUTF();
            }

            int stateCount = dataStream.readInt();
            states = new CachedString[stateCount];
            entries = new ScriptEntry[stateCount];
            for (int i = 0; i < stateCount; i++) {
                states[i] = new CachedString();
                entries[i] = new ScriptEntry(this);
                entries[i].name = dataStream.readUTF();
                entries[i].value = dataStream.readInt();
            }

            count = dataStream.readInt();

            int labelCount = dataStream.readInt();
            labelNames = new String[labelCount];
            for (int i = 0; i < labelCount; i++) {
                labelNames[i] = dataStream.readUTF();
            }

            int stringCount = dataStream.readInt();
            strings = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                strings[i] = dataStream.readUTF();
            }

            int resourceCount = dataStream.readInt();
            resources = new ResourceEntry[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resources[i] = new ResourceEntry();
                resources[i].name = dataStream.readUTF();
                resources[i].id = dataStream.readInt();
                int chunkCount = dataStream.readInt();
                resources[i].chunks = new byte[chunkCount][];
                for (int chunk = 0; chunk < chunkCount; chunk++) {
                    int rowLength = dataStream.readInt();
                    resources[i].chunks[chunk] = new byte[rowLength];
                    for (int k = 0; k < rowLength; k++) {
                        resources[i].chunks[chunk][k] = dataStream.readByte();
                    }
                }
            }

            // A ByteArrayInputStream holds no outside resource, so the references are only cleared
            // here.
            dataStream = null;
            byteStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        int length = names.length;
        for (int i = 0; i < length; i++) {
            ResourceManager.acquireSlot(new StringBuffer().append("/").append(names[i]).append(".s").toString());
        }
    }

    /**
     * When increment is set, counter records one more created bridge; only scriptPath, mode and
     * count are copied from this loader.
     */
    public ScriptBridge newInstance(ApiCallback callback, boolean increment) {
        if (increment) counter++;
        ScriptBridge bridge = new ScriptBridge(callback);
        bridge.scriptPath = scriptPath;
        bridge.mode = mode;
        bridge.count = count;
        return bridge;
    }

    /**
     * A linear search in which the first resource with a matching name wins; -1 means no match.
     */
    public int indexOfResource(String name) {
        int length = resources.length;
        for (int i = 0; i < length; i++) {
            if (resources[i].name.equals(name)) return i;
        }
        return -1;
    }

    /**
     * Returns the stored value, not the position; the first entry with this name wins, and -1
     * comes back when no entry matches.
     */
    public int lookupEntryValue(String name) {
        int length = entries.length;
        for (int i = 0; i < length; i++) {
            if (entries[i].name.equals(name)) return entries[i].value;
        }
        return -1;
    }
}
