package unnamed;

/**
 * One layer of a tile map: a grid of cells naming a tile image, a tile and a transform.
 */
public class TileSet {

    public int getColumns() {
        return 0;
    }

    public int getRows() {
        return 0;
    }

    public int getTileWidth() {
        return 0;
    }

    public int getTileHeight() {
        return 0;
    }

    public int getCell(int col, int row) {
        return 0;
    }

    public int getTilesetIndex(int cell) {
        return 0;
    }

    public int getTileIndex(int cell) {
        return 0;
    }

    public int getTransform(int cell) {
        return 0;
    }
}
