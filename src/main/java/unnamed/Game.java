package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas with the game loop: each frame reads the keys, runs the current screen's
 * input and update, paints it into an off-screen frame and shows that frame.
 */
public class Game extends Canvas implements Runnable, ApiCallback {

    public static final byte SCREEN_SPLASH = 1;
    public static final byte SCREEN_WORLD = 2;
    public static final byte SCREEN_MENU = 3;
    public static final byte SCREEN_PAUSE = 4;

    private static Game instance;
    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static int charWidth;
    public static int fontHeight;
    public static int lineHeight;
    /** The splash's music answer: 0 for no, 50 for yes. */
    public static int fadeTime;
    public static byte volume;
    public static boolean confirmOpen;
    private static String confirmText;
    public static boolean messageShowing;
    public static GameWorld saveStore;
    public static int frameDelay = 50;

    public volatile boolean running;
    public volatile long frames;
    public byte current;
    public SplashScreen splash;
    public GameWorld world;
    private GameMidlet midlet;
    private Image frame;

    public Game(GameMidlet midlet) {
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        charWidth = font.charWidth('\u4e2d');
        lineHeight = charWidth;
        for (int d = 0; d <= 9; d++) {
            KeyState.keyCodes[d + 1] = '0' + d;
        }
        KeyState.keyCodes[13] = getKeyCode(UP);
        KeyState.keyCodes[14] = getKeyCode(DOWN);
        KeyState.keyCodes[15] = getKeyCode(LEFT);
        KeyState.keyCodes[16] = getKeyCode(RIGHT);
        KeyState.keyCodes[17] = getKeyCode(FIRE);
        KeyState.keyCodes[18] = -6;
        KeyState.keyCodes[19] = -7;
        frame = Image.createImage(screenWidth, screenHeight);
    }

    public static Game getInstance() {
        return instance;
    }

    public void start() {
        showSplash();
        running = true;
        new Thread(this).start();
    }

    /**
     * The start sequence: the splash with its music prompt, then a new game.
     */
    public void showSplash() {
        splash = new SplashScreen(screenWidth, screenHeight);
        splash.owner = SCREEN_SPLASH;
        splash.activate();
        current = SCREEN_SPLASH;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frames++;
            try {
                KeyState.update();
                update();
                paintFrame(frame.getGraphics());
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            long rest = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private void update() {
        switch (current) {
            case SCREEN_SPLASH:
                splash.handleInput();
                splash.update();
                break;
            case SCREEN_WORLD:
                world.update();
                break;
        }
        ResourceManager.getInstance().updateAll();
    }

    private void paintFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (current) {
            case SCREEN_SPLASH:
                splash.paint(g);
                break;
            case SCREEN_WORLD:
                world.paint(g);
                break;
        }
        Draw.flush(g);
    }

    protected void paint(Graphics g) {
        g.drawImage(frame, 0, 0, 20);
    }

    public void keyPressed(int keyCode) {
        KeyState.press(keyCode);
    }

    public void keyReleased(int keyCode) {
        KeyState.release(keyCode);
    }

    /**
     * A screen is done (MessageBox.show or changeScreen) and code says how it left.
     */
    public void screenDone(int owner, int code) {
        if (owner == SCREEN_SPLASH) {
            if (splash.frame < 2) {
                // The music prompt was answered: the logo sequence goes on with frame 1.
                setVolume(fadeTime);
                splash.showImage(SplashScreen.frames[0], 0, 0, 40);
            } else {
                splash.release();
                splash = null;
                startGame();
            }
        }
    }

    public void dialogEnded(int state, int selected) {}

    public void startGame() {
        world = new GameWorld(screenWidth, screenHeight);
        saveStore = world;
        current = SCREEN_WORLD;
    }

    public static void log(Object message) {
        System.out.println(message);
    }

    public static void setVolume(int value) {
        volume = (byte)value;
    }

    public static void showConfirm(String text) {
        confirmText = text;
        confirmOpen = true;
    }

    public static void setConfirmOpen(boolean open) {
        confirmOpen = open;
    }

    public static void showCue(String text, int time, int y) {}

    public static void drawSoftKeys(Graphics g) {}

    public static void handleMessageInput() {}

    public static void setCurrentScreen(GameMenuScreen screen) {}

    public static void activateScreen() {}

    public void callApi(ScriptBridge bridge, String name) {}

    public void sendCommand(int command, int arg, int arg2, String text) {}
}
