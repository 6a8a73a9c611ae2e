/*
 * Holds the game's shared state as static fields and runs the hero's inventory, equipment, stats
 * and shop screens on top of it. Each item is a row of itemTable: stock in column 0, type in
 * column 1, price in column 7, class limit in column 9 and bonuses in columns 10 to 17. The six
 * panels map each equipment type to the row currently worn. Buying, selling and equipping change
 * these tables, and equipment changes go through recalcStats, which rebuilds the heroStats row for
 * the current heroType and then calls applyHeroMapping to turn worn items into look bytes and a
 * sprite mapping. Save and load helpers write the same fields in a fixed order, and the draw
 * methods paint the shop list, item details and a two-choice menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static int gameState;

    public static boolean exitGame = false;

    public static boolean paused = false;

    public static boolean resumePending = false;

    public static boolean soundOn = false;

    public static int menuIndex = 0;

    public static int[] keyMasks = {
        2, 8, 128, 512, 2, 2
    };

    public static byte heroType = 0;

    /**
     * Floor for item stock: removeStock clamps to it, and hasStock counts an item as held only
     * when its stock is above it.
     */
    public static int minStock = 0;

    /**
     * Column 8 of an item row must equal this value for isEquipped to return true;
     * findAvailableItem, listItemsOfType and isUsable all rely on that test.
     */
    public static int equippedValue = 1;

    /**
     * skinBCount and skinACount are the radices of the mapping number built by applyHeroMapping,
     * so skinA must stay below skinACount and skinB below skinBCount for each combination to give
     * a distinct mapping.
     */
    public static int skinBCount = 2;

    public static int skinACount = 5;

    // Column indices of a row in panels
    public static int panelType = 0;

    public static int panelIcon = 1;

    public static int panelName = 2;

    public static int panelSlot = 3;

    // Rows: item type, icon frame, name string id, equipped item slot
    public static int[][] panels = {
        {0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1},
        {4, 16, 1231, -1}, {5, 17, 1232, 0}
    };

    /**
     * lookIndexType4, lookIndexType3 and lookIndexType2 give the appearance column that
     * applyHeroMapping overwrites for worn items of type 4, 3 and 2.
     */
    public static int lookIndexType4 = 0;

    public static int lookIndexType3 = 2;

    public static int lookIndexType2 = 3;

    /**
     * Row of appearance that is edited, saved and loaded; each row holds 17 bytes, and
     * saveItemStats writes all 17.
     */
    public static int lookRow = 0;

    public static int lookRowOther = 1;

    /**
     * Only the outer reference is final; applyHeroMapping and loadItemStats still write into the
     * rows.
     */
    public static final byte[][] appearance = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * itemTable index of the potion that usePotion consumes and that drawPanels checks for the
     * type 5 panel; listItemsOfType lists it even when its column 8 matches equippedValue.
     */
    public static int potionItem = 0;

    /**
     * Shop mode read by the draw code: 4 greys out unaffordable rows and hides stock counts, while
     * 5 and 1 show half and 30 percent prices.
     */
    public static int shopMode = 0;

    public static int shopState = 0;

    public static int selectedPanel = 0;

    public static boolean showGold = true;

    public static boolean goldAltPosition = false;

    public static int selectedItem = 0;

    /**
     * itemTable indices shown in the list, in the form returned by listItemsOfType; null means no
     * rows, and both list painters then draw nothing.
     */
    public static int[] shopItems = null;

    public static byte chosenClass = 0;

    /**
     * Per class: the four base attributes that initHero copies into heroInfo indices 1 to 4
     * (strength, agility, vitality, spirit).
     */
    public static byte[][] classStats = {{5, 3, 4, 2}, {3, 5, 3, 3}, {2, 4, 3, 5}};

    /**
     * Factors used by recalcStats: each derived stat is an attribute times its per-point factor,
     * plus heroStats column 2 times the per-level factor for HP, MP and regen.
     */
    public static short attackPerStrength = 14;

    public static short hpRegenPerLevel = 2;

    public static short hpRegenPerVitality = 2;

    public static short hpPerVitality = 25;

    public static short hpPerLevel = 5;

    public static short mpRegenPerLevel = 2;

    public static short mpRegenPerSpirit = 2;

    public static short mpPerSpirit = 15;

    public static short mpPerLevel = 2;

    public static short evadePerAgility = 3;

    public static short defensePerVitality = 3;

    public static short critPerAgility = 2;

    // Indices into a row of heroInfo
    public static int infoClass = 0;

    public static int infoStrength = 1;

    public static int infoAgility = 2;

    public static int infoVitality = 3;

    public static int infoSpirit = 4;

    public static int infoExtra5 = 5;

    public static int infoExtra6 = 6;

    /**
     * Indices 9 and 10 hold the skin digits that applyHeroMapping writes, and index 11 holds the
     * combined mapping byte.
     */
    public static int infoSkinB = 9;

    public static int infoSkinA = 10;

    public static int infoMapping = 11;

    /**
     * Twelve-byte template copied into a heroInfo row on reset; every byte is zero except index 8.
     */
    public static byte[] defaultHeroInfo = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};

    /**
     * One 12-byte row per save slot, four rows in all, created on first need by resetAllHeroInfo
     * or loadHeroInfo; heroType selects the active row.
     */
    public static byte[][] heroInfo = null;

    public static int listScroll = 0;

    public static int visibleCount;

    public static int marqueeOffset = 0;

    public static int marqueeY = 0;

    public static int marqueeHeight = 8;

    public static int marqueeWidth = 90;

    /**
     * Width threshold for item names: drawSelectedItem draws names narrower than this in place,
     * and drawScrollingItemNames scrolls the others.
     */
    public static int textLimit = 90;

    public static int softKeyFrame = 91;

    public static byte[][][] levelData;

    public static int menuChoice;

    public static Sprite[] sprites = new Sprite[60];

    public static Actor hero;

    public static Graphics screenGraphics;

    public static boolean canPaint = true;

    /**
     * "XXX" marks an empty slot; hasAnySavedSlot and the delete methods compare against this exact
     * string. The array length also sets the row count of heroStats.
     */
    public static String[] slotNames = { "XXX", "XXX", "XXX", "XXX" };

    /**
     * One row of 29 shorts per slot. Columns used here: 2 is the per-level multiplier, 3 and 8 are
     * current and maximum HP, 4 and 9 are current and maximum MP, 21 is gold, 22 to 27 are derived
     * stats, and 28 is zeroed by recalcStats.
     */
    public static short[][] heroStats = new short[slotNames.length][29];

    public static int frameCounter;

    public static GameCanvas instance;

    public static Graphics[] graphicsBuffer = new Graphics[1];

    public static int bitmask;

    public static boolean hudDirty = true;

    /**
     * Writes item stock, the active appearance row and each panel's worn slot starting at offset,
     * and returns the offset just past them. The layout is 4 bytes per itemTable row, then 17
     * appearance bytes, then 4 bytes per panel, so 40 items take 160 + 17 + 24 = 201 bytes.
     * loadItemStats must read in exactly this order, with the same table sizes.
     */
    private static int saveItemStats(byte as[], int offset) {
        for (int i = 0; i < itemTable.length; i++) {
            writeInt(as, offset, itemTable[i][0]);
            offset += 4;
        }

        for (int i = 0; i < appearance[lookRow].length; i++) {
            as[offset++] = appearance[lookRow][i];
        }

        for (int i = 0; i < panels.length; i++) {
            writeInt(as, offset, panels[i][panelSlot]);
            offset += 4;
        }

        return offset;
    }

    /**
     * Reverses saveItemStats, overwriting stock counts, the active appearance row and the panel
     * slots in place. It does not call recalcStats, so derived stats and the mapping keep their
     * old values until something does.
     */
    private static int loadItemStats(byte as[], int offset) {
        for (int i = 0; i < itemTable.length; i++) {
            itemTable[i][0] = readInt(as, offset);
            offset += 4;
        }

        for (int i = 0; i < appearance[lookRow].length; i++) {
            appearance[lookRow][i] = as[offset++];
        }

        for (int i = 0; i < panels.length; i++) {
            panels[i][panelSlot] = readInt(as, offset);
            offset += 4;
        }

        return offset;
    }

    /**
     * Type 5 items stop at a stock of 20, the same cap canAfford applies in the shop; other types
     * grow without a limit here.
     */
    public static void addStock(int slotIdx) {
        if (itemTable[slotIdx][1] == 5) {
            int stock = getStock(slotIdx);
            if (stock >= 20) {
                return;
            }
        }

        itemTable[slotIdx][0]++;
    }

    /**
     * Decrements, then clamps at minStock, so removing from an empty stack leaves it at minStock
     * instead of going lower.
     */
    private static void removeStock(int slotIdx) {
        System.out.println((new StringBuffer()).append("Pickup item -----------------------: ").append(
                slotIdx).toString());
        itemTable[slotIdx][0]--;
        if (itemTable[slotIdx][0] < minStock) {
            itemTable[slotIdx][0] = minStock;
        }
    }

    private static boolean hasStock(int slotIdx) {
        if (itemTable[slotIdx][0] > minStock) {
            return true;
        }
        return false;
    }

    public static int getStock(int slotIdx) {
        return itemTable[slotIdx][0];
    }

    /**
     * Tests column 8 against equippedValue; this flag, not the panels table, is what the item
     * filters check.
     */
    private static boolean isEquipped(int slotIdx) {
        if (itemTable[slotIdx][8] == equippedValue) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first row, in table order, of the given type that the hero's class may use
     * (column 9 equal to the class, or -1) and whose column 8 matches equippedValue; returns -1 if
     * none does. Panel rows list types 0 to 5 in order, so a panel index and its type are the same
     * number. unequipItem uses this as the refill for a freed panel, so the panel can end up at
     * -1.
     */
    private static int findAvailableItem(int panelIdx) {
        for (int slotIdx = 0; slotIdx < itemTable.length; slotIdx++) {
            if (itemTable[slotIdx][1] != panelIdx) {
                continue;
            }
            if (itemTable[slotIdx][9] != -1 && itemTable[slotIdx][9] != heroInfo[heroType][infoClass]) {
                continue;
            }
            if (isEquipped(slotIdx)) {
                return slotIdx;
            }
        }

        return -1;
    }

    public static int getItemType(int slotIdx) {
        return itemTable[slotIdx][1];
    }

    private static int getItemPrice(int slotIdx) {
        return itemTable[slotIdx][7];
    }

    /**
     * Collects every row of the given type whose column 5 is at most targetValue and whose class
     * limit fits, then returns one of them picked by randomRange(0, count - 1), or -1 if there are
     * none. Example: with targetValue 3 and matching rows needing 1, 3 and 5, only the first two
     * are candidates.
     */
    public static int findItemSlot(int panelIdx, int targetValue) {
        int availableSlots[] = new int[itemTable.length];

        int count = 0;
        for (int slotIdx = 0; slotIdx < itemTable.length; slotIdx++) {
            if (itemTable[slotIdx][1] != panelIdx) {
                continue;
            }
            if (targetValue < itemTable[slotIdx][5]) {
                continue;
            }
            if (itemTable[slotIdx][9] != -1 && itemTable[slotIdx][9] != heroInfo[heroType][infoClass]) {
                continue;
            }

            availableSlots[count++] = slotIdx;
        }

        if (count == 0) {
            return -1;
        }

        int idx = randomRange(0, count - 1);
        int result = availableSlots[idx];
        return result;
    }

    public static int getItemNameId(int slotIdx) {
        return itemTable[slotIdx][2];
    }

    /**
     * Searches every panel, so an item counts as worn if any panel holds its row index.
     */
    private static boolean isInHeroSlot(int slotIdx) {
        for (int panelIdx = 0; panelIdx < panels.length; panelIdx++) {
            if (panels[panelIdx][panelSlot] == slotIdx) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places the item in the first panel whose type equals the item's column 1, replacing whatever
     * was worn there, then rebuilds stats. Stock is not checked here.
     */
    private static void equipItem(int slotIdx) {
        int type = itemTable[slotIdx][1];

        for (int panelIdx = 0; panelIdx < panels.length; panelIdx++) {
            if (panels[panelIdx][panelType] == type) {
                panels[panelIdx][panelSlot] = slotIdx;
                break;
            }
        }

        recalcStats();
    }

    /**
     * Clears only the first panel holding slotIdx. That panel is refilled with findAvailableItem
     * for its type, which may give -1, and stats are then rebuilt.
     */
    private static void unequipItem(int slotIdx) {

        for (int panelIdx = 0; panelIdx < panels.length; panelIdx++) {
            if (panels[panelIdx][panelSlot] == slotIdx) {
                panels[panelIdx][panelSlot] = findAvailableItem(panels[panelIdx][panelType]);
                break;
            }
        }

        recalcStats();
    }

    /**
     * Copies each worn item's look (column 6) into the hero field its type controls. Types 0 and 1
     * set the skin digits in heroInfo, types 2 to 4 set appearance bytes, and types 5 and 6 change
     * nothing. Empty panels (-1) are skipped, so the previous value stays.
     */
    private static void applyHeroMapping() {

        for (int panelIdx = 0; panelIdx < panels.length; panelIdx++) {
            int slotIdx = panels[panelIdx][panelSlot];
            if (slotIdx == -1) {
                continue;
            }

            int type = itemTable[slotIdx][1];
            int look = itemTable[slotIdx][6];

            switch (type) {
                case 0: // '\0'
                    heroInfo[heroType][infoSkinA] = (byte) look;
                    break;

                case 1: // '\001'
                    heroInfo[heroType][infoSkinB] = (byte) look;
                    break;

                case 2: // '\002'
                    appearance[lookRow][lookIndexType2] = (byte) look;
                    break;

                case 3: // '\003'
                    appearance[lookRow][lookIndexType3] = (byte) look;
                    break;

                case 4: // '\004'
                    appearance[lookRow][lookIndexType4] = (byte) look;
                    break;

                case 5: // '\005'
                case 6: // '\006'
                    break;

                default:
                    System.out.println((new StringBuffer()).append("----------HERO SKIN-------------NOT SUPPORT: ")
                                               .append(type).append("    ").append(look).toString());
                    break;
            }
        }

        // The mapping is a mixed-radix number of class, skinB and skinA. With skinBCount 2 and
        // skinACount 5, class 1, skinB 1 and skinA 3 give 1*10 + 1*5 + 3 = 18. The byte cast wraps
        // any value above 127 to a negative number.
        int mapping = heroInfo[heroType][infoClass] * skinBCount * skinACount + heroInfo[heroType][infoSkinB] * skinACount
                + heroInfo[heroType][infoSkinA];
        System.out.println((new StringBuffer()).append("Set hero mapping-------------------------------------- ").append(mapping).toString());
        heroInfo[heroType][infoMapping] = (byte) mapping;
    }

    /**
     * Lists the rows of one type that the hero's class may use. With stockedOnly false, a row is
     * listed when column 8 differs from equippedValue or when the row is the potion. Any other
     * row, and every row when stockedOnly is true, is listed only if its stock is above minStock.
     * Returns null instead of an empty array, so callers must test for null.
     */
    private static int[] listItemsOfType(int panelIdx, boolean stockedOnly) {
        int count = 0;
        int availableSlots[] = new int[itemTable.length];

        for (int slotIdx = 0; slotIdx < itemTable.length; slotIdx++) {
            if (itemTable[slotIdx][1] != panelIdx) {
                continue;
            }
            if (itemTable[slotIdx][9] != heroInfo[heroType][infoClass] && itemTable[slotIdx][9] != -1) {
                continue;
            }
            if (!stockedOnly && (!isEquipped(slotIdx) || slotIdx == potionItem)) {
                availableSlots[count++] = slotIdx;
                continue;
            }
            if (hasStock(slotIdx)) {
                availableSlots[count++] = slotIdx;
                continue;
            }
        }

        if (count == 0) {
            return null;
        } else {
            int result[] = new int[count];
            System.arraycopy(availableSlots, 0, result, 0, count);
            return result;
        }
    }

    /**
     * Does nothing unless a potion is in stock and HP or MP is below its maximum. Each restores
     * half of its maximum, clamped at the maximum: with maximum HP 105 and HP 80, HP becomes
     * min(80 + 52, 105) = 105. The new values are copied into hero so the actor and the stat row
     * agree, then one potion is removed.
     */
    public static void usePotion() {

        if (hasStock(potionItem) && (heroStats[heroType][3] < heroStats[heroType][8] || heroStats[heroType][4] < heroStats[heroType][9])) {
            System.out.println("Use Potion......................");
            setPendingSound(10);
            heroStats[heroType][3] += heroStats[heroType][8] >> 1;
            if (heroStats[heroType][3] > heroStats[heroType][8]) {
                heroStats[heroType][3] = heroStats[heroType][8];
            }
            hero.hp = heroStats[heroType][3];

            heroStats[heroType][4] += heroStats[heroType][9] >> 1;
            if (heroStats[heroType][4] > heroStats[heroType][9]) {
                heroStats[heroType][4] = heroStats[heroType][9];
            }
            hero.mp = heroStats[heroType][4];

            removeStock(potionItem);
            // The texts show half of each maximum whatever the clamping allowed. posY minus height
            // is shifted as a whole, because subtraction binds tighter than >>. The MP line sits
            // 10 pixels above the HP line.
            showFloatingText(5, -1, registerString((new StringBuffer()).append(getString(1012)).append(" ").append(
                                                           heroStats[heroType][8] >> 1).toString()), hero.posX >> 8,
                              (hero.posY - hero.height >> 8) - 40, 12, 8);
            showFloatingText(5, -1, registerString((new StringBuffer()).append(getString(1013)).append(" ").append(
                                                           heroStats[heroType][9] >> 1).toString()), hero.posX >> 8,
                              (hero.posY - hero.height >> 8) - 40 - 10, 12, 8);
            hudDirty = true;
        }

    }

    /**
     * Pays half the price when halfPrice is set and 30 percent otherwise, both with integer
     * division: a price of 75 gives 37 or 22 gold. Stock is decremented directly, without the
     * minStock clamp of removeStock.
     */
    private static void sellItem(int slotIdx, boolean halfPrice) {
        if (hasStock(slotIdx) && itemTable[slotIdx][0] > minStock) {
            if (halfPrice) {
                heroStats[heroType][21] += itemTable[slotIdx][7] >> 1;
            } else {
                heroStats[heroType][21] += (itemTable[slotIdx][7] * 30) / 100;
            }
            itemTable[slotIdx][0]--;
            System.out.println((new StringBuffer()).append("Sell item id-----------------------------: ").append(slotIdx).toString());

            // When the last held unit of a worn item is sold, the item is taken off, and the last
            // stocked item of the same type in list order is worn instead, if there is one.
            // applyHeroMapping then refreshes the look even when nothing was swapped.
            if (!hasStock(slotIdx) && isInHeroSlot(slotIdx)) {
                unequipItem(slotIdx);
                int itemList[];
                if ((itemList = listItemsOfType(itemTable[slotIdx][1], true)) != null) {
                    equipItem(itemList[-1 + itemList.length]);
                }
            }

            applyHeroMapping();
        }
    }

    /**
     * Subtracts the price from gold (column 21) and adds one unit, only if gold covers the price.
     * The 20-unit cap on type 5 lives in canAfford and addStock; this method tests only the price.
     */
    private static void buyItem(int slotIdx) {
        if (getItemPrice(slotIdx) <= heroStats[heroType][21]) {
            heroStats[heroType][21] -= getItemPrice(slotIdx);
            itemTable[slotIdx][0]++;
            System.out.println((new StringBuffer()).append("Buy item id-----------------------------: ").append(slotIdx).toString());
        }
    }

    /**
     * True when gold covers the price, except that a type 5 item already at 20 units always
     * reports false. The list painters use this in mode 4 to choose the greyed colours.
     */
    private static boolean canAfford(int slotIdx) {
        int affordable = 0;

        affordable = (getItemPrice(slotIdx) <= heroStats[heroType][21]) ? 1 : 0;

        if (itemTable[slotIdx][1] == 5) {
            int stock = getStock(slotIdx);
            if (stock >= 20) {
                affordable = 0;
            }
        }

        return affordable != 0;
    }

    /**
     * True when an unflagged item (column 8 not equal to equippedValue) has any stock, when the
     * item is type 5, or when a flagged item has more than one unit. && binds tighter than ||, so
     * these are three separate cases.
     */
    private static boolean isUsable(int slotIdx) {
        if (!isEquipped(slotIdx) && getStock(slotIdx) > 0 || isSpecialItem(slotIdx) || isEquipped(slotIdx) && getStock(slotIdx) > 1) {
            return true;
        }
        return false;
    }

    private static boolean isSpecialItem(int slotIdx) {
        if (getItemType(slotIdx) == 5) {
            return true;
        }
        return false;
    }

    /**
        Xử lý hồi phục HP/MP
        */
    public static void regenerate() {
        // Adds the per-call rates from columns 26 and 27 and clamps each at its maximum. A value
        // already at or above its maximum is left alone, and hero is not updated for it.
        if (heroStats[heroType][3] < heroStats[heroType][8]) {
            heroStats[heroType][3] += heroStats[heroType][26];
            if (heroStats[heroType][3] > heroStats[heroType][8]) {
                heroStats[heroType][3] = heroStats[heroType][8];
            }
            hero.hp = heroStats[heroType][3];
        }
        if (heroStats[heroType][4] < heroStats[heroType][9]) {
            heroStats[heroType][4] += heroStats[heroType][27];
            if (heroStats[heroType][4] > heroStats[heroType][9]) {
                heroStats[heroType][4] = heroStats[heroType][9];
            }
            hero.mp = heroStats[heroType][4];
        }
    }

    /**
        Tính toán lại toàn bộ chỉ số của nhân vật
        */
    public static void recalcStats() {
        // For class 0 with column 2 at 1 (strength 5, agility 3, vitality 4, spirit 2), maximum HP
        // becomes 4*25 + 1*5 = 105 and maximum MP becomes 2*15 + 1*2 = 32. Current HP and MP in
        // columns 3 and 4 are not lowered, even if they exceed the new maximums.
        heroStats[heroType][8] = (short) (heroInfo[heroType][infoVitality] * hpPerVitality + heroStats[heroType][2] * hpPerLevel);
        heroStats[heroType][9] = (short) (heroInfo[heroType][infoSpirit] * mpPerSpirit + heroStats[heroType][2] * mpPerLevel);

        // For the same hero, columns 22 to 25 get 9, 6, 12 and 70, column 26 gets 1*2 + 4*2 = 10
        // and column 27 gets 1*2 + 2*2 = 6.
        heroStats[heroType][22] = (short) (heroInfo[heroType][infoAgility] * evadePerAgility);
        heroStats[heroType][23] = (short) (heroInfo[heroType][infoAgility] * critPerAgility);
        heroStats[heroType][24] = (short) (heroInfo[heroType][infoVitality] * defensePerVitality);
        heroStats[heroType][25] = (short) (heroInfo[heroType][infoStrength] * attackPerStrength);
        heroStats[heroType][26] = (short) (heroStats[heroType][2] * hpRegenPerLevel + heroInfo[heroType][infoVitality] * hpRegenPerVitality);
        heroStats[heroType][27] = (short) (heroStats[heroType][2] * mpRegenPerLevel + heroInfo[heroType][infoSpirit] * mpRegenPerSpirit);
        heroStats[heroType][28] = 0;

        // Base values are all written before sumItemBonuses runs, and the mapping is refreshed
        // last, after the panels have been read.
        sumItemBonuses();

        applyHeroMapping();
    }

    /**
     * Stores the chosen class and its base attributes in the active row. i runs from 0 to
     * infoSpirit - 1, so classStats columns 0 to 3 land at heroInfo indices 1 to 4 before
     * initHeroStatus is called.
     */
    private static void initHero() {
        heroInfo[heroType][infoClass] = chosenClass;
        for (int i = 0; i < infoSpirit; i++) {
            heroInfo[heroType][i + 1] = classStats[chosenClass][i];
        }
        initHeroStatus();
        System.out.println("Init hero info-------------------------------------DONE");
    }

    /**
     * Overwrites only the active row with the defaults; a table that was never created stays null.
     */
    private static void resetCurrentHeroInfo() {
        if (heroInfo != null) {
            System.arraycopy(defaultHeroInfo, 0, heroInfo[heroType], 0, defaultHeroInfo.length);
        }
    }

    /**
     * Creates four rows if the table does not yet exist, then resets every row to the defaults.
     */
    private static void resetAllHeroInfo() {
        if (heroInfo == null) {
            heroInfo = new byte[4][defaultHeroInfo.length];
        }
        for (int i = 0; i < heroInfo.length; i++) {
            System.arraycopy(defaultHeroInfo, 0, heroInfo[i], 0, defaultHeroInfo.length);
        }
    }

    /**
     * Reads heroInfo.length rows of 12 bytes each (48 bytes for four slots) and returns the offset
     * past them; saveHeroInfo writes the same layout.
     */
    private static int loadHeroInfo(byte[] as, int offset) {
        if (heroInfo == null) {
            heroInfo = new byte[4][defaultHeroInfo.length];
        }
        for (int slot = 0; slot < heroInfo.length; slot++) {
            for (int i = 0; i < heroInfo[slot].length; i++) {
                heroInfo[slot][i] = as[offset++];
            }
        }
        return offset;
    }

    /**
     * Fills the table with defaults if it was never created, so a save always holds all four rows.
     */
    private static int saveHeroInfo(byte[] as, int offset) {
        if (heroInfo == null) {
            resetAllHeroInfo();
        }
        for (int slot = 0; slot < heroInfo.length; slot++) {
            for (int i = 0; i < heroInfo[slot].length; i++) {
                as[offset++] = heroInfo[slot][i];
            }
        }
        return offset;
    }

    /**
     * Clears the active slot's progress, name and info, and only then calls saveRecord(1), so the
     * write includes all three resets.
     */
    private static void deleteCurrentSlot() {
        clearCurrentProgress();
        slotNames[heroType] = "XXX";
        resetCurrentHeroInfo();
        saveRecord(1);
    }

    /**
     * Does the same for every slot at once, before a single saveRecord(1).
     */
    private static void deleteAllSlots() {
        clearAllProgress();
        for (int i = 0; i < slotNames.length; i++) {
            slotNames[i] = "XXX";
        }
        resetAllHeroInfo();
        saveRecord(1);
    }

    /**
     * A slot counts as saved whenever its name differs from the "XXX" placeholder.
     */
    private static boolean hasAnySavedSlot() {
        for (int i = 0; i < slotNames.length; i++) {
            if (!slotNames[i].equals("XXX")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one row per panel, 13 pixels apart from y 33 (panel 5 at y 98), each with its icon and
     * either the panel name or the worn item's name. The selected panel uses colour 1. An empty
     * panel, or the type 5 panel when the potion is out of stock, shows string 1148.
     */
    private static void drawPanels(Graphics g, boolean showPanelNames) {
        for (int panelIdx = 0; panelIdx < panels.length; panelIdx++) {
            sprites[28].draw(g, panels[panelIdx][panelIcon], 0, 7, 33 + panelIdx * 13, 0, 0, 3);
            int color;
            if (panelIdx == selectedPanel) {
                color = 1;
            } else {
                color = 0;
            }
            int textId;
            if (showPanelNames) {
                textId = panels[panelIdx][panelName];
            } else {
                int slotIdx;
                if ((slotIdx = panels[panelIdx][panelSlot]) < 0) {
                    textId = 1148;
                } else if (panels[panelIdx][panelType] == 5) {
                    if (hasStock(potionItem)) {
                        textId = getItemNameId(slotIdx);
                    } else {
                        textId = 1148;
                    }
                } else {
                    textId = getItemNameId(slotIdx);
                }
            }
            drawText(g, getString(textId), 13, 33 + panelIdx * 13 - 6, 6, 0, color);
        }
    }

    /**
     * Returns the list to its first row; both values go back together, because drawSelectedItem
     * indexes shopItems with selectedItem.
     */
    private static void resetListSelection() {
        listScroll = 0;
        selectedItem = 0;
    }

    // ── Item Details (stats box) ─────────────────────────────────────
    private static void drawItemDetails(Graphics g, int slotIndex) {
        // Draws a divider, the price and one line for each positive bonus in columns 10 to 17. The
        // price follows the shop mode: mode 5 shows half and mode 1 shows 30 percent, so a price
        // of 75 shows as 37 or 22, the same two rates sellItem pays.
        int bx = 8, bw = 112;
        g.setColor(0xFFFFFF);
        g.fillRect(bx, 90, bw, 2);

        String priceTxt;
        if (shopMode == 5) {
            priceTxt = (new StringBuffer()).append(getString(1223)).append(": ").append(getItemPrice(slotIndex) >> 1).toString();
        } else if (shopMode == 1) {
            priceTxt = (new StringBuffer()).append(getString(1223)).append(": ").append((getItemPrice(slotIndex) * 30) / 100).toString();
        } else {
            priceTxt = (new StringBuffer()).append(getString(1223)).append(": ").append(getItemPrice(slotIndex)).toString();
        }

        drawText(g, priceTxt, 64, 100, 3, 1, 0);

        int y = 112;

        // Phần thưởng / stat
        for (int st = 10; st < 18; st++) {
            if (itemTable[slotIndex][st] <= 0) continue;
            String line = "" + itemTable[slotIndex][st];
            switch (st) {
                case 10:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1268)).toString();
                    break;
                case 11:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1196)).toString();
                    break;
                case 12:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1197)).toString();
                    break;
                case 13:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1194)).toString();
                    break;
                case 14:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1012)).toString();
                    break;
                case 15:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1013)).toString();
                    break;
                case 16:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1200)).toString();
                    break;
                case 17:
                    line = (new StringBuffer()).append(line).append(" ").append(getString(1201)).toString();
                    break;
            }
            drawText(g, (new StringBuffer()).append("+ ").append(line).toString(), 64, y, 3, 0, 8);
            y += 12;
        }

    }

    // Scrolls item names that are too wide for the list row
    private static void drawScrollingItemNames(Graphics g, int top) {
        // Draws only the names at least textLimit wide, which drawSelectedItem skips, sliding each
        // one across a filled box inside a clip. Rows, colours and stock labels follow the same
        // rules as drawSelectedItem so both kinds of names match.
        if (shopItems != null) {
            visibleCount = shopItems.length > 2 ? 2 : shopItems.length;
            for (int row = listScroll; row < listScroll + visibleCount; row++) {
                int rowY = top + 70 + (row - listScroll) * 18;
                int color;
                if (selectedItem == row) {
                    color = 4;
                } else {
                    color = 8;
                }

                String s1 = getString(getItemNameId(shopItems[row]));

                if (shopMode == 4 && !canAfford(shopItems[row])) {
                    if (selectedItem == row) {
                        color = 1;
                    } else {
                        color = 6;
                    }
                }

                if (shopMode != 4) {
                    s1 = (new StringBuffer()).append(s1).append(" (").append(getStock(shopItems[row])).append(" )").toString();
                }

                if (measureText(s1, 0, s1.length(), 0) >= textLimit) {
                    // All long rows share one offset, which moves one pixel per long row per call
                    // and wraps from -90 back to 90, so a name re-enters from the right after it
                    // leaves on the left.
                    marqueeOffset--;
                    if (marqueeOffset <= -90) {
                        marqueeOffset = 90;
                    }
                    g.setClip(70 - marqueeWidth / 2, rowY + 2 + marqueeY, marqueeWidth, marqueeHeight);
                    g.setColor(5574929);
                    g.fillRect(70 - marqueeWidth / 2, rowY + 2 + marqueeY, marqueeWidth, marqueeHeight);
                    drawText(g, s1, 70 + marqueeOffset, rowY + 2, 3, 0, color);
                    // Restores the full 128 by 160 clip so later drawing is not cut to the marquee
                    // box.
                    g.setClip(0, 0, 128, 160);
                }
            }
        }
    }

    /**
     * Draws the chosen panel's header, up to two rows of shopItems starting at listScroll, 18
     * pixels apart from top + 70, and the details of selectedItem. The arrows appear only when
     * there is more than one item.
     */
    private static void drawSelectedItem(Graphics g, int top) {

        sprites[28].draw(g, panels[selectedPanel][panelIcon], 0, 45, 33, 0, 0, 3);
        drawText(g, getString(panels[selectedPanel][panelName]), 80, 27, 3, 0, 8);

        if (shopItems != null) {
            if (shopItems.length > 1) {
                sprites[24].draw(g, 86, 0, 70, top + 65, 0, 0, 3);

                sprites[24].draw(g, 87, 0, 70, top + 108, 0, 0, 3);
            }

            visibleCount = shopItems.length > 2 ? 2 : shopItems.length;

            for (int row = listScroll; row < listScroll + visibleCount; row++) {
                int rowY = top + 70 + (row - listScroll) * 18;
                sprites[28].draw(g, 55, 0, 70, rowY, 0, 0, 3);

                int color;
                if (selectedItem == row) {
                    color = 4;
                } else {
                    color = 8;
                }

                String s1 = getString(getItemNameId(shopItems[row]));

                // In mode 4, unaffordable rows use colour 1 when selected and 6 otherwise; in
                // every other mode the stock count is appended to the name.
                if (shopMode == 4 && !canAfford(shopItems[row])) {
                    if (selectedItem == row) {
                        color = 1;
                    } else {
                        color = 6;
                    }
                }

                if (shopMode != 4) {
                    s1 = (new StringBuffer()).append(s1).append(" (").append(getStock(shopItems[row])).append(" )").toString();
                }

                if (measureText(s1, 0, s1.length(), 0) < textLimit) {

                    drawText(g, s1, 70, rowY + 2, 3, 0, color);
                }

                // Marks rows that are worn, in stock and not type 5.
                if (shopMode != 4
                        && isInHeroSlot(shopItems[row])
                        && !isSpecialItem(shopItems[row])
                        && getStock(shopItems[row]) > 0) {
                    sprites[24].draw(g, 91, 0, 8, rowY, 0, 0, 3);
                }
            }

            // selectedItem must be a valid index into shopItems here, or the lookup throws.
            drawItemDetails(g, shopItems[selectedItem]);
        }
    }

    /**
     * Plays animation 2 by taking frameCounter modulo its frame count, so a count of 7 with 4
     * frames shows frame 3. Gold from column 21 is drawn at one of two positions, chosen by
     * goldAltPosition.
     */
    private static void drawHeroPortrait(Graphics g, int x, int y) {
        Sprite sprite = sprites[0];
        Sprite.sharedSet = hero.spriteSet;

        sprite.setMapping(heroInfo[heroType][infoMapping]);

        sprite.draw(screenGraphics, 2, frameCounter % sprite.getFrameCount(2), x, y, 0, 0, 0);

        if (showGold) {
            if (!goldAltPosition) {
                sprites[6].draw(screenGraphics, 17, 0, 40, 122, 0, 0, 0);
                drawText(g, (new StringBuffer()).append("").append(heroStats[heroType][21]).toString(), 70, 116, 3, 0, 8);
            } else {
                sprites[6].draw(screenGraphics, 17, 0, 12, 131, 0, 0, 0);
                drawText(g, (new StringBuffer()).append("").append(heroStats[heroType][21]).toString(), 22, 134, 3, 0, 8);
            }
        }
    }

    /**
     * Two-choice dialog called every frame. It paints the full screen only while canPaint is true
     * and clears the flag at once, so later calls redraw only the soft key until canPaint is set
     * again. Returns 1 when the first option is confirmed, 0 for the second and -1 while no
     * confirm key has been pressed.
     */
    private static int updateMenu(Graphics g, String title, int item1Text, int item2Text) {
        if (canPaint) {

            canPaint = false;
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);

            sprites[24].draw(g, 92, 0, 64, 80, 0, 0, 0);

            drawTextWrapped(g, title, 64, 38, 17, 1, 0, 120, 0, 255);

            sprites[24].draw(g, menuChoice == 0 ? 70 : 55, 0, 64, 80, 0, 0, 0);
            sprites[24].draw(g, menuChoice == 1 ? 70 : 55, 0, 64, 103, 0, 0, 0);

            drawText(g, getString(item1Text), 64, 76, 3, 1, 0);
            drawText(g, getString(item2Text), 64, 100, 3, 1, 0);
        }

        drawMenuButton(g, 2, softKeyFrame);

        if (isKeyJustPressed(3332)) {
            playSound(17);
            // Toggles between 0 and 1, then calls requestRedraw after the highlight changes.
            menuChoice = ++menuChoice % 2;
            requestRedraw();
        } else if (isKeyJustPressed(81952)) {
            playSound(18);
            if (menuChoice == 0) {
                return 1;
            } else {
                return 0;
            }
        }

        return -1;
    }
}
