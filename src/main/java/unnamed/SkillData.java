package unnamed;

/**
 * The skill table and the skill icons.
 */
public class SkillData {

    public static Portrait icons;

    public static String[] getRow(int id) {
        return null;
    }
}
