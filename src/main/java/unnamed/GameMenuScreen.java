/*
 * Runs the in-game menu as one widget. The static state byte picks the screen: the main ring of
 * twelve slots leads to the attribute, equipment, skill tree, save/load/settings and talisman
 * screens and to a return prompt, while openTaskScreen, selectMap, openItemList and script
 * commands open the task list, map, shop and note screens. Each pass, updateInput sends keys to
 * the handler for the current state and paintScreen draws the matching painter. Handlers and
 * painters share cursors, slot coordinate tables, popup fields and selectedItem, which the
 * painters update from the cursor for the next key press to act on. Scripts reach the screen
 * through callApi, and an SMS is sent on its own thread whose result updateNoteFlow hands back to
 * the waiting script. Every exit goes through requestExit: state 20 makes the next paint pause and
 * pass exitCode to MessageBox.changeScreen.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements ApiCallback so scripts can drive it through callApi, and Runnable so run can send an
 * SMS on a thread of its own while painting goes on.
 */
public class GameMenuScreen extends BaseWidget implements ApiCallback, Runnable {
    /**
     * Set when state 20 is painted; while true, updateInput, updateNoteFlow and paintScreen return
     * at once, and only enterGame clears it again.
     */
    public static boolean paused = false;
    /**
     * Code handed to MessageBox.changeScreen when state 20 is painted; requestExit stores it, and
     * the handlers here pass 0, 1, 7, 16 and 19.
     */
    public static byte exitCode;
    /**
     * When false, confirming on the save tab shows the cannot-save notice instead of opening the
     * save popup.
     */
    public static boolean inputEnabled = true;
    /**
     * Top-left corner of the menu panel on the canvas, set by setScreenSize; every slot and column
     * table adds it when built, so the tables hold absolute positions.
     */
    public static short originX;
    public static short originY;
    /**
     * Panel size given to setScreenSize; it bounds the map clamp, sizes notices and centres
     * popups.
     */
    private static short screenWidth;
    private static short screenHeight;
    /**
     * Main-menu slot from 0 to slotCount - 1; it is also the menuSprite animation index, and
     * selectedSlot / 2 + 2 gives the state that slot opens.
     */
    private byte selectedSlot;
    private byte slotCount = 12;
    /**
     * Shared screen selector read by handleInput and paintScreen: 1 main menu, 2 attributes, 3
     * equipment, 4 skills, 5 save/load/volume/leave tabs, 7 talisman, 10 tasks, 11 map, 16 shop,
     * 19 notes, 20 leaving.
     */
    public static byte state = 1;
    private Portrait menuSprite;
    private Menu uiPanelK3;
    private static Menu uiPanelK5;
    private static Menu uiPanelK1;
    public static Menu uiPanelK4;
    private Menu uiPanelXtk;
    private Menu uiPanelSxk;
    /**
     * Two flags set by 32800 and 65664 on the attribute screen; while one is set paintAttributes
     * draws that arrow's pressed image, and both clear on a pass with no key down.
     */
    private boolean[] statChanged;
    private Menu uiPanelSml;
    /**
     * Absolute slot positions for the current screen, rebuilt by each open method: group 0 holds
     * the equipment, save or shop-stock slots and group 1 the bag cells.
     */
    private short[][] slotX;
    private short[][] slotY;
    /**
     * Absolute positions of labels or tabs for the current screen; how many there are and what
     * each index means depends on the open method that built them.
     */
    private short[] columnX;
    private short[] columnY;
    /**
     * Change to the free attribute points made while editing; it goes negative as points are
     * assigned, and attributePoints + pendingPoints is the amount shown as still free.
     */
    public short pendingPoints;
    /**
     * Per-stat changes drawn next to the player's values: four entries on the attribute screen,
     * seven on the equipment and shop screens, where entry 6 is previewEquip's done flag and a
     * fresh array clears the preview.
     */
    public short[] statDeltas;
    /**
     * One cursor shared by every screen; it is a save slot, attribute row, equipment slot, bag
     * slot, skill cell or list row depending on state and subPage.
     */
    private short cursorIndex;
    /**
     * Page within the current screen; on the equipment and shop screens 0 is the equipment slots,
     * 2 the bag cells and 3 the shop stock, while state 5 uses it as the tab.
     */
    private byte subPage;
    /**
     * First bag row on screen; bag index i is drawn in cell i - scrollRow * columnsPerRow.
     */
    private byte scrollRow = 0;
    private byte columnsPerRow = 6;
    /**
     * Bag rows on screen: openEquipScreen sets 3 and openItemList 2, and the scroll checks in
     * handleInventoryInput use it.
     */
    private byte rowCount = 3;
    /**
     * Item under the cursor, written by paintEquip, paintShop and openStatusScreen and read by the
     * next key press, so a handler acts on what was highlighted at the last paint.
     */
    private Item selectedItem;
    /**
     * Hint bar text on screens that do not describe items; paintSkillTree sets it to the
     * highlighted skill's hint, and moves on the equipment slots clear it.
     */
    private String hintText;
    /**
     * Marquee state for the hint bar: the text's offset in pixels, the frames still to wait before
     * moving, and whether it moves right.
     */
    private short scrollOffset;
    private byte scrollTimer;
    private boolean scrollRight;
    /**
     * Hint drawn this frame; when it differs from lastHint the marquee restarts from offset 0.
     */
    private String currentHint;
    private String lastHint;
    /**
     * Equipment slot being filled from the bag, or -1; while set, only bag items of requiredKind
     * can be taken and other cells are greyed.
     */
    private short selectedEquipSlot = -1;
    /**
     * Bag slot whose item waits to go into an equipment slot, or -1; while set, cursor moves on
     * the equipment slots are held and confirm equips selectedItem into the slot under the cursor.
     */
    private short pendingBagSlot = -1;
    /**
     * Item kind the slot being filled accepts: slot 0 head, 1 recovery, 2 shoes, 3 weapon.
     */
    private short requiredKind;
    /**
     * Context value passed to openPopup and read when its choice is confirmed; its meaning depends
     * on state (item kind or 2 on the equipment screen, 0 sell and 1 buy in the shop, 0 learn and
     * 1 upgrade for skills, 0 apply and 1 discard for attributes), and 100 marks the quick-slot
     * sub-popup.
     */
    public static short actionType;
    /**
     * Option popup shared by every screen: popupIndex is the highlighted row, popupOptions the
     * label row of each entry in image 189, and popupRect its centre x, top y, width and height.
     */
    public static boolean popupOpen;
    public static byte popupIndex;
    private static int[] popupOptions;
    private static Menu popupPanel;
    private static short[] popupRect = new short[4];
    /**
     * Four-row quick-slot popup; it stays open after the option popup closes, and confirming runs
     * GameWorld.runQuickAction with the chosen row, quickCategory and quickIndex.
     */
    private boolean subPopupOpen;
    private byte quickCategory;
    private byte quickIndex;
    private Player player;
    private static Game gameCanvas;
    /**
     * One-frame pixel offsets: shakeX and shakeY nudge the cursor frame after a move and
     * scrollShift slides the bag rows after a scroll; paintEquip and paintShop set all three back
     * to 0 after drawing.
     */
    private byte shakeX;
    private byte shakeY;
    private byte scrollShift;
    /**
     * Shop stock built by openItemList, 12 or 18 entries long; paintShop draws slots 0 to 11.
     */
    private Item[] items;
    /**
     * Modal notice: while noticeShown is true, keys only dismiss it, and dismissing it resumes
     * noticeScript when one is waiting.
     */
    private static String noticeText;
    private static Menu noticePanel;
    public static boolean noticeShown;
    ScriptBridge noticeScript;
    /**
     * While true, frameCounter counts up on each paint; cursor frames are drawn when frameCounter
     * % 3 == 0, so they blink during a hold and stay solid otherwise because the counter sits at
     * 0.
     */
    public static boolean keyHeld;
    private byte frameCounter;
    /**
     * When set, backing out of the note list goes to the main menu instead of leaving the screen.
     */
    public boolean returnToMenu;
    /**
     * Set when a save is queued; the next handleInput call runs GameWorld.saveGame for
     * cursorIndex, so the in-progress notice has been painted once before the save happens.
     */
    private boolean saving;
    /**
     * Cleared at the start of every paint and set again by pages that draw their own prompt, the
     * leave tab and the note detail page.
     */
    public static boolean showingDialog;
    /**
     * Two points built by setScreenSize at (16, 173) and (138, 173) from the panel's top-left.
     */
    public static short[][] touchRects;
    public static boolean canBuy = false;
    /**
     * Player body and weapon sprites for the attribute and equipment screens; equipping rebuilds
     * them from the player's current data.
     */
    Portrait actorSprite;
    Portrait swordSprite;
    /**
     * Once true, the talisman slot shows a notice instead of opening, and saving is refused with
     * its own notice.
     */
    public static boolean treasureOpened = false;
    /**
     * Set by the notLimit script command; skips the level requirement and the skill point cost
     * when learning or upgrading a skill.
     */
    boolean noLimit;
    /**
     * Auto-repeat counter for held keys: a handler acts when it is 1 and again from 10 on, so a
     * held key moves once, waits eight passes, then repeats on every pass; it returns to 0 on a
     * pass with no key.
     */
    public byte holdCounter;
    /**
     * When false, handleInventoryInput ignores moves and its 524288 handling.
     */
    public static boolean inputAllowed = true;
    /**
     * Redraw request; updateInput sets it and then clears it after input on screens other than the
     * main menu and the leaving state, except on the note screen while a notice or message is up.
     */
    public static boolean needRedraw = true;
    /**
     * Map grid of 8 rows by 6 columns in which an empty name is an empty cell; cell (r, c) has its
     * top-left at 100 * c + 40, 100 * r + 40 in map space, and selectMap looks names up here.
     */
    String[][] mapNames = {{"", "", "", "天剑峰", "", ""},
            {"", "苍老山顶", "落魂坡", "魔云岭", "", ""},
            {"", "苍老山", "水韵岭", "仙梦乡", "", ""},
            {"", "千雪峰顶", "凤仙岭", "", "", ""},
            {"", "千雪峰", "葬剑镇", "", "", "妖界"},
            {"魔界", "漓水镇", "云梦泽", "祸水乡", "延云河", "妖星台"},
            {"摩洛峰", "", "黑云滩", "", "河洛滩", "斩妖镇"},
            {"凤霞村", "罗丹霞", "破魔镇", "", "", ""}};
    // tens digit and units digit each name a road direction drawn from the map cell
    short[][] mapRoads = {{0, 0, 0, 2, 0, 0}, {0, 2, 26, 2, 0, 0}, {0, 4, 24, 0, 0, 0}, {0, 2, 2, 0, 0, 0},
            {0, 2, 2, 0, 0, 2}, {2, 4, 24, 4, 2, 2}, {2, 0, 2, 0, 4, 0}, {4, 4, 0, 0, 0, 0}};
    /**
     * Map scroll in pixels, never above 0 once paintMap has clamped it against mapWidth and
     * mapHeight.
     */
    short mapOffsetX;
    short mapOffsetY;
    short mapWidth = 680;
    short mapHeight = 880;
    /**
     * Name of the place marked with icon 29 on the map.
     */
    String selectedMapName = "";
    /**
     * Shop stock cursor, 0 to 11 across two rows of six.
     */
    short cursorSlot;
    /**
     * Width of the skill grid; with 28 cells it gives 7 rows, and the row arithmetic in
     * handleSkillInput and paintSkillTree divides by it.
     */
    public byte columns = 4;
    /**
     * Skill grid cells built by loadSkills; a null cell is empty and the cursor skips over it.
     */
    public static TreeNode[] skills;
    Portrait talismanSprite;
    /**
     * Talisman animation step: 1 intro, 2 to 6 resting poses that can be confirmed, 7 to 16 moves
     * that settle on a resting pose, 17 and above the opening run, 0 finished.
     */
    byte talismanStep;
    /**
     * Script loaded when a resting pose is confirmed, and resumed when the opening run ends;
     * talismanRequested, set by the startTalisman command, starts that run on the next input pass.
     */
    public static ScriptBridge talismanScript;
    public static boolean talismanRequested;
    /**
     * Hint for each attribute row on the attribute screen, indexed by cursorIndex 0 to 3.
     */
    public static String[] tipTexts = {"根骨：增加血气值。", "仙缘：增加仙气值。", "道力：增加攻击力。", "身法：增加闪避率。"};
    /**
     * Note entry chosen for the SMS script, which reads it back with getSelect.
     */
    public static byte noteSelect = 0;
    /**
     * Entry ids given by setNoteOption, in the same order as the labels in listItems.
     */
    public static byte[] noteIds;
    /**
     * -1 while the note list is shown; any other value, set by setNoteInfo, shows the detail page.
     */
    public static byte noteState = -1;
    /**
     * Where backing out of a note detail page goes: 19 back to the list, -1 leave the screen, any
     * other value becomes state.
     */
    public static byte returnState = 0;
    /**
     * Script that opened the note screen through initNote; it stays paused until the screen is
     * left and then is resumed.
     */
    public static ScriptBridge noteScript;
    /**
     * Rows drawn by paintItemList on the task and note screens; listScroll is the first row shown
     * and listVisible how many rows fit.
     */
    Vector listItems = new Vector();
    byte listScroll;
    public byte listVisible;
    /**
     * Script run by sendSms; updateNoteFlow resumes it with the send result.
     */
    public static ScriptBridge smsScript;
    public static boolean revivalEnabled;
    /**
     * Task whose detail page is open; taskDetail holds its text with the progress numbers filled
     * in.
     */
    GameData currentTask;
    private String taskDetail;
    /**
     * State to return to when backing out of the task list or the save tabs, or -1 to leave the
     * whole screen.
     */
    public byte returnPage;
    public Vector taskEntries = new Vector();
    /**
     * Highlighted row in listItems, shared by the task and note lists.
     */
    private static byte listCursor;
    /**
     * Amount to buy or sell in the shop; quantityDir records the last direction pressed, 1 fewer
     * and 2 more, so paintShop can light that arrow.
     */
    public byte quantity;
    public byte quantityDir;
    /**
     * Destination and text of the SMS, read from the script by the sendSms command before the
     * thread starts.
     */
    private String smsAddress;
    private String smsPayload;
    /**
     * Stock item being bought by SMS; buyingEquip answers getIsBuyNote and addBuyEquip delivers
     * the item.
     */
    Item buyEquip;
    public boolean buyingEquip;
    /**
     * True from the start of run until updateNoteFlow has passed the result on; handleInput
     * ignores every key while it is true and smsResult is still -1.
     */
    public static boolean smsRunning;
    /**
     * Set by the returnSend command so that updateNoteFlow calls sendSms("main") on its next pass,
     * outside the script callback.
     */
    public boolean sendRequested;
    /**
     * Option titles and texts of the note detail page, split on '|'; noteMoney holds the amount
     * per option that getNoteMoney returns.
     */
    public String[] noteOptions;
    public String[] noteOptionLabels;
    public byte[] noteMoney;
    /**
     * -1 while a send is pending, 0 after a failure, 1 after success.
     */
    public byte smsResult = -1;
    public static Thread smsThread;

    /**
     * The Game is kept in a static field because sendSms, itself static, loads the SMS script
     * against it.
     */
    public GameMenuScreen(int width, int height, Game game) {
        super(width, height);
        gameCanvas = game;
    }

    /**
     * Centres the panel and lifts it 10 pixels: a 240 by 320 canvas with a 176 by 208 panel gives
     * originX 32 and originY 46, and with lineHeight 14, listVisible is (208 - 20) / 20 = 9 rows.
     */
    public void setScreenSize(int width, int height) {
        screenWidth = (short) width;
        screenHeight = (short) height;
        originX = (short) ((canvasWidth - width) / 2);
        originY = (short) ((canvasHeight - height) / 2 - 10);
        touchRects = new short[][]{{(short) (originX + 16), (short) (originY + 173)},
                {(short) (originX + 138), (short) (originY + 173)}};
        listVisible = (byte) ((screenHeight - 20) / (Game.lineHeight + 6));
    }

    /**
     * Must run after loadPanels, because it winds menuSprite back to slot 0 and jumps to that
     * animation's last frame so the menu opens at rest; it also binds player, which the open
     * methods read.
     */
    public void enterGame() {
        player = GameWorld.player;
        selectedSlot = 0;
        setInputMode(0);
        keyHeld = false;
        returnState = 0;
        menuSprite.setAnimation(selectedSlot);
        menuSprite.setFrame(menuSprite.frameCount() - 1);
        paused = false;
        needRedraw = true;
    }

    /**
     * Loads the menu sprite and the UI panels once; noticePanel is built from the k5 panel. The
     * static painters create k1, k5 or the notice panel themselves when they are still null.
     */
    public void loadPanels() {
        menuSprite = Draw.loadPortrait("/ui/menu.sprite", "ui/menu");
        uiPanelK1 = new Menu();
        uiPanelK1.load("/ui/k1.ini");
        uiPanelK3 = new Menu();
        uiPanelK3.load("/ui/k3.ini");
        uiPanelK4 = new Menu();
        uiPanelK4.load("/ui/k4.ini");
        uiPanelSml = new Menu();
        uiPanelSml.load("/ui/sml.ini");
        uiPanelXtk = new Menu();
        uiPanelXtk.load("/ui/xtk.ini");
        uiPanelSxk = new Menu();
        uiPanelSxk.load("/ui/sxk.ini");
        uiPanelK5 = new Menu();
        uiPanelK5.load("/ui/k5.ini");
        noticePanel = new Menu(uiPanelK5);
    }

    public void updateInput() {
        needRedraw = true;
        // Keys are read only after markPainted has set paintState to 1, so the first frame is
        // drawn before any input.
        if (!paused && paintState == 1) {
            if (!GameWorld.running) {
                return;
            }
            handleInput();
            // After input, the main menu and the leaving state keep needRedraw set; other screens
            // clear it, except the note screen while a notice or message is up.
            if (state != 1 && state != 20) {
                if (state == 19 && (noticeShown || Game.messageShowing)) {
                    needRedraw = true;
                    return;
                }
                needRedraw = false;
            }
            return;
        }
    }

    public void handleInput() {
        // Checks run in priority order: a pending SMS blocks every key, a queued save runs, a
        // notice or message takes the key, and only then does the handler for state run.
        if (smsRunning && smsResult == -1) {
            return;
        }
        // Runs one call after the request so the in-progress notice has been painted; the success
        // notice then replaces it.
        if (saving) {
            GameWorld.saveGame(cursorIndex);
            saving = false;
            showNotice("存档成功");
            return;
        }
        if (!noticeShown && !Game.messageShowing) {
            switch (paintState) {
                case 1:
                    switch (state) {
                        case 1:
                            // The confirm dialog raised by the return slot: 262144 leaves with
                            // code 1 and 524288 just closes it.
                            if (Game.confirmOpen) {
                                if (KeyState.isPressed(262144)) {
                                    requestExit(1);
                                    Game.setConfirmOpen(false);
                                    break;
                                }
                                if (KeyState.isPressed(524288)) {
                                    Game.setConfirmOpen(false);
                                }
                                break;
                            }
                            // 32800 steps back, by one from an even slot and by two from an odd
                            // one, wrapping below 0 to 11; slot 4 gives 3 and slot 3 gives 1.
                            if (KeyState.isPressed(32800)) {
                                if (selectedSlot % 2 == 0) {
                                    selectedSlot--;
                                } else {
                                    selectedSlot -= 2;
                                }
                                if (selectedSlot < 0) {
                                    selectedSlot = (byte) (slotCount - 1);
                                }
                                menuSprite.setAnimation(selectedSlot);
                                break;
                            }
                            // 65664 steps forward, by one from an odd slot and by two from an even
                            // one, wrapping at slotCount; slot 3 gives 4, slot 4 gives 6, and slot
                            // 10 gives 12, which wraps to 0.
                            if (KeyState.isPressed(65664)) {
                                if (selectedSlot % 2 == 1) {
                                    selectedSlot++;
                                } else {
                                    selectedSlot += 2;
                                }
                                if (selectedSlot >= slotCount) {
                                    selectedSlot = 0;
                                }
                                menuSprite.setAnimation(selectedSlot);
                                break;
                            }
                            if (!KeyState.isPressed(131136) && !KeyState.isPressed(262144)) {
                                if (KeyState.isPressed(524288)) {
                                    requestExit(0);
                                }
                                break;
                            }
                            // Two slots share each screen: slots 0 and 1 open state 2, 2 and 3
                            // open 3, 4 and 5 open 4, 6 and 7 open 5, 8 and 9 open 6, and 10 and
                            // 11 open 7.
                            state = (byte) (selectedSlot / 2 + 2);
                            System.out.println(new StringBuffer().append("---------    ").append(state).toString());
                            if (state == 2) {
                                openStatusScreen();
                                break;
                            }
                            if (state == 3) {
                                openEquipScreen();
                                break;
                            }
                            // returnPage is set to 1 after openSubmenu, which resets it to -1, so
                            // backing out of these tabs returns to the main menu.
                            if (state == 5) {
                                openSubmenu(0);
                                returnPage = 1;
                                break;
                            }
                            if (state == 4) {
                                resetCursor();
                                break;
                            }
                            if (state == 7) {
                                if (treasureOpened) {
                                    showNotice("法宝已开启");
                                    state = 1;
                                    break;
                                }
                                startTalismanEffect();
                                break;
                            }
                            // State 6 has no screen of its own; it only raises the confirm dialog
                            // and falls back to 1, where the dialog keys above are handled.
                            if (state == 6) {
                                Game.showConfirm("返回主菜单?");
                                state = 1;
                            }
                            break;
                        case 2:
                            handleAttributeInput();
                            break;
                        case 3:
                            // Equipment screen: with no popup open, keys move the cursor; with the
                            // option popup or the quick-slot sub-popup open they move and confirm
                            // its row.
                            if (!popupOpen && !subPopupOpen) {
                                handleInventoryInput();
                                break;
                            }
                            movePopupCursor();
                            if (KeyState.isPressed(131136)) {
                                // actionType 100 is set only by openSubPopup, so this branch
                                // answers the quick-slot popup.
                                if (actionType == 100) {
                                    GameWorld.runQuickAction(popupIndex, quickCategory, quickIndex);
                                    subPopupOpen = false;
                                } else if (popupIndex == 0) {
                                    if (actionType == 0) {
                                        // The old equipment goes into the bag slot the new piece
                                        // came from, so the swap never needs a free bag slot.
                                        Item previous = Item.equipped[3];
                                        if (Item.equip(player, 3, selectedItem)) {
                                            Item.bag[cursorIndex] = previous;
                                            actorSprite = Draw.createPortrait(player.bodyData);
                                            swordSprite = Draw.createPortrait(player.weaponData);
                                            statDeltas = new short[7];
                                        } else {
                                            showNotice("等级不够");
                                        }
                                    } else if (actionType != 1 && actionType != 7 && actionType != 8) {
                                        if (actionType == 2) {
                                            // A used item is removed from the bag, and a shortcut
                                            // pointing at it is cleared once its stack count is 0
                                            // or less.
                                            if (Item.use(player, selectedItem)) {
                                                Item.removeFromBag(cursorIndex);
                                                for (int i = 0; i < GameWorld.shortcutItems.length; i++) {
                                                    if (GameWorld.shortcutItems[i] == selectedItem) {
                                                        if (GameWorld.shortcutItems[i].stackCount <= 0) {
                                                            GameWorld.shortcutItems[i] = null;
                                                        }
                                                        break;
                                                    }
                                                }
                                                selectedItem = null;
                                            }
                                        } else {
                                            placeItem(selectedItem);
                                            Item.removeFromBag(cursorIndex);
                                            selectedItem = null;
                                        }
                                    } else {
                                        int equipSlot = 0;
                                        if (actionType == 1) {
                                            equipSlot = 1;
                                        } else if (actionType == 8) {
                                            equipSlot = 2;
                                        }
                                        Item previous = Item.equipped[equipSlot];
                                        if (Item.equip(player, equipSlot, selectedItem)) {
                                            Item.bag[cursorIndex] = previous;
                                            statDeltas = new short[7];
                                        } else {
                                            showNotice("等级不够");
                                        }
                                    }
                                } else if (popupIndex == 1) {
                                    if (actionType == 2) {
                                        openSubPopup(1, cursorIndex);
                                    } else if (actionType == 0 || actionType == 1 || actionType == 7 || actionType == 8) {
                                        placeItem(selectedItem);
                                        Item.removeFromBag(cursorIndex);
                                        selectedItem = null;
                                    }
                                } else if (popupIndex == 2) {
                                    // Row 2 of the usable-item popup toggles automatic restore:
                                    // effect 9 toggles health, effect 8 magic, and any other
                                    // effect turns both on when both were off and otherwise turns
                                    // both off.
                                    if (actionType == 2) {
                                        if (selectedItem.effectType == 9) {
                                            if (Item.autoRestoreHp) {
                                                showNotice("自动恢复血气功能关闭");
                                                Item.autoRestoreHp = false;
                                            } else {
                                                showNotice("自动恢复血气功能开启");
                                                Item.autoRestoreHp = true;
                                            }
                                        } else if (selectedItem.effectType == 8) {
                                            if (Item.autoRestoreMp) {
                                                showNotice("自动恢复仙气功能关闭");
                                                Item.autoRestoreMp = false;
                                            } else {
                                                showNotice("自动恢复仙气功能开启");
                                                Item.autoRestoreMp = true;
                                            }
                                        } else if (!Item.autoRestoreHp && !Item.autoRestoreMp) {
                                            showNotice("自动恢复功能开启");
                                            Item.autoRestoreHp = true;
                                            Item.autoRestoreMp = true;
                                        } else {
                                            showNotice("自动恢复功能关闭");
                                            Item.autoRestoreHp = false;
                                            Item.autoRestoreMp = false;
                                        }
                                    }
                                } else if (popupIndex == 3 && actionType == 2) {
                                    // One unit of a stack goes to the ground; the rest stays.
                                    placeItem(selectedItem.stackCount > 1 ? Item.create(selectedItem.kind, selectedItem.id, 0) : selectedItem);
                                    Item.removeFromBag(cursorIndex);
                                    selectedItem = null;
                                }
                                // Closing the option popup leaves subPopupOpen set when row 1
                                // opened it, so the next presses reach the sub-popup through this
                                // same branch.
                                openPopup(null, 0);
                                break;
                            }
                            if (KeyState.isPressed(524288)) {
                                openPopup(null, 0);
                                subPopupOpen = false;
                            }
                            break;
                        case 4:
                            handleSkillInput();
                            break;
                        case 5:
                            handleBagInput();
                            break;
                        case 7:
                            handleTalismanInput();
                            break;
                        case 10:
                            handleTaskInput();
                            break;
                        case 11:
                            handleMapInput();
                            break;
                        case 16:
                            handleQuantityInput();
                            break;
                        case 19:
                            handleNoteInput();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (Game.messageShowing) {
            Game.handleMessageInput();
        } else if (KeyState.isPressed(393280)) {
            noticeShown = false;
            if (noticeScript != null) {
                noticeScript.setActive(true);
                noticeScript = null;
            }
        }
    }

    /**
     * Held keys scroll the map 20 pixels per pass, one direction at a time, and paintMap clamps
     * the result; 524288 leaves with code 0.
     */
    private void handleMapInput() {
        if (KeyState.isHeld(8200)) {
            mapOffsetY += 20;
        } else if (KeyState.isHeld(16896)) {
            mapOffsetY -= 20;
        } else if (KeyState.isHeld(32800)) {
            mapOffsetX += 20;
        } else if (KeyState.isHeld(65664)) {
            mapOffsetX -= 20;
        } else if (KeyState.isPressed(524288)) {
            requestExit(0);
        }
    }

    /**
     * Handles state 5: save slots on tab 0, load slots on tab 1, volume on tab 2 and the leave
     * prompt on tab 3, with 32800 and 65664 cycling the four tabs.
     */
    private void handleBagInput() {
        // The popup was opened with actionType 1 for saving or 0 for loading; row 0 carries it
        // out, and any confirm closes the popup.
        if (popupOpen) {
            movePopupCursor();
            if (KeyState.isPressed(131136)) {
                if (popupIndex == 0) {
                    if (actionType == 0) {
                        // Loading resets Shapes first and switches the screen with code 0 only
                        // when loadSlot succeeds.
                        Shapes.reset();
                        if (Game.saveStore.loadSlot(cursorIndex)) {
                            MessageBox.changeScreen(owner, 0, 0, "");
                        }
                    } else if (actionType == 1) {
                        if (treasureOpened) {
                            showNotice("密境之内不能存档");
                        } else if (GameWorld.saveNames[cursorIndex].equals("")) {
                            showNotice("存档中...");
                            saving = true;
                        } else {
                            Game.showConfirm("是否覆盖存档");
                        }
                    }
                }
                openPopup(null, 0);
            } else if (KeyState.isPressed(524288)) {
                openPopup(null, 0);
            }
        } else if (Game.confirmOpen) {
            if (!KeyState.isPressed(262144) && !KeyState.isPressed(131136)) {
                if (KeyState.isPressed(524288)) {
                    Game.setConfirmOpen(false);
                }
            } else {
                showNotice("存档中...");
                saving = true;
                Game.setConfirmOpen(false);
            }
        } else {
            if (subPage != 0 && subPage != 1) {
                if (subPage == 2) {
                    if (KeyState.isHeld(8200)) {
                        // Volume moves by 5 per held pass, clamped to 0 to 100, and is applied at
                        // once.
                        Game.volume += 5;
                        if (Game.volume > 100) {
                            Game.volume = 100;
                        }
                        Game.setVolume(Game.volume);
                    } else if (KeyState.isHeld(16896)) {
                        Game.volume -= 5;
                        if (Game.volume < 0) {
                            Game.volume = 0;
                        }
                        Game.setVolume(Game.volume);
                    }
                } else if (subPage == 3 && KeyState.isPressed(262144)) {
                    // Leaving from tab 3 drops any queued world events before exiting with code 1.
                    if (GameWorld.eventQueue != null) {
                        GameWorld.eventQueue.removeAllElements();
                        GameWorld.eventQueue = null;
                    }
                    requestExit(1);
                }
            } else if (KeyState.isPressed(8200)) {
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = (short) (slotX[0].length - 1);
                }
            } else if (KeyState.isPressed(16896)) {
                cursorIndex++;
                if (cursorIndex > slotX[0].length - 1) {
                    cursorIndex = 0;
                }
            }
            // Tabs wrap both ways; landing on tab 0 puts the cursor back on the first slot, while
            // tab 1 keeps it, so the same slot stays picked when going from save to load.
            if (KeyState.isPressed(32800)) {
                subPage--;
                if (subPage < 0) {
                    subPage = (byte) (columnX.length - 1);
                }
                if (subPage == 0) {
                    cursorIndex = 0;
                }
            } else if (KeyState.isPressed(65664)) {
                subPage++;
                if (subPage > columnX.length - 1) {
                    subPage = 0;
                }
                if (subPage == 0) {
                    cursorIndex = 0;
                }
            } else if (KeyState.isPressed(131136)) {
                // Confirm on tab 0 opens the save popup; tab 1 opens the load popup only for a
                // slot with a saved name.
                if (subPage == 0) {
                    if (inputEnabled) {
                        openPopup(new int[]{0, 1}, 1);
                    } else {
                        showNotice("当前不可存档");
                    }
                } else if (subPage == 1) {
                    if (GameWorld.saveNames[cursorIndex].equals("")) {
                        showNotice("没有存档");
                    } else {
                        openPopup(new int[]{0, 1}, 0);
                    }
                }
            } else if (KeyState.isPressed(524288)) {
                // With returnPage -1 the whole screen is left with code 0; otherwise the state
                // goes back to returnPage.
                if (returnPage == -1) {
                    requestExit(0);
                } else {
                    state = returnPage;
                }
            }
        }
    }

    /**
     * Worked steps: from resting pose 2, 16896 sets step 8, which paintTalismanAnim settles to 3,
     * while 8200 gives 2 + 9 = 11, below 12, so 16, which settles to 6. 16896 thus walks the poses
     * 2 to 6 forward and 8200 backward, both wrapping; from 6, 16896 gives 12, which becomes 7 and
     * settles to 2.
     */
    private void handleTalismanInput() {
        // A talisman opening requested by the script jumps to animation 17, which starts the
        // opening run in paintTalismanAnim.
        if (talismanRequested) {
            talismanStep = 17;
            talismanSprite.setAnimation(talismanStep);
            treasureOpened = true;
            talismanRequested = false;
        } else if (KeyState.isPressed(8200)) {
            if (talismanStep > 6) {
                talismanStep--;
            } else {
                talismanStep += 10;
                talismanStep--;
            }
            if (talismanStep < 12) {
                talismanStep = 16;
            }
            talismanSprite.setAnimation(talismanStep);
        } else if (KeyState.isPressed(16896)) {
            if (talismanStep > 6) {
                talismanStep++;
            } else {
                talismanStep += 6;
            }
            if (talismanStep > 11) {
                talismanStep = 7;
            }
            talismanSprite.setAnimation(talismanStep);
        } else if (KeyState.isPressed(131136)) {
            // Only resting poses 2 to 6 can be confirmed; the pose minus 2 becomes popupIndex,
            // which the script reads with getTalisman.
            if (talismanStep >= 2 && talismanStep < 7) {
                talismanRequested = false;
                popupIndex = (byte) (talismanStep - 2);
                talismanScript = Draw.loadScript("/npc/talisman.s", this);
                talismanScript.call("main");
            }
        } else if (KeyState.isPressed(524288)) {
            state = 1;
        }
    }

    private void handleTaskInput() {
        // Moves keep listCursor within listVisible rows of listScroll; wrapping past the first row
        // shows the last page, e.g. 12 rows with 9 visible give cursor 11 and scroll 3, and
        // wrapping past the last row resets both to 0.
        if (KeyState.isPressed(8200)) {
            if (subPage == 0) {
                listCursor--;
                if (listCursor < listScroll) {
                    listScroll--;
                }
                if (listCursor < 0) {
                    listCursor = (byte) (listItems.size() - 1);
                    listScroll = (byte) Math.max(0, listItems.size() - listVisible);
                }
            }
        } else if (KeyState.isPressed(16896)) {
            if (subPage == 0) {
                listCursor++;
                if (listCursor - listScroll >= listVisible) {
                    listScroll++;
                }
                if (listCursor > listItems.size() - 1) {
                    listCursor = 0;
                    listScroll = 0;
                }
            }
        } else if (KeyState.isPressed(131136)) {
            if (subPage == 0) {
                // Builds taskDetail for the chosen task; finished tasks show their fixed text
                // instead.
                currentTask = (GameData) taskEntries.elementAt(listCursor);
                Shapes.scrollText = "";
                if (currentTask.finished) {
                    taskDetail = currentTask.finishedText;
                } else {
                    // '#', '@' and '*' mark places in the template that take the task's progress numbers
                    StringBuffer content = new StringBuffer(currentTask.template);
                    System.out.println(currentTask.template);
                    int len = content.length();
                    // Scanned from the end so each edit only moves text already handled. After '#'
                    // come a digit n and a two-digit target index; 2 * n characters from the index
                    // on are removed and the target's progress inserted, then one character is
                    // kept and the two digits after it are reparsed, losing a leading zero.
                    // '#105/08' with progress 3 for target 5 becomes '3/8'.
                    for (int j = len - 1; j >= 0; j--) {
                        if (content.charAt(j) == '#') {
                            content.deleteCharAt(j);
                            if (j + 1 < len) {
                                int id = Integer.parseInt(new StringBuffer().append("").append(content.charAt(j))
                                        .toString());
                                content.deleteCharAt(j);
                                int idx = Integer.parseInt(new StringBuffer().append("").append(content.charAt(j))
                                        .append(content.charAt(j + 1)).toString());
                                content.delete(j, j + id * 2);
                                int adv = 0;
                                for (int k = 0; k < currentTask.targetCount; k++) {
                                    if (currentTask.targets[k][0] == idx) {
                                        content.insert(j, new StringBuffer().append("").append(currentTask.progress[k])
                                                .toString());
                                        // adv is 2 for a one-digit progress and 3 for a two-digit
                                        // one, the offset of the required count after the inserted
                                        // number.
                                        adv = currentTask.progress[k] / 10 > 0 ? 3 : 2;
                                        break;
                                    }
                                }
                                int req = Integer.parseInt(new StringBuffer().append("")
                                        .append(content.charAt(j + adv)).append(content.charAt(j + adv + 1)).toString());
                                content.delete(j + adv, j + adv + 2);
                                content.insert(j + adv, req);
                            }
                        }
                        // '@' works like '#' without the count digit: the two-digit item id is
                        // replaced by that item's progress and the required count after it is
                        // reparsed.
                        if (content.charAt(j) == '@') {
                            content.deleteCharAt(j);
                            if (j + 1 < len) {
                                int idx = Integer.parseInt(new StringBuffer().append("").append(content.charAt(j))
                                        .append(content.charAt(j + 1)).toString());
                                int adv = 0;
                                for (int k = 0; k < currentTask.itemCount; k++) {
                                    if (currentTask.itemIds[k] == idx) {
                                        content.delete(j, j + 2);
                                        content.insert(j, new StringBuffer().append("")
                                                .append(currentTask.itemProgress[k]).toString());
                                        adv = currentTask.itemProgress[k] / 10 > 0 ? 3 : 2;
                                        break;
                                    }
                                }
                                int req = Integer.parseInt(new StringBuffer().append("")
                                        .append(content.charAt(j + adv)).append(content.charAt(j + adv + 1))
                                        .toString());
                                content.delete(j + adv, j + adv + 2);
                                content.insert(j + adv, req);
                            }
                        }
                        // '*' and the two characters after it become progress[0]/required[0] of
                        // the first target.
                        if (content.charAt(j) == '*') {
                            content.deleteCharAt(j);
                            if (j + 1 < len) {
                                content.delete(j, j + 2);
                                content.insert(j,
                                        new StringBuffer().append("").append(currentTask.progress[0]).append("/")
                                        .append(currentTask.required[0]).toString());
                            }
                        }
                    }
                    taskDetail = content.toString();
                }
                subPage = 1;
            }
        } else if (KeyState.isPressed(524290)) {
            if (subPage != 0 && listItems.size() != 0) {
                subPage = 0;
            } else if (returnPage == -1) {
                requestExit(0);
            } else {
                state = returnPage;
                subPage = 2;
            }
        }
    }

    /**
     * Shop input: with the quantity popup open, held 32800 and 65664 change the amount using the
     * same auto-repeat as cursor moves; with it closed, keys go to the shared inventory handler.
     */
    private void handleQuantityInput() {
        if (popupOpen) {
            if (actionType == 0 || actionType == 1) {
                if (KeyState.isHeld(32800)) {
                    holdCounter++;
                    if (holdCounter != 1 && holdCounter < 10) {
                        return;
                    }
                    quantityDir = 1;
                    // The amount never drops below 1; selling caps it at the stack size and buying
                    // at 99.
                    if (quantity > 1) {
                        quantity--;
                    }
                } else if (KeyState.isHeld(65664)) {
                    holdCounter++;
                    if (holdCounter != 1 && holdCounter < 10) {
                        return;
                    }
                    quantityDir = 2;
                    if (actionType == 0) {
                        if (quantity < selectedItem.stackCount) {
                            quantity++;
                        }
                    } else if (actionType == 1 && quantity < 99) {
                        quantity++;
                    }
                } else {
                    quantityDir = 0;
                    holdCounter = 0;
                }
            }
            movePopupCursor();
            if (KeyState.isPressed(131136)) {
                if (actionType == 0) {
                    if (popupIndex == 0) {
                        // Sells quantity units at selectedItem.count each, so count 5 and quantity
                        // 3 add 15 and call removeFromBag three times on the cursor slot.
                        Item.addMoney(selectedItem.count * quantity);
                        for (int i = 0; i < quantity; i++) {
                            Item.removeFromBag(cursorIndex);
                        }
                        for (int i = 0; i < GameWorld.shortcutItems.length; i++) {
                            if (GameWorld.shortcutItems[i] == selectedItem) {
                                if (GameWorld.shortcutItems[i].stackCount <= 0) {
                                    GameWorld.shortcutItems[i] = null;
                                }
                                break;
                            }
                        }
                        selectedItem = null;
                    }
                } else if (actionType == 1 && popupIndex == 0) {
                    // Buying checks the full price first, then adds one unit at a time and charges
                    // per unit, so a full bag stops the loop and only the units added are paid
                    // for.
                    if (Item.moneyTotal >= selectedItem.cost * quantity) {
                        for (int i = 0; i < quantity; i++) {
                            if (!Item.addToBag(selectedItem)) {
                                showNotice("物品栏已满");
                                break;
                            }
                            Item.addMoney(-selectedItem.cost);
                        }
                    } else {
                        showNotice("金钱不够");
                    }
                }
                // Any close of the popup resets the amount to 1.
                quantity = 1;
                openPopup(null, 0);
            } else if (KeyState.isPressed(524288)) {
                quantity = 1;
                openPopup(null, 0);
            }
        } else {
            handleInventoryInput();
        }
    }

    /**
     * Skill tree input: with no popup, the learn or upgrade dialog is answered or the cursor
     * moves; confirming on a cell opens the learn dialog for an unlearned skill and the skill
     * popup otherwise.
     */
    private void handleSkillInput() {
        if (!popupOpen && !subPopupOpen) {
            if (Game.confirmOpen) {
                if (!KeyState.isPressed(262144) && !KeyState.isPressed(131136)) {
                    if (KeyState.isPressed(524288)) {
                        Game.setConfirmOpen(false);
                    }
                } else {
                    // Out of points and without noLimit, confirming opens note script 12 instead
                    // of learning.
                    if (GameWorld.player.skillPoints <= 0 && !noLimit) {
                        openNoteScript(12, state);
                    } else {
                        if (!noLimit) {
                            GameWorld.player.skillPoints--;
                        }
                        if (actionType == 0) {
                            skills[cursorIndex].advance(1);
                            showNotice("技能学习成功");
                        } else if (actionType == 1) {
                            skills[cursorIndex].advance(1);
                            showNotice("技能等级提升");
                        }
                    }
                    Game.setConfirmOpen(false);
                }
            } else if (KeyState.isHeld(8200)) {
                holdCounter++;
                if (holdCounter != 1 && holdCounter < 10) {
                    return;
                }
                short previous = cursorIndex;
                cursorIndex -= columns;
                if (cursorIndex >= 0) {
                    for (int i = cursorIndex; i >= 0 && skills[i] == null; i -= columns) {
                        if (i / columns == 0) {
                            cursorIndex = previous;
                            return;
                        }
                        cursorIndex -= columns;
                    }
                    return;
                }
                // A step that leaves the grid is undone.
                cursorIndex += columns;
            } else if (KeyState.isHeld(16896)) {
                holdCounter++;
                if (holdCounter != 1 && holdCounter < 10) {
                    return;
                }
                short previous = cursorIndex;
                cursorIndex += columns;
                if (cursorIndex <= skills.length - 1) {
                    for (int i = cursorIndex; i < skills.length && skills[i] == null; i += columns) {
                        if (i / columns == skills.length / columns - 1) {
                            cursorIndex = previous;
                            return;
                        }
                        cursorIndex += columns;
                    }
                    return;
                }
                cursorIndex -= columns;
            } else if (KeyState.isHeld(32800)) {
                holdCounter++;
                if (holdCounter != 1 && holdCounter < 10) {
                    return;
                }
                short previous = cursorIndex;
                cursorIndex--;
                if (cursorIndex >= 0) {
                    for (int i = cursorIndex; i >= 0 && skills[i] == null; i--) {
                        if (i == 0) {
                            cursorIndex = previous;
                            return;
                        }
                        cursorIndex--;
                    }
                    return;
                }
                cursorIndex = 0;
            } else if (KeyState.isHeld(65664)) {
                holdCounter++;
                if (holdCounter != 1 && holdCounter < 10) {
                    return;
                }
                short previous = cursorIndex;
                cursorIndex++;
                if (cursorIndex <= skills.length - 1) {
                    for (int i = cursorIndex; i < skills.length && skills[i] == null; i++) {
                        if (i == skills.length - 1) {
                            cursorIndex = previous;
                            return;
                        }
                        cursorIndex++;
                    }
                    return;
                }
                cursorIndex--;
            } else if (!KeyState.isPressed(131136) && !KeyState.isPressed(262144)) {
                if (KeyState.isPressed(524288)) {
                    state = 1;
                } else {
                    holdCounter = 0;
                }
            } else if (skills[cursorIndex].progress == 0) {
                if (skills[cursorIndex].requires != null) {
                    for (int i = 0; i < skills[cursorIndex].requires.length; i++) {
                        if (skills[cursorIndex].requires[i].progress == 0) {
                            showNotice(new StringBuffer().append(skills[cursorIndex].requires[i].label).append("未学习")
                                    .toString());
                            return;
                        }
                    }
                }
                if (!noLimit && player.level < skills[cursorIndex].levelRequired) {
                    showNotice("当前等级无法学习此技能");
                    return;
                }
                if (player.skillPoints == 0) {
                    showNotice("技能点不足无法学习此技能");
                    return;
                }
                actionType = 0;
                Game.showConfirm("是否学习该技能?");
            } else {
                openPopup(new int[]{2, 5, 1}, 1);
            }
        } else {
            movePopupCursor();
            if (!KeyState.isPressed(131136) && !KeyState.isPressed(262144)) {
                if (KeyState.isPressed(524288)) {
                    openPopup(null, 0);
                    subPopupOpen = false;
                }
            } else {
                if (actionType == 100) {
                    GameWorld.runQuickAction(popupIndex, quickCategory, quickIndex);
                    subPopupOpen = false;
                } else if (popupIndex == 0) {
                    // Upgrading needs the level (unless noLimit) and a skill point, and stops at
                    // level 5.
                    if (player.level < skills[cursorIndex].levelRequired && !noLimit || player.skillPoints <= 0) {
                        if (player.skillPoints == 0) {
                            showNotice("技能点不足");
                        } else {
                            showNotice("主角未达到该技能学习等级");
                        }
                    } else if (skills[cursorIndex].progress == 5) {
                        showNotice("技能等级已满");
                    } else {
                        actionType = 1;
                        Game.showConfirm("是否升级技能?");
                    }
                } else if (popupIndex == 1) {
                    openSubPopup(2, cursorIndex);
                }
                openPopup(null, 0);
            }
        }
    }

    /**
     * Attribute screen: subPage 0 only views, 16896 with free points starts editing on subPage 1,
     * 32800 adds a point to the cursor's stat and 65664 takes one back. With 3 free points, two
     * presses of 32800 on row 1 make pendingPoints -2 and statDeltas[1] 2, the screen shows 1
     * free, and confirming adds -2 to attributePoints and 2 to spirit.
     */
    private void handleAttributeInput() {
        if (Game.confirmOpen) {
            if (!KeyState.isPressed(262144) && !KeyState.isPressed(131136)) {
                if (KeyState.isPressed(524288)) {
                    Game.setConfirmOpen(false);
                }
            } else {
                // actionType 0 applies the edit and starts a fresh one; 1 was set by the discard
                // prompt and returns to the main menu without applying.
                if (actionType == 0) {
                    player.attributePoints += pendingPoints;
                    player.addConstitution(statDeltas[0]);
                    player.addSpirit(statDeltas[1]);
                    player.addStrength(statDeltas[2]);
                    player.addAgility(statDeltas[3]);
                    pendingPoints = 0;
                    statDeltas = new short[4];
                } else {
                    state = 1;
                }
                Game.setConfirmOpen(false);
            }
        } else if (KeyState.isPressed(8200)) {
            if (cursorIndex > 0) {
                cursorIndex--;
            }
        } else if (KeyState.isPressed(16896)) {
            if (subPage == 0 && player.attributePoints > 0) {
                subPage = 1;
            } else if (cursorIndex < 3) {
                cursorIndex++;
            }
        } else if (KeyState.isHeld(32800)) {
            holdCounter++;
            if (holdCounter != 1 && holdCounter < 10) {
                return;
            }
            // pendingPoints cannot go below -attributePoints, so no more points are assigned than
            // are free.
            if (subPage == 1 && pendingPoints > -player.attributePoints) {
                pendingPoints--;
                statDeltas[cursorIndex]++;
                statChanged[0] = true;
            }
        } else if (KeyState.isHeld(65664)) {
            holdCounter++;
            if (holdCounter != 1 && holdCounter < 10) {
                return;
            }
            // A point can only be taken back from a stat that received one during this edit.
            if (subPage == 1 && pendingPoints < player.attributePoints - 1 && statDeltas[cursorIndex] > 0) {
                pendingPoints++;
                statDeltas[cursorIndex]--;
                statChanged[1] = true;
            }
        } else if (!KeyState.isPressed(131136) && !KeyState.isPressed(262144)) {
            if (KeyState.isPressed(524288)) {
                if (pendingPoints != 0) {
                    Game.showConfirm("是否放弃已修改属性");
                    actionType = 1;
                } else {
                    state = 1;
                }
            } else {
                // With no key down, both arrows return to their normal images and auto-repeat
                // resets.
                for (int i = 0; i < statChanged.length; i++) {
                    statChanged[i] = false;
                }
                holdCounter = 0;
            }
        } else if (subPage == 0) {
            openNoteScript(8, state);
        } else if (pendingPoints != 0) {
            Game.showConfirm("确定这样加点吗？");
            actionType = 0;
        }
    }

    /**
     * Note screen input: in the list (noteState -1), 8200 and 16896 move listCursor with scrolling
     * and confirm opens the chosen entry's script; on a detail page they cycle popupIndex over
     * noteOptions and 262144 runs the script's send entry.
     */
    private void handleNoteInput() {
        if (KeyState.isPressed(8200)) {
            if (noteState == -1) {
                listCursor--;
                if (listCursor < listScroll) {
                    listScroll--;
                }
                if (listCursor < 0) {
                    listCursor = (byte) (listItems.size() - 1);
                    listScroll = (byte) Math.max(0, listItems.size() - listVisible);
                }
            } else if (noteOptions != null) {
                popupIndex--;
                if (popupIndex < 0) {
                    popupIndex = (byte) (noteOptions.length - 1);
                }
            }
        } else if (KeyState.isPressed(16896)) {
            if (noteState == -1) {
                listCursor++;
                if (listCursor - listScroll >= listVisible) {
                    listScroll++;
                }
                if (listCursor > listItems.size() - 1) {
                    listCursor = 0;
                    listScroll = 0;
                }
            } else if (noteOptions != null) {
                popupIndex++;
                if (popupIndex > noteOptions.length - 1) {
                    popupIndex = 0;
                }
            }
        } else if (KeyState.isPressed(131136)) {
            if (noteState == -1) {
                noteSelect = noteIds[listCursor];
                openNoteScript(noteSelect, state);
            }
        } else if (KeyState.isPressed(524288)) {
            handleReturnInput();
        } else if (KeyState.isPressed(262144) && noteState != -1) {
            sendSms("send");
        }
    }

    /**
     * Drops an item at the player's position; when that spot is not walkable it tries positions 0
     * to 2 other than the player's own, each jittered by up to 5 pixels, and keeps the first
     * walkable one, or the last one tried if none is. The item's home is set to the chosen point
     * and any shortcut to it is cleared.
     */
    public static void placeItem(Item item) {
        int dx = GameWorld.positions[GameWorld.player.positionIndex][0];
        int dy = GameWorld.positions[GameWorld.player.positionIndex][1];
        if (!GameWorld.isWalkable(dx, dy)) {
            for (int i = 0; i < 3; i++) {
                if (i != GameWorld.player.positionIndex) {
                    dx = GameWorld.positions[i][0] + Shapes.random(-5, 5);
                    dy = GameWorld.positions[i][1] + Shapes.random(-5, 5);
                    if (GameWorld.isWalkable(dx, dy)) {
                        break;
                    }
                }
            }
        }
        item.setPosition(dx, dy);
        item.homeX = (short) dx;
        item.homeY = (short) dy;
        GameWorld.addGroundItem(item);
        GameWorld.refreshItem(item, false);
        for (int i = 0; i < GameWorld.shortcutItems.length; i++) {
            if (GameWorld.shortcutItems[i] == item) {
                GameWorld.shortcutItems[i] = null;
                break;
            }
        }
    }

    /**
     * Backing out of the note screen: from the list it goes to the main menu when returnToMenu is
     * set, or resumes the waiting script and leaves with code 19; from a detail page returnState
     * picks the list (19), leaving (-1) or that state.
     */
    private void handleReturnInput() {
        if (noteState == -1) {
            if (returnToMenu) {
                state = 1;
                returnToMenu = false;
            } else {
                if (noteScript != null) {
                    noteScript.setActive(true);
                    noteScript = null;
                }
                requestExit(19);
            }
        } else if (returnState == 19) {
            noteState = -1;
        } else if (returnState == -1) {
            if (noteScript != null) {
                noteScript.setActive(true);
                noteScript = null;
            }
            requestExit(19);
        } else {
            state = returnState;
        }
    }

    /**
     * Wraps popupIndex over popupOptions in both directions; openSubPopup sets four entries there,
     * so the quick-slot popup wraps over four rows.
     */
    public static void movePopupCursor() {
        if (KeyState.isPressed(8200)) {
            popupIndex--;
            if (popupIndex < 0) {
                popupIndex = (byte) (popupOptions.length - 1);
            }
        } else if (KeyState.isPressed(16896)) {
            popupIndex++;
            if (popupIndex >= popupOptions.length) {
                popupIndex = 0;
            }
        }
    }

    /**
     * Cursor and confirm handling shared by the equipment screen (state 3) and the shop (state
     * 16), using the held-key auto-repeat. On subPage 2 moves walk the bag six per row with
     * scrolling, on subPage 0 the four equipment slots (0 to 2 in a row, 3 below), and on subPage
     * 3 the twelve stock slots. Each bag or stock move replaces statDeltas so previewEquip
     * recomputes on the next paint.
     */
    private void handleInventoryInput() {
        if (KeyState.isHeld(8200)) {
            if (!inputAllowed) {
                return;
            }
            holdCounter++;
            if (holdCounter != 1 && holdCounter < 10) {
                return;
            }
            // 8200 from the top bag row goes to the equipment slots on the equipment screen,
            // unless a slot is being filled, and to the stock on the shop screen.
            if (subPage == 2) {
                if (cursorIndex < columnsPerRow) {
                    if (state == 3) {
                        if (selectedEquipSlot == -1) {
                            subPage = 0;
                            cursorIndex = 0;
                        }
                    } else if (state == 16) {
                        subPage = 3;
                    }
                } else {
                    cursorIndex -= columnsPerRow;
                    // Going above the visible rows scrolls the page back one row; scrollShift and
                    // shakeY are one-frame offsets that paint resets.
                    if (cursorIndex < scrollRow * columnsPerRow) {
                        scrollRow--;
                        scrollShift = -10;
                    } else {
                        shakeY = 10;
                    }
                }
                statDeltas = new short[7];
            } else if (subPage == 0) {
                // 8200 from slot 3 returns to slot 0.
                if (cursorIndex == 3) {
                    cursorIndex = 0;
                }
                hintText = null;
            } else if (subPage == 3) {
                if (cursorSlot >= columnsPerRow) {
                    cursorSlot -= columnsPerRow;
                }
                statDeltas = new short[7];
            }
        } else if (KeyState.isHeld(16896)) {
            if (!inputAllowed) {
                return;
            }
            holdCounter++;
            if (holdCounter != 1 && holdCounter < 10) {
                return;
            }
            // 16896 from slots 0 to 2 goes to slot 3, and from slot 3 into the bag when no bag
            // item is waiting.
            if (subPage == 0) {
                if (cursorIndex < 3) {
                    cursorIndex = 3;
                } else if (cursorIndex == 3 && pendingBagSlot == -1) {
                    subPage = 2;
                    cursorIndex = 0;
                }
                hintText = null;
            } else if (subPage == 2) {
                // Past the last bag slot the cursor wraps to the top row one column on, or stays
                // on the last slot from the last column: with bagSize 30, cursor 27 gives 33, then
                // 33 % 6 + 1 = 4 with scrollRow 0, while 29 gives 6 and stays on 29.
                cursorIndex += columnsPerRow;
                if (cursorIndex > Item.bagSize - 1) {
                    cursorIndex = (short) (cursorIndex % columnsPerRow + 1);
                    if (cursorIndex > columnsPerRow - 1) {
                        cursorIndex = (short) (Item.bagSize - 1);
                    } else {
                        scrollRow = 0;
                    }
                } else if (cursorIndex >= (rowCount + scrollRow) * columnsPerRow) {
                    scrollRow++;
                    scrollShift = 10;
                } else {
                    shakeY = -10;
                }
                statDeltas = new short[7];
            } else if (subPage == 3) {
                // 16896 from the second stock row goes to the first bag slot.
                cursorSlot += columnsPerRow;
                if (cursorSlot > 11) {
                    cursorSlot = 0;
                    subPage = 2;
                }
                statDeltas = new short[7];
            }
        } else if (KeyState.isHeld(32800)) {
            if (!inputAllowed) {
                return;
            }
            holdCounter++;
            if (holdCounter != 1 && holdCounter < 10) {
                return;
            }
            // 32800 on the equipment slots stops at 0, and from slot 3 goes straight to 0.
            if (subPage == 0) {
                if (pendingBagSlot == -1) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    } else if (cursorIndex == 2) {
                        cursorIndex = 0;
                    }
                }
                hintText = null;
            } else if (subPage == 2) {
                // Stepping back scrolls only when the cursor crosses into the last column of a row
                // above the view.
                cursorIndex--;
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                } else if (cursorIndex < scrollRow * columnsPerRow && cursorIndex % columnsPerRow == columnsPerRow - 1) {
                    scrollRow--;
                    scrollShift = -10;
                } else {
                    shakeX = 10;
                }
                statDeltas = new short[7];
            } else if (subPage == 3) {
                cursorSlot--;
                if (cursorSlot < 0) {
                    cursorSlot = 0;
                }
                statDeltas = new short[7];
            }
        } else if (KeyState.isHeld(65664)) {
            if (!inputAllowed) {
                return;
            }
            holdCounter++;
            if (holdCounter != 1 && holdCounter < 10) {
                return;
            }
            if (subPage == 0) {
                if (pendingBagSlot == -1) {
                    cursorIndex++;
                    if (cursorIndex > 3) {
                        cursorIndex = 3;
                    }
                }
                hintText = null;
            } else if (subPage == 2) {
                // Stepping forward stops at the last bag slot and scrolls only when it enters the
                // first column of a row below the view.
                cursorIndex++;
                if (cursorIndex > Item.bagSize - 1) {
                    cursorIndex = (short) (Item.bagSize - 1);
                } else if (cursorIndex >= (rowCount + scrollRow) * columnsPerRow && cursorIndex % columnsPerRow == 0) {
                    scrollRow++;
                    scrollShift = 10;
                } else {
                    shakeX = -10;
                }
                statDeltas = new short[7];
            } else if (subPage == 3) {
                cursorSlot++;
                if (cursorSlot > 11) {
                    cursorSlot = 11;
                }
                statDeltas = new short[7];
            }
        } else if (KeyState.isPressed(393280)) {
            if (subPage == 0) {
                if (pendingBagSlot == -1) {
                    selectedEquipSlot = cursorIndex;
                    subPage = 2;
                    cursorIndex = 0;
                    if (selectedEquipSlot == 0) {
                        requiredKind = Item.ITEM_HEAD;
                    } else if (selectedEquipSlot == 1) {
                        requiredKind = Item.ITEM_RECOVERY;
                    } else if (selectedEquipSlot == 2) {
                        requiredKind = Item.ITEM_SHOES;
                    } else {
                        requiredKind = Item.ITEM_WEAPON;
                    }
                } else {
                    Item previous = Item.equipped[cursorIndex];
                    if (Item.equip(player, cursorIndex, selectedItem)) {
                        Item.bag[pendingBagSlot] = previous;
                        pendingBagSlot = -1;
                        swordSprite = Draw.createPortrait(player.weaponData);
                        statDeltas = new short[7];
                    } else {
                        showNotice("等级不够");
                    }
                }
            } else if (subPage == 2) {
                // In the shop, a usable or loaded bag item opens the sell popup with the whole
                // stack as the starting amount.
                if (state == 16) {
                    if (selectedItem != null && (selectedItem.kind == Item.ITEM_PHYSIC || selectedItem.loaded)) {
                        openPopup(new int[]{7, 1}, 0);
                        quantity = selectedItem.stackCount > 0 ? selectedItem.stackCount : (byte) 1;
                    }
                } else if (selectedEquipSlot != -1) {
                    if (selectedItem == null || selectedItem.kind != requiredKind) {
                        return;
                    }
                    statDeltas = new short[7];
                    Item previous = Item.equipped[selectedEquipSlot];
                    if (Item.equip(player, selectedEquipSlot, selectedItem)) {
                        Item.bag[cursorIndex] = previous;
                        cursorIndex = selectedEquipSlot;
                        selectedEquipSlot = -1;
                        subPage = 0;
                        swordSprite = Draw.createPortrait(player.weaponData);
                        statDeltas = new short[7];
                    } else {
                        showNotice("等级不够");
                    }
                } else if (selectedItem != null) {
                    if (selectedItem.kind == Item.ITEM_PHYSIC) {
                        if (selectedItem.effectType == 13) {
                            openPopup(new int[]{10, 1}, selectedItem.effectType);
                        } else if (selectedItem.effectType == 9) {
                            if (Item.autoRestoreHp) {
                                openPopup(new int[]{4, 5, 16, 10, 1}, 2);
                            } else {
                                openPopup(new int[]{4, 5, 15, 10, 1}, 2);
                            }
                        } else if (selectedItem.effectType == 8) {
                            if (Item.autoRestoreMp) {
                                openPopup(new int[]{4, 5, 16, 10, 1}, 2);
                            } else {
                                openPopup(new int[]{4, 5, 15, 10, 1}, 2);
                            }
                        } else if (!Item.autoRestoreMp && !Item.autoRestoreHp) {
                            openPopup(new int[]{4, 5, 15, 10, 1}, 2);
                        } else {
                            openPopup(new int[]{4, 5, 16, 10, 1}, 2);
                        }
                    } else if (selectedItem.loaded) {
                        openPopup(new int[]{3, 10, 1}, selectedItem.kind);
                    } else if (selectedItem.kind == Item.ITEM_BAG) {
                        openNoteScript(2, state);
                    } else if (selectedItem.kind == Item.ITEM_INFORMATION) {
                        openTaskScreen();
                        returnPage = 3;
                    } else if (selectedItem.kind == Item.ITEM_MISSION) {
                        if (selectedItem.effectType != 12) {
                            openPopup(new int[]{10, 1}, selectedItem.kind);
                        }
                    } else {
                        openPopup(new int[]{10, 1}, selectedItem.kind);
                    }
                }
            } else if (subPage == 3 && selectedItem != null && selectedItem.count != 0) {
                buyingEquip = false;
                buyEquip = null;
                if (selectedItem.payType / 10 == 1) {
                    if (Item.isBagFull()) {
                        showNotice("物品栏已满");
                    } else {
                        buyEquip = selectedItem;
                        buyingEquip = true;
                        openNoteScript(3, state);
                    }
                } else {
                    openPopup(new int[]{6, 1}, 1);
                    quantity = 1;
                }
            }
        } else if (KeyState.isPressed(524288)) {
            if (!inputAllowed) {
                return;
            }
            if (state == 16) {
                requestExit(16);
            } else if (selectedEquipSlot == -1 && pendingBagSlot == -1) {
                state = 1;
            } else if (selectedEquipSlot != -1) {
                cursorIndex = selectedEquipSlot;
                selectedEquipSlot = -1;
                subPage = 0;
                statDeltas = new short[7];
            } else if (pendingBagSlot != -1) {
                cursorIndex = pendingBagSlot;
                pendingBagSlot = -1;
                subPage = 2;
            }
        } else {
            holdCounter = 0;
        }
    }

    /**
     * Clears per-visit selections, script references, layout tables and the task list;
     * showNotice(null) must be followed by noticeShown = false, because showNotice always raises
     * the flag.
     */
    public void resetState() {
        selectedEquipSlot = -1;
        pendingBagSlot = -1;
        keyHeld = false;
        smsScript = null;
        lastHint = null;
        showNotice(null);
        noticeScript = null;
        noticeShown = false;
        slotX = null;
        slotY = null;
        columnX = null;
        columnY = null;
        buyEquip = null;
        returnToMenu = false;
        showingDialog = false;
        selectedItem = null;
        taskEntries.removeAllElements();
        smsScript = null;
    }

    /**
     * Only records the code; the switch happens at the end of the next paintScreen, which also
     * sets paused.
     */
    public void requestExit(int code) {
        exitCode = (byte) code;
        state = 20;
        needRedraw = true;
    }

    /**
     * Runs outside script callbacks: a send queued by returnSend starts here, and once the SMS
     * thread has set smsResult, the script receives true for 1 or false for 0 and is resumed.
     */
    public void updateNoteFlow() {
        if (paused) {
            return;
        }
        switch (state) {
            case 19:
                if (sendRequested) {
                    sendRequested = false;
                    sendSms("main");
                }
                if (smsRunning && smsResult != -1) {
                    if (smsResult == 1) {
                        smsScript.pushBoolean(true);
                    } else {
                        smsScript.pushBoolean(false);
                    }
                    smsScript.setActive(true);
                    smsRunning = false;
                    smsThread = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marks the first paint done; updateInput ignores keys until this has run.
     */
    public void markPainted(Graphics g) {
        paintState = 1;
    }

    /**
     * Paints the screen for state, then the notice on top, and for state 20 pauses and switches
     * screen after the frame is drawn.
     */
    public void paintScreen(Graphics g) {
        if (paused) {
            return;
        }
        showingDialog = false;
        if (keyHeld) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }
        switch (state) {
            case 1:
                {
                    int logoX = canvasWidth / 2;
                    int logoY = canvasHeight / 2 + 50;
                    // The main menu animation is advanced until it reports finished and then holds
                    // its last frame.
                    if (!menuSprite.isFinished()) {
                        menuSprite.update();
                    }
                    menuSprite.draw(logoX, logoY, 2000, null);
                    currentHint = "";
                    hintText = "";
                    break;
                }
            case 2:
                paintAttributes(g);
                break;
            case 3:
                paintEquip(g);
                break;
            case 4:
                paintSkillTree(g);
                break;
            case 5:
                paintSubmenu(g);
                break;
            case 7:
                paintTalismanAnim(g);
                break;
            case 10:
                paintTaskList(g);
                break;
            case 11:
                paintMap();
                break;
            case 16:
                paintShop(g);
                break;
            case 19:
                paintNoteScreen(g);
                break;
            default:
                break;
        }
        if (noticeShown) {
            char[] charArray = noticeText.toCharArray();
            // Notice height comes from the text width: 10 characters of width 12 on a 176-pixel
            // panel give 120 / 176 = 0 full lines plus 1 partial, so the box is lineHeight + 10
            // tall.
            int lines = charArray.length * Game.charWidth / screenWidth;
            int extraLine = charArray.length * Game.charWidth % screenWidth == 0 ? 0 : 1;
            noticePanel.draw(originX, originY + screenHeight / 2 - 24, screenWidth,
                    Game.lineHeight * (lines + extraLine) + 10);
            Shapes.drawWrappedText(noticeText, originX + screenWidth / 2, originY + screenHeight / 2 - 20,
                    screenWidth - 4, 17, 16777215);
        }
        if (state == 20) {
            paused = true;
            MessageBox.changeScreen(owner, exitCode, 0, "");
        }
    }

    /**
     * Opens the map scrolled so the named cell starts 60 pixels from the panel's corner before
     * paintMap clamps: '云梦泽' at row 5, column 2 gives offsets -180 and -480, and -180 + 200 + 40 =
     * 60. An unknown name leaves the offsets unchanged.
     */
    public void selectMap(String name) {
        state = 11;
        this.selectedMapName = name;
        boolean found = false;
        for (int r = 0; r < mapNames.length; r++) {
            for (int c = 0; c < mapNames[r].length; c++) {
                if (mapNames[r][c].equals(name)) {
                    mapOffsetX = (short) (-100 * c + 20);
                    mapOffsetY = (short) (-100 * r + 20);
                    found = true;
                    break;
                }
            }
            if (found) {
                return;
            }
        }
    }

    /**
     * Draws the map cells clipped to the inner area (3,10) to (width-3, height-13), with road
     * links taken from mapRoads.
     */
    private void paintMap() {
        paintBackground(null);
        // Offsets stay between -(mapWidth - screenWidth) and 0, so with a 176-pixel panel the x
        // offset stays within -504 to 0.
        mapOffsetX = (short) Math.min(mapOffsetX, 0);
        mapOffsetY = (short) Math.min(mapOffsetY, 0);
        mapOffsetX = (short) Math.max(mapOffsetX, -mapWidth + screenWidth);
        mapOffsetY = (short) Math.max(mapOffsetY, -mapHeight + screenHeight);
        int clipX = 3;
        int clipY = 10;
        int clipW = screenWidth - 6;
        int clipH = screenHeight - 23;
        int color = 0;
        for (int r = 0; r < mapNames.length; r++) {
            for (int c = 0; c < mapNames[r].length; c++) {
                if (!mapNames[r][c].equals("")) {
                    int cellX = mapOffsetX + 100 * c + 40;
                    int cellY = mapOffsetY + 100 * r + 40;
                    // Roads are tested against the 100-pixel square that includes the gap to the
                    // next cell; the cell box itself is 80 pixels.
                    if (mapRoads[r][c] != 0 && Shapes.intersects(cellX, cellY, 100, 100, clipX, clipY, clipW, clipH)) {
                        int left = cellX + originX;
                        int top = cellY + originY;
                        int right = cellX + 80 + originX;
                        int bottom = cellY + 80 + originY;
                        // The tens and units digits of mapRoads are two links: 2 draws a road
                        // down, 4 a road right and 6 a road down-left; 0 draws nothing, so 26
                        // gives down plus down-left.
                        int[] mapDirs = {mapRoads[r][c] / 10, mapRoads[r][c] % 10};
                        for (int j = 0; j < mapDirs.length; j++) {
                            if (mapDirs[j] != 0) {
                                switch (mapDirs[j]) {
                                    case 2:
                                        Draw.drawClippedLine(left + 40, bottom, left + 40, bottom + 20, clipX + originX,
                                                clipY + originY, clipW, clipH, 20, color, 2000);
                                        break;
                                    case 4:
                                        Draw.drawClippedLine(right, top + 40, right + 20, top + 40, clipX + originX,
                                                clipY + originY, clipW, clipH, 20, color, 2000);
                                        break;
                                    case 6:
                                        Draw.drawClippedLine(left, bottom, left - 20, bottom + 20, clipX + originX,
                                                clipY + originY, clipW, clipH, 20, color, 2000);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // The cell box is clipped to the inner area by hand, and each border line is
                    // drawn only when that edge of the cell lies inside the panel.
                    if (Shapes.intersects(cellX, cellY, 80, 80, clipX, clipY, clipW, clipH)) {
                        int boxLeft = Math.max(cellX, 3) + originX;
                        int boxTop = Math.max(cellY, 10) + originY;
                        int boxRight = Math.min(cellX + 80, screenWidth - 3) + originX;
                        int boxBottom = Math.min(cellY + 80, screenHeight - 13) + originY;
                        // The selected place gets icon 29 drawn 15 pixels inside its box, with the
                        // parts outside the inner area trimmed.
                        if (mapNames[r][c].equals(selectedMapName)) {
                            int iconW = Draw.imageSize(29);
                            int iconH = Draw.imageSize(29);
                            int iconX = cellX + 15 + originX;
                            int iconY = cellY + 15 + originY;
                            Draw.drawImageRegion(29, iconX, iconY, iconX < 3 + originX ? 3 + originX - iconX : 0,
                                    iconY < 10 + originY ? 10 + originY - iconY : 0,
                                    iconX + iconW > boxRight ? iconX + iconW - boxRight : iconW,
                                    iconY > boxBottom ? iconY - boxBottom : iconH, 0);
                        }
                        Draw.drawClippedString(mapNames[r][c], cellX + 40 + originX, cellY + 72 + originY, 3 + originX,
                                10 + originY, screenWidth - 8, screenHeight - 23, 33, 16711680, 2000);
                        if (cellY > 0) {
                            Draw.drawLine(boxLeft, boxTop, boxRight, boxTop, 20, color, 2000);
                        }
                        if (cellY + 80 < screenHeight) {
                            Draw.drawLine(boxLeft, boxBottom, boxRight, boxBottom, 20, color, 2000);
                        }
                        if (cellX > 0) {
                            Draw.drawLine(boxLeft, boxTop, boxLeft, boxBottom, 20, color, 2000);
                        }
                        if (cellX + 80 < screenWidth) {
                            Draw.drawLine(boxRight, boxTop, boxRight, boxBottom, 20, color, 2000);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the shop: two stock rows at the top, two bag rows below, stat rows with the equip
     * preview, price and money, the hint bar and, while buying or selling, the amount box under
     * the popup. It also sets selectedItem from the stock or bag cursor for the next key press.
     */
    private void paintShop(Graphics g) {
        paintBackground(g);
        int yTabName = 10;
        int yListTop = 92;
        drawFrame(143, 14128230, originX + 10, originY + yTabName, 156, 80);
        drawHeader(yListTop, 102);
        uiPanelK5.draw(originX + 18, originY + yTabName + 3, 140, 53);
        uiPanelK4.draw(originX + 18, originY + yListTop + 4, 140, 49);
        Draw.drawImageRegion(171, columnX[0], columnY[0], 0, 0, 35, 17, 20);
        Draw.drawImageRegion(171, columnX[3], columnY[3], 0, 17, 35, 17, 20);
        for (int i = 1; i < 3; i++) {
            Shapes.fillFramedRect(columnX[i], columnY[i], 66, 10, new int[]{16765638}, 10703421, 2000);
            Draw.drawImageRegion(187, columnX[i], columnY[i] - 5, 0, 13 * (i + 9), 25, 13, 20);
        }
        for (int i = 4; i < columnX.length; i++) {
            Shapes.fillFramedRect(columnX[i], columnY[i], 66, 10, new int[]{7289646}, 10703421, 2000);
            Draw.drawImageRegion(187, columnX[i], columnY[i] - 5, 0, 13 * (i - 4), 25, 13, 20);
        }
        int scrollX = originX + 150;
        int scrollY = originY + yListTop + 19;
        Draw.drawImageRegion(145, scrollX, scrollY, 0, 0, 8, 11, 20);
        Draw.drawImageRegion(145, scrollX, scrollY + 10, 0, 28, 8, 9, 20);
        // Bag gauge: with bagSize 30 there are 5 rows, the bar is 6500 / 5 / 500 = 2 pixels tall
        // and sits 13 * row / 5 pixels down.
        int bagRows = Item.bagSize / columnsPerRow;
        int gaugeH = 6500 / bagRows / 500;
        int gaugeY = 13 * (cursorIndex / columnsPerRow) / bagRows;
        Draw.drawLine(scrollX + 3, scrollY + 3 + gaugeY, scrollX + 3, scrollY + 3 + gaugeY + gaugeH, 20, 16442843, 2000);
        Draw.drawLine(scrollX + 4, scrollY + 3 + gaugeY, scrollX + 4, scrollY + 3 + gaugeY + gaugeH, 20, 12495263, 2000);
        int stockScrollY = originY + yTabName + 18;
        Draw.drawImage(146, scrollX, stockScrollY, 20);
        // Stock gauge: 12 slots give 2 rows, a bar 8500 / 2 / 500 = 8 pixels tall at 0 or 17 / 2 =
        // 8 pixels down.
        int stockRows = 12 / columnsPerRow;
        int stockGaugeH = 8500 / stockRows / 500;
        int stockGaugeY = 17 * (cursorSlot / columnsPerRow) / stockRows;
        Draw.drawLine(scrollX + 3, stockScrollY + 3 + stockGaugeY, scrollX + 3,
                stockScrollY + 3 + stockGaugeY + stockGaugeH, 20, 16442843, 2000);
        Draw.drawLine(scrollX + 4, stockScrollY + 3 + stockGaugeY, scrollX + 4,
                stockScrollY + 3 + stockGaugeY + stockGaugeH, 20, 12495263, 2000);
        for (int i = 0; i < 12; i++) {
            Draw.drawImage(179, slotX[0][i], slotY[0][i], 20);
        }
        for (int i = 0; i < slotX[0].length; i++) {
            if (subPage == 3 && cursorSlot == i) {
                selectedItem = items[i];
                if (frameCounter % 3 == 0) {
                    Draw.drawImage(180, slotX[0][i] - 2 + shakeX, slotY[0][i] - 2 + shakeY, 20);
                }
                previewEquip(selectedItem);
            }
            if (items[i] != null) {
                items[i].draw(slotX[0][i] + 10, slotY[0][i] + 18, 2000);
            }
        }
        // Each stat shows the player's value plus the preview, with the number style picked as 2
        // for a drop, 1 for a gain and 0 for no change.
        Shapes.drawNumber(statDeltas[0] < 0 ? 2 : statDeltas[0] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.health + statDeltas[0]).toString(), columnX[4] + 58,
                columnY[4] - 1, 2000);
        Shapes.drawNumber(statDeltas[1] < 0 ? 2 : statDeltas[1] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.attack + statDeltas[1]).toString(), columnX[5] + 58,
                columnY[5] - 1, 2000);
        Shapes.drawNumber(statDeltas[3] < 0 ? 2 : statDeltas[3] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.extraAttack + statDeltas[3]).toString(), columnX[7] + 58,
                columnY[7] - 1, 2000);
        Shapes.drawNumber(statDeltas[4] < 0 ? 2 : statDeltas[4] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.defense + statDeltas[4]).toString(), columnX[8] + 58,
                columnY[8] - 1, 2000);
        Shapes.drawNumber(statDeltas[5] < 0 ? 2 : statDeltas[5] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.magic + statDeltas[5]).toString(), columnX[9] + 58,
                columnY[9] - 1, 2000);
        // During a one-frame scroll the slot images of the row below the two visible rows are
        // drawn as well.
        if (scrollShift != 0) {
            for (int i = 12; i < 18; i++) {
                Draw.drawImageRegion(178, 28 + i % columnsPerRow * 19 + originX, 91 + i / columnsPerRow * 18 + originY, 0,
                        9, 20, 10, 20);
            }
        }
        for (int i = 0; i < slotX[1].length; i++) {
            if (i < Item.bagSize) {
                Draw.drawImage(178, slotX[1][i], slotY[1][i] + (i / columnsPerRow == 0 ? 0 : -Math.abs(scrollShift)), 20);
            } else {
                Draw.drawImage(177, slotX[1][i], slotY[1][i], 20);
            }
        }
        // Only two bag rows are shown here: indexes from scrollRow * 6 up to 12 more, capped at
        // bagSize.
        int pageEnd = Math.min(Item.bagSize, columnsPerRow * 2 + columnsPerRow * scrollRow);
        for (int i = columnsPerRow * scrollRow; i < pageEnd; i++) {
            if (subPage == 2 && cursorIndex == i) {
                selectedItem = Item.bag[i];
                if (frameCounter % 3 == 0) {
                    Draw.drawImage(180, slotX[1][i - columnsPerRow * scrollRow] - 2 + shakeX,
                            slotY[1][i - columnsPerRow * scrollRow] - 2 + shakeY, 20);
                }
            }
            if (Item.bag[i] != null) {
                int lift = 0;
                // The highlighted item is drawn one pixel higher.
                if (selectedItem == Item.bag[i]) {
                    if (selectedItem.kind == Item.ITEM_BAG && i == 0) {
                        Item.bag[i].setFrame(Item.bag[i].frame + 1);
                    }
                    lift = -1;
                } else if (i == 0) {
                    Item.bag[i].setFrame(Item.bag[i].frame);
                }
                int iconX = slotX[1][i - columnsPerRow * scrollRow] + 10;
                int iconY = slotY[1][i - columnsPerRow * scrollRow] + 18 + scrollShift + lift;
                Item.bag[i].draw(iconX, iconY, 2000);
                if (Item.bag[i].stackCount > 1) {
                    Shapes.drawNumber(0, new StringBuffer().append("").append(Item.bag[i].stackCount).toString(), iconX + 3,
                            iconY - 5, 2000);
                }
            }
        }
        // The price row shows cost times amount while browsing stock and count times amount for a
        // bag item.
        if (selectedItem != null) {
            Shapes.drawNumber(0, subPage == 3 ? new StringBuffer().append("").append(selectedItem.cost * quantity).toString()
                    : new StringBuffer().append("").append(selectedItem.count * quantity).toString(), columnX[1] + 58,
                    columnY[1] - 1, 2000);
        }
        Shapes.drawNumber(0, new StringBuffer().append("").append(Item.moneyTotal).toString(), columnX[2] + 58,
                columnY[2] - 1, 2000);
        // The one-frame offsets are spent once this paint has used them.
        if (shakeX != 0) {
            shakeX = 0;
        }
        if (shakeY != 0) {
            shakeY = 0;
        }
        if (scrollShift != 0) {
            scrollShift = 0;
        }
        paintHint(g);
        paintPopup(g);
        // The amount box sits 3 pixels under the popup; the arrow on the side last pressed is cut
        // from another part of image 155.
        if (popupOpen && (actionType == 0 || actionType == 1)) {
            popupPanel.draw(popupRect[0] - popupRect[2] / 2, popupRect[1] + popupRect[3] + 3, popupRect[2],
                    Game.lineHeight + 4);
            Draw.drawString(new StringBuffer().append("").append(quantity).toString(), popupRect[0],
                    popupRect[1] + popupRect[3] + 5, 17, 16777215, 2000);
            Draw.drawImageRegion(155, popupRect[0] - popupRect[2] / 2 + 10,
                    popupRect[1] + popupRect[3] + 2 + Game.lineHeight / 2, quantityDir == 1 ? 6 : 0, 0, 3, 5, 20);
            Draw.drawImageRegion(155, popupRect[0] + popupRect[2] / 2 - 13,
                    popupRect[1] + popupRect[3] + 2 + Game.lineHeight / 2, quantityDir == 2 ? 9 : 3, 0, 3, 5, 20);
        }
    }

    // adds the difference between the highlighted item and the currently equipped one to the shown stats
    private void previewEquip(Item item) {
        // statDeltas[6] makes the difference apply once per selection, and a cursor move replaces
        // statDeltas, which clears it. A weapon with attack 15 over an equipped one with 10 adds 5
        // to statDeltas[1]. It reads the selectedItem field, which every caller passes as the
        // argument, and zeroes the shown changes when nothing is selected after a preview.
        if (selectedItem != null) {
            if (statDeltas[6] == 0) {
                int slot = 0;
                if (selectedItem.kind == Item.ITEM_WEAPON) {
                    slot = 3;
                } else if (selectedItem.kind == Item.ITEM_RECOVERY) {
                    slot = 1;
                } else if (selectedItem.kind == Item.ITEM_HEAD) {
                    slot = 0;
                } else if (selectedItem.kind == Item.ITEM_SHOES) {
                    slot = 2;
                }
                if (Item.equipped[slot] != null) {
                    statDeltas[1] -= Item.equipped[slot].attackValues[0];
                    statDeltas[4] -= Item.equipped[slot].defenseBonus;
                    statDeltas[5] -= Item.equipped[slot].magicBonus;
                }
                statDeltas[1] += selectedItem.attackValues[0];
                statDeltas[4] += selectedItem.defenseBonus;
                statDeltas[5] += selectedItem.magicBonus;
                statDeltas[6] = 1;
            }
        } else if (statDeltas[6] != 0) {
            statDeltas[6] = 0;
            statDeltas[0] = 0;
            statDeltas[3] = 0;
            statDeltas[1] = 0;
            statDeltas[4] = 0;
            statDeltas[5] = 0;
        }
    }

    /**
     * On the equipment and shop screens the hint is the highlighted item's description, on the
     * attribute screen the row's tip, elsewhere hintText. Text 95 pixels or wider waits 10 frames,
     * moves one pixel left per frame until the offset drops below 95 - width - 1, waits 10 and
     * moves right until it passes 0, then repeats; 120-pixel text turns at -27 and 1.
     */
    private void paintHint(Graphics g) {
        if (state != 3 && state != 16) {
            if (state == 2) {
                currentHint = tipTexts[cursorIndex];
            } else {
                currentHint = hintText;
            }
        } else if (selectedItem != null) {
            currentHint = selectedItem.describe();
            hintText = null;
        }
        int xHint = 36;
        int yHint = originY + screenHeight;
        int hintW = 104;
        int hintH = 25;
        Draw.drawImage(168, originX + 18, yHint, 20);
        Draw.drawImage(169, originX + 140, yHint, 20);
        uiPanelSml.draw(originX + xHint, yHint, hintW, hintH);
        if (currentHint != null) {
            if (!currentHint.equals(lastHint)) {
                scrollOffset = 0;
                scrollRight = false;
                lastHint = currentHint;
                // hintW - 9, 95 pixels, is the clip width used for the text below.
                if (Game.font.stringWidth(currentHint) >= hintW - 9) {
                    scrollTimer = 10;
                } else {
                    scrollTimer = -1;
                }
            }
            if (scrollTimer >= 0) {
                if (scrollTimer == 0) {
                    scrollOffset += scrollRight ? 1 : -1;
                    scrollTimer = 0;
                } else {
                    scrollTimer--;
                }
                if (scrollOffset < 95 - Game.font.stringWidth(currentHint) - 1) {
                    if (!scrollRight) {
                        scrollRight = true;
                        scrollTimer = 10;
                    }
                } else if (scrollOffset > 0 && scrollRight) {
                    scrollRight = false;
                    scrollTimer = 10;
                }
            }
            Draw.drawClippedString(currentHint, originX + xHint + 4 + scrollOffset, yHint + 4, originX + xHint + 4,
                    yHint + 4, hintW - 9, hintH, 20, 16777215, 2000);
        }
    }

    /**
     * Rebuilds the skill grid with a new TreeNode in every filled cell, then resets shortcut slots
     * whose state is 2 to 0.
     */
    public static void clearSkills() {
        skills = null;
        loadSkills();
        for (int i = 0; i < GameWorld.shortcutItems.length; i++) {
            if (GameWorld.slotStates[i] == 2) {
                GameWorld.slotStates[i] = 0;
            }
        }
    }

    /**
     * skillIds lays out the 28 cells, 7 rows of 4, with 0 for an empty cell. Nodes are created
     * only when skills is null, but prerequisite and follow-up links are rebuilt on every call
     * from columns 13 and 14 of each skill's SkillData row, comma lists where "0" means none.
     */
    public static void loadSkills() {
        int[] skillIds = {19, 18, 27, 0, 0, 34, 30, 23, 21, 22, 0, 0, 16, 35, 20, 13, 25, 0, 3, 0, 39, 32, 5, 0, 0, 14,
                0, 0};
        if (skills == null) {
            skills = new TreeNode[28];
            for (int x = 0; x < skills.length; x++) {
                if (skillIds[x] != 0) {
                    skills[x] = new TreeNode();
                    skills[x].skillId = (byte) skillIds[x];
                    String[] data = SkillData.getRow(skillIds[x]);
                    // Columns 12, 7 and 1 of the row give the icon animation, the hint and the
                    // label.
                    skills[x].type = (byte) Integer.parseInt(data[12]);
                    skills[x].hint = data[7];
                    skills[x].label = data[1];
                    skills[x].cellIndex = (byte) x;
                    // Row 0 keeps levelRequired 1; for example, cell 12 is in row 3 and needs level 15.
                    if (x / 4 > 0) {
                        skills[x].levelRequired = (byte) (x / 4 * 5);
                    }
                }
            }
        }
        // Each listed id is matched against the cells in order; the first cell holding that id
        // fills the same position in the link array, and the search stops once every entry is
        // counted. An id with no cell leaves a null entry, which paintSkillTree skips.
        for (int i = 0; i < skillIds.length; i++) {
            if (skillIds[i] != 0) {
                String[] data = SkillData.getRow(skillIds[i]);
                if (!data[13].equals("0")) {
                    int[] requiredIds = Shapes.toIntArray(Shapes.split(data[13], ','));
                    TreeNode[] required = new TreeNode[requiredIds.length];
                    int found = 0;
                    for (int z = 0; z < skillIds.length; z++) {
                        if (skillIds[i] != 0) {
                            for (int y = 0; y < requiredIds.length; y++) {
                                if (requiredIds[y] == 0) {
                                    found++;
                                } else if (required[y] == null && skillIds[z] == requiredIds[y]) {
                                    required[y] = skills[z];
                                    found++;
                                    break;
                                }
                            }
                        }
                        if (found == requiredIds.length) {
                            break;
                        }
                    }
                    skills[i].setRequires(required);
                }
                if (!data[14].equals("0")) {
                    int[] nextIds = Shapes.toIntArray(Shapes.split(data[14], ','));
                    TreeNode[] next = new TreeNode[nextIds.length];
                    int found = 0;
                    for (int z = 0; z < skillIds.length; z++) {
                        if (skillIds[i] != 0) {
                            for (int y = 0; y < nextIds.length; y++) {
                                if (nextIds[y] == 0) {
                                    found++;
                                } else if (next[y] == null && skillIds[z] == nextIds[y]) {
                                    next[y] = skills[z];
                                    found++;
                                    break;
                                }
                            }
                        }
                        if (found == nextIds.length) {
                            break;
                        }
                    }
                    skills[i].setLeadsTo(next);
                }
            }
        }
    }

    public void resetCursor() {
        cursorIndex = 0;
    }

    /**
     * Shows five of the seven rows, cells 34 by 33 pixels. rowStart is (cursorIndex - 12) / 4 kept
     * within 0 to 2, so cursor 13 shows rows 0 to 4, 16 rows 1 to 5 and 20 rows 2 to 6. Unlearned
     * skills use tint 127, learned ones 126, and the highlighted skill's hint feeds the hint bar.
     */
    private void paintSkillTree(Graphics g) {
        paintBackground(g);
        uiPanelK5.draw(originX + 7, originY + 20, 162, 175);
        Draw.drawImageRegion(188, originX + 100, originY + 7, 0, 104, 37, 13, 0);
        Shapes.drawNumber(0, new StringBuffer().append("").append(GameWorld.player.skillPoints).toString(), originX + 155,
                originY + 10, 2000);
        int scrollX = originX + 161;
        int scrollY = originY + 35;
        int visibleRows = 3;
        Draw.drawImageRegion(145, scrollX, scrollY, 0, 0, 8, 34, 20);
        for (int i = 0; i < visibleRows; i++) {
            Draw.drawImageRegion(145, scrollX, scrollY + 34 + i * 30, 0, 3, 8, 30, 20);
        }
        Draw.drawImageRegion(145, scrollX, scrollY + 145, 0, 3, 8, 34, 36);
        // Gauge: 7 rows give a bar 69000 / 7 / 500 = 19 pixels tall, placed row * 138 / 7 down, so
        // row 6 sits 118 down.
        int totalRows = skills.length / columns;
        int gaugeH = 69000 / totalRows / 500;
        int gaugeY = cursorIndex / columns * 138 / totalRows;
        Draw.drawLine(scrollX + 3, scrollY + 3 + gaugeY, scrollX + 3, scrollY + 3 + gaugeY + gaugeH, 20, 16442843, 2000);
        Draw.drawLine(scrollX + 4, scrollY + 3 + gaugeY, scrollX + 4, scrollY + 3 + gaugeY + gaugeH, 20, 12495263, 2000);
        int gridX = originX + 23;
        int gridY = originY + 26;
        int rowStart = Math.min(Math.max((cursorIndex - 12) / columns, 0), skills.length / columns - 5);
        int startIndex = rowStart * columns;
        int endIndex = Math.min((rowStart + 5) * columns, skills.length);
        for (int i = startIndex; i < endIndex; i++) {
            int row = i / columns;
            int cellX = gridX + 34 * (i % columns);
            int cellY = gridY + 33 * (row - rowStart);
            if (skills[i] != null) {
                if (skills[i].progress == 0) {
                    SkillData.icons.tint = 127;
                } else {
                    SkillData.icons.tint = 126;
                }
                Draw.fillRect((byte) 1, cellX + 6, cellY + 6, 20, 20, true, 20, 7552304, 2000);
                SkillData.icons.setAnimation(skills[i].type);
                SkillData.icons.draw(cellX + 14, cellY + 24, 2000, null);
                if (cursorIndex == i) {
                    Draw.drawImage(154, cellX, cellY, 20);
                    hintText = skills[i].hint;
                }
                if (skills[i].progress > 0) {
                    Shapes.drawNumber(0, new StringBuffer().append("").append(skills[i].progress).toString(), cellX + 20,
                            cellY + 20, 2000);
                }
                if (skills[i].requires != null) {
                    for (int j = 0; j < skills[i].requires.length; j++) {
                        if (skills[i].requires[j] != null) {
                            byte childIndex = skills[i].requires[j].cellIndex;
                            int childColumn = childIndex % columns;
                            int currentColumn = i % columns;
                            // A required skill above the visible rows is drawn as a line going up
                            // to the top edge of the grid.
                            if (childIndex / columns < rowStart) {
                                if (childColumn == currentColumn) {
                                    Draw.drawLine(cellX + 14, cellY, cellX + 14, gridY, 20, 14078180, 2000);
                                } else if (childColumn < currentColumn) {
                                    Draw.drawLine(cellX, cellY + 14, cellX - 3, cellY + 14, 20, 14078180, 2000);
                                    Draw.drawLine(cellX - 3, cellY + 14, cellX - 3, gridY, 20, 14078180, 2000);
                                } else {
                                    Draw.drawLine(cellX + 28, cellY + 14, cellX + 31, cellY + 14, 20, 14078180, 2000);
                                    Draw.drawLine(cellX + 31, cellY + 14, cellX + 31, gridY, 20, 14078180, 2000);
                                }
                            }
                        }
                    }
                }
                if (skills[i].leadsTo != null) {
                    for (int j = 0; j < skills[i].leadsTo.length; j++) {
                        if (skills[i].leadsTo[j] != null) {
                            byte childIndex = skills[i].leadsTo[j].cellIndex;
                            int childColumn = childIndex % columns;
                            int currentColumn = i % columns;
                            int childRow = childIndex / columns;
                            if (childColumn == currentColumn) {
                                // leadsTo lines go down or sideways to the target cell; y is capped
                                // at the bottom of the window.
                                Draw.drawLine(cellX + 14, cellY + 28, cellX + 14,
                                        Math.min(gridY + 33 * (childRow - rowStart), gridY + 162), 20, 14078180, 2000);
                            } else if (childColumn < currentColumn) {
                                // For a target in a column to the left the line leaves this cell's
                                // left side, runs 3 pixels out, drops to the target's row and ends
                                // at its right side; targets to the right mirror this.
                                int childX = gridX + 34 * childColumn;
                                int childY = Math.min(gridY + 33 * (childRow - rowStart), gridY + 162);
                                if (cellY != childY) {
                                    Draw.drawLine(cellX, cellY + 14, cellX - 3, cellY + 14, 20, 14078180, 2000);
                                    Draw.drawLine(cellX - 3, cellY + 14, cellX - 3, childY + 14, 20, 14078180, 2000);
                                    Draw.drawLine(cellX - 3, childY + 14, childX + 28, childY + 14, 20, 14078180, 2000);
                                } else {
                                    Draw.drawLine(cellX, cellY + 14, childX + 28, childY + 14, 20, 14078180, 2000);
                                }
                            } else {
                                int childX = gridX + 34 * childColumn;
                                int childY = Math.min(gridY + 33 * (childRow - rowStart), gridY + 162);
                                if (cellY != childY) {
                                    Draw.drawLine(cellX + 28, cellY + 14, childX - 3, cellY + 14, 20, 14078180, 2000);
                                    Draw.drawLine(childX - 3, cellY + 14, childX - 3, childY + 14, 20, 14078180, 2000);
                                    Draw.drawLine(childX - 3, childY + 14, childX, childY + 14, 20, 14078180, 2000);
                                } else {
                                    Draw.drawLine(cellX + 28, cellY + 14, childX, childY + 14, 20, 14078180, 2000);
                                }
                            }
                        }
                    }
                }
            }
        }
        paintHint(g);
        paintPopup(g);
        paintSubPopup(g);
    }

    /**
     * Starts intro animation 1; paintTalismanAnim moves on to resting pose 2 when it ends.
     */
    private void startTalismanEffect() {
        talismanSprite = Draw.loadPortrait("jjkq", "jjkq");
        talismanSprite.setAnimation(1);
        talismanStep = 1;
    }

    /**
     * Advances the talisman animation each frame and, when one finishes, picks the next: 1 goes to
     * 2; 7 to 16 settle on (step - 2) % 5 + 2, so 8 gives 3 and 16 gives 6; 17 and above run
     * through each later animation, then step 0 calls GameWorld.triggerEvent(3, 2, 20), and when
     * animation 0 finishes the script resumes and the screen leaves with code 7.
     */
    private void paintTalismanAnim(Graphics g) {
        int spriteX = canvasWidth / 2;
        int spriteY = canvasHeight / 2;
        talismanSprite.update();
        // While animation 17 plays the screen flashes every frame.
        if (talismanSprite.currentAnimation() == 17) {
            GameWorld.flashScreen(2, 16777215);
        }
        talismanSprite.draw(spriteX, spriteY, 2000, null);
        if (talismanSprite.isFinished()) {
            if (talismanStep == 1) {
                talismanSprite.setAnimation(2);
                talismanStep = 2;
            } else if (talismanStep > 16) {
                talismanStep++;
                if (talismanStep >= talismanSprite.animationCount()) {
                    talismanStep = 0;
                    GameWorld.triggerEvent(3, 2, 20);
                }
                talismanSprite.setAnimation(talismanStep);
            } else if (talismanStep > 6) {
                talismanStep = (byte) ((talismanStep - 2) % 5 + 2);
                talismanSprite.setAnimation(talismanStep);
            } else if (talismanStep == 0) {
                talismanScript.setActive(true);
                requestExit(7);
            }
        }
    }

    /**
     * Draws state 5: the four tabs, then the page (volume bar on tab 2, leave prompt on tab 3,
     * otherwise the three save slots), and the selected tab last in its raised form.
     */
    private void paintSubmenu(Graphics g) {
        paintBackground(g);
        uiPanelXtk.draw(originX + 10, originY + 30, 157, 162);
        if (subPage == 2 || subPage == 3) {
            drawFrame(143, 14128230, originX + 22, originY + 40, 132, 146);
        }
        if (subPage != 0 && subPage != 1) {
            if (subPage == 2) {
                paintVolumeBar(originX + 76, originY + 57);
                for (int i = 0; i <= 3; i++) {
                    if (i != subPage) {
                        Draw.drawImage(183, columnX[i], columnY[i], 20);
                        Draw.drawImageRegion(188, columnX[i] + 11, columnY[i] + 4, 0, 13 * (4 + i), 25, 13, 20);
                    }
                }
            } else if (subPage == 3) {
                showingDialog = true;
                Draw.drawString("返回主菜单?", Game.screenWidth / 2, originY + 95, 17, 16777215, 2000);
                for (int i = 0; i < 3; i++) {
                    Draw.drawImage(183, columnX[i], columnY[i], 20);
                    Draw.drawImageRegion(188, columnX[i] + 11, columnY[i] + 4, 0, 13 * (4 + i), 25, 13, 20);
                }
                Draw.drawString("确定", originX + 18, originY + 190, 36, 16777215, 2000);
                Draw.drawString("取消", originX + 160, originY + 190, 40, 16777215, 2000);
            }
        } else {
            for (int i = 0; i < slotX[0].length; i++) {
                int color = 14128230;
                if (cursorIndex == i) {
                    uiPanelK3.draw(slotX[0][i] - 2, slotY[0][i] - 1, 144, 51);
                    color = 16777215;
                } else {
                    drawFrame(157, 10703421, slotX[0][i], slotY[0][i], 140, 48);
                }
                // An empty save name shows the no-save label; a set one is wrapped inside the
                // slot.
                if (GameWorld.saveNames[i].equals("")) {
                    Draw.drawString("无存档", slotX[0][i] + 70, slotY[0][i] + 15, 17, color, 2000);
                } else {
                    Shapes.drawWrappedText(GameWorld.saveNames[i], slotX[0][i] + 20, slotY[0][i] + 3, 150, 20, color);
                }
            }
            for (int i = 3; i >= 0; i--) {
                if (i != subPage) {
                    Draw.drawImage(183, columnX[i], columnY[i], 20);
                    Draw.drawImageRegion(188, columnX[i] + 11, columnY[i] + 4, 0, 13 * (4 + i), 25, 13, 20);
                }
            }
        }
        Draw.drawImage(182, columnX[subPage], columnY[subPage] - 2, 20);
        Draw.drawImageRegion(188, columnX[subPage] + 11, columnY[subPage] + 3, 0, 13 * (4 + subPage), 25, 13, 20);
        paintPopup(g);
        Game.drawSoftKeys(g);
    }

    /**
     * Static so other screens can draw it, and it creates the k5 panel when loadPanels has not
     * run. The fill is volume pixels tall, cut from row 100 - volume of image 185, so volume 60
     * shows the lower 60 rows.
     */
    public static void paintVolumeBar(int x, int y) {
        Draw.drawImage(148, x - 1, y - 14, 20);
        Draw.drawImage(150, x - 1, y + 112, 20);
        if (uiPanelK5 == null) {
            uiPanelK5 = new Menu();
            uiPanelK5.load("/ui/k5.ini");
        }
        uiPanelK5.drawStyled(x, y, 24, 110, 2);
        if (Game.volume > 0) {
            byte volume = Game.volume;
            Draw.drawImageRegion(185, x + 3, y + 105, 0, 100 - volume, 18, volume, 36);
        }
    }

    /**
     * Draws the equipment screen: sprites, stat rows with the equip preview, four equipment slots
     * and three bag rows, setting selectedItem from the equipment or bag cursor for the next key
     * press. Cells past bagSize are greyed, and while a slot is being filled so are cells without
     * an item of requiredKind.
     */
    private void paintEquip(Graphics g) {
        paintBackground(g);
        drawFrame(143, 14128230, originX + 10, originY + 9, 156, 66);
        drawFrame(143, 14128230, originX + 10, originY + 77, 156, 120);
        uiPanelK4.draw(originX + 18, originY + 127, 142, 67);
        Draw.drawImage(170, originX + 12, originY + 12, 20);
        swordSprite.update();
        swordSprite.draw(originX + 40, originY + 70, 2000, null);
        actorSprite.update();
        actorSprite.draw(originX + 40, originY + 70, 2000, null);
        int scrollX = originX + 152;
        int scrollY = originY + 142;
        Draw.drawImage(145, scrollX, scrollY, 20);
        int bagRows = Item.bagSize / columnsPerRow;
        // Gauge: with bagSize 30, 5 rows give a bar 15500 / 5 / 500 = 6 pixels tall, set 31 * row
        // / 5 pixels down.
        int gaugeH = 15500 / bagRows / 500;
        int gaugeY = 31 * (cursorIndex / columnsPerRow) / bagRows;
        Draw.drawLine(scrollX + 3, scrollY + 3 + gaugeY, scrollX + 3, scrollY + 3 + gaugeY + gaugeH, 20, 16442843, 2000);
        Draw.drawLine(scrollX + 4, scrollY + 3 + gaugeY, scrollX + 4, scrollY + 3 + gaugeY + gaugeH, 20, 12495263, 2000);
        for (int i = 0; i < columnX.length; i++) {
            Shapes.fillFramedRect(columnX[i], columnY[i], 66, 10, new int[]{7289646}, 10703421, 2000);
            Draw.drawImage(152, columnX[i] + 31, columnY[i] - 1, 20);
            Draw.drawImageRegion(187, columnX[i] + 3, columnY[i] - 5, 0, 13 * i, 25, 13, 20);
        }
        for (int i = 0; i < slotX[0].length; i++) {
            // The slot under the cursor, or the one being filled, is framed and becomes
            // selectedItem.
            if (subPage == 0 && cursorIndex == i || selectedEquipSlot == i) {
                selectedItem = Item.equipped[i];
                Draw.drawImage(178, slotX[0][i], slotY[0][i], 20);
                Draw.drawImage(180, slotX[0][i] - 2, slotY[0][i] - 2, 20);
            } else {
                Draw.fillRect((byte) 1, slotX[0][i] + 1, slotY[0][i] + 1, 20, 19, true, 20, 7552304, 2000);
                Draw.drawImage(178, slotX[0][i], slotY[0][i], 20);
            }
            if (Item.equipped[i] != null) {
                Item.equipped[i].draw(slotX[0][i] + 10, slotY[0][i] + 18, 2000);
            }
        }
        if (scrollShift != 0) {
            int firstSlot = 18;
            if (selectedEquipSlot == -1) {
                for (int i = firstSlot; i < firstSlot + columnsPerRow; i++) {
                    Draw.drawImageRegion(178, 25 + i % columnsPerRow * 19 + originX,
                            121 + i / columnsPerRow * 19 + originY, 0, 0, 40, 10, 20);
                }
            } else {
                for (int i = firstSlot; i < firstSlot + columnsPerRow; i++) {
                    Draw.drawImageRegion(177, 25 + i % columnsPerRow * 19 + originX,
                            121 + i / columnsPerRow * 19 + originY, 0, 0, 20, 10, 20);
                }
            }
        }
        int pageStart = columnsPerRow * scrollRow;
        int pageEnd = columnsPerRow * rowCount + columnsPerRow * scrollRow;
        for (int i = pageStart; i < pageEnd; i++) {
            boolean isGrey = false;
            boolean showEmptySlot = true;
            if (i >= Item.bagSize) {
                isGrey = true;
            } else if (selectedEquipSlot != -1) {
                if (Item.bag[i] != null) {
                    if (Item.bag[i].kind != requiredKind) {
                        isGrey = true;
                    }
                } else {
                    isGrey = true;
                }
                // While a slot is being filled, a greyed cell keeps its normal image under the
                // grey one only when it is the last bag slot or the next slot holds an item of
                // requiredKind.
                if (isGrey && i < Item.bagSize - 1) {
                    if (Item.bag[i + 1] != null) {
                        if (Item.bag[i + 1].kind != requiredKind) {
                            showEmptySlot = false;
                        }
                    } else {
                        showEmptySlot = false;
                    }
                }
            }
            if (showEmptySlot) {
                Draw.drawImage(178, slotX[1][i - pageStart],
                        slotY[1][i - pageStart] + ((i - pageStart) / columnsPerRow == 0 ? 0 : -Math.abs(scrollShift)), 20);
            }
            if (isGrey) {
                Draw.drawImage(177, slotX[1][i - pageStart],
                        slotY[1][i - pageStart] + ((i - pageStart) / columnsPerRow == 0 ? 0 : -Math.abs(scrollShift)), 20);
            }
        }
        int bagEnd = Math.min(Item.bagSize, columnsPerRow * rowCount + columnsPerRow * scrollRow);
        for (int i = columnsPerRow * scrollRow; i < bagEnd; i++) {
            // With no slot being filled the bag cursor, or the waiting bag slot, sets selectedItem
            // and previews it; while filling, only an item of requiredKind is previewed and the
            // frame blinks every second frame.
            if (subPage == 2 && selectedEquipSlot == -1 && cursorIndex == i || pendingBagSlot == i) {
                selectedItem = Item.bag[i];
                if (frameCounter % 3 == 0) {
                    Draw.drawImage(180, slotX[1][i - columnsPerRow * scrollRow] - 2 + shakeX,
                            slotY[1][i - columnsPerRow * scrollRow] - 2 + shakeY, 20);
                }
                previewEquip(selectedItem);
            }
            if (selectedEquipSlot != -1 && cursorIndex == i) {
                if (selectedEquipSlot != -1) {
                    selectedItem = Item.bag[i];
                    if (selectedItem != null && selectedItem.kind == requiredKind) {
                        previewEquip(selectedItem);
                    }
                }
                if (frameCounter % 2 == 0) {
                    Draw.drawImage(180, slotX[1][i - columnsPerRow * scrollRow] - 2 + shakeX,
                            slotY[1][i - columnsPerRow * scrollRow] - 2 + shakeY, 20);
                }
            }
            if (Item.bag[i] != null) {
                int lift = 0;
                if (selectedItem == Item.bag[i]) {
                    if (selectedItem.kind == Item.ITEM_BAG && i == 0) {
                        Item.bag[i].setFrame(Item.bag[i].frame + 1);
                    }
                    lift = -1;
                } else if (i == 0) {
                    Item.bag[i].setFrame(Item.bag[i].frame);
                }
                int iconX = slotX[1][i - columnsPerRow * scrollRow] + 10;
                int iconY = slotY[1][i - columnsPerRow * scrollRow] + 18 + scrollShift + lift;
                Item.bag[i].draw(iconX, iconY, 2000);
                if (Item.bag[i].stackCount > 1) {
                    Shapes.drawNumber(0, new StringBuffer().append("").append(Item.bag[i].stackCount).toString(), iconX + 3,
                            iconY - 5, 2000);
                }
            }
        }
        if (shakeX != 0) {
            shakeX = 0;
        }
        if (shakeY != 0) {
            shakeY = 0;
        }
        if (scrollShift != 0) {
            scrollShift = 0;
        }
        // Stat rows 0, 1, 3, 4 and 5 show statDeltas entries of the same index; entry 2 has no
        // number on this screen.
        Shapes.drawNumber(statDeltas[0] < 0 ? 2 : statDeltas[0] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.health + statDeltas[0]).toString(), columnX[0] + 58,
                columnY[0] - 1, 2000);
        Shapes.drawNumber(statDeltas[1] < 0 ? 2 : statDeltas[1] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.attack + statDeltas[1]).toString(), columnX[1] + 58,
                columnY[1] - 1, 2000);
        Shapes.drawNumber(statDeltas[3] < 0 ? 2 : statDeltas[3] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.extraAttack + statDeltas[3]).toString(), columnX[3] + 58,
                columnY[3] - 1, 2000);
        Shapes.drawNumber(statDeltas[4] < 0 ? 2 : statDeltas[4] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.defense + statDeltas[4]).toString(), columnX[4] + 58,
                columnY[4] - 1, 2000);
        Shapes.drawNumber(statDeltas[5] < 0 ? 2 : statDeltas[5] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.magic + statDeltas[5]).toString(), columnX[5] + 58,
                columnY[5] - 1, 2000);
        paintHint(g);
        paintPopup(g);
        paintSubPopup(g);
    }

    /**
     * Four quick-slot rows 15 pixels apart with a filled mark on popupIndex and labels cut 8
     * pixels apart from image 190.
     */
    private void paintSubPopup(Graphics g) {
        if (subPopupOpen) {
            popupPanel.draw(popupRect[0] - popupRect[2] / 2, popupRect[1], popupRect[2], popupRect[3]);
            Draw.fillRect((byte) 1, popupRect[0] - 5, popupRect[1] + 5 + 15 * popupIndex, 10, 12, true, 20, 6077169, 2000);
            for (int i = 0; i < 4; i++) {
                Draw.drawImageRegion(190, popupRect[0] - 4, popupRect[1] + 6 + 15 * i, i * 8, 0, 8, 10, 20);
            }
        }
    }

    /**
     * Box open at the bottom: fill, top and side lines, and only the two top corner pieces of
     * image 143.
     */
    private void drawHeader(int ty, int h) {
        Draw.fillRect((byte) 1, originX + 12, originY + ty + 2, 152, h, true, 20, 14128230, 2000);
        Draw.drawLine(originX + 12, originY + ty, originX + 12 + 152, originY + ty, 20, 14128230, 2000);
        Draw.drawLine(originX + 10, originY + ty + 2, originX + 10, originY + ty + h + 1, 20, 14128230, 2000);
        Draw.drawLine(originX + 10 + 155, originY + ty + 2, originX + 10 + 155, originY + ty + h + 1, 20, 14128230, 2000);
        Draw.drawImageRegion(143, originX + 10, originY + ty, 0, 0, 3, 3, 20);
        Draw.drawImageRegion(143, originX + 10 + 153, originY + ty, 3, 0, 3, 3, 20);
    }

    /**
     * Column entries: 1 to 3 hold level, experience and experience to next level, 4 the free
     * points, 5 to 8 the four stats and 9 to 12 the adjust arrows.
     */
    private void paintAttributes(Graphics g) {
        paintBackground(g);
        drawFrame(143, 14128230, originX + 10, originY + 10, 156, 85);
        drawFrame(143, 14128230, originX + 10, originY + 100, 156, 96);
        Draw.drawImage(170, originX + 18, originY + 20, 20);
        actorSprite.update();
        swordSprite.update();
        swordSprite.draw(originX + 45, originY + 78, 2000, null);
        actorSprite.draw(originX + 45, originY + 78, 2000, null);
        int[] tabColors = {16765638};
        for (int i = 1; i < columnX.length; i++) {
            if (i < 4) {
                Shapes.fillFramedRect(columnX[i], columnY[i], 80, 10, tabColors, 10703421, 2000);
                Draw.drawImageRegionLayer(188, columnX[i] + 5, columnY[i] - 6, 0, 13 * (i - 1), 37, 13, 20, 0, 2000);
            } else if (i > 4 && i < 9) {
                Draw.drawImage(176, columnX[i], columnY[i], 20);
                Draw.drawImageRegionLayer(187, columnX[i] + 12, columnY[i] - 4, 0, 13 * (i + 1), 25, 13, 20, 0, 2000);
            } else if (i == 4) {
                Draw.drawImage(175, columnX[i], columnY[i], 20);
                Draw.drawImageRegionLayer(175, columnX[i] + 65, columnY[i], 6, 0, 80, 11, 20, 0, 2000);
                Draw.drawImageRegionLayer(188, columnX[i] + 14, columnY[i] - 4, 0, 13 * (i - 1), 37, 13, 20, 0, 2000);
            } else {
                Draw.drawImage(173, columnX[i], columnY[i], 20);
                // Arrows show only while editing with free points, on the cursor's row, each in
                // its pressed image while statChanged says that key is down.
                if (player.attributePoints > 0 && subPage != 0 && i - 9 == cursorIndex) {
                    if (!statChanged[0]) {
                        Draw.drawImage(148, columnX[i], columnY[i], 20);
                    } else {
                        Draw.drawImage(149, columnX[i], columnY[i], 20);
                    }
                    if (!statChanged[1]) {
                        Draw.drawImage(150, columnX[i] + 25, columnY[i], 20);
                    } else {
                        Draw.drawImage(151, columnX[i] + 25, columnY[i], 20);
                    }
                }
            }
        }
        Shapes.drawNumber(0, new StringBuffer().append("").append(player.level).toString(), columnX[1] + 75,
                columnY[1] - 3, 2000);
        Shapes.drawNumber(0, new StringBuffer().append("").append(player.experience).toString(), columnX[2] + 75,
                columnY[2] - 3, 2000);
        Shapes.drawNumber(0, new StringBuffer().append("").append(player.experienceToNext()).toString(), columnX[3] + 75,
                columnY[3] - 3, 2000);
        // The free points shown already include the unconfirmed edit.
        Shapes.drawNumber(0, new StringBuffer().append("").append(player.attributePoints + pendingPoints).toString(),
                columnX[4] + 120, columnY[4], 2000);
        Shapes.drawNumber(statDeltas[0] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.constitution + statDeltas[0]).toString(), columnX[5] + 68,
                columnY[5], 2000);
        Shapes.drawNumber(statDeltas[1] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.spirit + statDeltas[1]).toString(), columnX[6] + 68,
                columnY[6], 2000);
        Shapes.drawNumber(statDeltas[2] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.strength + statDeltas[2]).toString(), columnX[7] + 68,
                columnY[7], 2000);
        Shapes.drawNumber(statDeltas[3] == 0 ? 0 : 1,
                new StringBuffer().append("").append(player.agility + statDeltas[3]).toString(), columnX[8] + 68,
                columnY[8], 2000);
        paintHint(g);
        Game.drawSoftKeys(g);
    }

    /**
     * Filled rectangle inset 2 pixels with 1-pixel edges, its corners cut as 3 by 3 pieces from
     * image imageId at (0,0), (4,0), (0,4) and (4,4).
     */
    public static void drawFrame(int imageId, int borderColor, int x, int y, int w, int h) {
        Draw.fillRect((byte) 1, x + 2, y + 2, w - 4, h - 4, true, 20, borderColor, 2000);
        Draw.drawLine(x + 2, y, x + w - 2, y, 20, borderColor, 2000);
        Draw.drawLine(x, y + 2, x, y + h - 2, 20, borderColor, 2000);
        Draw.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 2, 20, borderColor, 2000);
        Draw.drawLine(x + 2, y + h - 1, x + w - 2, y + h - 1, 20, borderColor, 2000);
        Draw.drawImageRegion(imageId, x, y, 0, 0, 3, 3, 20);
        Draw.drawImageRegion(imageId, x + w, y, 4, 0, 3, 3, 24);
        Draw.drawImageRegion(imageId, x, y + h, 0, 4, 3, 3, 36);
        Draw.drawImageRegion(imageId, x + w, y + h, 4, 4, 3, 3, 40);
    }

    /**
     * Rows are 20 pixels apart; each label is row popupOptions[i], 13 pixels tall, of image 189,
     * and image 184 marks popupIndex.
     */
    public static void paintPopup(Graphics g) {
        if (popupOpen) {
            popupPanel.draw(popupRect[0] - popupRect[2] / 2, popupRect[1], popupRect[2], popupRect[3]);
            Draw.drawImage(184, popupRect[0] - 23, popupRect[1] + 4 + 20 * popupIndex, 20);
            for (int i = 0; i < popupOptions.length; i++) {
                Draw.drawImageRegion(189, popupRect[0] - 19, popupRect[1] + 6 + 20 * i, 0, popupOptions[i] * 13, 37, 13, 20);
            }
        }
    }

    public static void paintBackground(Graphics g) {
        paintBackdrop(g, originX, originY, screenWidth, screenHeight);
    }

    /**
     * The k1 panel extends 4 pixels past the left, right and top edges and ends 2 pixels above the
     * bottom; it is created here when loadPanels has not run.
     */
    public static void paintBackdrop(Graphics g, int x, int y, int w, int h) {
        if (uiPanelK1 == null) {
            uiPanelK1 = new Menu();
            uiPanelK1.load("/ui/k1.ini");
        }
        uiPanelK1.draw(x - 4, y - 4, w + 8, h + 2);
    }

    /**
     * Opens the equipment screen on the bag page: sorts the bag, lays out four equipment slots, 18
     * bag cells (3 rows of 6 at 19 by 18 pixels) and six stat rows in two columns of three 72 and
     * 15 pixels apart, and reloads the sprites. Needs player, which enterGame sets.
     */
    public void openEquipScreen() {
        state = 3;
        cursorIndex = 0;
        subPage = 2;
        scrollRow = 0;
        Item.sortBag();
        rowCount = 3;
        statDeltas = new short[7];
        slotX = new short[2][];
        slotY = new short[2][];
        slotX[0] = new short[]{71, 106, 139, 122};
        slotY[0] = new short[]{19, 19, 19, 50};
        for (int i = 0; i < slotX[0].length; i++) {
            slotX[0][i] += originX;
            slotY[0][i] += originY;
        }
        slotX[1] = new short[rowCount * 6];
        slotY[1] = new short[rowCount * 6];
        for (int i = 0; i < slotX[1].length; i++) {
            slotX[1][i] = (short) (27 + i % columnsPerRow * 19 + originX);
            slotY[1][i] = (short) (133 + i / columnsPerRow * 18 + originY);
        }
        columnX = new short[6];
        columnY = new short[6];
        for (int i = 0; i < columnX.length; i++) {
            columnX[i] = (short) (originX + 20 + i / 3 * 72);
            columnY[i] = (short) (originY + 84 + i % 3 * 15);
        }
        actorSprite = Draw.loadPortrait("/actor1.sprite", "/actor1.png");
        swordSprite = Draw.loadPortrait("/sword.sprite", player.weaponData.imagePath);
    }

    /**
     * Opens the attribute screen in view mode with four empty deltas and both arrow flags clear;
     * the column table lists the label, stat and arrow positions paintAttributes uses.
     */
    public void openStatusScreen() {
        selectedItem = null;
        state = 2;
        pendingPoints = 0;
        cursorIndex = 0;
        subPage = 0;
        statDeltas = new short[4];
        statChanged = new boolean[2];
        columnX = new short[]{14, 75, 75, 75, 19, 19, 19, 19, 19, 107, 107, 107, 107};
        columnY = new short[]{16, 31, 53, 74, 112, 132, 148, 163, 178, 131, 146, 161, 176};
        for (int i = 0; i < columnX.length; i++) {
            columnX[i] += originX;
            columnY[i] += originY;
        }
        actorSprite = Draw.loadPortrait("/actor1.sprite", "/actor1.png");
        swordSprite = Draw.loadPortrait("/sword.sprite", player.weaponData.imagePath);
    }

    /**
     * returnState 19 makes backing out of a detail page return to the list.
     */
    public void openNoteScreen() {
        state = 19;
        popupIndex = 0;
        listCursor = 0;
        noteState = -1;
        returnState = state;
    }

    /**
     * Lists tasks that have a title; with none it opens straight on the detail page with the
     * no-tasks text. returnPage is -1 here, and callers that return elsewhere set it afterwards.
     */
    public void openTaskScreen() {
        state = 10;
        returnPage = -1;
        currentTask = null;
        listCursor = 0;
        subPage = 0;
        listItems.removeAllElements();
        listScroll = 0;
        taskEntries.removeAllElements();
        int size = GameWorld.tasks.size();
        for (int i = 0; i < size; i++) {
            GameData data = (GameData) GameWorld.tasks.elementAt(i);
            if (!data.title.equals("")) {
                listItems.addElement(data.title);
                taskEntries.addElement(data);
            }
        }
        if (listItems.size() <= 0) {
            taskDetail = "没有任务";
            subPage = 1;
        }
    }

    private void paintTaskList(Graphics g) {
        paintBackground(g);
        if (subPage == 0) {
            paintItemList(g, originY);
        } else if (subPage == 1) {
            drawFrame(157, 10703421, originX + 15, originY + 18, 146, 170);
            int textX = originX + 21;
            int y = originY + 21;
            int rowH = Game.lineHeight + 5;
            // The contact block appears only for a task with a contact, and the detail heading
            // then starts lower.
            if (currentTask != null && !currentTask.contact.equals("")) {
                Draw.drawString("任务交接人:", textX, y, 20, 16776960, 2000);
                int contactY = y + rowH;
                Draw.drawString(currentTask.contact, textX, contactY, 20, 16777215, 2000);
                y = contactY + (Game.lineHeight + 15);
            }
            Draw.drawString("任务详情", textX, y, 20, 16776960, 2000);
            Shapes.drawTextBox(taskDetail, textX, y + rowH, screenWidth - 40, originY + 190 - y - rowH, 20, 16777215);
        } else if (subPage == 2) {
        }
    }

    /**
     * When the list is taller than the panel the backdrop grows and is centred: 12 rows at
     * lineHeight 14 need 12 * 20 + 20 = 260 pixels, so on a 208-pixel panel it starts 26 pixels
     * higher. With more than one option, the detail page stacks one box per option above the text
     * box and shrinks that box by lineHeight + 10 each.
     */
    private void paintNoteScreen(Graphics g) {
        if (!noticeShown && !Game.messageShowing) {
            int listH = (Game.lineHeight + 6) * listItems.size() + 20;
            int windowY = originY;
            int windowH = screenHeight;
            if (listH > screenHeight) {
                windowY = originY - (listH - screenHeight) / 2;
                windowH = listH;
            }
            paintBackdrop(g, originX, windowY, screenWidth, windowH);
            if (noteState == -1) {
                paintItemList(g, windowY);
            } else {
                showingDialog = true;
                int ty = 18;
                int noteH = 165;
                if (noteOptions != null && noteOptions.length > 1) {
                    for (int i = 0; i < noteOptions.length; i++) {
                        int txtOff = 0;
                        if (popupIndex == i) {
                            txtOff = -1;
                            uiPanelK3.draw(originX + 15 - 2, originY + ty - 1, 150, Game.lineHeight + 4);
                        } else {
                            drawFrame(157, 10703421, originX + 15, originY + ty, 146, Game.lineHeight + 4);
                        }
                        Draw.drawString(noteOptions[i], originX + screenWidth / 2, originY + ty + 2 + txtOff, 17, 16777215,
                                2000);
                        ty += Game.lineHeight + 10;
                        noteH -= Game.lineHeight + 10;
                    }
                }
                drawFrame(157, 10703421, originX + 15, originY + ty, 146, noteH);
                Shapes.drawTextBox(noteOptionLabels[popupIndex], originX + 21, originY + ty + 6, screenWidth - 40,
                        noteH - 12, 20, 16777215);
                Draw.drawString("点播", originX + 5, originY + screenHeight - 5 + 1, 36, 0, 2000);
                Draw.drawString("点播", originX + 5, originY + screenHeight - 5, 36, 16711680, 2000);
                Draw.drawString("返回", originX + screenWidth - 5 + 1, originY + screenHeight - 5 + 1, 40, 0, 2000);
                Draw.drawString("返回", originX + screenWidth - 5, originY + screenHeight - 5, 40, 16777215, 2000);
            }
            return;
        }
        // While a notice or message is up the page is not drawn and a redraw stays requested.
        needRedraw = true;
    }

    /**
     * Shows up to listVisible rows from listScroll, lineHeight + 6 pixels apart; arrows mark
     * hidden rows above or below when the list overflows, and on the task screen row 0 uses
     * another colour.
     */
    private void paintItemList(Graphics g, int windowY) {
        int itemCount = listItems.size();
        if ((Game.lineHeight + 6) * itemCount + 20 > screenHeight) {
            if (listScroll > 0) {
                Draw.drawImage(152, Game.screenWidth / 2, windowY + 8, 17, 6, 2000);
            }
            if (listScroll + listVisible < itemCount) {
                Draw.drawImage(152, Game.screenWidth / 2, windowY + screenHeight - 14, 33, 5, 2000);
            }
        }
        int endRow = Math.min(listScroll + listVisible, itemCount);
        for (int i = listScroll; i < endRow; i++) {
            int rowX = originX + 11;
            int rowY = 15 + (i - listScroll) * (Game.lineHeight + 6) + windowY;
            if (listCursor == i) {
                uiPanelK3.draw(rowX - 2, rowY, 159, Game.lineHeight + 5);
            } else {
                drawFrame(157, 10703421, rowX, rowY, 154, Game.lineHeight + 4);
            }
            String label = (String) listItems.elementAt(i);
            int color = 16777215;
            if (state == 10 && i == 0) {
                color = 16773632;
            }
            Draw.drawString(label, Game.screenWidth / 2, rowY + 2, 17, color, 2000);
        }
    }

    /**
     * The SMS script is kept while it runs or waits, until resetState clears it; once it has
     * ended (state 3) it is loaded anew.
     */
    public static void sendSms(String script) {
        if (smsScript == null || smsScript.state == 3) {
            smsScript = Draw.loadScript("/gamess/sms.s", gameCanvas);
        }
        // Callers pass "main" (openNoteScript, returnSend) or "send" (262144 on a detail page).
        smsScript.call(script);
    }

    /**
     * Sets up state 5 on the given tab with three save slots 50 pixels apart and four tabs along
     * the top; returnPage -1 means backing out leaves the screen.
     */
    public void openSubmenu(int page) {
        state = 5;
        cursorIndex = 0;
        subPage = (byte) page;
        returnPage = -1;
        slotX = new short[1][];
        slotY = new short[1][];
        slotX[0] = new short[3];
        slotY[0] = new short[3];
        for (int i = 0; i < slotX[0].length; i++) {
            slotX[0][i] = (short) (originX + 19);
            slotY[0][i] = (short) (37 + i * 50 + originY);
        }
        columnX = new short[]{16, 46, 78, 108};
        columnY = new short[]{14, 14, 14, 14};
        for (int i = 0; i < columnX.length; i++) {
            columnX[i] += originX;
            columnY[i] += originY;
        }
        Draw.preloadImage(188);
    }

    /**
     * Adds the id in column 0 of each row whose level in column 2 lies within minLevel to maxLevel
     * inclusive, in table order, logging every match.
     */
    public void collectItems(Vector result, ItemTable table, int minLevel, int maxLevel) {
        String[] ids = Shapes.column(table, 0);
        String[] levels = Shapes.column(table, 2);
        for (int i = 0; i < ids.length; i++) {
            int lvl = Integer.parseInt(levels[i]);
            if (lvl >= minLevel && lvl <= maxLevel) {
                Game.log(new StringBuffer().append("道具等级：").append(lvl).toString());
                Game.log(new StringBuffer().append("道具ID：").append(ids[i]).toString());
                result.addElement(ids[i]);
            }
        }
    }

    /**
     * Builds the shop stock for a category and opens state 16. Categories 5 and 6 join several
     * tables, and the run ends recorded after each table give each entry its kind: in category 6
     * with 2 head and 3 recovery matches, entries 0 and 1 are head, 2 to 4 recovery and the rest
     * shoes. Other categories use the category number as the kind. Stock holds 12 entries, or 18
     * when more than 12 match.
     */
    public void openItemList(int category, int minLevel, int maxLevel) {
        cursorIndex = 0;
        cursorSlot = 0;
        subPage = 2;
        scrollRow = 0;
        rowCount = 2;
        quantity = 1;
        Vector list = new Vector();
        int firstRunEnd = 0;
        int secondRunEnd = 0;
        int thirdRunEnd = 0;
        int fourthRunEnd = 0;
        switch (category) {
            case 0:
                collectItems(list, Item.getWeaponDb(), minLevel, maxLevel);
                break;
            case 1:
                collectItems(list, Item.getRecoveryDb(), minLevel, maxLevel);
                break;
            case 2:
                collectItems(list, Item.getPhysicDb(), minLevel, maxLevel);
                break;
            case 5:
                collectItems(list, Item.getPhysicDb(), minLevel, maxLevel);
                firstRunEnd = list.size();
                collectItems(list, Item.getWeaponDb(), minLevel, maxLevel);
                secondRunEnd = list.size();
                collectItems(list, Item.getHeadDb(), minLevel, maxLevel);
                thirdRunEnd = list.size();
                collectItems(list, Item.getRecoveryDb(), minLevel, maxLevel);
                fourthRunEnd = list.size();
                collectItems(list, Item.getShoesDb(), minLevel, maxLevel);
                break;
            case 6:
                collectItems(list, Item.getHeadDb(), minLevel, maxLevel);
                firstRunEnd = list.size();
                collectItems(list, Item.getRecoveryDb(), minLevel, maxLevel);
                secondRunEnd = list.size();
                collectItems(list, Item.getShoesDb(), minLevel, maxLevel);
                break;
            case 7:
                collectItems(list, Item.getHeadDb(), minLevel, maxLevel);
                break;
            case 8:
                collectItems(list, Item.getShoesDb(), minLevel, maxLevel);
                break;
            default:
                break;
        }
        int itemType = category;
        int listSize = list.size() > 12 ? 18 : 12;
        items = new Item[listSize];
        for (int i = 0; i < listSize && i < list.size(); i++) {
            if (category == 5) {
                if (i < firstRunEnd) {
                    itemType = Item.ITEM_PHYSIC;
                } else if (i < secondRunEnd) {
                    itemType = Item.ITEM_WEAPON;
                } else if (i < thirdRunEnd) {
                    itemType = Item.ITEM_HEAD;
                } else if (i < fourthRunEnd) {
                    itemType = Item.ITEM_RECOVERY;
                } else {
                    itemType = Item.ITEM_SHOES;
                }
            } else if (category == 6) {
                if (i < firstRunEnd) {
                    itemType = Item.ITEM_HEAD;
                } else if (i < secondRunEnd) {
                    itemType = Item.ITEM_RECOVERY;
                } else {
                    itemType = Item.ITEM_SHOES;
                }
            }
            items[i] = Item.create(itemType, Integer.parseInt((String) list.elementAt(i)), 0);
        }
        statDeltas = new short[7];
        state = 16;
        slotX = new short[2][];
        slotY = new short[2][];
        slotX[0] = new short[12];
        slotY[0] = new short[12];
        slotX[1] = new short[12];
        slotY[1] = new short[12];
        // Stock cells are two rows of six from y 22 and bag cells two rows from y 102, both 19 by
        // 18 pixels apart.
        for (int i = 0; i < slotX[0].length; i++) {
            slotX[0][i] = (short) (28 + i % 6 * 19 + originX);
            slotY[0][i] = (short) (22 + i / 6 * 18 + originY);
        }
        for (int i = 0; i < slotX[1].length; i++) {
            slotX[1][i] = (short) (28 + i % 6 * 19 + originX);
            slotY[1][i] = (short) (102 + i / 6 * 18 + originY);
        }
        columnX = new short[]{7, 14, 96, 7, 19, 19, 19, 93, 93, 93};
        columnY = new short[]{6, 75, 75, 85, 153, 169, 185, 153, 169, 185};
        for (int i = 0; i < columnX.length; i++) {
            columnX[i] += originX;
            columnY[i] += originY;
        }
        Draw.preloadImage(175);
        Draw.preloadImage(187);
        Draw.preloadImage(145);
        Draw.preloadImage(171);
        Draw.preloadImage(178);
        Draw.preloadImage(180);
    }

    /**
     * Opens an option popup centred on the panel, or closes it when options is null. It is 52 wide
     * and 20 per option plus 8 tall, so three options give 68 with the top 34 above the panel's
     * middle; option becomes actionType and the cursor starts on row 0.
     */
    public static void openPopup(int[] options, int option) {
        keyHeld = false;
        if (options != null) {
            if (popupPanel == null) {
                popupPanel = new Menu();
                popupPanel.load("/ui/k3.ini");
            }
            Draw.preloadImage(189);
            Draw.preloadImage(184);
            actionType = (short) option;
            popupIndex = 0;
            popupOpen = true;
            popupOptions = options;
            popupRect[0] = (short) (originX + screenWidth / 2);
            popupRect[2] = 52;
            popupRect[3] = (short) (20 * popupOptions.length + 8);
            popupRect[1] = (short) (originY + screenHeight / 2 - popupRect[3] / 2);
        } else {
            popupOpen = false;
        }
    }

    /**
     * Opens the four-row quick-slot popup, 20 by 68 and centred, with actionType 100 and the
     * category and index later given to GameWorld.runQuickAction; it reuses popupPanel when
     * openPopup has already made one.
     */
    public void openSubPopup(int itemCat, int itemIdx) {
        subPopupOpen = true;
        quickCategory = (byte) itemCat;
        quickIndex = (byte) itemIdx;
        actionType = 100;
        popupIndex = 0;
        popupOptions = new int[4];
        Draw.preloadImage(190);
        if (popupPanel == null) {
            popupPanel = new Menu(uiPanelK3);
            popupPanel.style = 2;
        }
        popupRect[0] = (short) (originX + screenWidth / 2);
        popupRect[2] = 20;
        popupRect[3] = 68;
        popupRect[1] = (short) (originY + screenHeight / 2 - popupRect[3] / 2);
    }

    /**
     * Raises the notice even for null text, so callers clearing it set noticeShown back to false
     * themselves.
     */
    public static void showNotice(String text) {
        noticeText = text;
        if (noticePanel == null) {
            noticePanel = new Menu();
            noticePanel.load("/ui/k5.ini");
        }
        noticeShown = true;
    }

    public void callApi(ScriptBridge b, String command) {
        // Script commands; each reads its arguments in a fixed order, so the script must supply
        // them in that order.
        if (command.equals("setCanBuy")) {
            canBuy = b.readBoolean();
        } else if (command.equals("getCanBuy")) {
            b.pushBoolean(canBuy);
        } else if (command.equals("setNoteOption")) {
            // setNoteOption reads a count, then id and label pairs, stored in the order read, and
            // switches to the note screen.
            int count = b.readInt();
            noteIds = new byte[count];
            listItems.removeAllElements();
            listScroll = 0;
            for (int i = count - 1; i >= 0; i--) {
                noteIds[count - i - 1] = (byte) b.readInt();
                listItems.addElement(b.readString());
            }
            state = 19;
        } else if (command.equals("initNote")) {
            // initNote shows this screen, reads the return state and the entry, opens that entry's
            // note script and keeps the calling script paused until the screen is left.
            enterGame();
            Game.setCurrentScreen(this);
            Game.activateScreen();
            returnState = (byte) b.readInt();
            listCursor = (byte) b.readInt();
            openNoteScript(listCursor, returnState);
            noteScript = b;
            b.setActive(false);
        } else if (command.equals("getSelect")) {
            b.pushInt(noteSelect);
        } else if (command.equals("getNoteState")) {
            b.pushInt(noteState);
        } else if (command.equals("getNoteSelect")) {
            b.pushInt(popupIndex);
        } else if (command.equals("setNoteInfo")) {
            String labels = b.readString();
            String options = b.readString();
            if (options.equals("")) {
                noteOptions = null;
            } else {
                noteOptions = Shapes.split(options, '|');
            }
            noteOptionLabels = Shapes.split(labels, '|');
            int money = b.readInt();
            // The amount is split by tens: 25 gives [2, 5, 0] and 7 gives [7]; getNoteMoney
            // returns the entry at popupIndex.
            noteMoney = new byte[money / 10 + 1];
            if (noteMoney.length == 1) {
                noteMoney[0] = (byte) (money % 10);
            } else {
                noteMoney[0] = (byte) (money / 10);
                noteMoney[1] = (byte) (money % 10);
            }
            noteState = (byte) b.readInt();
            state = 19;
        } else if (command.equals("updateInfo")) {
            String labels = b.readString();
            String options = b.readString();
            if (options.equals("")) {
                noteOptions = null;
            } else {
                noteOptions = Shapes.split(options, '|');
            }
            noteOptionLabels = Shapes.split(labels, '|');
        } else if (command.equals("setCue")) {
            // setCue discards its first argument; a finished SMS also hides the sending notice
            // before the cue shows.
            b.readBoolean();
            if (smsResult != -1) {
                noticeShown = false;
            }
            Game.showCue(b.readString(), 2000, 200);
        } else if (command.equals("sendSms")) {
            // sendSms pauses the script, reads the text then the address and starts the send
            // thread; updateNoteFlow resumes the script with the result.
            b.setActive(false);
            smsScript = b;
            smsPayload = b.readString();
            smsAddress = b.readString();
            startSmsThread();
            showNotice("发送中...");
        } else if (command.equals("return")) {
            handleReturnInput();
        } else if (command.equals("setRevival")) {
            // Turning revival on brings the player back at once with revivalTimer 20.
            revivalEnabled = b.readBoolean();
            if (revivalEnabled) {
                player.setAlive(true);
                player.revivalTimer = 20;
            }
        } else if (command.equals("getIsBuyNote")) {
            b.pushBoolean(buyingEquip);
        } else if (command.equals("addBuyEquip")) {
            // A bought item that does not fit in the bag is dropped at the player instead.
            if (buyEquip != null && !Item.addToBag(buyEquip)) {
                placeItem(buyEquip);
            }
        } else if (command.equals("getBuyEquipName")) {
            if (buyEquip != null) {
                b.pushString(buyEquip.displayName);
            }
        } else if (command.equals("setReturnState")) {
            returnState = (byte) b.readInt();
        } else if (command.equals("getReturnState")) {
            b.pushInt(returnState);
        } else if (command.equals("getNoteMoney")) {
            b.pushInt(noteMoney[popupIndex]);
        } else if (command.equals("returnSend")) {
            sendRequested = true;
        } else if (command.equals("getTalisman")) {
            System.out.println(new StringBuffer().append("----    ").append(popupIndex).toString());
            b.pushInt(popupIndex);
        } else if (command.equals("setTalisman")) {
            popupIndex = (byte) b.readInt();
        } else if (command.equals("startTalisman")) {
            talismanRequested = b.readBoolean();
            b.setActive(false);
        } else if (command.equals("notLimit")) {
            noLimit = b.readBoolean();
        } else if (command.equals("openTalisman")) {
            treasureOpened = true;
        }
    }

    /**
     * Records where to go back to and which entry is open, resets the option row and runs the SMS
     * script's main entry, which can call back into callApi.
     */
    public static void openNoteScript(int selection, int returnTo) {
        returnState = (byte) returnTo;
        noteSelect = (byte) selection;
        popupIndex = 0;
        sendSms("main");
    }

    /**
     * smsResult is reset before the thread starts; run then sets smsRunning, and from then
     * handleInput ignores keys until updateNoteFlow hands the result over.
     */
    public void startSmsThread() {
        smsResult = -1;
        smsThread = new Thread(this);
        smsThread.start();
    }

    public void run() {
        smsRunning = true;
        MessageConnection msg;
        try {
            String addr;
            if (smsAddress.startsWith("sms://")) {
                addr = smsAddress;
            } else {
                addr = new StringBuffer().append("sms://").append(smsAddress).toString();
            }
            msg = (MessageConnection) Connector.open(addr);
            TextMessage msgTxt = (TextMessage) msg.newMessage("text");
            if (msg.newMessage("text") == null || !(msg instanceof MessageConnection)) {
                smsResult = 0;
                return;
            }
            msgTxt.setAddress(addr);
            msgTxt.setPayloadText(smsPayload);
            msg.send(msgTxt);
        } catch (IOException e) {
            smsResult = 0;
            return;
        } catch (Throwable th) {
            smsResult = 0;
            return;
        }
        if (msg != null) {
            try {
                msg.close();
            } catch (Exception e) {
                smsResult = 0;
                return;
            }
            smsResult = 1;
            return;
        }
        smsResult = 0;
    }
}
