/*
 * Holds the player's progress and stats and draws the player from a body sprite and a weapon
 * sprite. Each add method raises one attribute together with the stat it feeds. hp and mp change
 * only through restore and restoreSecondary, which keep them between zero and their maxima, health
 * and magic. showAmount adds a floating number to the world's effects.
 */
package unnamed;

/**
 * The player: level and experience, the four attributes and the stats they feed (health and
 * magic are the maxima of hp and mp), the body and weapon sprites.
 */
public class Player extends Sprite {

    /** Experience needed to reach each next level. */
    public static final int[] levelTable = {0, 100, 250, 450, 700, 1000, 1400, 1900, 2500, 3200, 4000, 5000, 6200, 7600,
            9200, 11000, 13000, 15500, 18000, 21000, 24500, 28500, 33000, 38000, 43500, 49500, 56000, 63000, 70500, 78500, 87000};

    public int level = 1;
    public int experience;
    public int attributePoints;
    public int skillPoints;
    public int constitution;
    public int spirit;
    public int strength;
    public int agility;
    public int attack;
    public int extraAttack;
    public int defense;
    public int health;
    public int magic;
    public int hp;
    public int mp;
    public int revivalTimer;
    public int positionIndex;
    public boolean alive = true;
    private int state;
    public Portrait weaponSprite;
    public Portrait weaponEffect = new Portrait();
    public Portrait weaponData;
    public Portrait bodyData;

    public Player(GameWorld world) {
        super(world);
        bodyData = Draw.loadPortrait("/actor1.sprite", "/actor1.png");
        setWeaponSprite(Draw.loadPortrait("/sword.sprite", "sword1"));
    }

    public int experienceToNext() {
        // Index level holds the total for the next level. At level 3 with 300 experience this
        // gives 450 - 300 = 150, and any level past the table uses its last entry.
        return levelTable[Math.min(level, levelTable.length - 1)] - experience;
    }

    public void addConstitution(int amount) {
        // Only the maximum rises; hp stays where it is until restore raises it.
        constitution += amount;
        health += amount * 10;
    }

    public void addSpirit(int amount) {
        spirit += amount;
        magic += amount * 10;
    }

    public void addStrength(int amount) {
        strength += amount;
        attack += amount * 2;
    }

    public void addAgility(int amount) {
        agility += amount;
        defense += amount;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void restore(int amount) {
        // With health 100 and hp 90, restore(25) gives 100 and restore(-200) gives 0.
        hp = Math.max(0, Math.min(hp + amount, health));
    }

    public void restoreSecondary(int amount) {
        mp = Math.max(0, Math.min(mp + amount, magic));
    }

    /**
     * The amount rises over the player as a blinking text for 20 frames.
     */
    public void showAmount(int amount, boolean blink, boolean critical) {
        BlinkingText text = new BlinkingText(world, 20);
        // Only positive amounts get a plus sign, and a negative one keeps its own minus.
        text.text = amount > 0 ? "+" + amount : "" + amount;
        text.blinkCount = blink ? (byte)10 : 0;
        text.setPosition(x, y - 40);
        world.effects.addElement(text);
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
        // A revived player with hp left keeps it; only one at zero is refilled to health.
        if (alive && hp == 0) hp = health;
    }

    public void setWeaponSprite(Portrait sprite) {
        weaponSprite = sprite;
        weaponData = sprite;
    }

    public void renderAt(int x, int y, int layer) {
        bodyData.draw(x, y, layer, null);
        // The weapon is drawn after the body, at the same point and layer.
        weaponSprite.draw(x, y, layer, null);
    }
}
