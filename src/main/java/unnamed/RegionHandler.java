/*
 * Single-method callback that judges a named, typed rectangle; implementations decide the result.
 */
package unnamed;

public interface RegionHandler {
   boolean hitTest(int x, int y, int width, int height, String name, int type);
}
