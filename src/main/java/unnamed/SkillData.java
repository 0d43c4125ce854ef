package unnamed;

/**
 * The skill table and the skill icons.
 */
public class SkillData {

    public static Portrait icons;

    static ItemTable table;

    /**
     * The row of /gamedb/skill.db whose column 0 is id; the table is loaded on first call.
     */
    public static String[] getRow(int id) {
        if (table == null)
            table = Shapes.loadTable("/gamedb/skill.db");
        // The id is matched as its decimal text, so 7 finds the row whose id is "7".
        return Shapes.findRow(table, new StringBuffer().append("").append(id).toString());
    }
}
