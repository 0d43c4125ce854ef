package unnamed;

/**
 * A named resource of a loaded script, held as byte chunks.
 */
public class ResourceEntry {

    public String name;
    public int id;
    /**
     * A function's instructions are chunks[0].
     */
    public byte[][] chunks;
}
