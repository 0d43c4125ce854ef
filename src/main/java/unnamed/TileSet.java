package unnamed;

/**
 * One layer of a tile map: a grid of cells naming a tile image, a tile and a transform.
 */
public class TileSet {

    int columns;
    int rows;
    int tileWidth;
    int tileHeight;
    /** Row by row; a cell is its tile number in the map's one tile image, 0 for empty. */
    byte[] cells;

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public int getCell(int col, int row) {
        // Row by row: in a 10-column layer, cell (3, 2) is at index 23.
        return cells[row * columns + col];
    }

    public int getTilesetIndex(int cell) {
        // Cell 0 means no tile; every other cell uses the one image.
        return cell == 0 ? 0 : 1;
    }

    public int getTileIndex(int cell) {
        return cell;
    }

    public int getTransform(int cell) {
        // No cell is ever transformed.
        return 0;
    }
}
