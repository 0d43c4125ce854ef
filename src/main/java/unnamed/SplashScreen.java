/*
 * Runs a startup sequence driven by the static state. In state 1 a single image is shown on a
 * timer or, once activate has loaded four logo frames, those frames are shown in turn. In state 2
 * a Portrait plays until its last frame, and in state 3 a prompt with two corner labels waits for
 * one of two keys. update and paint both switch on state, and every way out of the screen calls
 * MessageBox.show(owner, 0, 0, null). Most fields are static and shared by all instances, and
 * release drops the images and calls System.gc().
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseWidget {

    private static byte state;
    public static Image image;
    private static short imageX;
    private static short imageY;
    private static short timer;
    public static Portrait progress;
    /**
     * Holds the last frame index, frameCount - 1: a 5-frame portrait finishes once progress.frame
     * reaches 4.
     */
    private static byte maxProgress;
    private short bgRed;
    private short bgGreen;
    private short bgBlue;
    public byte frame;
    public static Image[] frames;

    public SplashScreen(int width, int height) {
        super(width, height);
    }

    public void showImage(Image img, int x, int y, int time) {
        state = 1;
        image = img;
        imageX = (short)x;
        imageY = (short)y;
        timer = (short)time;
        // A null image leaves state 0, in which update does nothing and paint fills only the
        // background.
        if (img == null) {
            state = 0;
        }
    }

    public void markDone() {
        state = 3;
    }

    public void showProgress(Portrait portrait, int x, int y) {
        progress = portrait;
        imageX = (short)x;
        imageY = (short)y;
        if (portrait != null) {
            // Read only when portrait is non-null, since frameCount is called on it.
            maxProgress = (byte)(progress.frameCount() - 1);
        }
        state = 2;
        if (portrait == null) {
            state = 0;
        }
    }

    public void setBackground(int red, int green, int blue) {
        bgRed = (short)red;
        bgGreen = (short)green;
        bgBlue = (short)blue;
    }

    public void handleInput() {
        // State 3 waits for a choice. The key at 262144 sets musicVolume to 0 and the one at 524288
        // sets it to 50, and both then close the screen.
        if (state == 3) {
            if (KeyState.isPressed(262144)) {
                Game.musicVolume = 0;
                MessageBox.show(owner, 0, 0, null);
            } else if (KeyState.isPressed(524288)) {
                Game.musicVolume = 50;
                MessageBox.show(owner, 0, 0, null);
            }
        }
    }

    public void release() {
        frames = null;
        image = null;
        progress = null;
        System.gc();
    }

    public void update() {
        if (state == 1) {
            // The timer drops before the test, so a timer of 40 expires on the 41st update.
            timer--;
            if (timer < 0) {
                if (frames != null) {
                    // With frames loaded, frame 0 switches to state 3 and sets frame to 1, frame 1
                    // moves on to 2, and from frame 2 onward the screen closes; each case restarts
                    // the timer at 40.
                    if (frame == 0) {
                        state = 3;
                        frame++;
                    } else if (frame < 2) {
                        frame++;
                    } else {
                        MessageBox.show(owner, 0, 0, null);
                    }
                    timer = 40;
                } else {
                    MessageBox.show(owner, 0, 0, null);
                }
            }
        } else if (state == 2) {
            progress.update();
            // Closes once the portrait reaches or passes its last frame index.
            if (progress.frame >= maxProgress) {
                MessageBox.show(owner, 0, 0, null);
            }
        } else if (state == 3) {
        }
    }

    public void paintOverlay(Graphics graphics) {}

    public void activate() {
        state = 1;
        // Loads /logo_1.png to /logo_4.png into frames 0 to 3; frame keeps its current value.
        frames = new Image[4];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Draw.loadImage(new StringBuffer().append("/logo_").append(i + 1).append(".png").toString());
        }
        timer = 40;
    }

    public void paint(Graphics graphics) {
        // Each paint clears the whole screen to the background colour, so nothing drawn earlier
        // remains.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(bgRed, bgGreen, bgBlue);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        if (state == 1) {
            if (frames != null) {
                switch(frame) {
                    case 0: {
                        // Half the screen height minus the height of sprite 46, clamped to 0..40,
                        // gives the offset above the middle at which sprite 46 is drawn: a height
                        // of 320 with a 150-pixel sprite gives min(10, 40) = 10.
                        int max = Math.max(Math.min((Game.screenHeight / 2 - Draw.getSpriteHeight(46)), 40), 0);
                        Draw.drawImage(46, Game.screenWidth / 2, Game.screenHeight / 2 - max, 33);
                        // The frames are placed against a 140-pixel-wide block centred
                        // horizontally: on a 240-wide screen its left edge is 50, so the frames go
                        // at x 45 and 90.
                        graphics.drawImage(frames[0], (Game.screenWidth - 140) / 2 - 5, Game.screenHeight / 2 - 3, 0);
                        graphics.drawImage(frames[1], (Game.screenWidth - 140) / 2 + 40, Game.screenHeight / 2 + 8, 0);
                        break;
                    }
                    case 1: {
                        // Frames 1 and 2 are drawn on a white (0xFFFFFF) fill instead of the
                        // background colour.
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                        graphics.drawImage(frames[0], (Game.screenWidth - 140) / 2 - 5, Game.screenHeight / 2 - 40, 0);
                        graphics.drawImage(frames[2], (Game.screenWidth - 140) / 2 + 40, Game.screenHeight / 2 - 29, 0);
                        break;
                    }
                    case 2: {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                        graphics.drawImage(frames[3], Game.screenWidth / 2, Game.screenHeight / 2 + 30, 33);
                        break;
                    }
                }
            } else {
                // Without frames, the showImage image is centred on imageX, imageY by anchor 3
                // (HCENTER | VCENTER).
                graphics.drawImage(image, imageX, imageY, 3);
            }
        } else if (state == 2) {
            progress.draw(imageX, imageY, 2000, null);
        } else if (state == 3) {
            // State 3 repeats the frame 0 layout, so the logo stays behind the prompt.
            int max = Math.max(Math.min((Game.screenHeight / 2 - Draw.getSpriteHeight(46)), 40), 0);
            Draw.drawImage(46, Game.screenWidth / 2, Game.screenHeight / 2 - max, 33);
            if (frames != null) {
                graphics.drawImage(frames[0], (Game.screenWidth - 140) / 2 - 5, Game.screenHeight / 2 - 3, 0);
                graphics.drawImage(frames[1], (Game.screenWidth - 140) / 2 + 40, Game.screenHeight / 2 + 8, 0);
            }
            graphics.setColor(16777215);
            graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", Game.screenWidth / 2, Game.screenHeight * 3 / 4, 33);
            // Anchors 36 and 40 are LEFT | BOTTOM and RIGHT | BOTTOM, which pin the two labels 5
            // pixels inside the bottom corners.
            graphics.drawString("\u5426", 5, Game.screenHeight - 5, 36);
            graphics.drawString("\u662f", Game.screenWidth - 5, Game.screenHeight - 5, 40);
        }
    }
}
