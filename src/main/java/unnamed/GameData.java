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

  // task fields: who to report to, the detail template and its finished text, kill targets
  // ({index, ...}) with progress and requirement, and items to collect with their progress
  public String contact = "", template = "", finishedText = "";
  public boolean finished;
  public byte[][] targets;
  public byte targetCount, itemCount;
  public byte[] progress, required, itemIds, itemProgress;
}
