/*
 * Reads a panel's fill colour, border colour and style from key=value lines of a text resource and
 * draws the panel as a filled rectangle, an outline or both. Every draw overload ends in
 * drawStyled, with layer 2000 when none is given.
 */
package unnamed;

/**
 * A panel loaded from a /ui/*.ini file (fill=colour, border=colour, one per line), drawn at any
 * size. Style 0 draws the fill and the border, 1 the fill only, 2 the border only.
 */
public class Menu {

    public int style;
    public int fill;
    public int border;
    private int x, y, w, h;

    public Menu() {}

    /**
     * Only the style and the two colours are copied; the bounds stay at zero.
     */
    public Menu(Menu source) {
        style = source.style;
        fill = source.fill;
        border = source.border;
    }

    /**
     * Since split drops empty pieces, a line like "fill=" has one piece and is skipped. A missing
     * resource or a value that is not a number ends the load in the catch with the same log line,
     * and any keys set before it are kept.
     */
    public void load(String path) {
        try {
            String[] lines = Shapes.split(Shapes.readText(path), '\n');
            for (int i = 0; i < lines.length; i++) {
                String[] pair = Shapes.split(lines[i].trim(), '=');
                if (pair.length < 2) continue;
                int value = Integer.parseInt(pair[1].trim());
                if (pair[0].equals("fill")) fill = value;
                else if (pair[0].equals("border")) border = value;
                else if (pair[0].equals("style")) style = value;
            }
        } catch (Exception e) {
            Game.log(new StringBuffer().append("panel not found: ").append(path).toString());
        }
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public void draw(int x, int y, int w, int h) {
        draw(x, y, w, h, 2000);
    }

    public void draw(int x, int y, int w, int h, int layer) {
        drawStyled(x, y, w, h, style, layer);
    }

    public void drawStyled(int x, int y, int w, int h, int style) {
        drawStyled(x, y, w, h, style, 2000);
    }

    private void drawStyled(int x, int y, int w, int h, int style, int layer) {
        // Any style other than 1 or 2, such as 3, draws both the fill and the border.
        if (style != 2) Draw.fillRect((byte)1, x, y, w, h, true, 20, fill, layer);
        if (style != 1) Draw.fillRect((byte)1, x, y, w - 1, h - 1, false, 20, border, layer);
    }
}
