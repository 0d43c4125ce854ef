package unnamed;

/**
 * A named entry of a loaded script: a function's start or a variable's initial value.
 */
public class ScriptEntry {

    public String name;
    /**
     * For a variable, LOAD and STORE read and write its int here.
     */
    public int value;
    public ScriptLoader owner;

    public ScriptEntry(ScriptLoader owner) {
        this.owner = owner;
    }
}
