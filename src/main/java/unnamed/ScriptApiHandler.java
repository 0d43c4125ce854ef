/*
 * Runs script-to-script calls as a stack. loadMapScript and toScript suspend the calling
 * ScriptBridge, load the named script through Draw.loadScript, push a ScriptRequest holding both
 * and start the script's main. returnScript pops the newest request and reactivates its caller, so
 * nested calls unwind in reverse order. loadMapScript also records the path in lastScript.
 */
package unnamed;

import java.util.Vector;

public class ScriptApiHandler implements ApiCallback {
	public static String lastScript = "";
	public static Vector tempStack;

	public ScriptApiHandler() {
		// tempStack is static, so building another handler replaces the stack that all handlers
		// share.
		this.tempStack = new Vector();
	}

	/**
	 * Returns null on an empty stack, so an unmatched returnScript does nothing.
	 */
	public ScriptRequest pop() {
		int size = this.tempStack.size();
		if (size < 1) {
			return null;
		}

		ScriptRequest request = (ScriptRequest)this.tempStack.elementAt(size - 1);
		this.tempStack.removeElementAt(size - 1);
		return request;
	}

	public void push(ScriptRequest request) {
		if (request == null) {
			Game.log("addTemp() null");
		} else {
			this.tempStack.addElement(request);
		}
	}

	public void callApi(ScriptBridge bridge, String name) {
		System.out.println("temp callApi:" + name);
		// The script path is read from the bridge's next string argument, and the caller stays
		// inactive until a matching returnScript.
		if (name.equals("loadMapScript")) {
			String path = bridge.nextString();
			lastScript = path;
			bridge.setActive(false);
			ScriptRequest request = new ScriptRequest();
			request.caller = bridge;
			request.script = Draw.loadScript(path, request);
			// The request is pushed before main starts, so a returnScript issued by that script
			// pops this request.
			this.push(request);
			request.script.call("main");
		} else if (name.equals("toScript")) {
			String path = bridge.nextString();
			bridge.setActive(false);
			ScriptRequest request = new ScriptRequest();
			request.caller = bridge;
			request.script = Draw.loadScript(path, request);
			this.push(request);
			request.script.call("main");
		} else if (name.equals("returnScript")) {
			ScriptRequest request = this.pop();
			if (request != null) {
				request.caller.setActive(true);
			}
		}

	}
}
