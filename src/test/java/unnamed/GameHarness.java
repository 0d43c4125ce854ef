package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless host (large device) and plays
 * keys into it frame by frame.
 */
public class GameHarness {

    public static Game start() throws Exception {
        // Only the first call starts the emulator; later tests reuse the running game.
        if (Game.getInstance() == null) {
            Headless.main(new String[]{"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml", "unnamed.GameMidlet"});
            // Waits up to 100 times 50 ms, about 5 seconds, for the first frame. It returns even
            // if none came.
            for (int i = 0; i < 100 && (Game.getInstance() == null || Game.getInstance().frames == 0); i++) {
                Thread.sleep(50);
            }
        }
        return Game.getInstance();
    }

    /**
     * The game in the world with a new game started: past the splash the first time, with
     * whatever an earlier test left open closed.
     */
    public static Game newGame() throws Exception {
        Game game = start();
        if (game.current == Game.SCREEN_SPLASH) {
            // Key 19 is pressed only once the splash is on frame 1.
            while (game.splash == null || game.splash.frame != 1) {
                frames(1);
            }
            press(19);
            // Allows up to 200 frames for the world screen.
            waitFor(Game.SCREEN_WORLD, 200);
        }
        // Clears the scripts and flags an earlier test may have left before the new game starts.
        ResourceManager.clearAll();
        game.mapScript = null;
        game.dialogScript = null;
        game.menuScript = null;
        Game.messageShowing = false;
        Game.setConfirmOpen(false);
        GameMenuScreen.noticeShown = false;
        game.startGame();
        frames(2);
        return game;
    }

    public static void frames(int count) throws InterruptedException {
        // Counts from the current frame, so frames(1) waits for one more frame.
        long end = Game.getInstance().frames + count;
        while (Game.getInstance().frames < end) {
            Thread.sleep(5);
        }
    }

    /** Presses and releases a key by its bit in KeyState, then lets two frames run. */
    public static void press(int bit) throws InterruptedException {
        int code = KeyState.keyCodes[bit];
        // The key is held for one frame and released for one, so the game sees it down for at
        // least a frame.
        Game.getInstance().keyPressed(code);
        frames(1);
        Game.getInstance().keyReleased(code);
        frames(1);
    }

    /** Holds a key down for count frames, then lets two frames run after its release. */
    public static void hold(int bit, int count) throws InterruptedException {
        Game.getInstance().keyPressed(KeyState.keyCodes[bit]);
        frames(count);
        Game.getInstance().keyReleased(KeyState.keyCodes[bit]);
        frames(2);
    }

    /** Runs frames until the game shows the screen, failing after timeout frames. */
    public static boolean waitFor(byte screen, int timeout) throws InterruptedException {
        for (int i = 0; i < timeout && Game.getInstance().current != screen; i++) {
            frames(1);
        }
        return Game.getInstance().current == screen;
    }
}
