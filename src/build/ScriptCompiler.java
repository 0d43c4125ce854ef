/*
 * Build-time compiler of the game's scripts: every *.src file (UTF-8) under a source root becomes
 * a .s file at the same relative path under the output directory (npc/talisman.src ->
 * npc/talisman.s), in the layout ScriptLoader.load reads. With the third argument "pack" it also
 * writes the .rc packs ScriptLoader.loadCompressed reads.
 *
 *   java src/build/ScriptCompiler.java <source root> <output dir> [pack]
 *
 * A compile error prints "file:line: message" and exits with status 1, which fails the build.
 *
 * LANGUAGE
 *
 *   script    = { global | function }
 *   global    = "var" NAME [ "=" [ "-" ] NUMBER | "true" | "false" ] ";"
 *   function  = "func" NAME "(" ")" block
 *   block     = "{" { statement } "}"
 *   statement = NAME "=" expr ";"
 *             | "if" "(" expr ")" block [ "else" ( block | if-statement ) ]
 *             | "while" "(" expr ")" block
 *             | "return" [ expr ] ";"
 *             | "end" ";"
 *             | expr ";"
 *   expr      = and { "||" and }
 *   and       = compare { "&&" compare }
 *   compare   = sum [ ( "==" | "!=" | "<" | ">" | "<=" | ">=" ) sum ]
 *   sum       = unary { ( "+" | "-" ) unary }
 *   unary     = ( "!" | "-" ) unary | primary
 *   primary   = NUMBER | STRING | "true" | "false" | NAME | call | "(" expr ")"
 *   call      = [ HANDLER "." ] NAME "(" [ expr { "," expr } ] ")"
 *
 * Values are ints or strings; true and false are 1 and 0, a condition is true when not 0.
 * Variables are the script's globals: declared with var at the top (initial value an int, 0 when
 * left out), kept while the script is loaded, they may hold an int or a string. "+" joins when
 * either side is a string ("金钱" + n), == and != compare strings by their text, < > <= >= ints.
 * && and || stop early. Strings are in double quotes; \" \\ and \n are escapes, any other
 * backslash stays (so "\1" keeps MessageBox2's colour marker). Comments run from // to the end of
 * the line.
 *
 * A call NAME(...) without a handler runs the script's own function of that name (it takes no
 * arguments) or, when the script has none, sends the command NAME to the instance's callback;
 * HANDLER.NAME(...) sends it to the handler registered under that name ("temp", "label",
 * "game"). The command reads the arguments in the order given, and what it pushes back is the
 * value of the call (0 when it pushes nothing), also when it makes the script wait. A function
 * returns the value of return (0 without one); end stops the running call altogether.
 *
 *   var tries = 0;
 *   func main() {
 *       tries = tries + 1;
 *       if (game.sendSms("pay", "10086")) { game.setCue(true, "已购买"); }
 *       else { game.setCue(true, "未付费，第" + tries + "次"); }
 *   }
 *
 * .s LAYOUT (DataOutputStream: big-endian ints, writeUTF strings)
 *
 *   int 0 (names: no other scripts loaded with it)
 *   int globals, each: UTF name, int initial value          -> ScriptLoader.entries
 *   int 0 (count, not used)
 *   int 0 (labelNames, not used)
 *   int strings, each: UTF text                               -> ScriptLoader.strings
 *   int functions, each: UTF name, int index, int 1 (chunk), int length, code bytes
 *                                                             -> ScriptLoader.resources
 *
 * INSTRUCTIONS (one byte, then its operands; s16 is a big-endian signed short)
 *
 *   1 INT i32     push an int           11 ADD    12 SUB      pop b, pop a, push a op b
 *   2 STR s16     push strings[s]       13 EQ  14 NE  15 LT  16 GT  17 LE  18 GE (push 1 or 0)
 *   3 LOAD s16    push global           19 NOT    push 1 if the popped value is 0, else 0
 *   4 STORE s16   pop into global       20 END    end the running call
 *   5 POP         drop the top
 *   6 CMD s16 handler (string index, -1 for the callback), s16 command (string index),
 *         u8 argument count: the arguments are the top values, the result is pushed
 *   7 CALL s16    call function (index in resources)
 *   8 RET         return the top value to the caller
 *   9 JMP s16     go to an offset of the function's code
 *  10 JZ s16      pop, go to the offset when it is 0
 *
 * .rc PACK (DataOutputStream): int entries, each: UTF path ("/npc/talisman.s"), int length, bytes.
 * Scripts under a first-level directory d go to d.rc, scripts at the top to ss.rc.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public class ScriptCompiler {

    /**
     * These values must match the instruction table the loader runs. EQ to GE must stay
     * consecutive and in this order, because compare emits EQ plus the operator's position.
     */
    static final int INT = 1, STR = 2, LOAD = 3, STORE = 4, POP = 5, CMD = 6, CALL = 7, RET = 8,
            JMP = 9, JZ = 10, ADD = 11, SUB = 12, EQ = 13, NE = 14, LT = 15, GT = 16, LE = 17, GE = 18,
            NOT = 19, END = 20;
    /**
     * A var or func name may not be one of these words.
     */
    static final List<String> KEYWORDS = List.of("var", "func", "if", "else", "while", "return", "end", "true", "false");

    public static void main(String[] args) throws IOException {
        Path root = Path.of(args[0]);
        Path out = Path.of(args[1]);
        // A missing source root writes nothing and exits with status 0, so the build goes on.
        if (!Files.isDirectory(root)) {
            return;
        }
        List<Path> sources;
        try (Stream<Path> files = Files.walk(root)) {
            // Sorting gives a fixed compile order, so the same sources report the same first
            // error.
            sources = files.filter(p -> p.toString().endsWith(".src")).sorted().toList();
        }
        Map<String, Map<String, byte[]>> packs = new TreeMap<>();
        for (Path source : sources) {
            // Separators become '/' on every platform, because the pack names and pack paths are
            // split on '/'.
            String relative = root.relativize(source).toString().replace('\\', '/');
            // This drops the 4 characters of ".src": "npc/talisman.src" becomes "npc/talisman.s".
            relative = relative.substring(0, relative.length() - 4) + ".s";
            byte[] compiled;
            try {
                compiled = new ScriptCompiler(Files.readString(source)).compile();
            } catch (CompileError e) {
                System.err.println(source + ":" + e.line + ": " + e.getMessage());
                // Exit status 1 fails the build. The return below only lets the compiler see that
                // compiled is always set.
                System.exit(1);
                return;
            }
            Path target = out.resolve(relative);
            Files.createDirectories(target.getParent());
            Files.write(target, compiled);
            int slash = relative.indexOf('/');
            // Only the first directory level names the pack. "npc/talisman.s" goes to npc.rc,
            // "a/b/c.s" goes to a.rc as "/a/b/c.s", and "main.s" goes to ss.rc.
            String pack = slash < 0 ? "ss" : relative.substring(0, slash);
            // The TreeMap keeps a pack's entries in path order, so the same sources give the same
            // pack bytes.
            packs.computeIfAbsent(pack, k -> new TreeMap<>()).put("/" + relative, compiled);
        }
        // The .s files above are written either way; packs are written only with "pack".
        if (args.length > 2 && args[2].equals("pack")) {
            for (Map.Entry<String, Map<String, byte[]>> pack : packs.entrySet()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                data.writeInt(pack.getValue().size());
                for (Map.Entry<String, byte[]> entry : pack.getValue().entrySet()) {
                    data.writeUTF(entry.getKey());
                    data.writeInt(entry.getValue().length);
                    data.write(entry.getValue());
                }
                Files.createDirectories(out);
                Files.write(out.resolve(pack.getKey() + ".rc"), bytes.toByteArray());
            }
        }
    }

    static class CompileError extends RuntimeException {
        final int line;

        CompileError(int line, String message) {
            super(message);
            this.line = line;
        }
    }

    /** A token: kind 'n' number, 's' string, 'w' word, 'o' operator or punctuation, 'e' end. */
    record Token(char kind, String text, int number, int line) {}

    final List<Token> tokens = new ArrayList<>();
    int at;
    final Map<String, Integer> globals = new LinkedHashMap<>();
    final List<Integer> initial = new ArrayList<>();
    final Map<String, Integer> functions = new LinkedHashMap<>();
    final List<byte[]> bodies = new ArrayList<>();
    final Map<String, Integer> strings = new LinkedHashMap<>();
    byte[] code;
    int size;

    /**
     * The whole source is tokenized here, so a bad character is reported before any parsing. Lines
     * are counted on '\n' only.
     */
    ScriptCompiler(String source) {
        int line = 1;
        int i = 0;
        while (i < source.length()) {
            char c = source.charAt(i);
            if (c == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (source.startsWith("//", i)) {
                while (i < source.length() && source.charAt(i) != '\n') i++;
            } else if (Character.isDigit(c)) {
                int start = i;
                while (i < source.length() && Character.isDigit(source.charAt(i))) i++;
                long value = Long.parseLong(source.substring(start, i));
                // A number token never has a sign, because '-' is its own token. So the largest
                // literal is 2147483647, and -2147483648 cannot be written.
                if (value > Integer.MAX_VALUE) throw new CompileError(line, "number too large");
                tokens.add(new Token('n', source.substring(start, i), (int) value, line));
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < source.length() && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_')) i++;
                tokens.add(new Token('w', source.substring(start, i), 0, line));
            } else if (c == '"') {
                StringBuilder text = new StringBuilder();
                i++;
                while (true) {
                    // A string has to close on its own line.
                    if (i >= source.length() || source.charAt(i) == '\n') throw new CompileError(line, "unterminated string");
                    char s = source.charAt(i++);
                    if (s == '"') break;
                    // Only \" \\ and \n are escapes. Any other backslash is kept together with the
                    // next character, so "\1" stays two characters.
                    if (s == '\\' && i < source.length() && "\"\\n".indexOf(source.charAt(i)) >= 0) {
                        s = source.charAt(i++);
                        if (s == 'n') s = '\n';
                    }
                    text.append(s);
                }
                tokens.add(new Token('s', text.toString(), 0, line));
            } else {
                // Two-character operators are tried first, so "<=" is one token and not "<"
                // followed by "=".
                String two = i + 1 < source.length() ? source.substring(i, i + 2) : "";
                if (List.of("==", "!=", "<=", ">=", "&&", "||").contains(two)) {
                    tokens.add(new Token('o', two, 0, line));
                    i += 2;
                } else if ("(){};,.=<>+-!".indexOf(c) >= 0) {
                    tokens.add(new Token('o', String.valueOf(c), 0, line));
                    i++;
                } else {
                    throw new CompileError(line, "unexpected character '" + c + "'");
                }
            }
        }
        // This end token is always last, and next never moves past it. A parser that runs off the
        // end keeps seeing "end of file" and reports it.
        tokens.add(new Token('e', "end of file", 0, line));
    }

    byte[] compile() throws IOException {
        // Functions and globals are known before any body, so they can be used before their place.
        for (int i = 0; i + 1 < tokens.size(); i++) {
            Token word = tokens.get(i);
            Token name = tokens.get(i + 1);
            if (word.kind == 'w' && (word.text.equals("func") || word.text.equals("var"))) {
                Map<String, Integer> names = word.text.equals("func") ? functions : globals;
                if (name.kind != 'w' || KEYWORDS.contains(name.text)) {
                    throw new CompileError(name.line, "name expected after " + word.text + ", found '" + name.text + "'");
                }
                if (functions.containsKey(name.text) || globals.containsKey(name.text)) {
                    throw new CompileError(name.line, "'" + name.text + "' is declared twice");
                }
                // The index is the declaration order within each map. Both maps count from 0: the
                // first var is global 0 and the first func is function 0.
                names.put(name.text, names.size());
            }
        }
        while (peek().kind != 'e') {
            if (accept("var")) {
                // The name was recorded by the first pass. Here the vars come in the same order,
                // so initial lines up with the global indices.
                next();
                int value = 0;
                if (accept("=")) {
                    if (accept("true")) {
                        value = 1;
                    } else if (!accept("false")) {
                        boolean negative = accept("-");
                        Token number = next();
                        if (number.kind != 'n') throw new CompileError(number.line, "a variable starts as a number, true or false");
                        // For example, "var x = -5;" starts x at -5.
                        value = negative ? -number.number : number.number;
                    }
                }
                expect(";");
                initial.add(value);
            } else if (accept("func")) {
                next();
                expect("(");
                expect(")");
                // Each function gets a fresh buffer, so jump targets are offsets from the start of
                // that function's own code.
                code = new byte[256];
                size = 0;
                block();
                // Falling off the end of a body returns 0, the same as a bare return.
                emit(INT);
                emitInt(0);
                emit(RET);
                bodies.add(Arrays.copyOf(code, size));
            } else {
                throw new CompileError(peek().line, "var or func expected, found '" + peek().text + "'");
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header fields must stay in the order of the .s layout that ScriptLoader.load reads.
        out.writeInt(0);
        out.writeInt(globals.size());
        for (String name : globals.keySet()) {
            out.writeUTF(name);
            out.writeInt(initial.get(globals.get(name)));
        }
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(strings.size());
        for (String text : strings.keySet()) {
            out.writeUTF(text);
        }
        out.writeInt(functions.size());
        for (String name : functions.keySet()) {
            // The index written is the declaration index that CALL operands refer to.
            byte[] body = bodies.get(functions.get(name));
            out.writeUTF(name);
            out.writeInt(functions.get(name));
            out.writeInt(1);
            out.writeInt(body.length);
            out.write(body);
        }
        return bytes.toByteArray();
    }

    void block() {
        expect("{");
        while (!accept("}")) {
            statement();
        }
    }

    void statement() {
        Token token = peek();
        if (accept("if")) {
            condition();
            int skip = jump(JZ);
            block();
            if (accept("else")) {
                // The JMP over the else part is emitted before land(skip). That way a false
                // condition lands just after the JMP, at the start of the else part.
                int over = jump(JMP);
                land(skip);
                if (peek().text.equals("if")) {
                    // "else if" compiles as a nested if inside the else part, so a chain needs one
                    // JMP per else.
                    statement();
                } else {
                    block();
                }
                land(over);
            } else {
                land(skip);
            }
        } else if (accept("while")) {
            // The loop jumps back to here, so the condition is computed again on every pass.
            int start = size;
            condition();
            int leave = jump(JZ);
            block();
            emit(JMP);
            emitShort(start);
            land(leave);
        } else if (accept("return")) {
            if (accept(";")) {
                emit(INT);
                emitInt(0);
            } else {
                expr();
                expect(";");
            }
            emit(RET);
        } else if (accept("end")) {
            expect(";");
            emit(END);
        } else if (token.kind == 'w' && tokens.get(at + 1).kind == 'o' && tokens.get(at + 1).text.equals("=")) {
            at += 2;
            expr();
            expect(";");
            emit(STORE);
            emitShort(global(token));
        } else {
            expr();
            expect(";");
            // An expression statement leaves its value on the stack. POP keeps the stack at the
            // same depth.
            emit(POP);
        }
    }

    void condition() {
        expect("(");
        expr();
        expect(")");
    }

    void expr() {
        and();
        while (accept("||")) {
            // a || b is !(!a && !b): the first true side jumps to the end with 1
            emit(NOT);
            int first = jump(JZ);
            and();
            emit(NOT);
            int second = jump(JZ);
            // Both sides were false, so the result is 0. Either jump lands on the push of 1, so
            // the result is always 1 or 0.
            emit(INT);
            emitInt(0);
            int over = jump(JMP);
            land(first);
            land(second);
            emit(INT);
            emitInt(1);
            land(over);
        }
    }

    void and() {
        compare();
        while (accept("&&")) {
            // A false left side jumps past the right side. The result is made 1 or 0, so "2 && 3"
            // gives 1.
            int first = jump(JZ);
            compare();
            int second = jump(JZ);
            emit(INT);
            emitInt(1);
            int over = jump(JMP);
            land(first);
            land(second);
            emit(INT);
            emitInt(0);
            land(over);
        }
    }

    void compare() {
        sum();
        // Only one comparison is taken: in "a < b < c" the second "<" is left over and fails the
        // caller's expect.
        String[] operators = {"==", "!=", "<", ">", "<=", ">="};
        for (int i = 0; i < operators.length; i++) {
            if (accept(operators[i])) {
                sum();
                emit(EQ + i);
                return;
            }
        }
    }

    void sum() {
        unary();
        while (true) {
            if (accept("+")) {
                unary();
                emit(ADD);
            } else if (accept("-")) {
                unary();
                emit(SUB);
            } else {
                return;
            }
        }
    }

    void unary() {
        if (accept("!")) {
            unary();
            emit(NOT);
        } else if (accept("-")) {
            // A literal after the minus is folded, so "-5" is one INT -5 and not 0 - 5.
            if (peek().kind == 'n') {
                emit(INT);
                emitInt(-next().number);
            } else {
                emit(INT);
                emitInt(0);
                // Any other operand is negated as 0 minus the value.
                unary();
                emit(SUB);
            }
        } else {
            primary();
        }
    }

    void primary() {
        Token token = next();
        if (token.kind == 'n') {
            emit(INT);
            emitInt(token.number);
        } else if (token.kind == 's') {
            emit(STR);
            emitShort(string(token.text));
        } else if (token.text.equals("true") || token.text.equals("false")) {
            emit(INT);
            emitInt(token.text.equals("true") ? 1 : 0);
        } else if (token.text.equals("(")) {
            expr();
            expect(")");
        } else if (token.kind == 'w' && accept(".")) {
            Token command = next();
            if (command.kind != 'w') throw new CompileError(command.line, "command name expected after '" + token.text + ".'");
            command(string(token.text), command);
        } else if (token.kind == 'w' && peek().text.equals("(")) {
            // The script's own function wins over a callback command with the same name.
            if (functions.containsKey(token.text)) {
                expect("(");
                if (!accept(")")) throw new CompileError(token.line, "function " + token.text + " takes no arguments");
                emit(CALL);
                emitShort(functions.get(token.text));
            } else {
                command(-1, token);
            }
        } else if (token.kind == 'w') {
            // Any other word reads a global; an undeclared name fails to compile.
            emit(LOAD);
            emitShort(global(token));
        } else {
            throw new CompileError(token.line, "unexpected '" + token.text + "'");
        }
    }

    void command(int handler, Token name) {
        expect("(");
        int count = 0;
        if (!accept(")")) {
            do {
                expr();
                count++;
            } while (accept(","));
            expect(")");
        }
        // The count has to fit the u8 operand.
        if (count > 255) throw new CompileError(name.line, "too many arguments");
        emit(CMD);
        // A handler of -1 is written as the two bytes FF FF.
        emitShort(handler);
        emitShort(string(name.text));
        emit(count);
    }

    int global(Token name) {
        Integer index = globals.get(name.text);
        if (index == null) throw new CompileError(name.line, "unknown variable '" + name.text + "'");
        return index;
    }

    int string(String text) {
        // Equal texts share one entry. An index is the order of first use across the whole script.
        return strings.computeIfAbsent(text, k -> strings.size());
    }

    /** Emits a jump and returns the place of its target, which land fills in. */
    int jump(int op) {
        emit(op);
        emitShort(0);
        // This is the offset of the two placeholder bytes that land overwrites.
        return size - 2;
    }

    void land(int place) {
        // Targets are s16, so an offset above 32767 would read back as negative.
        if (size > Short.MAX_VALUE) throw new CompileError(peek().line, "function too long");
        // The high byte goes first, the same way emitShort writes it.
        code[place] = (byte) (size >> 8);
        code[place + 1] = (byte) size;
    }

    void emit(int value) {
        // The buffer starts at 256 bytes and doubles when it is full.
        if (size == code.length) code = Arrays.copyOf(code, size * 2);
        code[size++] = (byte) value;
    }

    void emitShort(int value) {
        // The byte cast in emit keeps only the low 8 bits of each part. For example, emitInt(-5)
        // writes FF FF FF FB.
        emit(value >> 8);
        emit(value);
    }

    void emitInt(int value) {
        emitShort(value >> 16);
        emitShort(value);
    }

    Token peek() {
        return tokens.get(at);
    }

    Token next() {
        Token token = tokens.get(at);
        if (token.kind != 'e') at++;
        return token;
    }

    boolean accept(String text) {
        Token token = peek();
        // A string token never matches, so "(" written as a string literal is not punctuation.
        if (token.kind != 's' && token.text.equals(text)) {
            at++;
            return true;
        }
        return false;
    }

    void expect(String text) {
        if (!accept(text)) throw new CompileError(peek().line, "'" + text + "' expected, found '" + peek().text + "'");
    }
}
