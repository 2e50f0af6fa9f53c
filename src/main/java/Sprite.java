/**
 * A node of the screen-object tree (GameScreen.screenObjects, 250 nodes). GameEngine.allocObject sets
 * every field when a node is taken from the free stack.
 */
public class Sprite {
    /**
     * Not the index in screenObjects. ImageEncoder.findSlot maps an id to its slot and gives -1
     * once the node is removed.
     */
    public int id;
    public int parent;
    public int[] children;
    public int childCount;
    public int rank;
    public int flags;
    public int x;
    public int y;
    public int width;
    public int height;
    public String name;
    /**
     * Removed nodes stay in the array with this set, so walks over screenObjects must skip them.
     */
    public boolean removed;
    public int[] props;
    public int[] params;
    public int paramCount;
    public int mask;
    public int[] timestamps;
    public int state;
    public int deadline;
    public int motionFlags;
    public int weight;
    public Object extraData;
    public int dataCount;
    public Object cache;
    public boolean locked;
}
