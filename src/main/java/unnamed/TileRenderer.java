package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the tiles of one tile image.
 */
public class TileRenderer {

    Image image;
    int tileWidth;
    int tileHeight;

    public TileRenderer(Image image, int tileWidth, int tileHeight) {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    /** Tiles count from 0, left to right and then down the image; transform is a Sprite TRANS_ value. */
    public void drawTile(Graphics g, int x, int y, int tile, int transform) {
        // Tiles per image row; a strip narrower than a tile at the right is never used.
        int columns = image.getWidth() / tileWidth;
        // Tile 5 in an image 4 tiles wide is column 1, row 1.
        g.drawRegion(image, tile % columns * tileWidth, tile / columns * tileHeight, tileWidth, tileHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
