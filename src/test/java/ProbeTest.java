import org.junit.Test;

public class ProbeTest {
    static void p(String s) {
        System.out.println("PROBE " + s + " st=" + GameCanvas.screenState + " sub=" + GameCanvas.subState + " ac=" + GameCanvas.actionCount + " sc=" + GameCanvas.scrollCount
            + (GameCanvas.player != null ? " x=" + GameCanvas.player.xPos + " y=" + GameCanvas.player.yPos + " hp=" + GameCanvas.player.health + " st=" + GameCanvas.player.state : "")
            + " lvl=" + (GameCanvas.levelData != null ? GameCanvas.levelData[GameCanvas.playerIndex][8] + " saved=" + GameCanvas.levelData[GameCanvas.playerIndex][5] : "") + " names=" + java.util.Arrays.toString(GameCanvas.playerNames)
            + " stats=" + GameCanvas.playerStats[0][2] + "/" + GameCanvas.playerStats[0][3] + "/" + GameCanvas.playerStats[0][10] + "/" + GameCanvas.playerStats[0][21] + " cam=" + GameCanvas.buffTimer + "," + GameCanvas.shieldAmount);
    }
    @Test
    public void walk() {
        Phone.toMainMenu();
        Phone.newHero();
        p("play");
        String[] steps = System.getProperty("steps", "").split(",");
        for (String s : steps) {
            if (s.isEmpty()) continue;
            int k = Integer.parseInt(s.substring(1));
            if (s.charAt(0) == 'k') Phone.press(k);
            else if (s.charAt(0) == 'h') { Phone.hold(k, 10); }
            else Phone.frames(k);
            p(s);
        }
    }
}
