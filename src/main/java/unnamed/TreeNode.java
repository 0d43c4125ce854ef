package unnamed;

public class TreeNode {

    TreeNode[] linksA;
    TreeNode[] linksB;

    public byte level;
    public byte type;
    public byte progress;
    public String label;
    public String hint;
    public byte flags;
    public byte weight = 1;

    /**
     * progress is a byte, so a large step can wrap around. The level is only replaced once
     * progress is above 3.
     */
    public void advance(int step) {
        progress += (byte)step;
        if (progress > 3) {
            // The new level is field 16 of the split skill record for the current level.
            level = (byte)Integer.parseInt(SkillData.getRow(level)[16]);
        }
    }

    public void setLinksA(TreeNode[] linksA) {
        this.linksA = linksA;
    }

    public void setLinksB(TreeNode[] linksB) {
        this.linksB = linksB;
    }
}
