/*
 * Runs the compiled test scripts through ResourceManager and ScriptBridge, with a Recorder
 * registered under the name "test" collecting what each script passes to its commands, so each
 * test compares the recorded list with what it expects. Before each test the recorder is
 * registered, and the temp and label handlers are registered only if they are not there yet. Other
 * tests cover running out of handles, a missing script file logged to System.out, and the error
 * output of the external script compiler.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The scripts under src/test/scripts, compiled by the build, run through the real classes. */
public class ScriptTest {

    /** Records what the script says and serves the test commands. */
    static class Recorder implements ApiCallback {
        /**
         * Holds command arguments in the order the commands read them: say adds one entry and ask
         * adds three.
         */
        final List<Object> calls = new ArrayList<>();

        /**
         * Chooses by command name; any other name reads nothing and pushes no result.
         */
        public void callApi(ScriptBridge bridge, String name) {
            if (name.equals("say")) {
                calls.add(bridge.readString());
            } else if (name.equals("ask")) {
                // Java evaluates the three reads left to right, so they take the arguments as int,
                // string, boolean; the args test expects 7, "seven", true from them.
                calls.addAll(Arrays.asList(bridge.readInt(), bridge.readString(), bridge.readBoolean()));
                // 8 is the command's result; the args script then says "yes", its branch on this
                // result.
                bridge.pushInt(8);
            } else if (name.equals("pay")) {
                // pay makes the script inactive without pushing a result; the wait test later
                // pushes the result and reactivates the script itself.
                bridge.setActive(false);
            } else if (name.equals("stop")) {
                // stop hands false back to the script as its result.
                bridge.pushBoolean(false);
            }
        }
    }

    /**
     * JUnit 4 builds a new test instance for each test method, so each test starts with an empty
     * calls list.
     */
    Recorder recorder = new Recorder();

    /** The game registers temp and label when it runs (GameHarness may have started it). */
    @Before
    public void handlers() {
        ResourceManager manager = ResourceManager.getInstance();
        manager.register(recorder, "test");
        // test is registered on every run so this instance's recorder is used, while temp and
        // label are checked first so a handler already installed stays in place.
        if (manager.handlers.get("temp") == null) manager.register(new ScriptApiHandler(), "temp");
        if (manager.handlers.get("label") == null) manager.register(new LabelStore(), "label");
    }

    @After
    public void plain() {
        // useCompressed is static, and packedScriptsLoadThroughLoadCompressed sets it to true.
        Util.useCompressed = false;
    }

    /**
     * Opens the script with the recorder as its callback and calls the named function once,
     * returning the bridge so a test can check its state or handle.
     */
    ScriptBridge run(String path, String function) {
        ScriptBridge script = ResourceManager.getInstance().open(path, recorder);
        script.call(function);
        return script;
    }

    @Test
    public void commandGetsArgumentsInOrderAndScriptBranchesOnItsResult() {
        run("/test/args.s", "main");
        assertEquals(Arrays.asList(7, "seven", true, "yes"), recorder.calls);
    }

    @Test
    public void variablesLoopsFunctionsAndJoinedText() {
        run("/test/counter.s", "main");
        // One say call whose text joins a word with two numbers, 10 and 1.
        assertEquals(Arrays.asList("金钱10,1"), recorder.calls);
    }

    @Test
    public void inactiveScriptWaitsUntilSetActiveThenGetsThePushedResult() {
        ScriptBridge script = run("/test/wait.s", "main");
        // The handle is read before the script ends, since the finished script's slot in handles
        // is cleared.
        int handle = script.getHandleIndex();
        // After "before" the script stops at state 2, because pay made it inactive.
        ResourceManager.getInstance().updateAll();
        assertEquals(Arrays.asList("before"), recorder.calls);
        assertEquals(2, script.state);

        // As GameMenuScreen.updateNoteFlow does after sendSms: the result, then active again.
        script.pushBoolean(false);
        script.setActive(true);
        // One update resumes the script: it reads the pushed false, says "unpaid" and ends at
        // state 3.
        script.update();
        assertEquals(Arrays.asList("before", "unpaid"), recorder.calls);
        assertEquals(3, script.state);
        assertNull(ResourceManager.handles[handle]);
    }

    @Test
    public void toScriptRunsAnotherScriptAndReturnScriptGoesBack() {
        run("/test/caller.s", "main");
        // The callee says both of its lines before "back", so the called script runs to its end
        // before control returns to the caller.
        assertEquals(Arrays.asList("caller", "callee", "callee end", "back"), recorder.calls);
    }

    @Test
    public void labelsAndSaveLabelsThroughLabelStore() {
        // saveLabels is static and outlives this test, so entry 2 is saved here and put back in
        // finally.
        short saved = LabelStore.saveLabels[2];
        try {
            run("/test/labels.s", "main");
            assertEquals(7, LabelStore.getLabel(3));
            assertEquals(9, LabelStore.getSaveLabel(2));
            assertEquals(Arrays.asList("89"), recorder.calls);
        } finally {
            LabelStore.saveLabels[2] = saved;
        }
    }

    @Test
    public void badLabelIndexGivesMinusOneAndBoxLabelZero() {
        run("/test/badlabel.s", "main");
        // An out-of-range label index reads -1 and the box label reads 0, joined as "-1,0".
        assertEquals(Arrays.asList("-1,0"), recorder.calls);
    }

    @Test
    public void packedScriptsLoadThroughLoadCompressed() {
        Util.useCompressed = true;
        run("/test/args.s", "main");
        run("/top.s", "main");
        assertEquals(Arrays.asList(7, "seven", true, "yes", "top"), recorder.calls);
    }

    @Test
    public void openWithNoFreeHandleGivesNullAndFreesTheSlotItLoaded() {
        boolean[] used = ResourceManager.handleUsed;
        ResourceManager.handleUsed = new boolean[ResourceManager.handleCount];
        // Every handle is marked used, so open cannot get one.
        Arrays.fill(ResourceManager.handleUsed, true);
        try {
            assertNull(ResourceManager.getInstance().open("/test/counter.s", recorder));
        } finally {
            // The real array is put back even if the assertion fails, so later tests can open
            // scripts.
            ResourceManager.handleUsed = used;
        }
        // -1 shows the slot loaded for the script was released when open failed.
        assertEquals(-1, ResourceManager.findSlot("/test/counter.s"));
    }

    @Test
    public void missingScriptFileIsLoggedAndLeavesNoNames() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captured as UTF-8 because the logged message is in Chinese.
        System.setOut(new PrintStream(log, true, "UTF-8"));
        ScriptLoader loader = new ScriptLoader();
        try {
            loader.load("/test/missing.s");
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString("UTF-8").contains("脚本/test/missing.s没有找到"));
        // names stays null, so nothing from a script was kept.
        assertNull(loader.names);
    }

    @Test
    public void compileErrorNamesFileAndLine() throws Exception {
        Path root = Files.createTempDirectory("scripts");
        Files.write(root.resolve("bad.src"), "func main() {\n    say(\"a\")\n}\n".getBytes(StandardCharsets.UTF_8));
        // Starts the compiler as a separate java process from its source file, with stderr merged
        // so the error text is in the output.
        Process compiler = new ProcessBuilder("java", "src/build/ScriptCompiler.java", root.toString(), root.toString())
                .redirectErrorStream(true).start();
        // The "\\A" delimiter makes the scanner return the whole output as one token.
        String output = new Scanner(compiler.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(1, compiler.waitFor());
        assertEquals(root.resolve("bad.src") + ":3: ';' expected, found '}'", output.trim());
        assertFalse(new File(root.toFile(), "bad.s").exists());
    }
}
