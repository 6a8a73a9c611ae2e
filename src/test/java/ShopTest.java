import static org.junit.Assert.*;

import org.junit.Test;

/** J11: at the shop keeper the shop list opens; buying takes the price and adds the item, selling gives gold back. */
public class ShopTest {
    @Test
    public void buyAndSellAtTheShopKeeper() {
        Phone.toMainMenu();
        Phone.newHero();
        for (int d : new int[] {1, 3, 7, 9, 1, 1, 7}) { // the hidden sequence, then 7: 1000 gold
            Phone.press(Phone.num(d));
        }
        assertEquals(1000, GameCanvas.playerStats[0][21]);
        Phone.hold(Phone.DOWN, 20);
        Phone.hold(Phone.RIGHT, 50);
        Phone.hold(Phone.UP, 20);
        for (int i = 0; i < 20 && GameCanvas.screenState != 36; i++) { // towards the shop keeper, asking
            Phone.hold(Phone.RIGHT, 3);
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        Phone.waitForScreen(36);
        assertEquals("buy mode", 4, GameCanvas.credits);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        int item = GameCanvas.itemList[GameCanvas.itemIndex];
        int stock = GameCanvas.itemTable[item][0];
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(38);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(36);
        assertEquals("the price is taken", 1000 - GameCanvas.itemTable[item][7], GameCanvas.playerStats[0][21]);
        assertEquals("the item is added", stock + 1, GameCanvas.itemTable[item][0]);

        Phone.press(Phone.SOFT_RIGHT); // back to the buy/sell row
        Phone.press(Phone.RIGHT);
        assertEquals("sell mode", 5, GameCanvas.credits);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 10 && GameCanvas.itemList[GameCanvas.itemIndex] != item; i++) {
            Phone.press(Phone.DOWN);
        }
        int gold = GameCanvas.playerStats[0][21];
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(37);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(36);
        assertEquals("half the price back", gold + (GameCanvas.itemTable[item][7] >> 1), GameCanvas.playerStats[0][21]);
        assertEquals(stock, GameCanvas.itemTable[item][0]);
    }
}
