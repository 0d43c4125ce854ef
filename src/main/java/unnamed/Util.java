package unnamed;

/**
 * One global switch. It starts false, so plain .s files are read.
 */
public class Util {

    /** Scripts are read from packed .rc files instead of plain .s files when set. */
    public static boolean useCompressed = false;
}
