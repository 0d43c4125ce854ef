package unnamed;

/**
 * The callback of a script started by another one: its commands reach what the caller's would.
 */
public class ScriptRequest implements ApiCallback {

    public ScriptBridge script;
    public ScriptBridge caller;

    public void callApi(ScriptBridge bridge, String name) {
        // Forwards to the caller's callback with the started script as the bridge, so results go
        // back to the started script.
        caller.callback.callApi(bridge, name);
    }
}
