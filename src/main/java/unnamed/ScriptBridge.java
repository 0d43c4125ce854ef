package unnamed;

/**
 * One running instance of a loaded script.
 */
public class ScriptBridge {

    public byte state;
    public ApiCallback callback;
    public String scriptPath;
    public byte mode;
    public int count;
    private int handleIndex;
    private int slotIndex;

    public ScriptBridge(ApiCallback callback) {
        this.callback = callback;
    }

    public int getHandleIndex() {
        return handleIndex;
    }

    public void setHandleIndex(int index) {
        handleIndex = index;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public void setSlotIndex(int index) {
        slotIndex = index;
    }

    public void call(String name) {}

    public void update() {}

    public void setActive(boolean active) {}

    public int readInt() {
        return 0;
    }

    public String readString() {
        return "";
    }

    public boolean readBoolean() {
        return false;
    }

    public String nextString() {
        return readString();
    }

    public int popInt() {
        return 0;
    }

    public void pushInt(int value) {}

    public void pushBoolean(boolean value) {}

    public void pushString(String value) {}
}
