package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game screen after the splash, and the world state the menus read.
 */
public class GameWorld extends BaseWidget {

    public static Player player;
    public static boolean running;
    public static int[][] positions;
    public static Item[] shortcutItems = new Item[4];
    public static byte[] slotStates = new byte[4];
    public static Vector tasks = new Vector();
    public static Vector eventQueue;
    public static Vector pendingList;
    public static String[] saveNames = {"", "", ""};

    public GameWorld(int width, int height) {
        super(width, height);
    }

    public void update() {}

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    public static boolean isWalkable(int x, int y) {
        return false;
    }

    public static void addGroundItem(Item item) {}

    public static void refreshItem(Item item, boolean visible) {}

    public static void runQuickAction(int slot, int category, int index) {}

    public static void flashScreen(int times, int color) {}

    public static void triggerEvent(int type, int arg, int value) {}

    public static void saveGame(int slot) {}

    public static void flush() {}

    public boolean loadSlot(int slot) {
        return false;
    }
}
