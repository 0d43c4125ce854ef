/*
 * A plain holder of public item attributes, filled in by other code, with no behaviour of its own;
 * each instance keeps the ScriptBridge given to its constructor.
 */
package unnamed;

public class ItemInfo {

    public int kind;
    public int x;
    public int y;
    public String name;
    public int width;
    public int height;
    public int damage;
    public int defense;
    public int speed;
    public int range;
    public int cost;
    public String description;
    public String icon;
    public String sound;
    public int level;
    public String category;
    public int count;
    private final ScriptBridge owner;

    public ItemInfo(ScriptBridge owner) {
        this.owner = owner;
    }
}
