import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * At the shop keeper: buying without the gold is refused, buying takes the price and adds the
 * item, selling gives half back; in between the equipment tab wears the bought item and takes it
 * off, and the stats follow. One new hero, standing at the shop keeper.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static int item;

    @BeforeClass
    public static void newHeroAtTheShopKeeper() {
        Phone.toMainMenu();
        Phone.newHero();
        Phone.hold(Phone.DOWN, 20);
        Phone.hold(Phone.RIGHT, 50);
        Phone.hold(Phone.UP, 20);
        openTheShop();
        assertEquals("buy mode", 4, GameCanvas.credits);
    }

    private static void openTheShop() {
        for (int i = 0; i < 20 && GameCanvas.screenState != 36; i++) { // towards the shop keeper, asking
            Phone.hold(Phone.RIGHT, 3);
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        Phone.waitForScreen(36);
    }

    private static int stock() {
        return GameCanvas.itemTable[item][0];
    }

    private static void leave(int screen) {
        for (int i = 0; i < 4 && GameCanvas.screenState == screen; i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.waitForScreen(2);
    }

    @Test
    public void shop1BuyingWithoutTheGoldIsRefused() {
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE); // into the list
        Phone.press(Phone.DOWN); // the second item: the first is the one the hero wears
        item = GameCanvas.itemList[GameCanvas.itemIndex];
        int stock = stock();
        Phone.press(Phone.SOFT_LEFT);
        Phone.frames(3);
        assertEquals("no buy prompt", 36, GameCanvas.screenState);
        assertEquals(stock, stock());
        assertEquals(0, GameCanvas.playerStats[0][21]);
        leave(36);
    }

    @Test
    public void shop2BuyingTakesThePriceAndAddsTheItem() {
        for (int d : new int[] {1, 3, 7, 9, 1, 1, 7}) { // the hidden sequence, then 7: 1000 gold
            Phone.press(Phone.num(d));
        }
        assertEquals(1000, GameCanvas.playerStats[0][21]);
        openTheShop();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals(item, GameCanvas.itemList[GameCanvas.itemIndex]);
        int stock = stock();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(38);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(36);
        assertEquals("the price is taken", 1000 - GameCanvas.itemTable[item][7], GameCanvas.playerStats[0][21]);
        assertEquals("the item is added", stock + 1, stock());
        leave(36);
    }

    /** In the equipment tab's list for the item's slot, confirms the bought item. */
    private static void confirmTheItemInItsSlot() {
        Phone.press(Phone.FIRE); // the slot's list
        for (int i = 0; i < 10 && GameCanvas.itemList[GameCanvas.itemIndex] != item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void shop3TheEquipmentTabWearsTheItemAndTakesItOff() {
        short[] stats = GameCanvas.playerStats[0].clone();
        int slot = GameCanvas.itemTable[item][1];
        int worn = GameCanvas.panels[slot][3];
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(33);
        Phone.press(Phone.UP); // out of the stats
        Phone.press(Phone.RIGHT);
        assertEquals("the equipment tab", 1, GameCanvas.credits);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < slot; i++) {
            Phone.press(Phone.DOWN);
        }
        confirmTheItemInItsSlot();
        assertEquals("worn", item, GameCanvas.panels[slot][3]);
        assertFalse("the stats change with it", Arrays.equals(stats, GameCanvas.playerStats[0]));
        confirmTheItemInItsSlot();
        assertEquals("taken off, the first item is back", worn, GameCanvas.panels[slot][3]);
        assertArrayEquals(stats, GameCanvas.playerStats[0]);
        leave(33);
    }

    @Test
    public void shop4SellingGivesHalfThePriceBack() {
        openTheShop();
        Phone.press(Phone.RIGHT);
        assertEquals("sell mode", 5, GameCanvas.credits);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 10 && GameCanvas.itemList[GameCanvas.itemIndex] != item; i++) {
            Phone.press(Phone.DOWN);
        }
        int gold = GameCanvas.playerStats[0][21], stock = stock();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(37);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(36);
        assertEquals("half the price back", gold + (GameCanvas.itemTable[item][7] >> 1), GameCanvas.playerStats[0][21]);
        assertEquals(stock - 1, stock());
    }
}
