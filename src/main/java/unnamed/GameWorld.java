/*
 * Runs the in-game map screen and keeps the running game in static fields that other screens read
 * and change. Each frame, update moves the player from held keys, clamps the view to the map and
 * opens a menu or runs the map script on a key press; paint then draws the map, ground items,
 * player and effects in that order. newGame builds the start state from a text file, loadSlot
 * rebuilds it from a save, and saveGame writes it back. The save format of saveGame and loadSlot
 * must stay in the same field order, because neither writes field names or any other markers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game screen after the splash: the map drawn through MapTileCache, the items on the ground
 * and the player, who walks with the arrows. Its static state is what the menus read, and it
 * keeps the saves.
 */
public class GameWorld extends BaseWidget {

    public static Player player;
    public static boolean running;
    /** The player's point and the two points behind him. */
    public static int[][] positions = new int[3][2];
    /**
     * Each slot keeps a direct reference to a bag item; saves store it as that item's bag index
     * instead.
     */
    public static Item[] shortcutItems = new Item[4];
    /** Per quick slot: 0 empty, 1 a bag item, 2 a skill (its grid index in quickIndex). */
    public static byte[] slotStates = new byte[4];
    /**
     * The slot's index, written by runQuickAction with the category in slotStates.
     */
    public static byte[] quickIndex = new byte[4];
    public static Vector tasks = new Vector();
    /**
     * Each entry is an int[3] of type, arg and value, appended by triggerEvent.
     */
    public static Vector eventQueue = new Vector();
    public static Vector pendingList;
    public static String[] saveNames = {"", "", ""};
    public static Vector groundItems = new Vector();
    public static int flashTimer;
    public static int flashColor;

    /**
     * Static so the static isWalkable can reach it; the constructor replaces it for every new
     * GameWorld.
     */
    public static TileMap map;
    public MapTileCache cache;
    public Vector effects = new Vector();
    /**
     * Top-left of the visible area in map pixels, recomputed each update from the player's
     * position.
     */
    public int viewX;
    public int viewY;
    /**
     * Pixels moved per frame on each axis while a direction key is held.
     */
    public static final int STEP = 4;

    public GameWorld(int width, int height) {
        super(width, height);
        map = TileMap.load("/map/world.map");
        cache = new MapTileCache(map);
        // The clip and the buffer are both the widget's full size, so the cache draws the whole
        // screen.
        cache.setClip(0, 0, width, height);
        cache.createBuffer(width, height);
    }

    /**
     * A new game: the running state cleared, then the start data read from /gamedb/start.db,
     * whose lines are "pos x y", "money n", "equip kind id", "item kind id", "attr c s t a"
     * (the four attributes), "points attribute skill" and "task id".
     */
    public void newGame() {
        // The running state is cleared before anything is read, so the file's values are added to
        // an empty game.
        Shapes.reset();
        player = new Player(this);
        try {
            // Any exception, including a bad number, is caught outside the loop, so reading stops
            // at that line and the later lines are not applied.
            String[] lines = Shapes.split(Shapes.readText("/gamedb/start.db"), '\n');
            for (int i = 0; i < lines.length; i++) {
                String[] words = Shapes.split(lines[i].trim(), ' ');
                // The length test comes first, so an empty or one-word line never reaches charAt.
                if (words.length < 2 || words[0].charAt(0) == '#') continue;
                int[] v = new int[words.length - 1];
                for (int k = 0; k < v.length; k++) {
                    v[k] = Integer.parseInt(words[k + 1]);
                }
                if (words[0].equals("pos")) {
                    moveTo(v[0], v[1]);
                } else if (words[0].equals("money")) {
                    Item.addMoney(v[0]);
                } else if (words[0].equals("item")) {
                    Item.addToBag(Item.create(v[0], v[1], 0));
                } else if (words[0].equals("equip")) {
                    Item item = Item.create(v[0], v[1], 0);
                    Item.equip(player, equipSlot(item.kind), item);
                } else if (words[0].equals("attr")) {
                    // Attributes are added through the player's methods instead of assigned
                    // directly, so they add to his starting values.
                    player.addConstitution(v[0]);
                    player.addSpirit(v[1]);
                    player.addStrength(v[2]);
                    player.addAgility(v[3]);
                } else if (words[0].equals("points")) {
                    player.attributePoints = v[0];
                    player.skillPoints = v[1];
                } else if (words[0].equals("task")) {
                    tasks.addElement(loadTask(v[0]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Filled only after the attr lines, so hp and mp start at the maxima those lines gave.
        player.hp = player.health;
        player.mp = player.magic;
    }

    /** Equipment slots 0-3 hold kinds 7, 1, 8 and 0. */
    public static int equipSlot(int kind) {
        // Any kind other than the three tested falls into slot 3, which loadSlot treats as the
        // weapon slot.
        return kind == Item.ITEM_HEAD ? 0 : kind == Item.ITEM_RECOVERY ? 1 : kind == Item.ITEM_SHOES ? 2 : 3;
    }

    /**
     * A task row of /gamedb/task.db: id, title, contact, template, finished text, then target
     * indexes, their progress and requirements, item ids and their progress (comma lists, 0 for
     * none).
     */
    public static GameData loadTask(int id) {
        String[] row = Shapes.findRow(Shapes.loadTable("/gamedb/task.db"), "" + id);
        GameData task = new GameData();
        // The id is kept as a byte, which saveGame writes and loadSlot passes back to loadTask, so
        // ids above 127 wrap.
        task.level = (byte)id;
        task.title = row[1];
        task.contact = row[2].equals("0") ? "" : row[2];
        task.template = row[3];
        task.finishedText = row[4];
        int[] targets = Shapes.toIntArray(Shapes.split(row[5], ','));
        // A lone "0" means no targets: the count is 0 but the array still has one entry; "3,5"
        // gives a count of 2.
        task.targetCount = (byte)(targets[0] == 0 ? 0 : targets.length);
        task.targets = new byte[targets.length][1];
        for (int i = 0; i < targets.length; i++) {
            task.targets[i][0] = (byte)targets[i];
        }
        task.progress = toBytes(row[6]);
        task.required = toBytes(row[7]);
        task.itemIds = toBytes(row[8]);
        // The same rule as targetCount: a first id of 0 makes the count 0.
        task.itemCount = (byte)(task.itemIds[0] == 0 ? 0 : task.itemIds.length);
        task.itemProgress = toBytes(row[9]);
        return task;
    }

    /**
     * Splits a comma list into bytes, keeping only the low 8 bits of each value.
     */
    static byte[] toBytes(String list) {
        int[] values = Shapes.toIntArray(Shapes.split(list, ','));
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte)values[i];
        }
        return result;
    }

    public void moveTo(int x, int y) {
        // Shifts the history back one step (1 into 2, then 0 into 1) before the new point is
        // written.
        for (int i = 2; i > 0; i--) {
            positions[i][0] = positions[i - 1][0];
            positions[i][1] = positions[i - 1][1];
        }
        positions[player.positionIndex][0] = x;
        positions[player.positionIndex][1] = y;
        player.setPosition(x, y);
    }

    public void update() {
        // Set on every frame, so it is true only while this screen is being updated.
        running = true;
        // Each mask joins two key bits (32800 is bits 15 and 5), so either key of a pair moves the
        // player; dx and dy are found separately, so diagonal moves work.
        int dx = KeyState.isHeld(32800) ? -STEP : KeyState.isHeld(65664) ? STEP : 0;
        int dy = KeyState.isHeld(8200) ? -STEP : KeyState.isHeld(16896) ? STEP : 0;
        // Only the combined destination is tested; a blocked diagonal stops both axes instead of
        // sliding along one.
        if ((dx != 0 || dy != 0) && isWalkable(player.x + dx, player.y + dy)) {
            moveTo(player.x + dx, player.y + dy);
        }
        // The view follows the player, kept inside the map.
        viewX = Math.max(0, Math.min(player.x - canvasWidth / 2, map.getWidth() - canvasWidth));
        viewY = Math.max(0, Math.min(player.y - canvasHeight / 2, map.getHeight() - canvasHeight));
        cache.setPosition(viewX, viewY);
        cache.update();
        // The else-if chain takes at most one action per frame: bit 18 first, then bit 19, then
        // bits 17 or 6.
        if (KeyState.isPressed(262144)) {
            Game.getInstance().openMenu();
        } else if (KeyState.isPressed(524288)) {
            Game.getInstance().openPause();
        } else if (KeyState.isPressed(131136)) {
            Game.getInstance().runMapScript("main");
        }
    }

    public void paint(Graphics g) {
        cache.draw(g);
        for (int i = 0; i < groundItems.size(); i++) {
            Item item = (Item)groundItems.elementAt(i);
            // Items get depth 1000 and the player 1500, passed to draw with screen coordinates.
            if (!item.hidden) item.draw(item.x - viewX, item.y - viewY, 1000);
        }
        player.draw(player.x - viewX, player.y - viewY, 1500);
        // Walked backwards so that removing entry i does not shift the ones still to be visited.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Sprite effect = (Sprite)effects.elementAt(i);
            effect.tick(effect.x - viewX, effect.y - viewY);
            // An effect is drawn by tick before its lifetime is tested, so it appears on its last
            // frame too.
            if (effect.lifetime <= 0) effects.removeElementAt(i);
        }
    }

    public static boolean isWalkable(int x, int y) {
        return map.isWalkable(x, y);
    }

    public static void addGroundItem(Item item) {
        groundItems.addElement(item);
    }

    public static void refreshItem(Item item, boolean hidden) {
        item.hidden = hidden;
    }

    public static void runQuickAction(int slot, int category, int index) {
        slotStates[slot] = (byte)category;
        quickIndex[slot] = (byte)index;
        // Only category 1 binds a bag item; a skill or an empty slot clears the reference.
        shortcutItems[slot] = category == 1 ? Item.bag[index] : null;
    }

    public static void flashScreen(int times, int color) {
        flashTimer = times;
        flashColor = color;
    }

    /**
     * Queued for the map's script, which decides what the event does.
     */
    public static void triggerEvent(int type, int arg, int value) {
        // Nothing is done here; the entry waits in eventQueue for the map script.
        eventQueue.addElement(new int[]{type, arg, value});
    }

    /**
     * Writes the player, bag, storage, equipment, money, quick slots, tasks, labels and skills to
     * the record store of the slot.
     */
    public static void saveGame(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The 17 values in playerStats order; loadSlot reads them back by these indexes.
            int[] stats = playerStats();
            for (int i = 0; i < stats.length; i++) {
                out.writeInt(stats[i]);
            }
            out.writeShort(Item.bagSize);
            writeItems(out, Item.bag);
            writeItems(out, Item.storage);
            writeItems(out, Item.equipped);
            out.writeInt(Item.moneyTotal);
            out.writeInt(Item.bagMoneyPartial);
            out.writeInt(Item.storageMoneyTotal);
            out.writeInt(Item.storageMoneyPartial);
            for (int i = 0; i < slotStates.length; i++) {
                out.writeByte(slotStates[i]);
                out.writeByte(quickIndex[i]);
                // An empty slot or an item no longer in the bag writes -1, which loadSlot reads
                // back as no item.
                out.writeByte(indexOf(Item.bag, shortcutItems[i]));
            }
            // The task count is one byte, so more than 127 tasks would read back negative and none
            // would load.
            out.writeByte(tasks.size());
            for (int i = 0; i < tasks.size(); i++) {
                GameData task = (GameData)tasks.elementAt(i);
                out.writeByte(task.level);
                out.writeBoolean(task.finished);
                // The progress arrays are written without lengths; loadSlot gets their sizes by
                // rebuilding each task from task.db, so the row's lists must keep the same lengths
                // between saving and loading.
                out.write(task.progress);
                out.write(task.itemProgress);
            }
            for (int i = 0; i < LabelStore.labels.length; i++) {
                out.writeShort(LabelStore.labels[i]);
            }
            out.write(LabelStore.boxLabels);
            // The skill list is loaded first so skills has its length; an empty entry writes 0 and
            // 0.
            GameMenuScreen.loadSkills();
            for (int i = 0; i < GameMenuScreen.skills.length; i++) {
                TreeNode skill = GameMenuScreen.skills[i];
                out.writeByte(skill == null ? 0 : skill.skillId);
                out.writeByte(skill == null ? 0 : skill.progress);
            }
            // The save goes to the slot's own store before the name list, so a failure afterwards
            // leaves the save with its old name.
            writeRecord("save" + slot, bytes.toByteArray());
            saveNames[slot] = "\u7b49\u7ea7" + player.level + " \u91d1\u94b1" + Item.moneyTotal;
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            // All three names are rewritten together, since the names store holds them as one
            // record.
            for (int i = 0; i < saveNames.length; i++) {
                out.writeUTF(saveNames[i]);
            }
            writeRecord("names", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index order: position 0-1, level, experience, the two point pools, the four attributes,
     * combat values, the maxima 13-14, current hp and mp 15-16.
     */
    static int[] playerStats() {
        Player p = player;
        return new int[]{p.x, p.y, p.level, p.experience, p.attributePoints, p.skillPoints, p.constitution, p.spirit,
                p.strength, p.agility, p.attack, p.extraAttack, p.defense, p.health, p.magic, p.hp, p.mp};
    }

    static int indexOf(Item[] items, Item item) {
        for (int i = 0; i < items.length; i++) {
            // The null test stops a null item from matching an empty bag entry.
            if (item != null && items[i] == item) return i;
        }
        return -1;
    }

    static void writeItems(DataOutputStream out, Item[] items) throws Exception {
        // Layout per entry: kind byte, -1 for empty; otherwise id short, count int, stackCount
        // byte.
        out.writeShort(items.length);
        for (int i = 0; i < items.length; i++) {
            out.writeByte(items[i] == null ? -1 : items[i].kind);
            if (items[i] != null) {
                out.writeShort(items[i].id);
                out.writeInt(items[i].count);
                out.writeByte(items[i].stackCount);
            }
        }
    }

    static Item[] readItems(DataInputStream in) throws Exception {
        Item[] items = new Item[in.readShort()];
        for (int i = 0; i < items.length; i++) {
            int kind = in.readByte();
            if (kind != -1) {
                int id = in.readShort();
                int count = in.readInt();
                items[i] = Item.create(kind, id, count);
                // Set again after create, so the saved count wins over whatever create did with
                // it.
                items[i].count = count;
                items[i].stackCount = in.readByte();
            }
        }
        return items;
    }

    /**
     * Reads a slot back after Shapes.reset() has cleared the running game; false for an empty
     * slot.
     */
    public boolean loadSlot(int slot) {
        byte[] data = readRecord("save" + slot);
        if (data == null) return false;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Stats are assigned directly, not through the add methods, because they are the saved
            // totals.
            player = new Player(this);
            Player p = player;
            int[] s = new int[17];
            for (int i = 0; i < s.length; i++) {
                s[i] = in.readInt();
            }
            p.level = s[2];
            p.experience = s[3];
            p.attributePoints = s[4];
            p.skillPoints = s[5];
            p.constitution = s[6];
            p.spirit = s[7];
            p.strength = s[8];
            p.agility = s[9];
            p.attack = s[10];
            p.extraAttack = s[11];
            p.defense = s[12];
            p.health = s[13];
            p.magic = s[14];
            p.hp = s[15];
            p.mp = s[16];
            // Position goes through moveTo so the player and the position history are set
            // together.
            moveTo(s[0], s[1]);
            Item.bagSize = in.readShort();
            Item.bag = readItems(in);
            Item.storage = readItems(in);
            Item.equipped = readItems(in);
            // Sprites are not saved, so the weapon's sprite is reloaded from the item in slot 3.
            if (Item.equipped[3] != null) {
                p.setWeaponSprite(Draw.loadPortrait("/sword.sprite", Item.equipped[3].swordSpriteName));
            }
            Item.moneyTotal = in.readInt();
            Item.bagMoneyPartial = in.readInt();
            Item.storageMoneyTotal = in.readInt();
            Item.storageMoneyPartial = in.readInt();
            for (int i = 0; i < slotStates.length; i++) {
                slotStates[i] = in.readByte();
                quickIndex[i] = in.readByte();
                int bagIndex = in.readByte();
                // Needs the bag read above it, since the saved index refers to this bag.
                shortcutItems[i] = bagIndex < 0 ? null : Item.bag[bagIndex];
            }
            int taskCount = in.readByte();
            for (int i = 0; i < taskCount; i++) {
                GameData task = loadTask(in.readByte());
                task.finished = in.readBoolean();
                in.readFully(task.progress);
                in.readFully(task.itemProgress);
                // Tasks are appended to the existing list, not replacing it.
                tasks.addElement(task);
            }
            for (int i = 0; i < LabelStore.labels.length; i++) {
                LabelStore.labels[i] = in.readShort();
            }
            in.readFully(LabelStore.boxLabels);
            GameMenuScreen.loadSkills();
            for (int i = 0; i < GameMenuScreen.skills.length; i++) {
                int skillId = in.readByte();
                int progress = in.readByte();
                if (GameMenuScreen.skills[i] != null) {
                    GameMenuScreen.skills[i].skillId = (byte)skillId;
                    GameMenuScreen.skills[i].progress = (byte)progress;
                }
            }
            return true;
        } catch (Exception e) {
            // The slot may have been read part way, so the game state can already be partly
            // replaced when false is returned.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The save labels go to their record store at once.
     */
    public static void flush() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // One short per label, read back in the same order by readStores.
            for (int i = 0; i < LabelStore.saveLabels.length; i++) {
                out.writeShort(LabelStore.saveLabels[i]);
            }
            writeRecord("labels", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * At start: the save labels and the save names written before.
     */
    public static void readStores() {
        try {
            byte[] data = readRecord("labels");
            // A store never written gives null and is skipped, keeping the current values.
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < LabelStore.saveLabels.length; i++) {
                    LabelStore.saveLabels[i] = in.readShort();
                }
            }
            data = readRecord("names");
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < saveNames.length; i++) {
                    saveNames[i] = in.readUTF();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** One record per store, replaced on every write. */
    static void writeRecord(String name, byte[] data) throws Exception {
        // Creates the store if needed; with this helper as its only writer it never holds more
        // than one record.
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            // Record ids start at 1, so the single record is always id 1.
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    static byte[] readRecord(String name) {
        try {
            // Opening without create throws for a store that does not exist, and the catch returns
            // null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
