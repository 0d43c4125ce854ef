package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The in-game menu's ring and its attribute, equipment, skill and system pages, played by keys.
 */
public class MenuPagesTest {

    /**
     * Key bits for GameHarness.press; 18 and 19 are the bits MenuScriptsTest calls LEFT_SOFT and
     * RIGHT_SOFT.
     */
    static final int UP = 13, DOWN = 14, LEFT = 15, RIGHT = 16, FIRE = 17, OK = 18, BACK = 19;

    static void keys(int... bits) throws Exception {
        for (int bit : bits) {
            GameHarness.press(bit);
        }
    }

    static void press(int bit, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameHarness.press(bit);
        }
    }


    /** Moves the bag cursor from one cell to another with left and right. */
    static void moveBag(int from, int to) throws Exception {
        // One press moves the cursor one cell, so from 5 to 2 is three LEFT presses, and equal
        // cells press nothing.
        press(to > from ? RIGHT : LEFT, Math.abs(to - from));
    }

    static int bagIndex(int kind, int id) {
        for (int i = 0; i < Item.bag.length; i++) {
            // A negative id matches any item of the kind; the first matching slot is returned, or
            // -1.
            if (Item.bag[i] != null && Item.bag[i].kind == kind && (id < 0 || Item.bag[i].id == id)) return i;
        }
        return -1;
    }

    static String notice() throws Exception {
        Field field = GameMenuScreen.class.getDeclaredField("noticeText");
        field.setAccessible(true);
        // noticeText is private; null is returned while no notice shows, so an old text is never
        // taken for a new one.
        return GameMenuScreen.noticeShown ? (String)field.get(null) : null;
    }

    /** Opens the ring and steps right to the page's pair of positions, then opens it. */
    static Game openPage(int rightSteps) throws Exception {
        // Each test starts a new game because the menu state is static.
        Game game = GameHarness.newGame();
        keys(OK);
        // From the first pair each RIGHT reaches the next page, so steps 0, 2 and 3 open states 2,
        // 4 and 5.
        press(RIGHT, rightSteps);
        keys(FIRE);
        return game;
    }

    /** Moves on the ring (0 for no move), opens the page with key and goes back to the ring. */
    static void pageAndBack(int move, int key, int page) throws Exception {
        if (move != 0) GameHarness.press(move);
        GameHarness.press(key);
        // State 1 is the ring itself; BACK from any page must return to it.
        assertEquals(page, GameMenuScreen.state);
        GameHarness.press(BACK);
        assertEquals(1, GameMenuScreen.state);
    }

    @Test
    public void ringOpensEachPageGoesBackToTheWorldAndAsksBeforeTheMainMenu() throws Exception {
        Game game = GameHarness.newGame();
        GameHarness.press(OK);
        assertEquals(Game.SCREEN_MENU, game.current);
        assertEquals(1, GameMenuScreen.state);
        GameHarness.press(BACK);
        assertEquals(Game.SCREEN_WORLD, game.current);
        GameHarness.press(OK);
        pageAndBack(0, FIRE, 2);
        pageAndBack(RIGHT, OK, 3);
        pageAndBack(RIGHT, FIRE, 4);
        pageAndBack(RIGHT, FIRE, 5);
        // The pair after page 5 asks for confirmation instead of opening a page, and BACK closes
        // it without leaving the menu.
        keys(RIGHT, FIRE);
        assertTrue(Game.confirmOpen);
        GameHarness.press(BACK);
        assertFalse(Game.confirmOpen);
        assertEquals(Game.SCREEN_MENU, game.current);
        pageAndBack(RIGHT, FIRE, 7);
        // right from the last pair wraps to the first, left from the first to the last
        pageAndBack(RIGHT, FIRE, 2);
        pageAndBack(LEFT, FIRE, 7);
        keys(LEFT, FIRE);
        assertEquals(1, GameMenuScreen.state);
        // OK here answers yes and leaves for the splash screen.
        GameHarness.press(OK);
        assertEquals(Game.SCREEN_SPLASH, game.current);
    }

    @Test
    public void attributePointsAreSpentOnConfirmAndLeavingAsksFirst() throws Exception {
        openPage(0);
        Player p = GameWorld.player;
        assertEquals(2, GameMenuScreen.state);
        int spirit = p.spirit, magic = p.magic, strength = p.strength, constitution = p.constitution;
        // down from the overview enters the editor, down again goes to spirit
        keys(DOWN, DOWN, LEFT, LEFT);
        // Nothing is spent until the confirm.
        assertEquals(spirit, p.spirit);
        GameHarness.press(OK);
        assertTrue(Game.confirmOpen);
        GameHarness.press(OK);
        // Two points on spirit give spirit + 2 and magic + 20, leaving 3 free points.
        assertEquals(spirit + 2, p.spirit);
        assertEquals(magic + 20, p.magic);
        assertEquals(3, p.attributePoints);
        // points given out and not confirmed: leaving asks, and yes drops them
        keys(DOWN, LEFT, BACK);
        assertTrue(Game.confirmOpen);
        assertEquals(2, GameMenuScreen.state);
        GameHarness.press(OK);
        assertEquals(1, GameMenuScreen.state);
        assertEquals(strength, p.strength);
        assertEquals(3, p.attributePoints);
        // no more than the free points can be given out
        keys(FIRE, DOWN, LEFT, LEFT, LEFT, LEFT, OK, OK);
        assertEquals(constitution + 3, p.constitution);
        assertEquals(0, p.attributePoints);
        GameHarness.press(BACK);
        assertEquals(1, GameMenuScreen.state);
        // confirming on the overview opens note 8 through the SMS script
        keys(FIRE, FIRE);
        assertEquals(19, GameMenuScreen.state);
        assertEquals(8, GameMenuScreen.noteSelect);
    }

    @Test
    public void slotTakesAnItemOfItsTypeAndRefusesTooHighALevel() throws Exception {
        GameHarness.newGame();
        Player p = GameWorld.player;
        // a player of level 5 who has found 轩辕剑 (level 30)
        p.level = 5;
        Item.addToBag(Item.create(Item.ITEM_WEAPON, 6, 0));
        keys(OK, RIGHT, FIRE);
        assertEquals(3, GameMenuScreen.state);
        int attack = p.attack;
        Item old = Item.equipped[3];
        int high = bagIndex(Item.ITEM_WEAPON, 6), iron = bagIndex(Item.ITEM_WEAPON, 2);
        // up to the equipment row, down to the weapon slot, which is chosen
        keys(UP, DOWN, FIRE);
        moveBag(0, high);
        GameHarness.press(FIRE);
        assertEquals("等级不够", notice());
        // The refusal changes neither the slot nor the attack.
        assertSame(old, Item.equipped[3]);
        assertEquals(attack, p.attack);
        GameHarness.press(FIRE);
        moveBag(high, iron);
        GameHarness.press(FIRE);
        assertEquals(Item.ITEM_WEAPON, Item.equipped[3].kind);
        assertEquals(2, Item.equipped[3].id);
        // The old weapon's first attack value is taken off, 8 is added for weapon 2, and the old
        // weapon takes the bag slot the new one left.
        assertEquals(attack - old.attackValues[0] + 8, p.attack);
        assertEquals(14, p.extraAttack);
        assertSame(old, Item.bag[iron]);
        GameHarness.press(BACK);
        assertEquals(1, GameMenuScreen.state);
    }

    @Test
    public void itemPopupUsesAndDropsAndSpecialItemsOpenTheirPages() throws Exception {
        Game game = GameHarness.newGame();
        Player p = GameWorld.player;
        // hurt in a fight
        p.hp = p.health - 80;
        keys(OK, RIGHT, FIRE);
        int herb = bagIndex(Item.ITEM_PHYSIC, 1), head = bagIndex(Item.ITEM_HEAD, -1);
        int bag = bagIndex(Item.ITEM_BAG, -1), info = bagIndex(Item.ITEM_INFORMATION, -1);
        // From health - 80 one herb brings hp to health - 30, a gain of 50; the second stops at
        // health, not health + 20.
        assertEquals(2, Item.bag[herb].stackCount);
        moveBag(0, herb);
        GameHarness.press(FIRE);
        assertTrue(GameMenuScreen.popupOpen);
        GameHarness.press(FIRE);
        assertFalse(GameMenuScreen.popupOpen);
        assertEquals(p.health - 30, p.hp);
        assertEquals(1, Item.bag[herb].stackCount);
        assertTrue(game.world.effects.lastElement() instanceof BlinkingText);
        keys(FIRE, FIRE);
        assertEquals(p.health, p.hp);
        assertNull(Item.bag[herb]);
        // drop: the second entry of an equipment item's popup
        Item cap = Item.bag[head];
        moveBag(herb, head);
        // FIRE opens the popup, DOWN moves to drop, FIRE drops.
        keys(FIRE, DOWN, FIRE);
        assertNull(Item.bag[head]);
        assertTrue(GameWorld.groundItems.contains(cap));
        // A dropped item is put in the ground list at the player's position.
        assertEquals(p.x, cap.x);
        assertEquals(p.y, cap.y);
        // the bag expansion opens note 2 through the SMS script, back returns to the bag
        moveBag(head, bag);
        GameHarness.press(FIRE);
        // The note page opens only after some frames, so up to 40 are run.
        for (int i = 0; i < 40 && GameMenuScreen.state != 19; i++) {
            GameHarness.frames(1);
        }
        assertEquals(19, GameMenuScreen.state);
        assertEquals(2, GameMenuScreen.noteSelect);
        GameHarness.press(BACK);
        assertEquals(3, GameMenuScreen.state);
        moveBag(bag, info);
        GameHarness.press(FIRE);
        assertEquals(10, GameMenuScreen.state);
    }

    @Test
    public void skillsNeedTheirLinkTheLevelAndAPoint() throws Exception {
        openPage(2);
        Player p = GameWorld.player;
        TreeNode[] skills = GameMenuScreen.skills;
        assertEquals(4, GameMenuScreen.state);
        assertEquals(2, p.skillPoints);
        // cell 0, 御剑术
        GameHarness.press(FIRE);
        assertTrue(Game.confirmOpen);
        GameHarness.press(OK);
        assertEquals(1, skills[0].progress);
        assertEquals(1, p.skillPoints);
        assertEquals("技能学习成功", notice());
        GameHarness.press(FIRE);
        // down skips the empty cell 4 to 剑气纵横 (linked to 御剑术, row 2 needs level 10)
        keys(DOWN, FIRE);
        assertEquals("当前等级无法学习此技能", notice());
        GameHarness.press(FIRE);
        // 雷霆万钧 is linked to 引雷术, not learned
        keys(RIGHT, FIRE);
        assertEquals("引雷术未学习", notice());
        // A missing link is refused before any confirm and costs no point.
        assertFalse(Game.confirmOpen);
        assertEquals(0, skills[9].progress);
        assertEquals(1, p.skillPoints);
        GameHarness.press(FIRE);
        // up twice to 五雷诀, learned with the last point
        keys(UP, UP, FIRE, OK);
        assertEquals(1, skills[1].progress);
        assertEquals(0, p.skillPoints);
        GameHarness.press(FIRE);
        // no points left: 回春术 is refused before any confirm (note 12 is behind that confirm)
        keys(RIGHT, FIRE);
        assertEquals("技能点不足无法学习此技能", notice());
        assertFalse(Game.confirmOpen);
        assertEquals(0, skills[2].progress);
    }

    @Test
    public void systemPageSavesLoadsRefusesAnEmptySlotAndSetsTheVolume() throws Exception {
        Game game = openPage(3);
        assertEquals(5, GameMenuScreen.state);
        // slot 0 is empty here and again at the end, as other test classes expect
        GameWorld.saveNames[0] = "";
        keys(FIRE, FIRE);
        GameHarness.frames(2);
        assertTrue(GameWorld.saveNames[0].endsWith("500"));
        assertEquals("存档成功", notice());
        GameHarness.press(FIRE);
        Item.addMoney(250);
        // load page, slot 0
        keys(RIGHT, FIRE, FIRE);
        assertEquals(Game.SCREEN_WORLD, game.current);
        // Money added after saving is undone by the load.
        assertEquals(500, Item.moneyTotal);
        // slot 2 holds nothing
        keys(OK, RIGHT, RIGHT, RIGHT, FIRE, RIGHT, DOWN, DOWN, FIRE);
        assertEquals("没有存档", notice());
        assertFalse(GameMenuScreen.popupOpen);
        GameHarness.press(FIRE);
        // the volume bar: held keys step by 5 and stop at 0 and 100
        GameHarness.press(RIGHT);
        GameHarness.hold(DOWN, 25);
        assertEquals(0, Game.volume);
        GameHarness.press(UP);
        assertEquals(5, Game.volume);
        GameHarness.hold(UP, 25);
        assertEquals(100, Game.volume);
        GameHarness.press(BACK);
        assertEquals(1, GameMenuScreen.state);
        GameWorld.saveNames[0] = "";
    }
}
