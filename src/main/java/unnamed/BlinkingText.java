/*
 * A sprite that draws its text string at an offset derived from its remaining lifetime, and that
 * passes only some of its ticks on to Sprite while a blink count runs down.
 */
package unnamed;

public class BlinkingText extends Sprite {

    public static byte KIND_NONE = (byte)0;
    public static byte KIND_ONE = (byte)1;
    public static byte KIND_TWO = (byte)2;
    public static byte KIND_THREE = (byte)3;
    public static byte KIND_FOUR = (byte)4;
    public static byte KIND_FIVE = (byte)5;
    public static byte KIND_SIX = (byte)6;
 
    public byte[] data;
    public byte variant;
    public String text = "";
    public boolean flashing;
    public byte blinkCount;

    public BlinkingText(GameWorld world, int duration) {
        super(world);
        lifetime = (short)duration;
        frames = 2;
    }

    public void tick(int x, int y) {
        if (blinkCount > 0) {
            // The count drops before the test, so from 3 the next ticks give 2 (skipped), 1
            // (passed on) and 0 (skipped), and every tick after that reaches Sprite.
            if (--blinkCount % 2 == 0) {
                return;
            }
        }
        super.tick(x, y);
    }

    /**
     * The text rises a pixel a tick over its point.
     */
    public void renderAt(int x, int y, int layer) {
        Draw.drawString(text, x, y - (20 - lifetime), 33, 16777215, layer);
    }
}
