package unnamed;

public class TreeNode {

    TreeNode[] requires;
    TreeNode[] leadsTo;

    public byte skillId;
    public byte type;
    public byte progress;
    public String label;
    public String hint;
    public byte cellIndex;
    public byte levelRequired = 1;

    /**
     * progress is a byte, so a large step can wrap around. The skill id is only replaced once
     * progress is above 3.
     */
    public void advance(int step) {
        progress += (byte)step;
        if (progress > 3) {
            // The new id is field 16 of the split skill record for the current id.
            skillId = (byte)Integer.parseInt(SkillData.getRow(skillId)[16]);
        }
    }

    public void setRequires(TreeNode[] requires) {
        this.requires = requires;
    }

    public void setLeadsTo(TreeNode[] leadsTo) {
        this.leadsTo = leadsTo;
    }
}
