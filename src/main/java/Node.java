/**
 * A path walker (GameScreen.pathWalkers, 8 of them) that leads a unit through its waypoints.
 */
public class Node {
    public int owner;
    public short index;
    public int state;
    public int ticks;
    public int waypointIndex;
    public int[] waypoints;
    public int targetX;
    public int targetY;
    public int targetZ;
    public int destX;
    public int destY;
    public int lineCheck;
    public boolean suspended;
    public boolean flipped;
}
