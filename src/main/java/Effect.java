/**
 * A key binding of a screen node (GameScreen.keyBindings, 25 of them): the key fires the action on
 * node targetId once the clock has passed queuedTime.
 */
public class Effect {
    public int keyCode;
    /**
     * An id, not a slot. ImageEncoder.findSlot turns ids into slots.
     */
    public int targetId;
    public int action;
    public int queuedTime;
}
