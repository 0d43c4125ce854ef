package unnamed;

/**
 * Plain data record; its strings start empty rather than null.
 */
public class GameData {

  public byte kind, subKind;
  public byte[] cells, attributes;
  public byte[][] layers;
  public byte[] heads, tails, states;
  public byte count;
  public byte subCount;

  public String title = "", subtitle = "", caption = "", author = "", description = "";
  public boolean locked;
  public byte level;
}
