/**
 * A pending row of the effect-event table: GameCanvas.processEventQueue copies the fields, in
 * this order, into one row of effects.
 */
public final class GameEvent {
    public int type;
    public int ownerId;
    public int value;
    public int x;
    public int y;
    public int extra;
    public int timer;
}
