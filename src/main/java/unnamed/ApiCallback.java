package unnamed;

/**
 * Serves the commands a script calls.
 */
public interface ApiCallback {

    /**
     * The command reads its arguments from the bridge and pushes its result back there.
     */
    void callApi(ScriptBridge bridge, String name);
}
