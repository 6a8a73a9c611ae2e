/*
 * Keeps the current hero's save-slot data, owned item counts and equipped items, and turns them
 * into derived stats, sprite indexes and shop or inventory screens. All state is static and
 * shared, and `player_save` chooses the row of `player_name`, `player_data` and `data_slot` that
 * every method reads and writes. Column 0 of `itemTable` holds the owned count, and column 3 of
 * `inventorySlot` holds the equipped item. `updateStats` rebuilds base values, then
 * `applyEquipmentBonus` adds item columns and clamps hp and mana, then `updateHeroSkin` writes the
 * sprite indexes. Save and load methods must walk the same fields in the same order, and each
 * returns the next byte offset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable
{
    /**
     * Shared with other screens; nothing in this block reads it.
     */
    public static int state;
    public static boolean paused = false;
    public static GameEngine engine;
    public static String[][] keyboardLayout = {{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"},
            {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"}, {"A", "S", "D", "F", "G", "H", "J", "K", "L"},
            {"Z", "X", "C", "V", "B", "N", "M", "-"}};
    /**
     * Set once the full `cheatCode` sequence has been matched, and cleared by the next recognised
     * key.
     */
    public static boolean cheatEntered = false;
    public static boolean debugToggle = false;
    public static boolean debugMode = false;
    public static boolean debugActivated = false;
    public static int cheatCounter = 0;
    /**
     * Key values fed to `checkKeySequence` in order; the same values 2, 8 and 128 pick actions
     * once the sequence is matched.
     */
    public static int[] cheatCode = {2, 8, 128, 2, 128, 8};
    /**
     * Index of the active hero row. Every `player_data`, `data_slot` and `player_name` access in
     * this class goes through it.
     */
    public static byte player_save = 0;
    /**
     * Lowest owned count. `hasItem` needs a count strictly above it, and `consumeItem` never goes
     * below it.
     */
    public static int minItemCount = 0;
    /**
     * Value in `itemTable` column 8 that marks an item as a default item, given to every new hero.
     */
    public static int defaultItemFlag = 1;
    /**
     * Used with `weaponSkinCount` as the radix of the mixed-base mapping in `updateHeroSkin`.
     */
    public static int armorSkinCount = 2;
    public static int weaponSkinCount = 5;
    /**
     * Column indexes into each `inventorySlot` row.
     */
    public static int slotTypeColumn = 0;
    public static int slotIconColumn = 1;
    public static int slotNameColumn = 2;
    public static int slotItemColumn = 3;
    // item type, icon id, name id, equipped item index
    public static int[][] inventorySlot = {{0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1},
            {4, 16, 1231, -1}, {5, 17, 1232, 0}};
    public static int bootFrameIndex = 0;
    public static int gloveFrameIndex = 2;
    public static int helmetFrameIndex = 3;
    public static int heroFrameRow = 0;
    public static int defaultFrameRow = 1;
    /**
     * Row `heroFrameRow` (0) receives helmet, glove and boot skins and is saved byte by byte;
     * `initItems` clears it. Row 1 is never written here.
     */
    public static final byte[][] frameData2 = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Item index treated as the potion: it starts with 9, is used by `usePotion`, and is always
     * listed for sale.
     */
    public static int potionItem = 0;
    public static int shopMode = 0;
    public static int shopState = 0;
    public static int selectedSlot = 0;
    public static boolean menuEnabled = true;
    public static int menuSelection = 0;
    public static int selectedItem = 0;
    /**
     * Items shown by `drawItemList`. It may be null, which draws no list.
     */
    public static int[] itemList = null;
    public static byte selectedClass = 0;
    // base strength, agility, vitality and wisdom per hero class
    public static byte[][] classBaseStats = {{5, 3, 4, 2}, {3, 5, 3, 3}, {2, 4, 3, 5}};
    /**
     * Multipliers used by `updateStats`; each result is cast to short.
     */
    public static short strFactor = 2;
    public static short levelHpRegenFactor = 2;
    public static short vitHpRegenFactor = 2;
    public static short vitHpFactor = 25;
    public static short levelHpFactor = 5;
    public static short levelManaRegenFactor = 2;
    public static short wisManaRegenFactor = 2;
    public static short wisManaFactor = 15;
    public static short levelManaFactor = 2;
    public static short agiPrimaryFactor = 3;
    public static short vitFactor = 3;
    public static short agiSecondaryFactor = 2;
    /**
     * Byte positions inside one `data_slot` row. Positions 1 to 4 receive the class base stats in
     * `initHero`.
     */
    public static int heroClassIndex = 0;
    public static int heroStrIndex = 1;
    public static int heroAgiIndex = 2;
    public static int heroVitIndex = 3;
    public static int heroWisIndex = 4;
    public static int heroArmorIndex = 9;
    public static int heroWeaponIndex = 10;
    public static int heroSkinMappingIndex = 11;
    /**
     * Twelve-byte template for one hero row, the same length as the highest index used (11) plus
     * one. It is copied into rows on reset.
     */
    public static byte[] defaultInfo = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
    /**
     * Four rows of `defaultInfo` length, allocated lazily by the reset, load and save methods.
     */
    public static byte[][] data_slot = null;
    public static int listOffset = 0;
    /**
     * Number of list rows drawn, at most 3, as set in `drawItemList`.
     */
    public static int visibleCount;
    public static int[] itemBuffer = null;
    public static Sprite[] images = new Sprite[60];
    public static GameWorld hero;
    /**
     * "XXX" marks an empty save slot; `hasPlayers` and the delete methods rely on that exact
     * string.
     */
    public static String[] player_name = {"XXX", "XXX", "XXX", "XXX"};
    /**
     * 4 by 30 shorts per hero. Columns 3 and 4 are current hp and mana, mirrored into `hero`.
     * Columns 8 and 9 are their maximums, column 21 is the currency spent and earned in the shop,
     * and columns 22 to 28 are derived stats.
     */
    public static short[][] player_data = new short[GameState.player_name.length][30];
    public static MIDlet midlet;
    public static Image[] images2 = new Image[1];
    public static int screenIndex;
    /**
     * Set after any change that the screen must redraw.
     */
    public static boolean dirty = true;

    /**
     * Until the sequence matches, each call only feeds `checkKeySequence`. After that, the first
     * click among 2, 8, 128 and 512 runs its action and disarms the cheat. Other input leaves it
     * armed.
     */
    private static void handleCheatInput() {
        if (!cheatEntered) {
            cheatEntered = checkKeySequence(cheatCode);
            return;
        }
        if (isClicked(2)) {
            debugToggle = !debugToggle;
            cheatEntered = false;
            return;
        }
        if (isClicked(8)) {
            debugActivated = true;
            cheatEntered = false;
            return;
        }
        if (isClicked(128)) {
            // Adds 1000 to the currency column. The short can overflow if it is used repeatedly
            // near its limit.
            player_data[player_save][21] += 1000;
            dirty = true;
            cheatEntered = false;
            return;
        }
        if (isClicked(512)) {
            hero.handleEvent(null, 17, 0, 0, player_data[player_save][11]);
            dirty = true;
            cheatEntered = false;
        }
    }

    /**
     * Must run right after `updateStats` has rebuilt the base values. The bonuses are added with
     * `+=`, so a second call alone would count every item twice.
     */
    private static void applyEquipmentBonus() {
        // the last slot holds consumables and gives no bonus
        for (int slot = 0; slot < inventorySlot.length - 1; slot++) {
            // An empty slot holds -1 and adds nothing.
            if (inventorySlot[slot][slotItemColumn] > -1) {
                player_data[player_save][8] += itemTable[inventorySlot[slot][slotItemColumn]][14];
                player_data[player_save][9] += itemTable[inventorySlot[slot][slotItemColumn]][15];
                player_data[player_save][22] += itemTable[inventorySlot[slot][slotItemColumn]][12];
                player_data[player_save][23] += itemTable[inventorySlot[slot][slotItemColumn]][13];
                player_data[player_save][25] += itemTable[inventorySlot[slot][slotItemColumn]][10];
                player_data[player_save][24] += itemTable[inventorySlot[slot][slotItemColumn]][11];
                player_data[player_save][26] += itemTable[inventorySlot[slot][slotItemColumn]][16];
                player_data[player_save][27] += itemTable[inventorySlot[slot][slotItemColumn]][17];
                player_data[player_save][28] += itemTable[inventorySlot[slot][slotItemColumn]][18];
            }
        }
        // A lower maximum, for example after removing a vitality item, pulls current hp and mana
        // down to fit; then the `hero` copies are synced.
        if (player_data[player_save][3] > player_data[player_save][8]) {
            player_data[player_save][3] = player_data[player_save][8];
        }
        if (player_data[player_save][4] > player_data[player_save][9]) {
            player_data[player_save][4] = player_data[player_save][9];
        }
        hero.mana = player_data[player_save][4];
        hero.hp = player_data[player_save][3];
    }

    /**
     * Needs `data_slot[player_save]` to already hold the hero class, because `findDefaultItem`
     * filters on it. Every default item starts owned once, every other item at the minimum, and
     * the potion at 9.
     */
    private static void initItems() {
        for (int item = 0; item < itemTable.length; item++) {
            if (isDefaultItem(item)) {
                itemTable[item][0] = 1;
            } else {
                itemTable[item][0] = minItemCount;
            }
        }
        itemTable[potionItem][0] = 9;
        for (int index = 0; index < frameData2[heroFrameRow].length; index++) {
            frameData2[heroFrameRow][index] = 0;
        }
        for (int slot = 0; slot < inventorySlot.length; slot++) {
            // Each slot gets the first default item of its type usable by this class, or -1 if
            // there is none.
            inventorySlot[slot][slotItemColumn] = findDefaultItem(inventorySlot[slot][slotTypeColumn]);
        }
        System.out.println("Init game item-----------------------------------DONE");
    }

    /**
     * Layout is 4 bytes per item count, then one byte per `frameData2` row entry (17), then 4
     * bytes per slot (6). For example, 40 items need 160 + 17 + 24 = 201 bytes from `offset`.
     * `loadItems` reads back in exactly this order.
     */
    private static int saveItems(byte[] data, int offset) {
        for (int item = 0; item < itemTable.length; item++) {
            writeInt(data, offset, itemTable[item][0]);
            offset += 4;
        }
        for (int index = 0; index < frameData2[heroFrameRow].length; index++) {
            data[offset++] = frameData2[heroFrameRow][index];
        }
        for (int slot = 0; slot < inventorySlot.length; slot++) {
            writeInt(data, offset, inventorySlot[slot][slotItemColumn]);
            offset += 4;
        }
        return offset;
    }

    /**
     * Mirror of `saveItems`. The data must have been written with the same item and slot counts,
     * or every later field shifts.
     */
    private static int loadItems(byte[] data, int offset) {
        for (int item = 0; item < itemTable.length; item++) {
            itemTable[item][0] = readInt(data, offset);
            offset += 4;
        }
        for (int index = 0; index < frameData2[heroFrameRow].length; index++) {
            frameData2[heroFrameRow][index] = data[offset++];
        }
        for (int slot = 0; slot < inventorySlot.length; slot++) {
            inventorySlot[slot][slotItemColumn] = readInt(data, offset);
            offset += 4;
        }
        return offset;
    }

    public static void addItem(int item) {
        // Type 5 items stop at 20 owned, and the extra pickup is dropped without a message.
        if (itemTable[item][1] == 5 && getItemCount(item) >= 20) {
            return;
        }
        itemTable[item][0]++;
    }

    /**
     * Decrements the count but floors it at `minItemCount`, so consuming an item that is not owned
     * leaves the count unchanged.
     */
    private static void consumeItem(int item) {
        System.out.println(new StringBuffer().append("Pickup item -----------------------: ").append(item).toString());
        itemTable[item][0]--;
        if (itemTable[item][0] < minItemCount) {
            itemTable[item][0] = minItemCount;
        }
    }

    private static boolean hasItem(int item) {
        if (itemTable[item][0] > minItemCount) {
            return true;
        }
        return false;
    }

    public static int getItemCount(int item) {
        return itemTable[item][0];
    }

    private static boolean isDefaultItem(int item) {
        if (itemTable[item][8] == defaultItemFlag) {
            return true;
        }
        return false;
    }

    private static int findDefaultItem(int type) {
        for (int item = 0; item < itemTable.length; item++) {
            // Column 9 of -1 means any class may use the item; otherwise it must equal the hero's
            // class. The first match in table order wins.
            if (itemTable[item][1] == type
                    && (itemTable[item][9] == -1 || itemTable[item][9] == data_slot[player_save][heroClassIndex])
                    && isDefaultItem(item)) {
                return item;
            }
        }
        return -1;
    }

    public static int getItemType(int item) {
        return itemTable[item][1];
    }

    private static int getItemPrice(int item) {
        return itemTable[item][7];
    }

    /**
     * Collects every item of `type` whose column 5 is at most `level` and that this class may use.
     * It picks one uniformly with `randomInt` and returns -1 when none qualify. For example, 3
     * candidates choose from `randomInt(0, 2)`.
     */
    public static int getRandomItem(int type, int level) {
        int[] candidates = new int[itemTable.length];
        int count = 0;
        for (int item = 0; item < itemTable.length; item++) {
            if (itemTable[item][1] == type && level >= itemTable[item][5]
                    && (itemTable[item][9] == -1 || itemTable[item][9] == data_slot[player_save][heroClassIndex])) {
                candidates[count++] = item;
            }
        }
        if (count == 0) {
            return -1;
        }
        return candidates[randomInt(0, count - 1)];
    }

    public static int getItemNameId(int item) {
        return itemTable[item][2];
    }

    /**
     * Any slot counts, including the consumable slot.
     */
    private static boolean isEquipped(int item) {
        for (int slot = 0; slot < inventorySlot.length; slot++) {
            if (inventorySlot[slot][slotItemColumn] == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces whatever sits in the first slot of the same type, then recomputes all stats and
     * skins. If no slot has that type, only the recompute happens.
     */
    private static void equipItem(int item) {
        int type = itemTable[item][1];
        for (int slot = 0; slot < inventorySlot.length; slot++) {
            if (inventorySlot[slot][slotTypeColumn] == type) {
                inventorySlot[slot][slotItemColumn] = item;
                break;
            }
        }
        updateStats();
    }

    /**
     * Drops back to the class default for that slot type, or -1, rather than leaving the slot
     * empty.
     */
    private static void unequipItem(int item) {
        for (int slot = 0; slot < inventorySlot.length; slot++) {
            if (inventorySlot[slot][slotItemColumn] == item) {
                inventorySlot[slot][slotItemColumn] = findDefaultItem(inventorySlot[slot][slotTypeColumn]);
                break;
            }
        }
        updateStats();
    }

    private static void updateHeroSkin() {
        for (int slot = 0; slot < inventorySlot.length; slot++) {
            int item;
            if ((item = inventorySlot[slot][slotItemColumn]) != -1) {
                int type = itemTable[item][1];
                int skin = itemTable[item][6];
                // Weapon and armor skins go into the hero row of `data_slot`; helmet, glove and
                // boot skins go into the frame row; types 5 and 6 have no look.
                switch (type) {
                    case 0:
                        data_slot[player_save][heroWeaponIndex] = (byte) skin;
                        break;
                    case 1:
                        data_slot[player_save][heroArmorIndex] = (byte) skin;
                        break;
                    case 2:
                        frameData2[heroFrameRow][helmetFrameIndex] = (byte) skin;
                        break;
                    case 3:
                        frameData2[heroFrameRow][gloveFrameIndex] = (byte) skin;
                        break;
                    case 4:
                        frameData2[heroFrameRow][bootFrameIndex] = (byte) skin;
                        break;
                    case 5:
                    case 6:
                        break;
                    default:
                        System.out.println(new StringBuffer().append("----------HERO SKIN-------------NOT SUPPORT: ")
                                .append(type).append("    ").append(skin).toString());
                        break;
                }
            }
        }
        // combined sprite index from class, armor and weapon
        int mapping = data_slot[player_save][heroClassIndex] * armorSkinCount * weaponSkinCount
                + data_slot[player_save][heroArmorIndex] * weaponSkinCount + data_slot[player_save][heroWeaponIndex];
        System.out.println(new StringBuffer().append("Set hero mapping-------------------------------------- ")
                .append(mapping).toString());
        data_slot[player_save][heroSkinMappingIndex] = (byte) mapping;
    }

    /**
     * Lists the items of `type` usable by this class. With `owned` false, every non-default item
     * and the potion are listed whatever their count, and default items only when owned. With
     * `owned` true, only items above the minimum count are listed. It returns null when nothing
     * matches, so callers must check, and otherwise a trimmed copy in table order.
     */
    private static int[] getItems(int type, boolean owned) {
        int count = 0;
        int[] found = new int[itemTable.length];
        for (int item = 0; item < itemTable.length; item++) {
            if (itemTable[item][1] == type
                    && (itemTable[item][9] == data_slot[player_save][heroClassIndex] || itemTable[item][9] == -1)) {
                if (!owned && (!isDefaultItem(item) || item == potionItem)) {
                    found[count] = item;
                    count++;
                } else if (hasItem(item)) {
                    found[count] = item;
                    count++;
                }
            }
        }
        if (count == 0) {
            return null;
        }
        int[] result = new int[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    public static void usePotion() {
        // Does nothing unless a potion is owned and hp or mana is below its maximum, so a potion
        // is never wasted at full health.
        if (hasItem(potionItem) && (player_data[player_save][3] < player_data[player_save][8]
                || player_data[player_save][4] < player_data[player_save][9])) {
            System.out.println("Use Potion......................");
            playSound(10);
            // Restores half of each maximum and clamps it. For example, max hp 200 adds 100, and
            // 150 rises to 250, which becomes 200. The floating text still shows the full half,
            // not the amount actually gained.
            player_data[player_save][3] += player_data[player_save][8] >> 1;
            if (player_data[player_save][3] > player_data[player_save][8]) {
                player_data[player_save][3] = player_data[player_save][8];
            }
            hero.hp = player_data[player_save][3];
            player_data[player_save][4] += player_data[player_save][9] >> 1;
            if (player_data[player_save][4] > player_data[player_save][9]) {
                player_data[player_save][4] = player_data[player_save][9];
            }
            hero.mana = player_data[player_save][4];
            consumeItem(potionItem);
            // Two texts above the hero, 10 px apart. Positions are fixed-point and are shifted
            // down by 8 bits to pixels.
            addEffect(5, -1, addDynamicText(new StringBuffer().append(lookupString(1012)).append(" ")
                            .append(player_data[player_save][8] >> 1).toString()),
                    hero.posX >> 8, (hero.posY - hero.posZ >> 8) - 45, 12, 8);
            addEffect(5, -1, addDynamicText(new StringBuffer().append(lookupString(1013)).append(" ")
                            .append(player_data[player_save][9] >> 1).toString()),
                    hero.posX >> 8, (hero.posY - hero.posZ >> 8) - 45 - 10, 12, 8);
            dirty = true;
        }
    }

    private static void sellItem(int item, boolean halfPrice) {
        if (hasItem(item) && itemTable[item][0] > minItemCount) {
            // With `halfPrice` it pays half the price, otherwise 30%. A price of 100 gives 50 or
            // 30, matching the prices shown by `drawItemInfo` for shop modes 5 and 1.
            if (halfPrice) {
                player_data[player_save][21] += itemTable[item][7] >> 1;
            } else {
                player_data[player_save][21] += itemTable[item][7] * 30 / 100;
            }
            itemTable[item][0]--;
            System.out.println(new StringBuffer().append("Sell item id-----------------------------: ").append(item)
                    .toString());
            // the last one was sold while worn: fall back to another owned item of that type
            if (!hasItem(item) && isEquipped(item)) {
                unequipItem(item);
                int[] owned;
                if ((owned = getItems(itemTable[item][1], true)) != null) {
                    equipItem(owned[owned.length - 1]);
                }
            }
            updateHeroSkin();
        }
    }

    private static void buyItem(int item) {
        // Buys only when the currency covers the price. It does not check the type 5 cap of 20;
        // `canBuy` does.
        if (itemTable[item][7] <= player_data[player_save][21]) {
            player_data[player_save][21] -= itemTable[item][7];
            itemTable[item][0]++;
            System.out.println(new StringBuffer().append("Buy item id-----------------------------: ").append(item)
                    .toString());
        }
    }

    private static boolean canBuy(int item) {
        boolean affordable = itemTable[item][7] <= player_data[player_save][21];
        if (itemTable[item][1] == 5 && getItemCount(item) >= 20) {
            affordable = false;
        }
        return affordable;
    }

    private static boolean canSell(int item) {
        // A non-default item needs at least one owned, and a consumable is always allowed. A
        // default item needs two, so the hero keeps one.
        if (!isDefaultItem(item) && getItemCount(item) > 0 || isConsumable(item)
                || isDefaultItem(item) && getItemCount(item) > 1) {
            return true;
        }
        return false;
    }

    private static boolean isConsumable(int item) {
        if (getItemType(item) == 5) {
            return true;
        }
        return false;
    }

    /**
     * Adds the per-tick amounts from columns 26 and 27 and clamps them to the maximums in columns
     * 8 and 9. Each stat is touched only while it is below its maximum.
     */
    public static void regenerate() {
        if (player_data[player_save][3] < player_data[player_save][8]) {
            player_data[player_save][3] += player_data[player_save][26];
            if (player_data[player_save][3] > player_data[player_save][8]) {
                player_data[player_save][3] = player_data[player_save][8];
            }
            hero.hp = player_data[player_save][3];
        }
        if (player_data[player_save][4] < player_data[player_save][9]) {
            player_data[player_save][4] += player_data[player_save][27];
            if (player_data[player_save][4] > player_data[player_save][9]) {
                player_data[player_save][4] = player_data[player_save][9];
            }
            hero.mana = player_data[player_save][4];
        }
    }

    public static void updateStats() {
        // For example, vitality 4 and column 2 at 1 give max hp 4*25 + 1*5 = 105. Wisdom 2 gives
        // max mana 2*15 + 1*2 = 32.
        player_data[player_save][8] = (short) (data_slot[player_save][heroVitIndex] * vitHpFactor
                + player_data[player_save][2] * levelHpFactor);
        player_data[player_save][9] = (short) (data_slot[player_save][heroWisIndex] * wisManaFactor
                + player_data[player_save][2] * levelManaFactor);
        player_data[player_save][22] = (short) (data_slot[player_save][heroAgiIndex] * agiPrimaryFactor);
        player_data[player_save][23] = (short) (data_slot[player_save][heroAgiIndex] * agiSecondaryFactor);
        player_data[player_save][24] = (short) (data_slot[player_save][heroVitIndex] * vitFactor);
        player_data[player_save][25] = (short) (data_slot[player_save][heroStrIndex] * strFactor);
        player_data[player_save][26] = (short) (player_data[player_save][2] * levelHpRegenFactor
                + data_slot[player_save][heroVitIndex] * vitHpRegenFactor);
        player_data[player_save][27] = (short) (player_data[player_save][2] * levelManaRegenFactor
                + data_slot[player_save][heroWisIndex] * wisManaRegenFactor);
        // Column 28 has no base value; only equipment adds to it, so it must be zeroed before the
        // bonus pass.
        player_data[player_save][28] = 0;
        applyEquipmentBonus();
        updateHeroSkin();
    }

    /**
     * Copies the four base stats of `selectedClass` into positions 1 to 4. For example, class 0
     * stores 5, 3, 4 and 2. `selectedClass` must be 0 to 2.
     */
    private static void initHero() {
        data_slot[player_save][heroClassIndex] = selectedClass;
        for (int stat = 0; stat < heroWisIndex; stat++) {
            data_slot[player_save][stat + 1] = classBaseStats[selectedClass][stat];
        }
        refreshHero();
        System.out.println("Init hero info-------------------------------------DONE");
    }

    private static void resetCurrentHeroData() {
        // Skips quietly when no rows exist yet.
        if (data_slot != null) {
            System.arraycopy(defaultInfo, 0, data_slot[player_save], 0, defaultInfo.length);
        }
    }

    private static void resetAllHeroData() {
        if (data_slot == null) {
            data_slot = new byte[4][defaultInfo.length];
        }
        for (int slot = 0; slot < data_slot.length; slot++) {
            System.arraycopy(defaultInfo, 0, data_slot[slot], 0, defaultInfo.length);
        }
    }

    /**
     * Reads 4 rows of 12 bytes (48 bytes) in row order, allocating the rows first if needed.
     */
    private static int loadHeroData(byte[] data, int offset) {
        if (data_slot == null) {
            data_slot = new byte[4][defaultInfo.length];
        }
        for (int slot = 0; slot < data_slot.length; slot++) {
            for (int index = 0; index < data_slot[slot].length; index++) {
                data_slot[slot][index] = data[offset++];
            }
        }
        return offset;
    }

    /**
     * Writes the same 48 bytes `loadHeroData` reads; missing rows are first filled from the
     * template.
     */
    private static int saveHeroData(byte[] data, int offset) {
        if (data_slot == null) {
            resetAllHeroData();
        }
        for (int slot = 0; slot < data_slot.length; slot++) {
            for (int index = 0; index < data_slot[slot].length; index++) {
                data[offset++] = data_slot[slot][index];
            }
        }
        return offset;
    }

    /**
     * Empties the slot in memory as well as in storage, then saves so the empty name persists.
     */
    private static void deleteCurrentPlayer() {
        deletePlayerRecord();
        player_name[player_save] = "XXX";
        resetCurrentHeroData();
        saveGame(1);
    }

    private static void deleteAllPlayers() {
        deleteAllRecords();
        for (int slot = 0; slot < player_name.length; slot++) {
            player_name[slot] = "XXX";
        }
        resetAllHeroData();
        saveGame(1);
    }

    public static boolean hasPlayers() {
        for (int slot = 0; slot < player_name.length; slot++) {
            if (!player_name[slot].equals("XXX")) {
                return true;
            }
        }
        return false;
    }

    private static void drawInventorySlots(Graphics graphics, boolean showSlotNames) {
        // Rows are 25 px apart from y 60, icon at x 160, text at x 240 raised 7 px; the selected
        // slot uses color 1.
        for (int slot = 0; slot < inventorySlot.length; slot++) {
            images[28].drawFrame(graphics, inventorySlot[slot][slotIconColumn], 0, 160, 60 + slot * 25, 0, 0, 3);
            int color;
            if (slot == selectedSlot) {
                color = 1;
            } else {
                color = 0;
            }
            int textId;
            if (showSlotNames) {
                textId = inventorySlot[slot][slotNameColumn];
            } else {
                int item;
                // An empty slot shows text 1148, and so does the consumable slot when no potion is
                // left, although its item index stays set.
                if ((item = inventorySlot[slot][slotItemColumn]) < 0) {
                    textId = 1148;
                } else if (inventorySlot[slot][slotTypeColumn] == 5) {
                    if (hasItem(potionItem)) {
                        textId = getItemNameId(item);
                    } else {
                        textId = 1148;
                    }
                } else {
                    textId = getItemNameId(item);
                }
            }
            drawText(graphics, lookupString(textId), 240, 60 + slot * 25 - 7, 6, 0, color);
        }
    }

    private static void resetListSelection() {
        listOffset = 0;
        selectedItem = 0;
    }

    private static void drawItemInfo(Graphics graphics, int item) {
        // The shown price follows the same rules as `sellItem`: half in shop mode 5, 30% in mode
        // 1, full otherwise.
        drawText(graphics,
                new StringBuffer().append(lookupString(1223)).append(": ")
                .append(shopMode == 5 ? getItemPrice(item) >> 1
                        : shopMode == 1 ? getItemPrice(item) * 30 / 100 : getItemPrice(item)).toString(),
                200, 225, 3, 1, 0);
        int y = 200;
        // one line per non-zero bonus column
        for (int column = 10; column < 18; column++) {
            if (itemTable[item][column] > 0) {
                String text = new StringBuffer().append("").append(itemTable[item][column]).toString();
                switch (column) {
                    case 10:
                        text = new StringBuffer().append(text).append(" ").append(lookupString(1268)).toString();
                        break;
                    case 11:
                        text = new StringBuffer().append(text).append(" ").append(lookupString(1196)).toString();
                        break;
                    case 12:
                        text = new StringBuffer().append(text).append(" ").append(lookupString(1197)).toString();
                        break;
                    case 13:
                        text = new StringBuffer().append(text).append(" ").append(lookupString(1194)).toString();
                        break;
                    case 14:
                        text = new StringBuffer().append(text).append(" ").append(lookupString(1012)).toString();
                        break;
                    case 15:
                        text = new StringBuffer().append(text).append(" ").append(lookupString(1013)).toString();
                        break;
                    case 16:
                        text = new StringBuffer().append(text).append(" ").append(lookupString(1200)).toString();
                        break;
                    case 17:
                        text = new StringBuffer().append(text).append(" ").append(lookupString(1201)).toString();
                        break;
                    default:
                        break;
                }
                drawText(graphics, new StringBuffer().append("+ ").append(text).toString(), 200, y, 3, 0, 8);
                y += 12;
            }
        }
    }

    /**
     * `listOffset` plus up to three rows must stay inside `itemList`, and `selectedItem` must be a
     * valid index there, because its info is drawn without a range check.
     */
    private static void drawItemList(Graphics graphics, int offsetY) {
        images[28].drawFrame(graphics, inventorySlot[selectedSlot][slotIconColumn], 0, 170, 55, 0, 0, 3);
        drawText(graphics, lookupString(inventorySlot[selectedSlot][slotNameColumn]), 230, 50, 3, 0, 8);
        if (itemList != null) {
            visibleCount = itemList.length > 3 ? 3 : itemList.length;
            for (int index = listOffset; index < listOffset + visibleCount; index++) {
                // Rows are 30 px apart; for example, `offsetY` 0 and the second visible row give y
                // 135.
                int y = offsetY + 105 + (index - listOffset) * 30;
                images[28].drawFrame(graphics, 55, 0, 200, y, 0, 0, 3);
                int color;
                if (selectedItem == index) {
                    color = 4;
                } else {
                    color = 8;
                }
                String text = lookupString(getItemNameId(itemList[index]));
                // shop mode 4 is buying: unaffordable items are drawn in other colors
                if (shopMode == 4 && !canBuy(itemList[index])) {
                    if (selectedItem == index) {
                        color = 1;
                    } else {
                        color = 6;
                    }
                }
                // Outside buying, each name shows the owned count in brackets.
                if (shopMode != 4) {
                    text = new StringBuffer().append(text).append(" (").append(getItemCount(itemList[index]))
                            .append(" )").toString();
                }
                drawText(graphics, text, 208, y + 2, 3, 0, color);
                // Marks equipped, non-consumable items that are still owned.
                if (shopMode != 4 && isEquipped(itemList[index]) && !isConsumable(itemList[index])
                        && getItemCount(itemList[index]) > 0) {
                    images[24].drawFrame(graphics, 91, 0, 18, y, 0, 0, 3);
                }
            }
            drawItemInfo(graphics, itemList[selectedItem]);
        }
    }
}
