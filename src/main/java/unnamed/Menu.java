package unnamed;

/**
 * A panel loaded from a /ui/*.ini file, drawn at any size.
 */
public class Menu {

    public int style;

    public Menu() {}

    public Menu(Menu source) {}

    public void load(String path) {}

    public void setBounds(int x, int y, int w, int h) {}

    public void draw(int x, int y, int w, int h) {}

    public void draw(int x, int y, int w, int h, int layer) {}

    public void drawStyled(int x, int y, int w, int h, int style) {}
}
