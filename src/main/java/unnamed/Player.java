package unnamed;

/**
 * The player: level, experience, attributes, the stats derived from them and the weapon sprite.
 */
public class Player extends Sprite {

    public int level;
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
    public int equipStat0;
    public int equipStat1;
    public int equipStat3;
    public int equipStat4;
    public int equipStat5;
    public int revivalTimer;
    public int positionIndex;
    public Portrait weaponSprite;
    public Portrait weaponEffect;
    public Portrait weaponData;
    public Portrait bodyData;

    public Player(GameWorld world) {
        super(world);
    }

    public int experienceToNext() {
        return 0;
    }

    public void addConstitution(int amount) {}

    public void addSpirit(int amount) {}

    public void addStrength(int amount) {}

    public void addAgility(int amount) {}

    public void changeFirstStat(int amount) {}

    public void changeSecondStat(int amount) {}

    public void changeThirdStat(int amount) {}

    public void changeFourthStat(int amount) {}

    public int getState() {
        return 0;
    }

    public void setState(int state) {}

    public void restore(int amount) {}

    public void restoreSecondary(int amount) {}

    public void showAmount(int amount, boolean critical, boolean miss) {}

    public void setAlive(boolean alive) {}

    public void setWeaponSprite(Portrait sprite) {}
}
