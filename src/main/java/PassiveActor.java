/**
 * An actor that keeps still while the game runs action 23: GameCanvas.updateActors leaves
 * instances of this class out of that tick.
 */
public class PassiveActor extends MapObject {
}
