package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: frames cut from one image, played as animations (lists of frames), one
 * frame per update. frame is the position in the current animation.
 */
public class Portrait {

    public int frame;
    public short spriteId;
    public String imagePath;
    public int tint;
    public Image image;
    /** Per frame: x, y, width, height of its region, then the anchor point inside it. */
    public short[][] frames;
    public short[][] animations;
    private int animation;

    public void setAnimation(int index) {
        animation = index;
        // A new animation always starts from its first frame.
        frame = 0;
    }

    public void setFrame(int index) {
        frame = index;
    }

    public void update() {
        // Stops on the last frame; animations do not loop.
        if (!isFinished()) frame++;
    }

    public boolean isFinished() {
        // True on the last frame, and also for an empty animation, since 0 >= -1.
        return frame >= frameCount() - 1;
    }

    public int frameCount() {
        return animations[animation].length;
    }

    public int animationCount() {
        return animations.length;
    }

    public int currentAnimation() {
        return animation;
    }

    public void draw(int x, int y, int layer, Graphics g) {
        // Draws nothing without an image or when frame is past the end of the animation.
        if (image == null || frame >= frameCount()) return;
        short[] f = frames[animations[animation][frame]];
        // The anchor is subtracted so it lands on (x, y): an anchor of (8, 16) draws the region
        // from (x - 8, y - 16).
        Draw.drawImageRegion(image, x - f[4], y - f[5], f[0], f[1], f[2], f[3], 20, 0, layer);
    }
}
