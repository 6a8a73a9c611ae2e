import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The hero and the Soldier fight; the kill gives experience and, at the threshold, a level;
 * HP comes back over time, and a potion from the items restores it. With it the HUD: its HP and
 * MP bars follow the hero.
 */
public class CombatTest {
    /** The length, 0 to 30 pixels, the HUD gives bar 3 (HP) or 4 (MP). */
    private static int hudBar(int bar) throws Exception {
        java.lang.reflect.Method value = GameCanvas.class.getDeclaredMethod("getDataValue", int.class, int.class, int.class);
        value.setAccessible(true);
        return ((Short) value.invoke(null, 23, bar, 7)).intValue();
    }

    @Test
    public void theHeroKillsTheSoldierTakesHitsLevelsUpAndRegenerates() throws Exception {
        Phone.toMainMenu();
        Phone.newHero();
        assertEquals("full HP bar", 30, hudBar(3));
        assertEquals("full MP bar", 30, hudBar(4));
        int maxHp = GameCanvas.playerStats[0][8];
        final MapObject soldier = Phone.toSoldier();
        Phone.hold(Phone.RIGHT, 1); // face it
        for (int i = 0; i < 12 && soldier.state != -2; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(3);
        }
        assertEquals("the Soldier is dead", -2, soldier.state);
        assertTrue("its hits hurt the hero", GameCanvas.player.health < maxHp);
        assertEquals("the HUD shows it", GameCanvas.player.health * 30 / GameCanvas.playerStats[0][8], hudBar(3));
        assertEquals("the kill's experience reached the threshold: level 2", 2, GameCanvas.playerStats[0][2]);
        assertTrue("experience rose", GameCanvas.playerStats[0][10] > 0);
        assertTrue("max HP from the new level", GameCanvas.playerStats[0][8] > maxHp);
        final int hp = GameCanvas.player.health;
        Phone.waitUntil("HP regeneration", new Phone.Condition() { public boolean holds() { return GameCanvas.player.health > hp; } });

        Phone.waitUntil("the level-up pose to end", new Phone.Condition() { public boolean holds() { return GameCanvas.player.state == 0; } });
        int potions = GameCanvas.getStock(GameCanvas.potionItem), before = GameCanvas.player.health;
        Phone.press(35); // '#' drinks a potion
        assertEquals("a potion is used", potions - 1, GameCanvas.getStock(GameCanvas.potionItem));
        assertTrue("it restores HP", GameCanvas.player.health >= Math.min(before + GameCanvas.playerStats[0][8] / 2, GameCanvas.playerStats[0][8]));
    }
}
