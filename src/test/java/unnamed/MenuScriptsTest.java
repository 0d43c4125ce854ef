/*
 * Plays the talisman, task, map, shop and SMS note pages by feeding keys and frames to the running
 * game through GameHarness. Most tests start by talking to a character and picking an option,
 * which opens a page. They finish by backing out and checking that the script shows its choices
 * again. Private fields of GameMenuScreen, Game and MessageBox2 are read, and sometimes written,
 * by reflection. The helpers rely on static state in Game, GameMenuScreen, GameWorld, Item and
 * MessageBox2, which carries across tests. newGame clears cueText so that an unpaid cue left by an
 * earlier test cannot satisfy a later wait.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The talisman, task, map, shop and SMS note pages, played by keys into the running game. */
public class MenuScriptsTest {

    /**
     * Bit numbers passed to GameHarness.press; in these tests LEFT_SOFT opens the ring and
     * RIGHT_SOFT leaves a page.
     */
    static final int UP = 13, DOWN = 14, LEFT = 15, RIGHT = 16, FIRE = 17, LEFT_SOFT = 18, RIGHT_SOFT = 19;
    /**
     * The cue the game shows when an SMS send goes unpaid; tests wait until cueText equals it.
     */
    static final String UNPAID = "发送失败，未能付费";

    /**
     * Set by newGame and read by the helpers that look into the menu's private fields.
     */
    Game game;
    GameMenuScreen menu;

    /** Each key pressed, released and followed by one more frame, so no press is taken as held. */
    static void keys(int... bits) throws Exception {
        for (int bit : bits) {
            GameHarness.press(bit);
            GameHarness.frames(1);
        }
    }


    /**
     * The condition is checked before each frame and once more after the loop. With maxFrames 20,
     * up to 20 frames run, and false comes back if the condition still fails, so the caller's
     * assertion fails.
     */
    static boolean until(BooleanSupplier condition, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) GameHarness.frames(1);
        return condition.getAsBoolean();
    }

    /** A private field, read (or written when value is given) by reflection. */
    static Object field(Class<?> type, Object owner, String name, Object... value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            if (value.length > 0) field.set(owner, value[0]);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Turning reflection errors into AssertionError fails the test without putting checked
            // exceptions on every caller.
            throw new AssertionError(e);
        }
    }

    Object menuField(String name) {
        return field(GameMenuScreen.class, menu, name);
    }

    static String dialogText() {
        // The dialog keeps its text as a static char array, so a String is built from it for
        // contains checks.
        return new String((char[])field(MessageBox2.class, null, "text"));
    }

    static String notice() {
        // Returns null while no notice shows, so a test can assert that a notice is absent.
        return GameMenuScreen.noticeShown ? (String)field(GameMenuScreen.class, null, "noticeText") : null;
    }

    void newGame() throws Exception {
        game = GameHarness.newGame();
        menu = game.menu;
        // The cast keeps null as the single value instead of a null varargs array.
        field(Game.class, null, "cueText", (Object)null);
    }

    /** FIRE in the world: the greeting is filled and closed by FIRE, then the option is picked. */
    void talk(int option) throws Exception {
        keys(FIRE);
        // The first FIRE starts the talk, and up to ten more fill and close the greeting until
        // MessageBox2 reaches state 2, where the options wait.
        for (int i = 0; i < 10 && MessageBox2.state != 2; i++) keys(FIRE);
        assertTrue(Game.messageShowing && MessageBox2.state == 2);
        // The cursor starts on the first option, so option n takes n DOWN presses.
        for (int i = 0; i < option; i++) keys(DOWN);
        keys(FIRE);
        assertTrue(GameHarness.waitFor(Game.SCREEN_MENU, 20));
    }

    void closeDialog() throws Exception {
        // One FIRE fills the dialog and the next closes it; then up to 20 frames are allowed for
        // it to go.
        keys(FIRE, FIRE);
        assertTrue(until(() -> !Game.messageShowing, 20));
    }

    /** Back in the world, where the script has gone on and asks again. */
    void assertScriptAsksAgain() throws Exception {
        // After the page closes, the world must come back and the script's choice must reappear
        // within 20 frames each.
        assertTrue(GameHarness.waitFor(Game.SCREEN_WORLD, 20));
        assertTrue(until(() -> Game.messageShowing && MessageBox2.state == 2, 20));
    }

    @Test
    public void talismanRefusesOtherFacesOpensOnTheMiddleOneAndThenStopsSaving() throws Exception {
        newGame();
        // LEFT_SOFT opens the ring, LEFT steps to the talisman and FIRE opens it as state 7.
        keys(LEFT_SOFT, LEFT, FIRE);
        assertEquals(7, GameMenuScreen.state);
        // Up to 300 frames are allowed for the intro animation to settle on step 2.
        assertTrue("intro ends on the first idle face", until(() -> menu.talismanStep == 2, 300));
        // FIRE on step 2 gets a refusal dialog; the treasure stays closed and the page stays open.
        keys(FIRE);
        assertTrue(Game.messageShowing && dialogText().contains("缘分未到"));
        closeDialog();
        assertFalse(GameMenuScreen.treasureOpened);
        assertEquals(7, GameMenuScreen.state);
        // down twice: face 2 -> 3 -> 4 through their highlighted animations
        keys(DOWN, DOWN);
        assertTrue(until(() -> menu.talismanStep == 4, 300));
        // Zeroing the timer first means only a flash started by this FIRE counts. The loop records
        // any frame with a white flash (16777215 is 0xFFFFFF) before the world returns, within 600
        // frames.
        GameWorld.flashTimer = 0;
        keys(FIRE);
        boolean flashed = false;
        for (int i = 0; i < 600 && game.current != Game.SCREEN_WORLD; i++) {
            flashed |= GameWorld.flashTimer > 0 && GameWorld.flashColor == 16777215;
            GameHarness.frames(1);
        }
        assertTrue(flashed);
        assertEquals(Game.SCREEN_WORLD, game.current);
        assertTrue(GameMenuScreen.treasureOpened);
        assertTrue(until(() -> Game.messageShowing, 20));
        // After the opening, the world holds this event and has run the script at this path.
        assertArrayEquals(new int[]{3, 2, 20}, game.event);
        assertEquals("/map/secret.s", ScriptApiHandler.lastScript);
        assertTrue(dialogText().contains("密境"));
        closeDialog();
        // Opening the talisman again now stays on the ring (state 1) with a notice.
        keys(LEFT_SOFT, LEFT, FIRE);
        assertEquals(1, GameMenuScreen.state);
        assertEquals("法宝已开启", notice());
        keys(FIRE);
        // The slot's String is kept so assertSame can show the refused save left it untouched.
        String saved = GameWorld.saveNames[0];
        // ring 11 -> 9 -> 7 is the system page; FIRE on the first save slot, FIRE on 存档
        keys(LEFT, LEFT, FIRE);
        assertEquals(5, GameMenuScreen.state);
        keys(FIRE, FIRE);
        assertEquals("密境之内不能存档", notice());
        assertSame(saved, GameWorld.saveNames[0]);
        // the talisman's script went on after the opening (openTalisman) and ended
        assertEquals(3, GameMenuScreen.talismanScript.state);
    }

    @Test
    public void tasksFromTheScriptFillTheirTemplatesWithProgress() throws Exception {
        newGame();
        // Option 2 of the talk opens the task page (state 10) with three titles.
        talk(2);
        assertEquals(10, GameMenuScreen.state);
        assertEquals(Arrays.asList("斩妖除魔", "狼牙换药", "寻找灵芝"), menu.listItems);
        String[] details = {"镇外野狼伤人，请消灭野狼2/5只，妖狐0/3只。", "帮张三收集狼牙4/10颗，换取金创药。",
                "到山崖上采回灵芝，已采1/3株。"};
        // For each task, DOWN moves to it (not for the first), FIRE shows its detail with the
        // progress counts filled in, and RIGHT_SOFT returns to the list.
        for (int i = 0; i < details.length; i++) {
            if (i > 0) keys(DOWN);
            keys(FIRE);
            assertEquals(details[i], menuField("taskDetail"));
            keys(RIGHT_SOFT);
        }
        // A second RIGHT_SOFT leaves the list for the world.
        keys(RIGHT_SOFT);
        assertScriptAsksAgain();
    }

    @Test
    public void informationItemWithNoTasksSaysSoAndGoesBackToTheBag() throws Exception {
        newGame();
        // precondition: a game whose task list is empty
        GameWorld.tasks.removeAllElements();
        keys(LEFT_SOFT, RIGHT, FIRE);
        assertEquals(3, GameMenuScreen.state);
        int slot = 0;
        while (Item.bag[slot] == null || Item.bag[slot].kind != Item.ITEM_INFORMATION) slot++;
        // The bag cursor starts on cell 0, so slot RIGHT presses reach the found cell.
        for (int i = 0; i < slot; i++) keys(RIGHT);
        keys(FIRE);
        assertEquals(10, GameMenuScreen.state);
        assertEquals("没有任务", menuField("taskDetail"));
        // Opened from the bag, the task page returns to the bag (state 3), not the world.
        keys(RIGHT_SOFT);
        assertEquals(3, GameMenuScreen.state);
    }

    @Test
    public void mapCentresTheTownScrollsTwentyPixelsAFrameAndStopsAtItsEdges() throws Exception {
        newGame();
        // Option 1 opens the map page (state 11).
        talk(1);
        assertEquals(11, GameMenuScreen.state);
        // 葬剑镇 is row 4, column 2 of the grid
        assertEquals("-180,-380", menu.mapOffsetX + "," + menu.mapOffsetY);
        // One press scrolls 20 pixels: -180 becomes -200.
        keys(RIGHT);
        assertEquals(-200, menu.mapOffsetX);
        // clamped to the 680x880 map in the 176x200 menu area
        GameHarness.hold(RIGHT, 20);
        GameHarness.hold(DOWN, 20);
        assertEquals(-(680 - 176) + "," + -(880 - 200), menu.mapOffsetX + "," + menu.mapOffsetY);
        // 30 frames left (600 pixels) and 40 frames up (800 pixels) are more than the distances
        // back, so both offsets stop at 0.
        GameHarness.hold(LEFT, 30);
        GameHarness.hold(UP, 40);
        assertEquals("0,0", menu.mapOffsetX + "," + menu.mapOffsetY);
        keys(RIGHT_SOFT);
        assertScriptAsksAgain();
    }

    @Test
    public void shopBuysTheChosenQuantityAndPaysHalfPriceForSoldUnits() throws Exception {
        newGame();
        // Option 0 opens the shop, whose stock starts with the herb.
        talk(0);
        assertEquals("止血草", ((Item[])menuField("items"))[0].displayName);
        // up from the bag grid to the stock, FIRE, quantity 3
        keys(UP, FIRE, RIGHT, RIGHT);
        // The quantity starts at 1 and two RIGHT presses raise it to 3.
        assertEquals(3, menu.quantity);
        keys(FIRE);
        // Three herbs at 20 each cost 60, so 500 becomes 440; the two herbs already held plus
        // three make five.
        assertEquals(500 - 3 * 20, Item.moneyTotal);
        assertEquals(5, Item.countItems(Item.ITEM_PHYSIC, 1));
        // down twice leaves the stock for the bag grid's first cell
        keys(DOWN, DOWN);
        int slot = 0;
        while (Item.bag[slot] == null || Item.bag[slot].kind != Item.ITEM_PHYSIC || Item.bag[slot].id != 1) slot++;
        for (int i = 0; i < slot; i++) keys(RIGHT);
        keys(FIRE);
        // Selling starts at the whole held count, 5; three LEFT presses lower it to 2. They sell
        // at half price, 10 each: 440 + 20 = 460, and three herbs remain.
        assertEquals(5, menu.quantity);
        keys(LEFT, LEFT, LEFT, FIRE);
        assertEquals(440 + 2 * 10, Item.moneyTotal);
        assertEquals(3, Item.countItems(Item.ITEM_PHYSIC, 1));
        keys(RIGHT_SOFT);
        assertScriptAsksAgain();
    }

    @Test
    public void shopWithMoreThanTwelveMatchingItemsStillPaintsTheBagCursor() throws Exception {
        newGame();
        talk(0);
        // the script's openShop over every level: 30 rows, 18 entries
        menu.openItemList(5, 0, 5000);
        assertEquals(18, ((Item[])menuField("items")).length);
        // A fresh Item that is not in the bag is forced in as the selection; after three frames
        // the selection must be bag cell 0 again.
        field(GameMenuScreen.class, menu, "selectedItem", new Item());
        GameHarness.frames(3);
        assertSame(Item.bag[0], menuField("selectedItem"));
    }

    @Test
    public void shopStopsAtNinetyNineRefusesShortMoneyAndStopsAtAFullBag() throws Exception {
        newGame();
        talk(0);
        keys(UP, FIRE);
        // Holding RIGHT for 120 frames stops the quantity at its cap of 99.
        GameHarness.hold(RIGHT, 120);
        assertEquals(99, menu.quantity);
        // 99 herbs at 20 cost 1980, more than 500, so the buy is refused and money and herbs are
        // unchanged.
        keys(FIRE);
        assertEquals("金钱不够", notice());
        assertEquals(500, Item.moneyTotal);
        assertEquals(2, Item.countItems(Item.ITEM_PHYSIC, 1));
        keys(FIRE);
        // precondition: a bag with one free cell, as picking up swords would leave it
        while (Item.countEmptySlots() > 1) Item.addToBag(Item.create(Item.ITEM_WEAPON, 1, 0));
        // stock cell 3 is 青铜剑 (20); two of them
        keys(RIGHT, RIGHT, RIGHT, FIRE, RIGHT);
        // With one free cell, only one of the two swords fits: the money drops by one price, 20,
        // and the notice reports the bag full.
        assertEquals(2, menu.quantity);
        keys(FIRE);
        assertEquals("物品栏已满", notice());
        assertEquals(500 - 20, Item.moneyTotal);
        assertTrue(Item.isBagFull());
    }

    @Test
    public void smsPricedItemGoesToNoteThreeAndIsNotGrantedUnpaid() throws Exception {
        newGame();
        // 珍品: the stock opens on 九转还魂丹 (physic 6, payType 10)
        talk(5);
        // Buying an SMS-priced item does not take money; it goes to the note page (state 19,
        // noteState 0) with buyEquip set to the chosen item.
        keys(UP, FIRE);
        assertSame(((Item[])menuField("items"))[0], menuField("buyEquip"));
        assertEquals(19, GameMenuScreen.state);
        assertEquals(0, GameMenuScreen.noteState);
        assertEquals("购买九转还魂丹：资费5元，以短信点播。", menu.noteOptionLabels[0]);
        // LEFT_SOFT sends the SMS; up to 200 frames are allowed for the unpaid cue, and the item
        // must not be in the bag.
        keys(LEFT_SOFT);
        assertTrue(until(() -> UNPAID.equals(field(Game.class, null, "cueText")), 200));
        assertEquals(0, Item.countItems(Item.ITEM_PHYSIC, 6));
        // The first RIGHT_SOFT goes back to the shop (state 16), the second leaves for the world.
        keys(RIGHT_SOFT);
        assertEquals(16, GameMenuScreen.state);
        keys(RIGHT_SOFT);
        assertScriptAsksAgain();
    }

    @Test
    public void notesFromTheScriptSendTheSmsAndReportItUnpaid() throws Exception {
        newGame();
        // Option 3 opens the note list (noteState -1); noteIds gives the note number behind each
        // of the three labels.
        talk(3);
        assertEquals(19, GameMenuScreen.state);
        assertEquals(-1, GameMenuScreen.noteState);
        assertEquals(Arrays.asList("扩充物品栏", "购买属性点", "购买技能点"), menu.listItems);
        assertArrayEquals(new byte[]{2, 8, 12}, GameMenuScreen.noteIds);
        // FIRE on the first entry selects note 2 and opens its options (noteState 0).
        keys(FIRE);
        assertEquals(2, GameMenuScreen.noteSelect);
        assertEquals(0, GameMenuScreen.noteState);
        assertTrue(menu.noteOptionLabels[0].startsWith("扩充物品栏"));
        int bagSize = Item.bagSize;
        keys(LEFT_SOFT);
        assertTrue(until(() -> UNPAID.equals(field(Game.class, null, "cueText")), 200));
        // The send carries this payload to this address. An unpaid result leaves smsResult at 0,
        // shows no notice, and does not grow the bag.
        assertEquals("NOTE2-0", menuField("smsPayload"));
        assertEquals("1066002", menuField("smsAddress"));
        assertEquals(0, menu.smsResult);
        assertFalse(GameMenuScreen.noticeShown);
        assertEquals(bagSize, Item.bagSize);
        // RIGHT_SOFT from a note returns to the note list, and again leaves the page.
        keys(RIGHT_SOFT);
        assertEquals(-1, GameMenuScreen.noteState);
        assertEquals(19, GameMenuScreen.state);
        keys(RIGHT_SOFT);
        assertScriptAsksAgain();
    }
}
