/**
 * A key binding of a screen node (GameScreen.keyBindings, 25 of them): the key fires the action on
 * node targetId once the clock has passed minHealth.
 */
public class Effect {
    public int keyCode;
    public int targetId;
    public int action;
    public int minHealth;
}
