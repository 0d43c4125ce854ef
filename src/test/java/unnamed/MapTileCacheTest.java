/*
 * Tests MapTileCache, which draws map tiles into a buffer and copies it to the screen, and
 * TileMap's walkability check. A CountingRenderer is swapped in for the map's first renderer so
 * the test can count the tiles the cache actually draws. The count shows that a one-tile scroll
 * redraws only the new column. A pixel check shows that draw keeps to the clip rectangle. The
 * tests that build images first call GameHarness.start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTileCacheTest {

    /**
     * Counts every drawTile call, then draws normally with the image and tile size copied from the
     * renderer it replaces.
     */
    static class CountingRenderer extends TileRenderer {
        int drawn;

        CountingRenderer(TileRenderer r) {
            super(r.image, r.tileWidth, r.tileHeight);
        }

        public void drawTile(Graphics g, int x, int y, int tile, int transform) {
            drawn++;
            super.drawTile(g, x, y, tile, transform);
        }
    }

    @Test
    public void scrollingOneTileRedrawsOnlyTheNewColumn() throws Exception {
        // images need MicroEmulator's device, which the running MIDlet sets up
        GameHarness.start();
        TileMap map = TileMap.load("/map/world.map");
        CountingRenderer counter = new CountingRenderer(map.renderers[0]);
        // The swap happens before the cache is built, so every tile the cache draws through
        // renderer 0 is counted.
        map.renderers[0] = counter;
        MapTileCache cache = new MapTileCache(map);
        cache.setClip(0, 0, 240, 320);
        cache.createBuffer(240, 320);
        // Positions are in pixels; with 16-pixel tiles this is tile (5, 5).
        cache.setPosition(5 * 16, 5 * 16);
        cache.update();
        // 240/16 + 1 columns by 320/16 + 1 rows
        assertEquals(16 * 21, counter.drawn);
        counter.drawn = 0;
        // One tile to the right: 15 buffered columns are reused and only the new column of 21
        // tiles is drawn.
        cache.setPosition(6 * 16, 5 * 16);
        cache.update();
        assertEquals(21, counter.drawn);
    }

    @Test
    public void drawingPaintsOnlyInsideTheClip() throws Exception {
        GameHarness.start();
        MapTileCache cache = new MapTileCache(TileMap.load("/map/world.map"));
        // The clip is 160 pixels tall while the buffer is 320, so the lower half of the screen
        // must be left alone.
        cache.setClip(0, 0, 240, 160);
        cache.createBuffer(240, 320);
        cache.setPosition(5 * 16, 5 * 16);
        cache.update();
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        // A marker colour fills the screen first, so any pixel the cache paints is told apart from
        // untouched ones.
        g.setColor(0x123456);
        g.fillRect(0, 0, 240, 320);
        cache.draw(g);
        int[] pixel = new int[1];
        // The point (10, 100) lies inside the clip and must have changed; (10, 200) lies below it
        // and must keep the marker. The mask drops the alpha byte.
        screen.getRGB(pixel, 0, 1, 10, 100, 1, 1);
        assertTrue((pixel[0] & 0xffffff) != 0x123456);
        screen.getRGB(pixel, 0, 1, 10, 200, 1, 1);
        assertEquals(0x123456, pixel[0] & 0xffffff);
    }

    @Test
    public void onlyFreeTilesInsideTheMapAreWalkable() {
        TileMap map = TileMap.load("/map/world.map");
        // Coordinates are pixels, so tile = pixel / 16; a negative x is off the map and not
        // walkable.
        assertFalse(map.isWalkable(8, 8));            // wall, tile (0, 0)
        assertTrue(map.isWalkable(3 * 16 + 8, 3 * 16 + 8)); // grass, tile (3, 3)
        assertFalse(map.isWalkable(-1, 100));
        assertTrue(map.isWalkable(20 * 16, 20 * 16));  // the start tile (20, 20)
    }
}
