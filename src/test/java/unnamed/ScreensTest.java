package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The pause menu, the dialog box and the world's script that reaches them.
 */
public class ScreensTest {

    /**
     * Reads a private field by reflection. The field must be declared on type itself, not
     * inherited. Pass null as owner for a static field.
     */
    static Object read(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Steps at most 100 frames until a message shows. It returns quietly if none appears, so the
     * asserts after it report the failure.
     */
    static void waitForDialog() throws InterruptedException {
        for (int i = 0; i < 100 && !Game.messageShowing; i++) {
            GameHarness.frames(1);
        }
    }

    @Test
    public void pauseMenuContinuesAndGoesBackToTheMainMenu() throws Exception {
        Game game = GameHarness.newGame();
        GameHarness.press(19);
        assertEquals(Game.SCREEN_PAUSE, game.current);
        // entry 1 is the text page: confirming there does nothing
        GameHarness.press(16);
        GameHarness.press(18);
        assertEquals(Game.SCREEN_PAUSE, game.current);
        GameHarness.press(15);
        GameHarness.press(18);
        assertEquals(Game.SCREEN_WORLD, game.current);
        GameHarness.press(19);
        GameHarness.press(16);
        GameHarness.press(16);
        // The list is made non-null first, so the null check below proves that leaving for the
        // main menu clears it.
        GameWorld.pendingList = new java.util.Vector();
        GameHarness.press(18);
        assertEquals(Game.SCREEN_SPLASH, game.current);
        assertFalse(GameWorld.running);
        assertNull(GameWorld.pendingList);
    }

    @Test
    public void worldScriptGreetsAndAnOptionReachesTheWaitingScript() throws Exception {
        Game game = GameHarness.newGame();
        // Label 0 starts at 2, and the greeting moves it to 3.
        LabelStore.setLabel(0, 2);
        GameHarness.press(17);
        waitForDialog();
        assertEquals(3, LabelStore.getLabel(0));
        assertEquals(1, MessageBox2.state);
        assertEquals("李捕头", read(MessageBox2.class, null, "speaker"));
        // the colour marker \2 is taken out of the text and colours what follows it
        String text = new String((char[])read(MessageBox2.class, null, "text"));
        // The '3' follows the \2 marker, so its colour index must be 2.
        int three = text.indexOf('3');
        assertEquals(2, ((byte[])read(MessageBox2.class, game.dialog, "colorIndex"))[three]);
        assertEquals(-1, text.indexOf('\\'));
        GameHarness.press(17);
        GameHarness.frames(3);
        GameHarness.press(17);
        waitForDialog();
        assertEquals(2, MessageBox2.state);
        // 故事: the elder's script runs through toScript, keeps its part in box label 0 and returns
        for (int i = 0; i < 4; i++) {
            GameHarness.press(14);
        }
        GameHarness.press(17);
        waitForDialog();
        assertTrue(new String((char[])read(MessageBox2.class, null, "text")).startsWith("三百年前"));
        GameHarness.frames(40);
        GameHarness.press(17);
        waitForDialog();
        assertEquals(1, LabelStore.getBoxLabel(0));
        assertEquals(2, MessageBox2.state);
        // 离开: the script says goodbye and ends, the world takes the keys again
        GameHarness.press(13);
        GameHarness.press(17);
        waitForDialog();
        GameHarness.frames(40);
        GameHarness.press(17);
        GameHarness.frames(3);
        assertFalse(Game.messageShowing);
        assertEquals(3, game.mapScript.state);
    }

    @Test
    public void fireFillsTheBoxThenPages() throws Exception {
        Game game = GameHarness.newGame();
        Draw.loadScript("/test/longsay.s", game).call("main");
        waitForDialog();
        // 凌若雪 has a portrait, so no name tag
        assertEquals(3, MessageBox2.speakerIndex);
        assertNull(read(MessageBox2.class, null, "speaker"));
        GameHarness.press(17);
        assertEquals(3, ((Number)read(MessageBox2.class, null, "visibleLines")).intValue());
        GameHarness.press(17);
        assertEquals(3, ((Number)read(MessageBox2.class, null, "firstLine")).intValue());
        assertEquals(1, ((Number)read(MessageBox2.class, null, "visibleLines")).intValue());
        // a colour marker as the last two characters is taken out like any other
        game.dialog.loadText("李捕头：一路保重\\1");
        assertEquals("一路保重", new String((char[])read(MessageBox2.class, null, "text")));
    }
}
