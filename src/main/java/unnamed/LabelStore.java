/*
 * Keeps three static tables that script code reads and writes by index: 200 byte box labels, 200
 * short labels and 50 short save labels. Each getter and setter compares the index with the table
 * length, and on an index that is too large it logs and then returns -1 (0 for box labels) or
 * drops the write. callApi maps a script call name to one of these methods, takes the arguments
 * from the bridge and pushes any result back. resetLabels replaces the box and label tables but
 * leaves save labels as they are.
 */
package unnamed;

public class LabelStore implements ApiCallback {

    public static boolean dirty = false;

    public static byte[] boxLabels = new byte[200];

    public static short[] labels = new short[200];

    public static short[] saveLabels = new short[50];

    /**
     * New arrays are all zero, so every box label and label reads 0 after a reset.
     */
    public static void resetLabels() {
        boxLabels = new byte[200];
        labels = new short[200];
    }

    public static int getLabel(int index) {
        if (index >= labels.length) {
            Game.log(new StringBuffer().append("getLabel wrong:").append(index).append(" >=").append(labels.length).toString());
            return -1;
        }
        return labels[index];
    }

    public static void setLabel(int index, int value) {
        if (index >= labels.length) {
            Game.log(new StringBuffer().append("setLabel wrong:").append(index).append(" >=").append(labels.length).toString());
            return;
        }
        // The value is narrowed to a short, so 40000 is stored and read back as -25536.
        labels[index] = (short)value;
    }

    public static int getSaveLabel(int index) {
        if (index >= saveLabels.length) {
            Game.log(new StringBuffer().append("getSaveLabel wrong:").append(index).append(" >=").append(saveLabels.length).toString());
            return -1;
        }
        return saveLabels[index];
    }

    public static void setSaveLabel(int index, int value) {
        if (index >= saveLabels.length) {
            Game.log(new StringBuffer().append("setSaveLabel wrong:").append(index).append(" >=").append(saveLabels.length).toString());
            return;
        }
        saveLabels[index] = (short)value;
    }

    public static int getBoxLabel(int index) {
        if (index >= boxLabels.length) {
            Game.log(new StringBuffer().append("getBoxLabel wrong:").append(index).append(" >=").append(boxLabels.length).toString());
            return 0;
        }
        return boxLabels[index];
    }

    public static void setBoxLabel(int index, int value) {
        if (index >= boxLabels.length) {
            Game.log(new StringBuffer().append("openBox wrong:").append(index).append(" >=").append(boxLabels.length).toString());
            return;
        }
        // The value is narrowed to a byte, so 300 is stored as 44.
        boxLabels[index] = (byte)value;
    }

    public void callApi(ScriptBridge bridge, String name) {
        if (name.equals("getBoxLabel")) {
            bridge.pushInt(getBoxLabel(bridge.popInt()));
        } else if (name.equals("getLabel")) {
            int index = bridge.popInt();
            bridge.pushInt(getLabel(index));
            // The label is read a second time here only to print it next to its index.
            System.out.println(new StringBuffer().append(index).append(" getLabel  ").append(getLabel(index)).toString());
        } else if (name.equals("setLabel")) {
            // The value comes off the bridge before the index, so a script must supply the index
            // first and the value second.
            int value = bridge.popInt();
            int index = bridge.popInt();
            setLabel(index, value);
        } else if (name.equals("getSaveLabel")) {
            bridge.pushInt(getSaveLabel(bridge.popInt()));
        } else if (name.equals("setSaveLabel")) {
            int value = bridge.popInt();
            int index = bridge.popInt();
            setSaveLabel(index, value);
            // Only save-label writes are followed by GameWorld.flush().
            GameWorld.flush();
        } else if (name.equals("setBoxLabel")) {
            int value = bridge.popInt();
            int index = bridge.popInt();
            setBoxLabel(index, value);
        }
    }
}
