/*
 * Checks the static bag kept by Item: money split into stacks, potions stacking, refusal when the
 * bag is full, sort order and growth. The bag, its size and the money counters are static, so
 * @Before resets them to six empty cells and no money before every test. moneyCounts reads the
 * whole bag as cell counts, so one array comparison can check the money layout.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ItemTest {

    @Before
    public void emptyBag() {
        // The bag fields are static and would otherwise carry items and money from one test into
        // the next.
        Item.bagSize = 6;
        Item.bag = new Item[6];
        Item.moneyTotal = 0;
        Item.bagMoneyPartial = 0;
    }

    private static int[] moneyCounts() {
        int[] counts = new int[Item.bag.length];
        for (int i = 0; i < counts.length; i++) {
            // Empty cells read as 0, so the expected arrays list all six cells.
            counts[i] = Item.bag[i] == null ? 0 : Item.bag[i].count;
        }
        return counts;
    }

    @Test
    public void moneyFillsStacksOf9999AndOnePartial() {
        // 25000 = 9999 + 9999 + 5002, giving two full stacks and a partial stack of 5002 in the
        // third cell.
        assertTrue(Item.addMoney(25000));
        assertEquals(25000, Item.moneyTotal);
        assertEquals(5002, Item.bagMoneyPartial);
        assertEquals(9999, Item.bag[0].count);
        assertEquals(9999, Item.bag[1].count);
        assertEquals(5002, Item.bag[2].count);
        assertEquals(Item.ITEM_MONEY, Item.bag[2].kind);
    }

    @Test
    public void takingMoneyDropsAFullStackAndThePartialOne() {
        Item.addMoney(25000);
        // Taking 15001 empties the partial stack (5002) and one full stack (9999), leaving only
        // the full stack in cell 1.
        assertTrue(Item.addMoney(-15001));
        assertEquals(9999, Item.moneyTotal);
        assertEquals(0, Item.bagMoneyPartial);
        assertArrayEquals(new int[]{0, 9999, 0, 0, 0, 0}, moneyCounts());
    }

    @Test
    public void moneyBelowZeroIsRefused() {
        Item.addMoney(100);
        // Taking more than the total returns false and leaves the total, the partial counter and
        // every cell unchanged.
        assertFalse(Item.addMoney(-101));
        assertEquals(100, Item.moneyTotal);
        assertEquals(100, Item.bagMoneyPartial);
        assertArrayEquals(new int[]{100, 0, 0, 0, 0, 0}, moneyCounts());
    }

    @Test
    public void potionsStackTo99ThenTakeANewSlot() {
        // The hundredth potion overflows the 99 limit of cell 0 into cell 1.
        for (int i = 0; i < 100; i++) {
            assertTrue(Item.addToBag(Item.create(Item.ITEM_PHYSIC, 1, 0)));
        }
        assertEquals(99, Item.bag[0].stackCount);
        assertEquals(1, Item.bag[1].stackCount);
        assertNull(Item.bag[2]);
    }

    @Test
    public void fullBagRefusesAnItem() {
        for (int i = 0; i < 6; i++) {
            Item.addToBag(Item.create(Item.ITEM_WEAPON, 1, 0));
        }
        // Six weapons take all six cells, so the potion is refused and countItems shows none was
        // added.
        assertFalse(Item.addToBag(Item.create(Item.ITEM_PHYSIC, 1, 0)));
        assertEquals(0, Item.countItems(Item.ITEM_PHYSIC, 1));
    }

    @Test
    public void sortOrdersByKindThenIdWithMoneyBehind() {
        Item weapon2 = Item.create(Item.ITEM_WEAPON, 2, 0);
        Item money = Item.create(Item.ITEM_MONEY, 0, 50);
        Item potion = Item.create(Item.ITEM_PHYSIC, 3, 0);
        Item weapon1 = Item.create(Item.ITEM_WEAPON, 1, 0);
        Item letter = Item.create(Item.ITEM_MISSION, 1, 0);
        // A null and a money item are mixed in to check where each ends up.
        Item.bag = new Item[]{weapon2, money, potion, null, weapon1, letter};
        Item.sortBag();
        // Expected: mission item, potion, weapons by rising id, then money, with the empty cell
        // last.
        Item[] expected = {letter, potion, weapon1, weapon2, money, null};
        for (int i = 0; i < expected.length; i++) {
            assertSame(expected[i], Item.bag[i]);
        }
    }

    @Test
    public void expandBagKeepsItems() {
        Item sword = Item.create(Item.ITEM_WEAPON, 3, 0);
        Item.bag[5] = sword;
        // From six cells expandBag(2) gives eighteen, and the sword keeps its index.
        Item.expandBag(2);
        assertEquals(18, Item.bag.length);
        assertSame(sword, Item.bag[5]);
    }
}
