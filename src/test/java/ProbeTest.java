import org.junit.Test;

public class ProbeTest {
    @Test
    public void walk() {
        Phone.start();
        String[] steps = System.getProperty("steps", "").split(",");
        for (int i = 0; i < 40; i++) { Phone.frames(1); }
        System.out.println("STATE " + GameCanvas.screenState);
        for (String s : steps) {
            if (s.isEmpty()) continue;
            int k = Integer.parseInt(s.substring(1));
            if (s.charAt(0) == 'k') Phone.press(k);
            else Phone.frames(k);
            if (false) System.out.println("player=" + GameCanvas.player + " count=" + GameCanvas.entityCount + " focus=" + GameCanvas.focus + (GameCanvas.player != null ? " kind=" + GameCanvas.player.kind + " id=" + GameCanvas.player.instanceId + " state=" + GameCanvas.player.state + " hp=" + GameCanvas.player.health : ""));
            if (false) for (int j = 0; j < GameCanvas.clickableList.size(); j++) { MapObject o = (MapObject) GameCanvas.clickableList.elementAt(j); System.out.println("  click kind=" + o.kind + " id=" + o.instanceId + " bounds=" + o.bounds + " flags=" + Integer.toHexString(o.flags) + " sprite=" + o.sprite + " cls=" + o.getClass()); }
            System.out.println("after " + s + " STATE " + GameCanvas.screenState + " sub " + GameCanvas.subState + " load " + GameCanvas.loadProgress + " gem " + GameCanvas.gemCount + " ac " + GameCanvas.actionCount + " menu " + java.util.Arrays.toString(GameCanvas.activeMenuItems) + " mode " + Phone.field("defaultMode") + " hasIntro " + GameCanvas.hasIntro + " names " + java.util.Arrays.toString(GameCanvas.playerNames) + " slot " + GameCanvas.debugFlag + " pi " + GameCanvas.playerIndex + " cls " + Phone.field("chosenClass") + " cur[" + Phone.field("currentChar") + "]");
        }
    }
}
