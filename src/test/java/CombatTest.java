import static org.junit.Assert.*;

import org.junit.Test;

/** J7: the hero and the Soldier fight; the kill gives experience and, at the threshold, a level; HP comes back over time. */
public class CombatTest {
    @Test
    public void theHeroKillsTheSoldierTakesHitsLevelsUpAndRegenerates() {
        Phone.toMainMenu();
        Phone.newHero();
        int maxHp = GameCanvas.playerStats[0][8];
        final MapObject soldier = Phone.toSoldier();
        Phone.hold(Phone.RIGHT, 1); // face it
        for (int i = 0; i < 12 && soldier.state != -2; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(3);
        }
        assertEquals("the Soldier is dead", -2, soldier.state);
        assertTrue("its hits hurt the hero", GameCanvas.player.health < maxHp);
        assertEquals("the kill's experience reached the threshold: level 2", 2, GameCanvas.playerStats[0][2]);
        assertTrue("experience rose", GameCanvas.playerStats[0][10] > 0);
        assertTrue("max HP from the new level", GameCanvas.playerStats[0][8] > maxHp);
        final int hp = GameCanvas.player.health;
        Phone.waitUntil("HP regeneration", new Phone.Condition() { public boolean holds() { return GameCanvas.player.health > hp; } });
    }
}
