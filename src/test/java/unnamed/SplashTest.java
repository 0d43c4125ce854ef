package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {

    @Test
    public void musicPromptSetsVolumeAndHandsOverToTheWorld() throws Exception {
        Game game = GameHarness.start();
        if (game.current != Game.SCREEN_SPLASH) {
            // an earlier test left the game running: the main menu is the start sequence
            game.toMainMenu();
        }
        // Waits up to 200 frames for the splash to reach frame 1. The splash object may not exist
        // yet.
        for (int i = 0; i < 200 && (game.splash == null || game.splash.frame != 1); i++) {
            GameHarness.frames(1);
        }
        assertEquals(Game.SCREEN_SPLASH, game.current);
        // the right soft key answers yes
        GameHarness.press(19);
        // Answering yes sets the volume to 50, and the splash then hands over to the world within
        // 200 frames.
        assertEquals(50, Game.volume);
        assertTrue(GameHarness.waitFor(Game.SCREEN_WORLD, 200));
    }
}
