package unnamed;

/**
 * Something drawn in the world at a point: an item on the ground, a text over the player.
 */
public class Sprite {

    public short id;
    public Portrait image;
    public int layer;
    public int zOrder;
    public int renderType;
    public short lifetime;
    public int frames;
    public int x;
    public int y;
    public short homeX;
    public short homeY;
    public GameWorld world;

    public Sprite(Portrait image) {
        this.image = image;
    }

    public Sprite(GameWorld world) {
        this.world = world;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setFrame(int frame) {
        // Does nothing without an image.
        if (image != null) image.setFrame(frame);
    }

    /**
     * One frame of life: counts the lifetime down and draws at the point given.
     */
    public void tick(int x, int y) {
        // The lifetime stops at 0. Drawing happens whatever the lifetime.
        if (lifetime > 0) lifetime--;
        // Draws at the point passed in, not at the sprite's x and y.
        renderAt(x, y, layer);
    }

    public void renderAt(int x, int y, int layer) {
        if (image != null) image.draw(x, y, layer, null);
    }

    public void draw(int x, int y, int layer) {
        renderAt(x, y, layer);
    }
}
