package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite: frames cut from one image, played as animations (lists of frames).
 */
public class Portrait {

    public int frame;
    public short spriteId;
    public String imagePath;
    public int tint;

    public void setAnimation(int index) {}

    public void setFrame(int index) {}

    public void update() {}

    public boolean isFinished() {
        return false;
    }

    public int frameCount() {
        return 0;
    }

    public int animationCount() {
        return 0;
    }

    public int currentAnimation() {
        return 0;
    }

    public void draw(int x, int y, int layer, Graphics g) {}
}
