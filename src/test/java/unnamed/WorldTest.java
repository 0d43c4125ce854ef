/*
 * Tests of the game world, each starting from GameHarness.newGame() and checking static state on
 * GameWorld, Item and LabelStore. They cover walking and the view following the player, equipping
 * and using items, a save slot round trip, and save labels written to storage and read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {

    @Test
    public void playerWalksOnWalkableTilesAndTheViewFollows() throws Exception {
        Game game = GameHarness.newGame();
        Player player = GameWorld.player;
        int x = player.x;
        GameHarness.hold(16, 10);
        assertTrue(player.x > x);
        // The view keeps the player centred: viewX is player.x minus half the screen width.
        assertEquals(player.x - Game.screenWidth / 2, game.world.viewX);
        // The player's row in GameWorld.positions is updated along with player.x.
        assertEquals(player.x, GameWorld.positions[player.positionIndex][0]);
        // next to the wall round the map: left stops at its edge
        game.world.moveTo(24, 328);
        GameHarness.hold(15, 10);
        // Holding key 15 for ten frames from there stops the player at x 16, and the view stops at
        // 0.
        assertEquals(16, player.x);
        assertEquals(0, game.world.viewX);
    }

    @Test
    public void equipMovesBonusesAndRefusesTooHighALevel() throws Exception {
        GameHarness.newGame();
        Player player = GameWorld.player;
        int attack = player.attack;
        Item sword = Item.create(Item.ITEM_WEAPON, 3, 0);
        // The player's level is too low for this weapon, so equip returns false and attack is
        // unchanged.
        assertFalse(Item.equip(player, 3, sword));
        assertEquals(attack, player.attack);
        player.level = 10;
        // The weapon's first attack value comes off player.attack when it is replaced.
        int old = Item.equipped[3].attackValues[0];
        assertTrue(Item.equip(player, 3, sword));
        // player.attack loses the old weapon's value and gains the new one's, while extraAttack
        // takes the new weapon's second value.
        assertEquals(attack - old + sword.attackValues[0], player.attack);
        assertEquals(sword.attackValues[1], player.extraAttack);
        assertEquals("sword2", player.weaponData.imagePath);
        // no item takes the weapon off
        assertTrue(Item.equip(player, 3, null));
        assertNull(Item.equipped[3]);
        assertEquals(attack - old, player.attack);
    }

    @Test
    public void potionRestoresWithinTheMaximum() throws Exception {
        GameHarness.newGame();
        Player player = GameWorld.player;
        player.hp = player.health - 5;
        Item potion = Item.create(Item.ITEM_PHYSIC, 1, 0);
        assertTrue(Item.use(player, potion));
        assertEquals(player.health, player.hp);
        assertEquals(1, GameHarness.start().world.effects.size());
    }

    @Test
    public void saveRoundTripRestoresTheGameAndAnEmptySlotLoadsNothing() throws Exception {
        Game game = GameHarness.newGame();
        GameWorld.player.level = 7;
        LabelStore.setLabel(3, 42);
        ((GameData)GameWorld.tasks.elementAt(0)).progress[0] = 4;
        GameWorld.saveGame(1);
        assertTrue(GameWorld.saveNames[1].length() > 0);
        // Money and shapes are changed after the save, so only loadSlot can bring back the
        // expected 500.
        Item.addMoney(300);
        Shapes.reset();
        assertTrue(game.world.loadSlot(1));
        assertEquals(7, GameWorld.player.level);
        assertEquals(500, Item.moneyTotal);
        assertEquals(42, LabelStore.getLabel(3));
        assertEquals(4, ((GameData)GameWorld.tasks.elementAt(0)).progress[0]);
        assertEquals(Item.ITEM_WEAPON, Item.equipped[3].kind);
        // Slot 2 was never saved, so loading it returns false.
        assertFalse(game.world.loadSlot(2));
    }

    @Test
    public void saveLabelsAreWrittenAtOnceAndReadBackAtStart() throws Exception {
        GameHarness.newGame();
        LabelStore.setSaveLabel(5, 9);
        GameWorld.flush();
        // A fresh zeroed array means the 9 can only come from what flush stored and readStores
        // read back.
        LabelStore.saveLabels = new short[50];
        GameWorld.readStores();
        assertEquals(9, LabelStore.getSaveLabel(5));
    }
}
