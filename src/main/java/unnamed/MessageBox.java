package unnamed;

/**
 * A screen says it is done through these calls; the Game decides what comes next.
 */
public class MessageBox {

    /**
     * arg and text are not used; show and changeScreen end the screen the same way.
     */
    public static void show(int owner, int code, int arg, String text) {
        Game.getInstance().screenDone(owner, code);
    }

    public static void changeScreen(int owner, int code, int arg, String text) {
        Game.getInstance().screenDone(owner, code);
    }

    /**
     * Only the state and the selected index reach the Game.
     */
    public static void onDialogEnd(int owner, int state, int selected, String text) {
        Game.getInstance().dialogEnded(state, selected);
    }
}
