package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the tiles of one tile image.
 */
public class TileRenderer {

    public void drawTile(Graphics g, int x, int y, int tile, int transform) {}
}
