package unnamed;

/**
 * Key bits of one int: bit d+1 is digit d, 13 up, 14 down, 15 left, 16 right, 17 fire, 18 and 19
 * the left and right soft keys. keyCodes[i] is the device key code of bit i.
 */
public class KeyState {

    public static int[] keyCodes = new int[20];
    /** Bits pressed this frame. */
    public static int keyFlags;
    /** Bits down this frame, a key pressed and released between two frames included. */
    public static int heldFlags;
    private static int pending;
    private static int down;

    public static int bitOf(int keyCode) {
        // This starts at 1, so bit 0 is never produced. An unknown code gives 0, and press or
        // release then changes nothing.
        for (int i = 1; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) return 1 << i;
        }
        return 0;
    }

    public static synchronized void press(int keyCode) {
        int bit = bitOf(keyCode);
        pending |= bit;
        down |= bit;
    }

    public static synchronized void release(int keyCode) {
        down &= ~bitOf(keyCode);
    }

    /**
     * Called once at the start of each frame.
     */
    public static synchronized void update() {
        // Clearing pending makes a press count for one frame only.
        keyFlags = pending;
        pending = 0;
        // keyFlags is ORed in so a tap released before this frame still reads as held once.
        heldFlags = down | keyFlags;
    }

    public static boolean isPressed(int mask) {
        return (keyFlags & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (heldFlags & mask) != 0;
    }
}
