package unnamed;

/**
 * A map of tile layers and the renderers of its tile images.
 */
public class TileMap {

    public TileSet getLayer(int index) {
        return null;
    }

    public TileRenderer getTileRenderer(int index) {
        return null;
    }
}
