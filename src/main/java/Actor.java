/**
 * A unit of the level (GameScreen.units, 80 of them): squad members, enemies, props and pickups.
 * Its position is kept in GameScreen.posX/posY/posZ[slot].
 */
public class Actor {
    /**
     * Position in GameScreen.units; squad members are reached through GameScreen.squadIds.
     */
    public short id;
    /**
     * Index into GameScreen.posX/posY and prevX/prevY. The tests treat a unit as in use only while
     * slot is 0 or more.
     */
    public short slot;
    /**
     * In the tests, squad members have types 0 to 2 in squad order and enemy soldiers have type 4.
     */
    public byte type;
    public int subtype;
    public int subKind;
    public int flags;
    public int state;
    public int stateTime;
    /**
     * Squad members start a level with 100. Camera.takeDamage leaves a unit at 4095 unchanged, and
     * sets state 10 when damage brings hit points to 0.
     */
    public int hitPoints;
    public int spawnIndex;
    /**
     * An enemy sets this to 0 or more once it has picked a target.
     */
    public int targetSlot;
    public int pathWalkerIndex;
    public int bumpedSlot;
    public boolean blockedVertically;
    public boolean slideForward;
    public int pushCount;
    public int moveDir;
    public int floorZ;
    public int goalAngle;
    public int heading;
    public int aimAngle;
    public int facing;
    public int aiMode;
    public int shotCountdown;
    public int fireTimer;
    public int pace;
    public int phase;
    public int auxState;
    public int auxIndex;
    public int variant;
    /**
     * MenuOps.handleZoneEntry sets 0 while the unit stands in the goal zone and -1 when it is in
     * no zone.
     */
    public int zone;
    public int animFrame;
    public int animPhase;
    public int prevFrame;
    public int nextFrame;
    public int actionId;
    public int actionStep;
    public int firePoseTime;
    public int cooldown;
    public boolean reversed;
    public int frameIndex;
    public int poseFrame;
    public int vz;
    public int dx;
    public int dy;
    public boolean stuck;
    public int anchorX;
    public int subTimer;
    public int delay;
    public int pathTick;
    public int moveCount;
    public int moveTotal;
    public int restTicks;
}
