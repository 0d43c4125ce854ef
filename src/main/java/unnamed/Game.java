package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas with the game loop: each frame reads the keys, runs the current screen's
 * input and update, paints it into an off-screen frame and shows that frame.
 */
public class Game extends Canvas implements Runnable, ApiCallback {

    /**
     * These ids are also the owner ids that screens pass back to screenDone.
     */
    public static final byte SCREEN_SPLASH = 1;
    public static final byte SCREEN_WORLD = 2;
    public static final byte SCREEN_MENU = 3;
    public static final byte SCREEN_PAUSE = 4;
    public static final byte SCREEN_DIALOG = 5;

    private static Game instance;
    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static int charWidth;
    public static int fontHeight;
    public static int lineHeight;
    /** The splash's music answer: 0 for no, 50 for yes. */
    public static int musicVolume;
    public static byte volume;
    public static boolean confirmOpen;
    private static String confirmText;
    public static boolean messageShowing;
    public static GameWorld saveStore;
    public static int frameDelay = 50;

    public volatile boolean running;
    public volatile long frames;
    public byte current;
    public SplashScreen splash;
    public GameWorld world;
    public GameMenuScreen menu;
    public MenuScreen pause;
    public MessageBox2 dialog;
    /** The map's script while it runs, and the scripts waiting on the dialog and on the menu. */
    public ScriptBridge mapScript;
    public ScriptBridge dialogScript;
    public ScriptBridge menuScript;
    private BaseWidget nextScreen;
    private static String cueText;
    private static long cueEnd;
    private static int cueY;
    /** The event handed to the map's script last. */
    public int[] event;
    private GameMidlet midlet;
    private Image frame;

    public Game(GameMidlet midlet) {
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        charWidth = font.charWidth('\u4e2d');
        // The line height is the width of a full-width character, not the font height.
        lineHeight = charWidth;
        for (int d = 0; d <= 9; d++) {
            // Slots 1 to 10 hold the digit keys '0' to '9'. Slots 13 to 17 come from the
            // platform's game-action mapping.
            KeyState.keyCodes[d + 1] = '0' + d;
        }
        KeyState.keyCodes[13] = getKeyCode(UP);
        KeyState.keyCodes[14] = getKeyCode(DOWN);
        KeyState.keyCodes[15] = getKeyCode(LEFT);
        KeyState.keyCodes[16] = getKeyCode(RIGHT);
        KeyState.keyCodes[17] = getKeyCode(FIRE);
        KeyState.keyCodes[18] = -6;
        KeyState.keyCodes[19] = -7;
        // Frames are painted into this image; paint only copies it to the screen.
        frame = Image.createImage(screenWidth, screenHeight);
        // These names are what HANDLER means in a script call such as game.say(...).
        ResourceManager.getInstance().register(new ScriptApiHandler(), "temp");
        ResourceManager.getInstance().register(new LabelStore(), "label");
        ResourceManager.getInstance().register(this, "game");
        GameWorld.readStores();
        menu = new GameMenuScreen(screenWidth, screenHeight, this);
        menu.owner = SCREEN_MENU;
        menu.loadPanels();
        menu.setScreenSize(176, 200);
        SkillData.icons = Draw.loadPortrait("/skill.sprite", "/skill.png");
        pause = new MenuScreen(screenWidth, screenHeight, this);
        pause.owner = SCREEN_PAUSE;
        pause.loadMenu();
        pause.layout(180, 200);
        try {
            // Without a title file the title is empty.
            MenuScreen.title = Shapes.readText("/gamedb/title.txt");
        } catch (Exception e) {
            MenuScreen.title = "";
        }
        dialog = new MessageBox2(screenWidth, screenHeight);
        dialog.owner = SCREEN_DIALOG;
        // The dialog sits 12 pixels from the sides and bottom and is 80 high. On a 240-high screen
        // its top is at 148.
        dialog.setBounds(12, screenHeight - 92, screenWidth - 24, 80, 3);
        dialog.ensureFrame();
        MessageBox2.initOptions();
        dialog.setMenuPosition(screenWidth / 2 - 60, 60);
        dialog.setMenuSize(120, fontHeight + 6);
    }

    public static Game getInstance() {
        return instance;
    }

    public void start() {
        // The splash is set before the thread starts, so the first frame already has a screen.
        showSplash();
        running = true;
        new Thread(this).start();
    }

    /**
     * The start sequence: the splash with its music prompt, then a new game.
     */
    public void showSplash() {
        splash = new SplashScreen(screenWidth, screenHeight);
        splash.owner = SCREEN_SPLASH;
        splash.activate();
        current = SCREEN_SPLASH;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frames++;
            try {
                KeyState.update();
                update();
                paintFrame(frame.getGraphics());
            } catch (Exception e) {
                // An exception ends only the rest of this frame's work; the loop and the repaint
                // go on.
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            // A frameDelay of 50 gives about 20 frames a second. The sleep is at least 1 ms, even
            // when a frame runs long.
            long rest = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private void update() {
        // Scripts set going again during the last frame go on before the screen takes its turn.
        ResourceManager.getInstance().updateAll();
        switch (current) {
            case SCREEN_SPLASH:
                splash.handleInput();
                splash.update();
                break;
            case SCREEN_WORLD:
                if (messageShowing) {
                    dialog.update();
                } else if (mapScript != null && mapScript.state != 3) {
                    // the world waits while its script runs
                } else if (!GameWorld.eventQueue.isEmpty()) {
                    // Events are taken one per frame, oldest first. Each one reloads and runs the
                    // map's script.
                    event = (int[])GameWorld.eventQueue.elementAt(0);
                    GameWorld.eventQueue.removeElementAt(0);
                    runMapScript("event");
                } else {
                    world.update();
                }
                break;
            case SCREEN_MENU:
                menu.updateInput();
                menu.updateNoteFlow();
                break;
            case SCREEN_PAUSE:
                pause.handleInput();
                pause.update();
                break;
        }
    }

    private void paintFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // The frame is cleared to black before each paint.
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (current == SCREEN_SPLASH) {
            splash.paint(g);
        } else if (world != null) {
            world.paint(g);
        }
        if (current == SCREEN_MENU) {
            menu.paintScreen(g);
            menu.markPainted(g);
        } else if (current == SCREEN_PAUSE) {
            pause.paint(g);
            pause.paintOverlay(g);
        }
        if (messageShowing) {
            // The dialog writes its text straight on the frame: what lies under it is drawn
            // first, and its own calls go in the order they come.
            Draw.flush(g);
            Draw.direct = g;
            dialog.drawState(g);
            Draw.direct = null;
            dialog.markDirty(g);
            dialog.tick();
        }
        if (confirmOpen) {
            // The box is centred and 60 high. It uses layer 3000, so it stays over the default
            // layer 2000.
            int top = screenHeight / 2 - 30;
            Draw.fillRect((byte)1, 20, top, screenWidth - 40, 60, true, 20, 3355443, 3000);
            // The outline is one pixel smaller, because drawRect covers w+1 by h+1 pixels.
            Draw.fillRect((byte)1, 20, top, screenWidth - 41, 59, false, 20, 16777215, 3000);
            Draw.drawString(confirmText, screenWidth / 2, top + 10, 17, 16777215, 3000);
            Draw.drawString("\u662f", 24, top + 56, 36, 16777215, 3000);
            Draw.drawString("\u5426", screenWidth - 24, top + 56, 40, 16777215, 3000);
        }
        // The cue is drawn on every frame until its end time, so nothing has to clear it.
        if (cueText != null && System.currentTimeMillis() < cueEnd) {
            Draw.drawString(cueText, screenWidth / 2, cueY, 17, 16776960, 3000);
        }
        // This flush comes after everything is queued, so layer 3000 is drawn last.
        Draw.flush(g);
        if (GameWorld.flashTimer > 0) {
            // The flash counts down one step per frame. It covers the whole frame in one colour,
            // over everything else.
            GameWorld.flashTimer--;
            g.setColor(GameWorld.flashColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    protected void paint(Graphics g) {
        // The anchor 20 is TOP | LEFT.
        g.drawImage(frame, 0, 0, 20);
    }

    public void keyPressed(int keyCode) {
        KeyState.press(keyCode);
    }

    public void keyReleased(int keyCode) {
        KeyState.release(keyCode);
    }

    /**
     * A screen is done (MessageBox.show or changeScreen) and code says how it left.
     */
    public void screenDone(int owner, int code) {
        if (owner == SCREEN_MENU || owner == SCREEN_PAUSE) {
            // Code 1 leaves for the main menu. Any other code goes back to the world and resumes
            // the script that opened the menu.
            if (code == 1) {
                toMainMenu();
            } else {
                current = SCREEN_WORLD;
                if (menuScript != null) {
                    ScriptBridge script = menuScript;
                    // The field is cleared before resuming, so it only ever holds a script that is
                    // still waiting.
                    menuScript = null;
                    script.setActive(true);
                }
            }
        } else if (owner == SCREEN_SPLASH) {
            if (splash.frame < 2) {
                // The music prompt was answered: the logo sequence goes on with frame 1.
                setVolume(musicVolume);
                splash.showImage(SplashScreen.frames[0], 0, 0, 40);
            } else {
                splash.release();
                splash = null;
                startGame();
            }
        }
    }

    /**
     * The dialog is done: the choice goes back to the script waiting on it, when options were
     * shown.
     */
    public void dialogEnded(int state, int selected) {
        messageShowing = false;
        ScriptBridge script = dialogScript;
        dialogScript = null;
        if (script != null) {
            // State 1 is "say", which shows no options and so pushes no choice.
            if (state != 1) script.pushInt(selected);
            script.setActive(true);
        }
    }

    public void startGame() {
        world = new GameWorld(screenWidth, screenHeight);
        // saveStore is the same object as world.
        saveStore = world;
        world.newGame();
        GameWorld.running = true;
        current = SCREEN_WORLD;
    }

    /**
     * Back to the main menu, which is the start sequence: the running game and its scripts are
     * cleared first.
     */
    public void toMainMenu() {
        // The scripts are cleared first, so none of them resumes into the dropped world.
        ResourceManager.clearAll();
        mapScript = null;
        dialogScript = null;
        menuScript = null;
        messageShowing = false;
        GameWorld.running = false;
        world = null;
        showSplash();
    }

    public void openMenu() {
        menu.enterGame();
        GameMenuScreen.state = 1;
        current = SCREEN_MENU;
    }

    public void openPause() {
        pause.activate();
        current = SCREEN_PAUSE;
    }

    /**
     * FIRE in the world runs the map's script from main, an event runs it from event; the
     * scripts left from before are dropped.
     */
    public void runMapScript(String function) {
        // The script is loaded on every run, and call starts it at the named function.
        mapScript = Draw.loadScript("/map/world.s", this);
        ResourceManager.keepOnly(mapScript);
        mapScript.call(function);
    }

    public static void log(Object message) {
        System.out.println(message);
    }

    public static void setVolume(int value) {
        volume = (byte)value;
    }

    public static void showConfirm(String text) {
        confirmText = text;
        confirmOpen = true;
    }

    public static void setConfirmOpen(boolean open) {
        confirmOpen = open;
    }

    /**
     * A line of text at y for time milliseconds, over every screen.
     */
    public static void showCue(String text, int time, int y) {
        cueText = text;
        // cueEnd is an absolute time in milliseconds.
        cueEnd = System.currentTimeMillis() + time;
        cueY = y;
    }

    public static void drawSoftKeys(Graphics g) {
        // Layer 2500 is above the default 2000 and below the boxes at 3000. 36 is BOTTOM | LEFT
        // and 40 is BOTTOM | RIGHT.
        Draw.drawString("\u786e\u5b9a", 4, screenHeight - 2, 36, 16777215, 2500);
        Draw.drawString("\u8fd4\u56de", screenWidth - 4, screenHeight - 2, 40, 16777215, 2500);
    }

    /**
     * The dialog shown over the menu takes the keys.
     */
    public static void handleMessageInput() {
        instance.dialog.update();
    }

    public static void setCurrentScreen(GameMenuScreen screen) {
        instance.nextScreen = screen;
    }

    public static void activateScreen() {
        // Only the menu can be made current here; any other screen set here changes nothing.
        if (instance.nextScreen == instance.menu) instance.current = SCREEN_MENU;
    }

    /**
     * The game's own commands: the dialog (say, ask, sayAsk), the menu pages a script opens
     * (openShop, openMap, openTasks) and the event handed to the map's script (getEvent); the
     * rest are the menu's.
     */
    public void callApi(ScriptBridge bridge, String name) {
        if (name.equals("say") || name.equals("ask") || name.equals("sayAsk")) {
            MessageBox2.reset();
            // The states are say 1, ask 2, sayAsk 3. The reads follow the argument order: say
            // reads the text, ask reads the options, and sayAsk reads the text and then the
            // options.
            MessageBox2.state = (byte)(name.equals("say") ? 1 : name.equals("ask") ? 2 : 3);
            if (!name.equals("ask")) dialog.loadText(bridge.readString());
            // Options are separated by '|', so "是|否" gives two options.
            if (!name.equals("say")) dialog.setOptions(Shapes.split(bridge.readString(), '|'));
            messageShowing = true;
            dialogScript = bridge;
            // The script waits until dialogEnded resumes it.
            bridge.setActive(false);
        } else if (name.equals("openShop") || name.equals("openMap") || name.equals("openTasks")) {
            menu.enterGame();
            if (name.equals("openShop")) {
                // The three ints are read in argument order, because Java evaluates arguments left
                // to right.
                menu.openItemList(bridge.readInt(), bridge.readInt(), bridge.readInt());
            } else if (name.equals("openMap")) {
                menu.selectMap(bridge.readString());
            } else {
                menu.openTaskScreen();
            }
            current = SCREEN_MENU;
            menuScript = bridge;
            bridge.setActive(false);
        } else if (name.equals("getEvent")) {
            // getEvent(i) pushes element i of the last event, or 0 before any event.
            bridge.pushInt(event == null ? 0 : event[bridge.readInt()]);
        } else {
            // Every other name goes to the menu.
            menu.callApi(bridge, name);
        }
    }

    /**
     * Command 2010 from the pause menu: 0 back to the world, 1 to the main menu.
     */
    public void sendCommand(int command, int arg, int arg2, String text) {
        // Any other command is ignored.
        if (command == 2010) {
            if (arg == 1) {
                toMainMenu();
            } else {
                current = SCREEN_WORLD;
            }
        }
    }
}
