/*
 * Checks that the item and skill tables load whole and that Item, SkillData, GameMenuScreen and
 * TreeNode read them the same way. The item test walks every row of six tables, checks its column
 * count, looks each row up again by id, and builds an Item from it. The skill tests read raw rows
 * and then check the grid that loadSkills builds. In that grid, each requires link must match a
 * leadsTo entry, the column 14 list and a lower grid row. The last test follows a skill id through
 * its rank upgrades.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ItemTableTest {

    @Test
    public void everyItemRowLoadsAsItsKind() {
        // The three arrays line up by index: the rows of table t are built with kind kinds[t] and
        // must have exactly columns[t] fields.
        ItemTable[] tables = {Item.getWeaponDb(), Item.getRecoveryDb(), Item.getPhysicDb(), Item.getMissionDb(),
                Item.getHeadDb(), Item.getShoesDb()};
        int[] kinds = {0, 1, 2, 3, 7, 8};
        // the columns Item.initFromDb reads, plus payType last
        int[] columns = {13, 12, 11, 6, 10, 11};
        for (int t = 0; t < tables.length; t++) {
            // With an empty table the inner loop would run no checks at all, so each table must
            // hold at least one row.
            assertTrue(tables[t].rows.length > 0);
            for (String[] row : tables[t].rows) {
                assertEquals(row[0], columns[t], row.length);
                // findRow must hand back the very array stored in the table when given the row's
                // own id string.
                assertSame(row, Shapes.findRow(tables[t], row[0]));
                // The id is parsed from column 0, so a row whose id is not a number fails here.
                Item item = Item.create(kinds[t], Integer.parseInt(row[0]), 0);
                assertEquals(row[1], item.displayName);
            }
        }
    }

    @Test
    public void smsPricedRowsReachTheItem() {
        // Row 6 of the weapon and physic tables carries payType 10, while weapon row 5 carries 0.
        assertEquals(10, Item.create(Item.ITEM_WEAPON, 6, 0).payType);
        assertEquals(10, Item.create(Item.ITEM_PHYSIC, 6, 0).payType);
        assertEquals(0, Item.create(Item.ITEM_WEAPON, 5, 0).payType);
    }

    @Test
    public void missingTableIsEmpty() {
        // A resource that cannot be found yields a table with no rows, not an exception.
        assertEquals(0, Shapes.loadTable("/gamedb/none.db").rows.length);
    }

    @Test
    public void skillRowsGiveNameIconAndLinks() {
        // Skill rows hold the name in column 1 and the icon in column 12. Column 13 holds the
        // comma-separated ids required and column 14 the ids the skill leads to.
        String[] row = SkillData.getRow(3);
        assertEquals("金刚不坏", row[1]);
        assertEquals("13", row[12]);
        assertEquals("20,13", row[13]);
        assertEquals("5", row[14]);
    }

    @Test
    public void skillGridLinksBothWays() {
        GameMenuScreen.skills = null;
        GameMenuScreen.loadSkills();
        TreeNode[] skills = GameMenuScreen.skills;
        for (TreeNode skill : skills) {
            if (skill == null) continue;
            // For each placed skill, every node that lists it in requires must also appear in its
            // column 14 list.
            List<String> leadsTo = Arrays.asList(Shapes.split(SkillData.getRow(skill.skillId)[14], ','));
            int linked = 0;
            for (TreeNode other : skills) {
                if (other != null && other.requires != null && Arrays.asList(other.requires).contains(skill)) {
                    // With four cells to a grid row, cellIndex / 4 is the row; cell 18 is row 4
                    // and cells 14 and 15 are row 3, so a dependant always sits lower.
                    assertTrue(other.cellIndex / 4 > skill.cellIndex / 4);
                    assertTrue(leadsTo.contains("" + other.skillId));
                    linked++;
                }
            }
            // A null leadsTo counts as zero dependants.
            assertEquals(linked, skill.leadsTo == null ? 0 : skill.leadsTo.length);
        }
        // cell 18 (id 3) needs 20 and 13 and leads to 5
        assertSame(skills[14], skills[18].requires[0]);
        assertSame(skills[15], skills[18].requires[1]);
        assertSame(skills[22], skills[18].leadsTo[0]);
    }

    @Test
    public void upgradesReplaceTheSkillIdAtRanksFourAndFive() {
        TreeNode node = new TreeNode();
        node.skillId = 39;
        // Three ranks keep id 39; the fourth gives 79 and the fifth 119, each upgrade here adding
        // 40.
        node.advance(3);
        assertEquals(39, node.skillId);
        node.advance(1);
        assertEquals(79, node.skillId);
        node.advance(1);
        assertEquals(119, node.skillId);
        assertNotNull(SkillData.getRow(119));
    }
}
