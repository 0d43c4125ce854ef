/*
 * Renders the held int or string value as text according to state, then stores that text in
 * stringValue and sets state to 2, so every later call returns the stored text.
 */
package unnamed;

public class CachedString {

    byte state;
    volatile int intValue;
    volatile int longValue;
    volatile String stringValue;

    public String render() {
        String result = "";
        if (state == 0) {
            result = new StringBuffer().append(result).append(intValue).toString();
        } else if (state == 1) {
            result = new StringBuffer().append(result).append(longValue).toString();
        } else if (state == 2) {
            result = new StringBuffer().append(result).append(stringValue).toString();
        }
        state = 2;
        stringValue = result;
        return result;
    }
}
