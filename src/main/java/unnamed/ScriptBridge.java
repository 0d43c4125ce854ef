package unnamed;

/**
 * One running instance of a loaded script. The code lives in its slot's loader: one function per
 * resource, its instructions in chunks[0] (the instruction set is described in
 * src/build/ScriptCompiler.java). State is 2 while a call runs or waits and 3 once it has ended.
 */
public class ScriptBridge {

    /**
     * Each op is one byte. INT takes a 4-byte int; STR, LOAD, STORE, CALL, JMP and JZ take a
     * 2-byte index or offset. CMD takes two shorts and an argument count byte; ADD to GE use the
     * top two values.
     */
    static final int INT = 1, STR = 2, LOAD = 3, STORE = 4, POP = 5, CMD = 6, CALL = 7, RET = 8,
            JMP = 9, JZ = 10, ADD = 11, SUB = 12, EQ = 13, NE = 14, LT = 15, GT = 16, LE = 17, GE = 18,
            NOT = 19, END = 20;

    public byte state;
    public ApiCallback callback;
    public String scriptPath;
    public byte mode;
    public int count;
    private int handleIndex;
    private int slotIndex;

    private ScriptLoader loader;
    private boolean active;
    private boolean releaseAtEnd;
    /** The value stack: a string where texts holds one, an int otherwise. */
    private int[] ints = new int[64];
    private String[] texts = new String[64];
    private int top;
    /** The running function's code and position, and those of the functions that called it. */
    private byte[] code;
    private int pc;
    private byte[][] callerCode = new byte[16][];
    private int[] callerPc = new int[16];
    private int depth;
    /** The running command's arguments are ints/texts[argStart..argEnd); readX takes from the front. */
    private int argStart;
    private int argEnd;
    /** The running command's result, pushed when the script goes on after it. */
    private int resultInt;
    private String resultText;
    private boolean waiting;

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

    /**
     * Runs the named function until it ends or a command makes the script inactive. When main
     * ends, the instance is released from the pool.
     */
    public void call(String name) {
        // The loader is taken from the slot on every call, so the slot's current loader is the one
        // run.
        loader = ResourceManager.slots[slotIndex];
        int function = loader.indexOfResource(name);
        if (function < 0) {
            Game.log(new StringBuffer().append(scriptPath).append(" has no function ").append(name).toString());
            return;
        }
        code = loader.resources[function].chunks[0];
        pc = 0;
        // Depth 1 is the called function. A RET at this depth brings depth to 0 and ends the run.
        depth = 1;
        top = 0;
        waiting = false;
        active = true;
        state = 2;
        // Only a call to main releases the instance when it ends.
        releaseAtEnd = name.equals("main");
        run();
    }

    /** Goes on after the command the script waited on, once it has been set active. */
    public void update() {
        // Does nothing unless the script stopped on a command and has been set active again. The
        // command's result is then pushed as if it had returned at once.
        if (waiting && active) {
            waiting = false;
            push(resultInt, resultText);
            run();
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    private void run() {
        while (depth > 0) {
            int op = code[pc++];
            switch (op) {
                case INT:
                    push(readCodeInt(), null);
                    break;
                case STR:
                    push(0, loader.strings[readCodeShort()]);
                    break;
                case LOAD: {
                    int index = readCodeShort();
                    CachedString cell = loader.states[index];
                    // A variable whose CachedString is in state 2 loads as that string; otherwise
                    // it loads as the int in its entry.
                    push(loader.entries[index].value, cell.state == 2 ? cell.stringValue : null);
                    break;
                }
                case STORE: {
                    // An int lives in the entry's value, a string in its CachedString.
                    int index = readCodeShort();
                    top--;
                    loader.entries[index].value = ints[top];
                    loader.states[index].stringValue = texts[top];
                    // State 2 marks a string. Storing an int sets 0, so a later LOAD reads it back
                    // as an int.
                    loader.states[index].state = (byte)(texts[top] != null ? 2 : 0);
                    break;
                }
                case POP:
                    top--;
                    break;
                case CMD: {
                    int handler = readCodeShort();
                    String name = loader.strings[readCodeShort()];
                    argEnd = top;
                    // The count byte is unsigned. The top count values are the arguments, and they
                    // are taken off the stack before the command runs.
                    top -= code[pc++] & 0xff;
                    argStart = top;
                    // A command that sets no result gives int 0.
                    resultInt = 0;
                    resultText = null;
                    // A negative handler goes to this instance's callback. Otherwise the string at
                    // that index names the handler the ResourceManager dispatches to.
                    if (handler < 0) {
                        callback.callApi(this, name);
                    } else {
                        ResourceManager.getInstance().dispatch(this, loader.strings[handler], name);
                    }
                    // A command that sets the script inactive suspends it here. update pushes the
                    // result and resumes at the next op once it is active again.
                    if (!active) {
                        waiting = true;
                        return;
                    }
                    push(resultInt, resultText);
                    break;
                }
                case CALL: {
                    int function = readCodeShort();
                    // Callers are saved at the depth before the increment, from 1 up, so the 16
                    // slots hold 15 nested calls.
                    callerCode[depth] = code;
                    callerPc[depth] = pc;
                    depth++;
                    code = loader.resources[function].chunks[0];
                    pc = 0;
                    break;
                }
                case RET:
                    // The returned value stays on the stack for the caller.
                    depth--;
                    // At depth 1 this ends the run, since the loop stops at depth 0.
                    code = callerCode[depth];
                    pc = callerPc[depth];
                    break;
                case END:
                    // Ends the whole run at any depth, dropping all callers.
                    depth = 0;
                    break;
                case JMP:
                    // Targets are offsets in the running function's code.
                    pc = readCodeShort();
                    break;
                case JZ: {
                    int target = readCodeShort();
                    // Only the int half is tested, so a string pushed by STR (int 0) takes the
                    // jump.
                    if (ints[--top] == 0) pc = target;
                    break;
                }
                case NOT:
                    ints[top - 1] = ints[top - 1] == 0 ? 1 : 0;
                    // The result is always an int.
                    texts[top - 1] = null;
                    break;
                default: {
                    // Pops both operands; a is the one pushed first.
                    top -= 2;
                    int a = ints[top];
                    int b = ints[top + 1];
                    // If either side is a string, ADD joins the texts and EQ and NE compare them.
                    // An int side turns into its digits, so "a" + 1 gives "a1" and 1 == "1" is
                    // true.
                    boolean text = texts[top] != null || texts[top + 1] != null;
                    if (op == ADD) {
                        push(a + b, text ? new StringBuffer().append(textAt(top)).append(textAt(top + 1)).toString() : null);
                    } else if (op == SUB) {
                        // SUB and the ordering compares use only the int parts.
                        push(a - b, null);
                    } else {
                        boolean result;
                        if (op == EQ) {
                            result = text ? textAt(top).equals(textAt(top + 1)) : a == b;
                        } else if (op == NE) {
                            result = text ? !textAt(top).equals(textAt(top + 1)) : a != b;
                        } else if (op == LT) {
                            result = a < b;
                        } else if (op == GT) {
                            result = a > b;
                        } else if (op == LE) {
                            result = a <= b;
                        } else {
                            result = a >= b;
                        }
                        push(result ? 1 : 0, null);
                    }
                    break;
                }
            }
        }
        // The stack is emptied and state 3 set before the release, so a released instance reads as
        // ended.
        top = 0;
        state = 3;
        if (releaseAtEnd) {
            ResourceManager.release(this, false);
        }
    }

    private void push(int value, String text) {
        ints[top] = value;
        texts[top] = text;
        top++;
    }

    private String textAt(int index) {
        return texts[index] != null ? texts[index] : String.valueOf(ints[index]);
    }

    private int readCodeShort() {
        pc += 2;
        // Big-endian and signed: the bytes 0xFF 0xFE give -2.
        return (short)((code[pc - 2] << 8) | (code[pc - 1] & 0xff));
    }

    private int readCodeInt() {
        int high = readCodeShort();
        // The low half is masked so its sign does not spill over: 0x0001 then 0xFFFF gives
        // 0x0001FFFF.
        return (high << 16) | (readCodeShort() & 0xffff);
    }

    public int readInt() {
        // Arguments are read in the order they were pushed.
        return ints[argStart++];
    }

    public String readString() {
        // An int argument reads as its decimal digits.
        return textAt(argStart++);
    }

    public boolean readBoolean() {
        return ints[argStart++] != 0;
    }

    public String nextString() {
        return readString();
    }

    /** Takes the last argument that is left. */
    public int popInt() {
        return ints[--argEnd];
    }

    public void pushInt(int value) {
        // Only the last result set is pushed, either when the command returns or when update
        // resumes it.
        resultInt = value;
        resultText = null;
    }

    public void pushBoolean(boolean value) {
        pushInt(value ? 1 : 0);
    }

    public void pushString(String value) {
        // A string result carries int 0.
        resultInt = 0;
        resultText = value;
    }
}
