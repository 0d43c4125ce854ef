package unnamed;

/**
 * One data table: rows of text columns, column 0 the id.
 */
public class ItemTable {

    /**
     * Every value stays text; callers parse the columns they need.
     */
    public String[][] rows;
}
