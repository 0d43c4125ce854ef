package unnamed;

/**
 * What every screen shares: the canvas size, the owner id it hands to MessageBox and its paint
 * state (input is taken once paintState is 1).
 */
public class BaseWidget {

    public int canvasWidth;
    public int canvasHeight;
    public int owner;
    /**
     * This is set by setInputMode. The byte cast keeps only the low eight bits of the mode.
     */
    public byte paintState;
    public int redrawFlag;
    public boolean needsRedraw;

    public BaseWidget(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    public void setInputMode(int mode) {
        paintState = (byte)mode;
    }
}
