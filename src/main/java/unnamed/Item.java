/*
 * Models one inventory item and, through static fields, the whole inventory: a bag, a storage box
 * and equipment slots shared by all callers. A new Item is empty until initFromDb fills it from
 * the row for its id in one of six lazily loaded tables (money, bag and information kinds use
 * none) and attaches the goods sprite sheet. addItemTo puts items in bag or storage, stacking
 * physic and mission items. Money items are not stored themselves: changeMoney spreads their count
 * over stacks of at most maxStackSize and keeps a total and a partial-stack count per container.
 * equip and use apply items to a Player.
 */
package unnamed;

/**
 * Extends Sprite so an item can be drawn through renderAt; the constructor passes no portrait and
 * initFromDb assigns image later.
 */
public class Item extends Sprite {

	/**
	 * Kind codes stored in kind; sortBag orders the bag by these numbers from highest to lowest,
	 * and money (4) gets an extra pass there.
	 */
	public static final byte ITEM_WEAPON = 0;

	public static final byte ITEM_RECOVERY = 1;

	public static final byte ITEM_PHYSIC = 2;

	public static final byte ITEM_MISSION = 3;

	public static final byte ITEM_MONEY = 4;

	public static final byte ITEM_BAG = 5;

	public static final byte ITEM_INFORMATION = 6;

	public static final byte ITEM_HEAD = 7;

	public static final byte ITEM_SHOES = 8;

	private String description = "";

	/**
	 * Filled only for physic items; use passes them to player.restore and player.restoreSecondary.
	 */
	public short restoreAmount, secondaryRestore;
	public byte kind = ITEM_WEAPON;
	/**
	 * effectType comes from the physic and mission tables and selects the branch taken in use;
	 * levelReq is checked against the player's level in equip.
	 */
	public short cost, effectType, levelReq, power, speed;
	public byte frame, quality;

	public Portrait portrait;

	public String displayName;
	public short healthBonus, defenseBonus, magicBonus;

	/**
	 * amount is passed as the value argument when addCopyToBag rebuilds an item, and only money
	 * uses that value, as its count; count is the money a money stack holds.
	 */
	public byte amount;
	public int count;

	/**
	 * Units of the same item held in one slot; addItemTo raises it up to 99 for physic and mission
	 * items, and removeAt lowers it and clears the slot at zero.
	 */
	public byte stackCount = 1;

	/**
	 * statType 1 to 4 picks constitution, spirit, strength or agility in equip, and statValue is
	 * the amount added on equipping and taken away on replacement.
	 */
	public byte statType;

	public short statValue;
	/**
	 * bag starts with bagSize + bagBaseSize slots, 6 in all; resetBags and expandBag later size it
	 * from bagSize alone.
	 */
	public static short bagSize = 0;
	public static byte bagBaseSize = 6;
	public static short storageSize = 6 + 12;
	/**
	 * Storage has a fixed length of storageSize, 18 slots.
	 */
	public static Item[] storage = new Item[storageSize];

	public static Item[] bag = new Item[bagSize + bagBaseSize];

	public static byte equipSlotCount = 4;
	/**
	 * One entry per equip slot index; equip reads the current occupant to undo its bonuses before
	 * replacing it.
	 */
	public static Item[] equipped = new Item[equipSlotCount];

	public static byte typeFlagA = 1;

	public static byte typeFlagB = 1;

	public static byte typeFlagC = 1;

	public static boolean sortedFlag = false;

	public static boolean dirtyFlag = false;

	/**
	 * Largest count a single money stack holds; changeMoney splits sums across stacks of this
	 * size.
	 */
	public static int maxStackSize = 9999;
	/**
	 * moneyTotal and storageMoneyTotal are the sums over all money stacks in bag and storage;
	 * changeMoney and removeAt keep them in step with the slots.
	 */
	public static int moneyTotal = 0;

	public static int maxMoney = 999999;
	public static int storageMoneyTotal = 0;

	/**
	 * Count in the one money stack that is not full, or 0 when none exists; changeMoney reads it
	 * to know where a remainder goes.
	 */
	public static int bagMoneyPartial = 0;

	public static int storageMoneyPartial = 0;

	/**
	 * Each table cache is null until its getter first loads it.
	 */
	public static ItemTable weaponDb;

	public static ItemTable physicDb;

	public static ItemTable recoveryDb;

	public static ItemTable missionDb;

	public static ItemTable headDb;

	public static ItemTable shoesDb;
	/**
	 * Two numbers from the weapon table: equip adds the first to attack and sets extraAttack to
	 * the second.
	 */
	public short[] attackValues = new short[2];
	public String swordSpriteName;

	public boolean hidden;

	public boolean loaded = false;

	/**
	 * When set, equip swaps items without changing player stats and use skips the restores of
	 * effect types 8 to 10.
	 */
	public static boolean effectsDisabled = false;

	public static boolean autoRestoreHp, autoRestoreMp;

	/** How the shop sells it, from the table's last column: tens digit 1 is by SMS. */
	public short payType;

	/**
	 * Each getter loads its table on the first call and returns the cached one afterwards;
	 * clearDbCache nulls some caches so they load again.
	 */
	public static ItemTable getPhysicDb() {
		if (Item.physicDb == null)
			Item.physicDb = Shapes.loadTable("/gamedb/physic.db");
		return Item.physicDb;
	}

	public static ItemTable getWeaponDb() {
		if (Item.weaponDb == null)
			Item.weaponDb = Shapes.loadTable("/gamedb/weapon.db");
		return Item.weaponDb;
	}

	public static ItemTable getRecoveryDb() {
		if (Item.recoveryDb == null)
			Item.recoveryDb = Shapes.loadTable("/gamedb/recovery.db");
		return Item.recoveryDb;
	}

	public static ItemTable getHeadDb() {
		if (Item.headDb == null)
			Item.headDb = Shapes.loadTable("/gamedb/head.db");
		return Item.headDb;
	}

	public static ItemTable getShoesDb() {
		if (Item.shoesDb == null)
			Item.shoesDb = Shapes.loadTable("/gamedb/shoes.db");
		return Item.shoesDb;
	}

	public static ItemTable getMissionDb() {
		if (Item.missionDb == null)
			Item.missionDb = Shapes.loadTable("/gamedb/mission.db");
		return Item.missionDb;
	}

	/**
	 * Placement values are the same for every item; image stays null until initFromDb.
	 */
	public Item() {
		super((Portrait) null);
		this.layer = 2;
		this.zOrder = -3;
		this.renderType = 4;
	}

	/**
	 * Looks up the row whose key is itemId written as a decimal string and reads columns by fixed
	 * position, so each table's column order must match the indexes below. value is used only by
	 * money, as its count. Every kind ends by loading the goods sprite sheet, with frame choosing
	 * the picture.
	 */
	public void initFromDb(int type, int itemId, int value) {

		this.kind = (byte) type;
		this.id = (short) itemId;
		switch (type) {
			case ITEM_WEAPON:
				loaded = true;
				// Column 6 must hold at least two comma-separated numbers, since the loop reads
				// one per attackValues entry.
				String[] values = Shapes.findRow(Item.getWeaponDb(), new StringBuffer().append("").append(itemId).toString());
				this.displayName = values[1];
				this.cost = (short) Integer.parseInt(values[2]);
				this.levelReq = (short) Integer.parseInt(values[3]);
				this.count = ((short) Integer.parseInt(values[4]));
				this.power = (short) Integer.parseInt(values[5]);
				String[] attackParts = Shapes.split(values[6], ',');
				for (int i = 0; i < attackValues.length; i++) {
					attackValues[i] = (short) Integer.parseInt(attackParts[i]);
					System.out.println(new StringBuffer().append("attack[i]  ").append(attackValues[i]).toString());
				}
				this.healthBonus = (short) Integer.parseInt(values[7]);
				this.description = values[8];
				this.frame = (byte) Integer.parseInt(values[9]);
				this.swordSpriteName = values[10];
				this.speed = (short) Integer.parseInt(values[11]);
				this.payType = (short) Integer.parseInt(values[12]);

				// The stored count is half the table value, rounded down by integer division: 301
				// becomes 150. Recovery, physic, head and shoes rows are halved the same way;
				// mission rows are not.
				this.count /= 2;
				break;
			case ITEM_RECOVERY:
				loaded = true;
				String[] recoveryValues = Shapes.findRow(Item.getRecoveryDb(), new StringBuffer().append("").append(itemId).toString());
				this.displayName = recoveryValues[1];
				this.cost = (short) Integer.parseInt(recoveryValues[2]);
				this.levelReq = (short) Integer.parseInt(recoveryValues[3]);
				this.count = ((short) Integer.parseInt(recoveryValues[4]));
				this.power = (short) Integer.parseInt(recoveryValues[5]);
				this.magicBonus = (short) Integer.parseInt(recoveryValues[6]);
				this.description = recoveryValues[7];
				this.frame = (byte) Integer.parseInt(recoveryValues[8]);
				this.statType = (byte) Integer.parseInt(recoveryValues[9]);
				// Parsed through a byte cast, so only values from -128 to 127 keep their table
				// value.
				this.statValue = (byte) Integer.parseInt(recoveryValues[10]);
				this.payType = (short) Integer.parseInt(recoveryValues[11]);

				this.count /= 2;
				break;
			case ITEM_PHYSIC: {
				String[] physicValues = Shapes.findRow(Item.getPhysicDb(), new StringBuffer().append("").append(itemId).toString());
				this.displayName = physicValues[1];
				this.cost = (short) Integer.parseInt(physicValues[2]);
				this.effectType = (short) Integer.parseInt(physicValues[3]);
				this.count = Integer.parseInt(physicValues[4]);
				this.power = (short) Integer.parseInt(physicValues[5]);
				this.description = physicValues[6];
				this.restoreAmount = (short) Integer.parseInt(physicValues[7]);
				this.secondaryRestore = (short) Integer.parseInt(physicValues[8]);
				this.frame = (byte) Integer.parseInt(physicValues[9]);
				this.payType = (short) Integer.parseInt(physicValues[10]);

				this.count /= 2;
				break;
			}
			case ITEM_MISSION: {
				String[] missionValues = Shapes.findRow(Item.getMissionDb(), new StringBuffer().append("").append(itemId).toString());
				this.displayName = missionValues[1];
				this.effectType = (short) Integer.parseInt(missionValues[2]);
				this.description = missionValues[3];
				this.frame = (byte) Integer.parseInt(missionValues[4]);
				this.payType = (short) Integer.parseInt(missionValues[5]);
				// 任务
				break;
			}
			// Money uses no table: count is the value argument and the name carries that number.
			case ITEM_MONEY:
				this.count = value;
				this.displayName = new StringBuffer().append("金钱").append(this.count).toString();
				this.description = "金钱";
				this.frame = 1;
				break;
			case ITEM_BAG:
				this.description = "可以增加物品栏数量";
				this.frame = 19;
				break;
			case ITEM_INFORMATION:
				this.description = "任务信息";
				this.frame = 6;
				break;
			case ITEM_HEAD:
				loaded = true;
				String[] headValues = Shapes.findRow(Item.getHeadDb(), new StringBuffer().append("").append(itemId).toString());
				this.displayName = headValues[1];
				this.cost = (short) Integer.parseInt(headValues[2]);
				this.levelReq = (short) Integer.parseInt(headValues[3]);
				this.count = ((short) Integer.parseInt(headValues[4]));
				this.power = (short) Integer.parseInt(headValues[5]);
				this.magicBonus = (short) Integer.parseInt(headValues[6]);
				this.description = headValues[7];
				this.frame = (byte) Integer.parseInt(headValues[8]);
				this.payType = (short) Integer.parseInt(headValues[9]);

				this.count /= 2;
				break;
			case ITEM_SHOES:
				loaded = true;
				String[] shoesValues = Shapes.findRow(Item.getShoesDb(), new StringBuffer().append("").append(itemId).toString());
				this.displayName = shoesValues[1];
				this.cost = (short) Integer.parseInt(shoesValues[2]);
				this.levelReq = (short) Integer.parseInt(shoesValues[3]);
				this.count = ((short) Integer.parseInt(shoesValues[4]));
				this.power = (short) Integer.parseInt(shoesValues[5]);
				this.defenseBonus = (short) Integer.parseInt(shoesValues[6]);
				this.magicBonus = (short) Integer.parseInt(shoesValues[7]);
				this.description = shoesValues[8];
				this.frame = (byte) Integer.parseInt(shoesValues[9]);
				this.payType = (short) Integer.parseInt(shoesValues[10]);

				this.count /= 2;
				break;
		}
		this.image = Draw.loadPortrait("/goods.sprite", "/goods.png");
		this.setFrame(this.frame);
	}

	/**
	 * Nulls the recovery, physic, weapon and mission caches so their next getter call reads the
	 * file again; head and shoes stay cached.
	 */
	public static void clearDbCache() {
		Item.recoveryDb = (Item.physicDb = (Item.weaponDb = (Item.missionDb = null)));
	}

	public static boolean addToStorage(final Item item) {
		return Item.addItemTo(item, 1);
	}

	public static boolean addToBag(final Item item) {
		return Item.addItemTo(item, 0);
	}

	/**
	 * Inserts a fresh Item of the same kind and id rather than item itself, so the bag does not
	 * share the caller's object; for money, amount becomes the copy's count.
	 */
	public static boolean addCopyToBag(final Item item) {
		if (item == null)
			return false;
		final Item copy = new Item();
		copy.initFromDb(item.kind, item.id, item.amount);
		return Item.addItemTo(copy, 0);
	}

	public static boolean addMoney(final int amount) {
		return Item.changeMoney(amount, 0);
	}

	// Money is held as stacks of at most maxStackSize; "partial" tracks the one stack that is not full.
	private static boolean changeMoney(int amount, final int target) {
		// Zero changes nothing and reports false; a change that would take the total below 0 is
		// refused before any slot is touched.
		if (amount == 0) {
			System.out.println("添加金钱为0");
			return false;
		}
		int total;
		int partial;
		if (target == 0) {
			total = Item.moneyTotal;
			partial = Item.bagMoneyPartial;
		} else {
			total = Item.storageMoneyTotal;
			partial = Item.storageMoneyPartial;
		}
		final int newTotal = total + amount;
		if (newTotal < 0) {
			System.out.println("金钱减少小于0");
			return false;
		}
		if (target == 0) {
			Item.moneyTotal = newTotal;
		} else {
			Item.storageMoneyTotal = newTotal;
		}
		Item[] slots = (target == 0) ? Item.bag : Item.storage;
		// Splits the size of amount into whole stacks and a remainder; Java's % keeps the sign of
		// amount, so a loss gives a negative rest. Example: +25000 gives 2 full stacks and rest
		// 5002.
		int fullStacks = Math.abs(amount) / Item.maxStackSize;
		int rest = amount % Item.maxStackSize;
		boolean split = false;
		for (int j = 0; j < slots.length; ++j) {
			if (fullStacks == 0 && rest == 0) {
				break;
			}
			// Adding 25000 to an empty bag: the first two empty slots get 9999 each, the third
			// gets 5002 and partial becomes 5002. Adding 6000 next tops that stack up to 9999 with
			// 1003 left, which the next empty slot takes as the new partial.
			if (amount > 0) {
				if (slots[j] == null) {
					if (fullStacks > 0) {
						slots[j] = new Item();
						slots[j].initFromDb(ITEM_MONEY, 0, Item.maxStackSize);
						--fullStacks;
						if (fullStacks <= 0 && rest == 0) {
							break;
						}
						continue;
					} else if (rest > 0) {
						if (partial == 0) {
							slots[j] = new Item();
							slots[j].initFromDb(ITEM_MONEY, 0, rest);
							partial = rest;
							break;
						} else if (rest + partial > Item.maxStackSize) {
							final int overflow = rest + partial - Item.maxStackSize;
							slots[j] = new Item();
							slots[j].initFromDb(ITEM_MONEY, 0, overflow);
							rest = Item.maxStackSize - partial;
							partial = overflow;
							split = true;
						}
					}
				} else if (rest > 0 && slots[j].kind == ITEM_MONEY && slots[j].count < Item.maxStackSize) {
					slots[j].count += rest;
					if (slots[j].count >= Item.maxStackSize) {
						rest = slots[j].count - Item.maxStackSize;
						slots[j].count = Item.maxStackSize;
						if (!split) {
							partial = 0;
						}
					} else {
						partial = slots[j].count;
						rest = 0;
					}
				}
			} else if (slots[j] != null && slots[j].kind == ITEM_MONEY) {
				if (slots[j].count == Item.maxStackSize) {
					if (fullStacks > 0) {
						slots[j] = null;
						--fullStacks;
						if (fullStacks <= 0 && rest == 0) {
							break;
						}
						continue;
					} else if (rest < 0) {
						if (partial != 0 && partial != Item.maxStackSize) {
							if (rest < -partial) {
								slots[j].count += rest + partial;
								rest = -partial;
								partial = slots[j].count;
								split = true;
							}
						} else {
							slots[j].count += rest;
							partial = slots[j].count;
							rest = 0;
						}
					}
				} else {
					slots[j].count += rest;
					if (slots[j].count <= 0) {
						rest = slots[j].count;
						slots[j] = null;
						if (!split) {
							partial = 0;
						}
					} else {
						partial = slots[j].count;
						rest = 0;
					}
				}
			}
		}
		// The tracked partial is written back to the field of the container that changed.
		if (target == 0) {
			Item.bagMoneyPartial = partial;
		} else {
			Item.storageMoneyPartial = partial;
		}
		return true;
	}

	/**
	 * Stacking bumps stackCount on the existing slot and discards the passed object, so only its
	 * kind and id matter then. Other kinds, or a stack already at 99, take the first empty slot;
	 * false means none was free.
	 */
	private static boolean addItemTo(final Item item, final int target) {
		if (item == null) {
			return false;
		}
		if (item.kind == ITEM_MONEY) {
			return Item.changeMoney(item.count, target);
		}
		Item[] slots = (target == 0) ? Item.bag : Item.storage;
		if (item.kind == ITEM_PHYSIC || item.kind == ITEM_MISSION) {
			for (int i = 0; i < slots.length; ++i) {
				if (slots[i] != null && slots[i].kind == item.kind && slots[i].id == item.id && slots[i].stackCount < 99) {
					slots[i].stackCount++;
					return true;
				}
			}
		}
		for (int j = 0; j < slots.length; ++j) {
			if (slots[j] == null) {
				slots[j] = item;
				return true;
			}
		}
		return false;
	}

	public static void removeFromBag(final int index) {
		Item.removeAt(Item.bag, index, 0);
	}

	/**
	 * index must lie within slots. Money stacks keep stackCount 1, so one call clears the whole
	 * stack, and the matching total and partial tracker are reduced first.
	 */
	private static void removeAt(final Item[] slots, final int index, final int target) {
		if (slots[index] == null) {
			return;
		}
		if (slots[index].kind == ITEM_MONEY) {
			if (target == 0) {
				Item.moneyTotal -= slots[index].count;
				if (slots[index].count != Item.maxStackSize) {
					Item.bagMoneyPartial = 0;
				}
			} else {
				Item.storageMoneyTotal -= slots[index].count;
				if (slots[index].count != Item.maxStackSize) {
					Item.storageMoneyPartial = 0;
				}
			}
		}
		slots[index].stackCount--;
		if (slots[index].stackCount <= 0) {
			slots[index] = null;
		}
	}

	public static Item create(final int type, final int itemId, final int value) {
		final Item item = new Item();
		item.initFromDb(type, itemId, value);
		return item;
	}

	/**
	 * Takes one unit from the first matching bag slot only; a stack of 3 becomes 2.
	 */
	public static void removeItemById(final int type, final int itemId) {
		for (int i = 0; i < Item.bag.length; ++i) {
			if (Item.bag[i] != null && Item.bag[i].kind == type && Item.bag[i].id == itemId) {
				Item.removeFromBag(i);
				break;
			}
		}
	}

	/**
	 * Money shows description plus count, bag and information items only their description, all
	 * other kinds name:description.
	 */
	public String describe() {
		if (this.kind == ITEM_MONEY) {
			return new StringBuffer().append(this.description).append(this.count).toString();
		}
		if (this.kind != ITEM_BAG && this.kind != ITEM_INFORMATION) {
			return new StringBuffer().append(this.displayName).append(":").append(this.description).toString();
		}
		return this.description;
	}

	/**
	 * A null item empties the slot. The level check comes first, so a player below levelReq keeps
	 * the old item and its bonuses. Old bonuses are subtracted before new ones are added, so
	 * re-equipping the same slot does not stack them.
	 */
	public static boolean equip(final Player player, final int slot, final Item item) {
		if (item != null && player.level < item.levelReq) {
			return false;
		}
		if (Item.equipped[slot] != null && !Item.effectsDisabled) {
			player.attack -= Item.equipped[slot].attackValues[0];
			player.extraAttack = 0;
			player.magic -= Item.equipped[slot].magicBonus;
			player.health -= Item.equipped[slot].healthBonus;
			player.defense -= Item.equipped[slot].defenseBonus;
			switch (Item.equipped[slot].statType) {
				case 1:
					player.addConstitution(-Item.equipped[slot].statValue);
					break;
				case 2:
					player.addSpirit(-Item.equipped[slot].statValue);
					break;
				case 3:
					player.addStrength(-Item.equipped[slot].statValue);
					break;
				case 4:
					player.addAgility(-Item.equipped[slot].statValue);
					break;
			}
		}
		Item.equipped[slot] = item;
		Game.log(new StringBuffer().append("人物等级：________________________").append(player.level).toString());
		Game.log(new StringBuffer().append("装备等级：_________________________").append(item == null ? 0 : item.levelReq).toString());
		if (item != null) {
			if (player.level < Item.equipped[slot].levelReq) {
				return false;
			}
			if (!Item.effectsDisabled) {
				// attack grows by the first attack value, but extraAttack is overwritten by the
				// second, so only the last equipped item's value counts.
				player.attack += item.attackValues[0];
				player.extraAttack = item.attackValues[1];
				player.magic += item.magicBonus;
				player.health += item.healthBonus;
				player.defense += item.defenseBonus;
				switch (Item.equipped[slot].statType) {
					case 1:
						player.addConstitution(Item.equipped[slot].statValue);
						break;
					case 2:
						player.addSpirit(Item.equipped[slot].statValue);
						break;
					case 3:
						player.addStrength(Item.equipped[slot].statValue);
						break;
					case 4:
						player.addAgility(Item.equipped[slot].statValue);
						break;
				}
				if (Item.equipped[slot].kind == ITEM_WEAPON) {
					// The player is held in state 8 while the sword sprite is swapped and then
					// returned to its previous state. Old sprites are released only when the new
					// sword sprite id differs from the current one.
					final int state = player.getState();
					player.setState(8);
					if (Draw.findSpriteId(item.swordSpriteName) != player.weaponSprite.spriteId) {
						Draw.releaseSprite(player.weaponSprite.spriteId);
						Draw.releaseSprite(player.weaponEffect.spriteId);
						player.setWeaponSprite(Draw.loadPortrait("/sword.sprite", item.swordSpriteName));
						// the effect sprite id follows the last digit of the sword sprite name
						player.weaponEffect.spriteId = (short) (18 + (item.swordSpriteName.charAt(item.swordSpriteName.length() - 1) - '0'));
						// A sword sprite name ending in '3' gives effect id 18 + 3 = 21, which is
						// loaded here.
						Draw.loadSpriteById(player.weaponEffect.spriteId);
						Draw.loadSpriteByName(item.swordSpriteName);
					}
					player.setState(state);
				}
			}
		}
		return true;
	}

	/**
	 * Returns true for any non-null item, even when effectType matches no case; it does not remove
	 * the item from the bag.
	 */
	public static boolean use(final Player player, final Item item) {
		if (item != null) {
			switch (item.effectType) {
				// Types 8 to 10 apply both restore amounts; the number shown is restoreAmount for
				// 9 and 10, secondaryRestore for 8.
				case 8:
				case 9:
				case 10:
					if (!Item.effectsDisabled) {
						player.restore(item.restoreAmount);
						player.restoreSecondary(item.secondaryRestore);
						if (item.effectType == 9 || item.effectType == 10) {
							player.showAmount(item.restoreAmount, false, false);
						} else if (item.effectType == 8) {
							player.showAmount(item.secondaryRestore, false, false);
						}
					}
					break;
				// Type 12 restores or drains restoreAmount depending on whether Shapes.random(100)
				// is below 50, and runs even when effectsDisabled is set.
				case 12:
					if (Shapes.random(100) < 50) {
						player.restore(item.restoreAmount);
						player.showAmount(item.restoreAmount, false, false);
					} else {
						player.restore(-item.restoreAmount);
						player.showAmount(-item.restoreAmount, false, false);
					}
					break;
				// Type 13 only sets the menu's revival flag.
				case 13:
					GameMenuScreen.revivalEnabled = true;
					break;
			}
			return true;
		}
		System.out.println("使用空的物品");
		return false;
	}

	/**
	 * Sums stackCount over all matching bag slots, so slots holding 99 and 4 give 103; storage is
	 * not searched.
	 */
	public static int countItems(final int type, final int itemId) {
		int total = 0;
		for (int i = 0; i < Item.bag.length; ++i) {
			if (Item.bag[i] != null && Item.bag[i].kind == type && Item.bag[i].id == itemId) {
				total += Item.bag[i].stackCount;
			}
		}
		return total;
	}

	/**
	 * Each row is 6 slots, so expandBag(2) adds 12. The new length is the grown bagSize and
	 * arraycopy copies every old slot, so bagSize must already be at least the bag length, which
	 * resetBags ensures by making them equal.
	 */
	public static void expandBag(final int rows) {
		final Item[] oldBag = Item.bag;
		Item.bagSize += (short) (6 * rows);
		Item.bag = new Item[Item.bagSize];
		System.arraycopy(oldBag, 0, Item.bag, 0, oldBag.length);
	}

	/**
	 * Empties bag, storage and equipment and zeroes every money counter; player stats raised by
	 * equipped items are left as they are. bagSize is not cleared, so each call adds 18 to its
	 * current value, rows from expandBag included.
	 */
	public static void resetBags() {
		Item.bagBaseSize = 18;
		Item.bagSize += Item.bagBaseSize;
		Item.storage = new Item[Item.storageSize];
		Item.bag = new Item[Item.bagSize];
		Item.equipped = new Item[Item.equipSlotCount];
		Item.moneyTotal = 0;
		Item.storageMoneyTotal = 0;
		Item.bagMoneyPartial = 0;
		Item.storageMoneyPartial = 0;
	}

	/**
	 * True when no slot is null, which includes a zero-length bag.
	 */
	public static boolean isBagFull() {
		boolean full = true;
		for (int i = 0; i < Item.bag.length; ++i) {
			if (Item.bag[i] == null) {
				full = false;
				break;
			}
		}
		return full;
	}

	public static int countEmptySlots() {
		int count = 0;
		for (int i = 0; i < Item.bag.length; ++i) {
			if (Item.bag[i] == null) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Reorders the bag in place in four passes. Passes two to four stop at the first empty slot,
	 * so they rely on the first pass placing every item ahead of the empty ones.
	 */
	public static void sortBag() {
		final int start = 0;
		// move items to the front
		for (int i = Item.bag.length - 1; i >= start; --i) {
			if (Item.bag[i] != null) {
				for (int j = start; j < i; ++j) {
					if (Item.bag[j] == null) {
						Item.bag[j] = Item.bag[i];
						Item.bag[i] = null;
					}
				}
			}
		}
		// order by kind, highest first
		for (int k = start + 1; k < Item.bag.length && Item.bag[k] != null && Item.bag[k - 1] != null; ++k) {
			if (Item.bag[k].kind > Item.bag[k - 1].kind) {
				final Item item = Item.bag[k];
				int pos = k - 1;
				while (pos > start - 1 && Item.bag[pos] != null && Item.bag[pos].kind < item.kind) {
					Item.bag[pos + 1] = Item.bag[pos];
					--pos;
				}
				Item.bag[pos + 1] = item;
			}
		}
		// move the leading money stacks behind the other items
		int firstNonMoney = start;
		int otherCount = start;
		boolean found = false;
		for (int l = start; l < Item.bag.length; ++l) {
			// When the scan reaches the last slot without meeting an empty one, otherCount is l -
			// firstNonMoney, so the item in that last slot stays where it is.
			if (Item.bag[l] == null || l == Item.bag.length - 1) {
				otherCount = l - firstNonMoney;
				break;
			}
			if (!found && Item.bag[l].kind != ITEM_MONEY) {
				firstNonMoney = l;
				if (l == start) {
					break;
				}
				found = true;
			}
		}
		if (found) {
			final Item[] money = new Item[firstNonMoney - start];
			for (int m = 0; m < money.length; ++m) {
				money[m] = Item.bag[m + start];
			}
			for (int m = 0; m < otherCount; ++m) {
				Item.bag[m + start] = Item.bag[firstNonMoney + m];
			}
			for (int m = 0; m < money.length; ++m) {
				Item.bag[otherCount + m + start] = money[m];
			}
		}
		// within one kind, order by id
		for (int idx = start + 1; idx < Item.bag.length && Item.bag[idx] != null && Item.bag[idx - 1] != null; ++idx) {
			if (Item.bag[idx].kind == Item.bag[idx - 1].kind && Item.bag[idx].id < Item.bag[idx - 1].id) {
				final Item current = Item.bag[idx];
				int pos = idx - 1;
				while (pos > start - 1 && Item.bag[pos] != null && Item.bag[pos].kind == current.kind && Item.bag[pos].id > current.id) {
					Item.bag[pos + 1] = Item.bag[pos];
					--pos;
				}
				Item.bag[pos + 1] = current;
			}
		}
	}

	@Override
	public void renderAt(final int x, final int y, final int flags) {
		if (this.image == null) {
			return;
		}
		this.image.draw(x, y, flags, null);
	}
}
