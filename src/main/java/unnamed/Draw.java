package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing by image id (/img/<id>.png) and by path. Calls are queued with a layer and drawn by
 * flush at the end of the frame, lowest layer first, so a higher layer stays over a lower one;
 * calls without a layer go to layer 2000.
 */
public class Draw {

    /**
     * These are the kinds of queued Op; run switches on them.
     */
    static final int REGION = 0, STRING = 1, LINE = 2, RECT = 3, FILL = 4;

    /** Images loaded by path, and sprite files read, by path. */
    static Hashtable imageCache = new Hashtable();
    static Hashtable spriteCache = new Hashtable();
    /** Sprite ids: the index of a sprite's image name here; 19 on are the weapon effects. */
    static final String[] spriteNames = {"", "sword1", "sword2", "sword3", "sword4", "sword5", "sword6", "", "", "",
            "", "", "", "", "", "", "", "", "", "effect1", "effect2", "effect3", "effect4", "effect5", "effect6"};
    /**
     * The queue is kept sorted by layer, lowest first, so flush can draw it in order.
     */
    static Vector queue = new Vector();

    /** One queued call: its kind, layer, clip, numbers and image or text. */
    static class Op {
        int kind, layer;
        int[] clip;
        int[] v;
        Object o;
    }

    /** While set, calls draw on it at once, in the order they come. */
    public static Graphics direct;

    /**
     * While direct is set, the op is drawn at once and never queued.
     */
    static void add(int kind, int layer, int[] clip, int[] v, Object o) {
        Op op = new Op();
        op.kind = kind;
        op.layer = layer;
        op.clip = clip;
        op.v = v;
        op.o = o;
        if (direct != null) {
            run(direct, op);
            return;
        }
        // Inserted after every call of the same or a lower layer, so equal layers keep their order.
        int i = queue.size();
        // For example, with queued layers 2000, 2000, 3000, a new 2000 goes in at index 2, before
        // the 3000.
        while (i > 0 && ((Op)queue.elementAt(i - 1)).layer > layer) {
            i--;
        }
        queue.insertElementAt(op, i);
    }

    public static void flush(Graphics g) {
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            run(g, (Op)queue.elementAt(i));
        }
        // Emptying the queue means each frame's calls are drawn only once.
        queue.removeAllElements();
        // The clip is reset so drawing after flush is not cut by the last op's clip.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    static void run(Graphics g, Op op) {
        int[] v = op.v;
        if (op.clip == null) {
            // Every op sets its own clip; null means the whole screen.
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        } else {
            g.setClip(op.clip[0], op.clip[1], op.clip[2], op.clip[3]);
        }
        switch (op.kind) {
            case REGION:
                // The order of v is sx, sy, w, h, transform, x, y, anchor, as built in
                // drawImageRegion.
                g.drawRegion((Image)op.o, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
                break;
            case STRING:
                g.setColor(v[3]);
                g.setFont(Game.font);
                g.drawString((String)op.o, v[0], v[1], v[2]);
                break;
            case LINE:
                g.setColor(v[4]);
                g.drawLine(v[0], v[1], v[2], v[3]);
                break;
            case RECT:
                g.setColor(v[4]);
                g.drawRect(v[0], v[1], v[2], v[3]);
                break;
            case FILL:
                g.setColor(v[4]);
                g.fillRect(v[0], v[1], v[2], v[3]);
                break;
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            Game.log(new StringBuffer().append("image not found: ").append(path).toString());
            return null;
        }
    }

    public static Image loadImage(int id) {
        // For example, id 12 is "/img/12.png", loaded through the cache.
        return loadCachedImage(new StringBuffer().append("/img/").append(id).append(".png").toString());
    }

    public static void preloadImage(int id) {
        loadImage(id);
    }

    public static int imageSize(int id) {
        Image image = loadImage(id);
        // This is the width of the image, or 0 when it cannot be loaded.
        return image == null ? 0 : image.getWidth();
    }

    public static int getSpriteHeight(int id) {
        Image image = loadImage(id);
        return image == null ? 0 : image.getHeight();
    }

    public static void drawImage(int id, int x, int y, int anchor) {
        drawImage(id, x, y, anchor, 0, 2000);
    }

    public static void drawImage(int id, int x, int y, int anchor, int transform, int layer) {
        Image image = loadImage(id);
        if (image != null) {
            drawImageRegion(image, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, layer);
        }
    }

    public static void drawImageRegion(int id, int x, int y, int sx, int sy, int w, int h, int anchor) {
        drawImageRegionLayer(id, x, y, sx, sy, w, h, anchor, 0, 2000);
    }

    public static void drawImageRegionLayer(int id, int x, int y, int sx, int sy, int w, int h, int anchor, int transform, int layer) {
        Image image = loadImage(id);
        if (image != null) {
            drawImageRegion(image, x, y, sx, sy, w, h, anchor, transform, layer);
        }
    }

    /**
     * The region is cut to the image, so a part reaching past a placeholder's edge draws what
     * there is.
     */
    public static void drawImageRegion(Image image, int x, int y, int sx, int sy, int w, int h, int anchor, int transform, int layer) {
        if (sx < 0) {
            // For example, sx -3 with w 10 becomes sx 0 with w 7. x is not moved, so the cut part
            // is dropped rather than shifted.
            w += sx;
            sx = 0;
        }
        if (sy < 0) {
            h += sy;
            sy = 0;
        }
        // For example, with an image 16 wide, sx 10 and w 10, w becomes 6.
        w = Math.min(w, image.getWidth() - sx);
        h = Math.min(h, image.getHeight() - sy);
        // A region that is empty or inverted is not queued.
        if (w > 0 && h > 0) {
            // An anchor of 0 becomes 20, which is TOP | LEFT.
            add(REGION, layer, null, new int[]{sx, sy, w, h, transform, x, y, anchor == 0 ? 20 : anchor}, image);
        }
    }

    public static void drawString(String text, int x, int y, int anchor, int color, int layer) {
        add(STRING, layer, null, new int[]{x, y, anchor == 0 ? 20 : anchor, color}, text);
    }

    public static void drawClippedString(String text, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor, int color, int layer) {
        add(STRING, layer, new int[]{clipX, clipY, clipW, clipH}, new int[]{x, y, anchor == 0 ? 20 : anchor, color}, text);
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int anchor, int color, int layer) {
        add(LINE, layer, null, new int[]{x1, y1, x2, y2, color}, null);
    }

    public static void drawClippedLine(int x1, int y1, int x2, int y2, int clipX, int clipY, int clipW, int clipH, int anchor, int color, int layer) {
        add(LINE, layer, new int[]{clipX, clipY, clipW, clipH}, new int[]{x1, y1, x2, y2, color}, null);
    }

    public static void fillRect(byte mode, int x, int y, int w, int h, boolean fill, int anchor, int color, int layer) {
        // fill picks a filled rectangle; otherwise only the outline is drawn.
        add(fill ? FILL : RECT, layer, null, new int[]{x, y, w, h, color}, null);
    }

    public static ScriptBridge loadScript(String path, ApiCallback callback) {
        return ResourceManager.getInstance().open(path, callback);
    }

    /**
     * Adds the leading slash and the extension where a name leaves them out: "jjkq" is
     * "/jjkq.png" as an image.
     */
    static String resourcePath(String name, String extension) {
        // The extension is added only when the name does not already end with it.
        if (!name.startsWith("/")) name = "/" + name;
        return name.endsWith(extension) ? name : name + extension;
    }

    static Image loadCachedImage(String name) {
        String path = resourcePath(name, ".png");
        // The cache is keyed by the full path, so "a" and "/a.png" share one entry.
        Image image = (Image)imageCache.get(path);
        if (image == null) {
            image = loadImage(path);
            // Failures are not cached, so a missing image is tried and logged again on every call.
            if (image != null) imageCache.put(path, image);
        }
        return image;
    }

    /**
     * A sprite file is text: "frame x y w h anchorX anchorY" lines cut frames from the image,
     * "anim i j k ..." lines list the frames of each animation, and # starts a comment line.
     */
    public static Portrait loadPortrait(String spritePath, String imagePath) {
        String path = resourcePath(spritePath, ".sprite");
        // Frames and animations are parsed once per sprite path. The image is set on each returned
        // copy.
        Portrait data = (Portrait)spriteCache.get(path);
        if (data == null) {
            data = new Portrait();
            Vector frames = new Vector();
            Vector animations = new Vector();
            try {
                String[] lines = Shapes.split(Shapes.readText(path), '\n');
                for (int i = 0; i < lines.length; i++) {
                    String[] words = Shapes.split(lines[i].trim(), ' ');
                    // Lines with fewer than two words are skipped, as are lines starting with '#'.
                    if (words.length < 2 || words[0].charAt(0) == '#') continue;
                    short[] values = new short[words.length - 1];
                    for (int k = 0; k < values.length; k++) {
                        // Each value is cast to short, so a number above 32767 wraps.
                        values[k] = (short)Integer.parseInt(words[k + 1]);
                    }
                    if (words[0].equals("frame")) frames.addElement(values);
                    else if (words[0].equals("anim")) animations.addElement(values);
                }
            } catch (Exception e) {
                // A missing or unreadable file keeps the lines read so far. The result is still
                // cached, so the file is not read again.
                Game.log(new StringBuffer().append("sprite not found: ").append(path).toString());
            }
            data.frames = new short[frames.size()][];
            frames.copyInto(data.frames);
            data.animations = new short[animations.size()][];
            animations.copyInto(data.animations);
            spriteCache.put(path, data);
        }
        // Every call returns its own Portrait. The frame and animation arrays are shared between
        // them.
        data = createPortrait(data);
        data.imagePath = imagePath;
        data.image = loadCachedImage(imagePath);
        // The image path is compared as given, so "/sword1.png" does not match "sword1" and gives
        // -1.
        data.spriteId = findSpriteId(imagePath);
        return data;
    }

    /**
     * A new sprite on the same frames and image, with its own animation state.
     */
    public static Portrait createPortrait(Portrait data) {
        Portrait portrait = new Portrait();
        portrait.frames = data.frames;
        portrait.animations = data.animations;
        portrait.image = data.image;
        portrait.imagePath = data.imagePath;
        portrait.spriteId = data.spriteId;
        return portrait;
    }

    public static short findSpriteId(String name) {
        for (short i = 0; i < spriteNames.length; i++) {
            if (spriteNames[i].equals(name)) return i;
        }
        return -1;
    }

    public static void releaseSprite(int id) {
        // An id below 0, as findSpriteId returns, is ignored. A released image loads again on its
        // next use.
        if (id >= 0) imageCache.remove(resourcePath(spriteNames[id], ".png"));
    }

    public static void loadSpriteById(int id) {
        loadCachedImage(spriteNames[id]);
    }

    public static void loadSpriteByName(String name) {
        loadCachedImage(name);
    }
}
