/*
 * Small shared helpers: random numbers, rectangle overlap, string splitting, UTF-8 resource
 * reading, tab-separated tables searched by id or column, and the reset of static game state
 * before a load. It also draws numbers, banded bars and word-wrapped text. Tables are built on
 * readText and split, and drawTextBox builds on wrap, which measures with Game.font.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

/**
 * Helpers for numbers, text boxes, bars, strings and the item tables.
 */
public class Shapes {

    /** Colours of drawNumber: plain, raised, lowered. */
    public static final int[] numberColors = {16777215, 65280, 16711680};
    public static String scrollText = "";
    static Random rnd = new Random();

    public static int random(int n) {
        // n must be above zero; with zero the remainder divides by zero and throws.
        return Math.abs(rnd.nextInt()) % n;
    }

    /** From min to max, both included. */
    public static int random(int min, int max) {
        // random(3, 5) is 3 + random(3), so it gives 3, 4 or 5.
        return min + random(max - min + 1);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are compared strictly, so rectangles that only touch do not intersect: x1 0, w1 10
        // and x2 10 give 10 < 10, which is false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Empty pieces are dropped, so "/a/b" split on '/' gives "a" and "b".
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int length = text.length();
        // Running on to i == length closes the last piece at the end of the text. "a,,b" split on
        // ',' gives "a" and "b", and an empty text gives an empty array.
        for (int i = 0; i <= length; i++) {
            if (i == length || text.charAt(i) == separator) {
                if (i > start) parts.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int[] toIntArray(String[] values) {
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value is trimmed, and one that is not a number throws NumberFormatException.
            result[i] = Integer.parseInt(values[i].trim());
        }
        return result;
    }

    /**
     * A table file holds one row per line, its columns separated by tabs; column 0 is the id.
     */
    public static ItemTable loadTable(String path) {
        ItemTable table = new ItemTable();
        try {
            String[] lines = split(readText(path), '\n');
            Vector rows = new Vector();
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                // Blank lines are skipped, so every row has at least one column. Because split
                // drops empty pieces, an empty cell between two tabs shifts the later columns
                // left.
                if (line.length() > 0) rows.addElement(split(line, '\t'));
            }
            table.rows = new String[rows.size()][];
            rows.copyInto(table.rows);
        } catch (Exception e) {
            Game.log(new StringBuffer().append("table not found: ").append(path).toString());
            // Any failure leaves an empty table, so a later findRow logs and returns null.
            table.rows = new String[0][];
        }
        return table;
    }

    /**
     * A UTF-8 text resource; throws when it is missing.
     */
    public static String readText(String path) throws IOException {
        InputStreamReader reader = new InputStreamReader(Shapes.class.getResourceAsStream(path), "UTF-8");
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1) {
            text.append((char)c);
        }
        reader.close();
        return text.toString();
    }

    public static String[] findRow(ItemTable table, String id) {
        for (int i = 0; i < table.rows.length; i++) {
            if (table.rows[i][0].equals(id)) return table.rows[i];
        }
        Game.log(new StringBuffer().append("row not found: ").append(id).toString());
        return null;
    }

    public static String[] column(ItemTable table, int index) {
        String[] result = new String[table.rows.length];
        for (int i = 0; i < result.length; i++) {
            // Each row must have more than index columns, or this throws.
            result[i] = table.rows[i][index];
        }
        return result;
    }

    /**
     * Clears the running game before a saved one is loaded.
     */
    public static void reset() {
        Item.bagSize = 0;
        Item.resetBags();
        LabelStore.resetLabels();
        GameWorld.tasks.removeAllElements();
        GameWorld.groundItems.removeAllElements();
        // A new queue and new four-slot arrays replace the old ones instead of clearing them in
        // place.
        GameWorld.eventQueue = new Vector();
        GameWorld.shortcutItems = new Item[4];
        GameWorld.slotStates = new byte[4];
        GameMenuScreen.treasureOpened = false;
        GameMenuScreen.clearSkills();
    }

    public static void drawNumber(int style, String text, int x, int y, int layer) {
        Draw.drawString(text, x, y, 24, numberColors[style], layer);
    }

    /**
     * A bar filled with the colours in equal horizontal bands, inside a one-pixel border.
     */
    public static void fillFramedRect(int x, int y, int w, int h, int[] colors, int border, int layer) {
        // The last band takes the remainder, so h 10 with three colours gives bands of 3, 3 and 4.
        // An empty colour array divides by zero.
        int band = h / colors.length;
        for (int i = 0; i < colors.length; i++) {
            Draw.fillRect((byte)1, x, y + i * band, w, i == colors.length - 1 ? h - i * band : band, true, 20, colors[i], layer);
        }
        Draw.fillRect((byte)1, x, y, w, h, false, 20, border, layer);
    }

    /**
     * Breaks text into lines no wider than width; a newline always breaks.
     */
    public static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A line breaks before the character that would make it wider than width, even in the
            // middle of a word, and a lone character wider than width still gets its own line.
            // "ab\n\ncd" gives "ab", "" and "cd".
            if (c == '\n' || (line.length() > 0 && Game.font.stringWidth(line.toString() + c) > width)) {
                lines.addElement(line.toString());
                line = new StringBuffer();
            }
            if (c != '\n') line.append(c);
        }
        if (line.length() > 0) lines.addElement(line.toString());
        return lines;
    }

    public static void drawWrappedText(String text, int x, int y, int width, int anchor, int color) {
        // A height this large lets every wrapped line fit.
        drawTextBox(text, x, y, width, Integer.MAX_VALUE / 2, anchor, color);
    }

    /**
     * Lines that do not fit in height are left out.
     */
    public static void drawTextBox(String text, int x, int y, int width, int height, int anchor, int color) {
        if (text == null) return;
        Vector lines = wrap(text, width);
        // A height of 50 with a font 16 pixels high shows at most 3 lines.
        int rows = Math.min(lines.size(), height / Game.fontHeight);
        for (int i = 0; i < rows; i++) {
            Draw.drawString((String)lines.elementAt(i), x, y + i * Game.fontHeight, anchor, color, 2000);
        }
    }
}
