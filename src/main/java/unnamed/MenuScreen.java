/*
 * Shows a three-item menu: unselected slots use image 183, the selected slot uses image 182, each
 * carries a caption strip from image 147, and a panel below depends on the choice. Input is
 * handled only in state 0. Two keys move selected within 0..2, the key at 524288 sends command
 * 2010 with argument 0, and the key at 262144 sends 2010 with 0 for item 0, or with 1 for item 2
 * after clearing GameWorld.pendingList. layout must run before paint, because it builds the
 * position arrays that paint indexes, and loadMenu must run before paint so that menu exists.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends BaseWidget {

    public static byte state;
    /**
     * Static but assigned by each constructor, so the most recently built MenuScreen sets the Game
     * for all of them.
     */
    private static Game game;
    public static String title;
    private Menu menu;
    public static short originX;
    public static short originY;
    private short[] itemXs;
    private short[] itemYs;
    private static short centerX;
    private static short centerY;
    public byte selected = 0;

    public MenuScreen(int width, int height, Game game) {
        super(width, height);
        this.game = game;
    }

    public void handleInput() {
        switch(state) {
            case 0: handleMenuKeys(); break;
            default: break;
        }
    }

    public void update() {}

    public void paintOverlay(Graphics graphics) {}

    public void handleMenuKeys() {
        if (KeyState.isPressed(65664)) {
            // selected stays within 0..2, and each handled key returns at once, so only one key
            // acts per call.
            if (selected < 2) selected++;
            return;
        }
        if (KeyState.isPressed(32800)) {
            if (selected > 0) selected--;
            return;
        }
        if (KeyState.isPressed(524288)) {
            game.sendCommand(2010, 0, 0, "");
            return;
        }
        if (KeyState.isPressed(262144)) {
            switch(selected) {
                case 0: {
                    game.sendCommand(2010, 0, 0, "");
                    break;
                }
                case 2: {
                    // The list is emptied before the reference is dropped, so anything else still
                    // holding the same list also sees it empty.
                    if (GameWorld.pendingList != null) {
                        GameWorld.pendingList.removeAllElements();
                        GameWorld.pendingList = null;
                    }
                    game.sendCommand(2010, 1, 0, "");
                    break;
                }
            }
        }
    }

    public void paint(Graphics graphics) {
        switch(state) {
            case 0: {
                GameMenuScreen.paintBackground(graphics);
                menu.setBounds(originX + 10, originY + 30, 157, 162);
                // When item 0 is selected, i = 0 is skipped and i = 1 and 2 read positions and
                // caption rows 2 and 1; the same two items are drawn as in the other branch, in
                // reverse order.
                for (int i = 0; i < 3; i++) {
                    if (selected != i) {
                        if (selected == 0) {
                            Draw.drawImage(183, itemXs[3 - i], itemYs[3 - i], 20);
                            // Each caption is a 25 by 13 strip of image 147 at row offset 13 times
                            // the item index, placed 11 pixels right of and 4 pixels below its
                            // slot.
                            Draw.drawImageRegion(147, itemXs[3 - i] + 11, itemYs[3 - i] + 4, 0, 13 * (3 - i), 25, 13, 20);
                        } else {
                            Draw.drawImage(183, itemXs[i], itemYs[i], 20);
                            Draw.drawImageRegion(147, itemXs[i] + 11, itemYs[i] + 4, 0, 13 * i, 25, 13, 20);
                        }
                    }
                }
                // The selected item is drawn after the others and 2 pixels higher.
                Draw.drawImage(182, itemXs[selected], itemYs[selected] - 2, 20);
                Draw.drawImageRegion(147, itemXs[selected] + 11, itemYs[selected] + 4, 0, 13 * selected, 25, 13, 20);
                switch(selected) {
                    case 0: {
                        Draw.drawString("\u7ee7\u7eed\u6e38\u620f?", Game.screenWidth / 2, originY + 95, 17, 16777215, 2000);
                        Draw.drawString("\u786e\u5b9a", originX + 18, originY + 190, 36, 16777215, 2000);
                        Draw.drawString("\u53d6\u6d88", originX + 160, originY + 190, 40, 16777215, 2000);
                        break;
                    }
                    case 1: {
                        // Item 1 shows the static title in a text box instead of the three strings
                        // that the other items draw.
                        Shapes.drawTextBox(title, originX + 20, originY + 37, 137, 148, 20, 0);
                        break;
                    }
                    case 2: {
                        Draw.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355?", Game.screenWidth / 2, originY + 95, 17, 16777215, 2000);
                        Draw.drawString("\u786e\u5b9a", originX + 18, originY + 190, 36, 16777215, 2000);
                        Draw.drawString("\u53d6\u6d88", originX + 160, originY + 190, 40, 16777215, 2000);
                        break;
                    }
                }
                break;
            }
        }
    }

    public void release() {
        menu = null;
    }

    public void activate() {
        setInputMode(1);
        selected = 0;
        needsRedraw = true;
    }

    public void loadMenu() {
        menu = new Menu();
        menu.load("/ui/xtk.ini");
    }

    public void layout(int cx, int cy) {
        centerX = (short)cx;
        centerY = (short)cy;
        // Centres a cx by cy area in the canvas and lifts it 10 pixels: a 240x320 canvas with
        // 177x212 gives originX 31 and originY 54 - 10 = 44.
        originX = (short)((canvasWidth - cx) / 2);
        originY = (short)((canvasHeight - cy) / 2 - 10);
        // New arrays are built on each call, so the origin is added only once; item 0 lands at
        // (originX + 16, originY + 14).
        itemXs = new short[]{16, 46, 78};
        itemYs = new short[]{14, 14, 14};
        for (int i = 0; i < itemXs.length; i++) {
            itemXs[i] += originX;
            itemYs[i] += originY;
        }
    }
}
