/*
 * Loads a one-layer tile map from a text resource into a TileSet of cell digits and a TileRenderer
 * over one tile image, and tells which map pixels can be walked on. load is the only place where
 * layers and renderers are built. The size getters and isWalkable read layer 0, so they need a map
 * returned by load.
 */
package unnamed;

import java.util.Vector;

/**
 * A map of tile layers and the renderers of its tile images.
 */
public class TileMap {

    TileSet[] layers;
    TileRenderer[] renderers;
    /**
     * Indexed by cell digit 0 to 9; true marks a tile that blocks walking.
     */
    boolean[] blocked = new boolean[10];

    /**
     * A map file holds "tile w h", "image path" and "blocked n ..." lines, then one line per row
     * with one digit per cell (0 empty, 1-9 a tile of the image); lines starting with # are
     * comments.
     */
    public static TileMap load(String path) {
        TileMap map = new TileMap();
        TileSet layer = new TileSet();
        Vector rows = new Vector();
        String image = null;
        try {
            String[] lines = Shapes.split(Shapes.readText(path), '\n');
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                String[] words = Shapes.split(line, ' ');
                // Blank lines and lines starting with # are skipped. Any other line that is not a
                // tile, image or blocked command counts as a map row.
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                } else if (words[0].equals("tile")) {
                    layer.tileWidth = Integer.parseInt(words[1]);
                    layer.tileHeight = Integer.parseInt(words[2]);
                } else if (words[0].equals("image")) {
                    image = words[1];
                } else if (words[0].equals("blocked")) {
                    for (int j = 1; j < words.length; j++) {
                        map.blocked[Integer.parseInt(words[j])] = true;
                    }
                } else {
                    rows.addElement(line);
                }
            }
        } catch (Exception e) {
            // Any read or parse failure inside the try, such as a blocked number above 9, returns
            // null.
            Game.log(new StringBuffer().append("map not found: ").append(path).toString());
            return null;
        }
        layer.rows = rows.size();
        // The first row sets the width, so at least one row is needed and every row must be at
        // least that long.
        layer.columns = ((String)rows.elementAt(0)).length();
        layer.cells = new byte[layer.columns * layer.rows];
        for (int row = 0; row < layer.rows; row++) {
            for (int col = 0; col < layer.columns; col++) {
                // Cells are stored row by row from digit characters: '3' becomes 3, and with 20
                // columns, row 2, column 5 lands at index 45.
                layer.cells[row * layer.columns + col] = (byte)(((String)rows.elementAt(row)).charAt(col) - '0');
            }
        }
        map.layers = new TileSet[]{layer};
        map.renderers = new TileRenderer[]{new TileRenderer(Draw.loadImage(image), layer.tileWidth, layer.tileHeight)};
        return map;
    }

    public TileSet getLayer(int index) {
        return layers[index];
    }

    public TileRenderer getTileRenderer(int index) {
        return renderers[index];
    }

    public int getWidth() {
        return layers[0].columns * layers[0].tileWidth;
    }

    public int getHeight() {
        return layers[0].rows * layers[0].tileHeight;
    }

    /** x and y are pixels of the map. */
    public boolean isWalkable(int x, int y) {
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return false;
        }
        TileSet layer = layers[0];
        // Pixels map to cells by tile size: with 16-pixel tiles, x 40 and y 20 read column 2, row
        // 1.
        return !blocked[layer.getCell(x / layer.tileWidth, y / layer.tileHeight)];
    }
}
