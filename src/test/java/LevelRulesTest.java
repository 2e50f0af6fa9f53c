/*
 * Calls the game's rule methods directly and checks their results against worked fixed-point
 * numbers. pausedLevel opens level 0 on Normal, closes hints and pauses with the right soft key,
 * so inGame is false while a test writes unit positions and calls the rules. Coordinates are 16.16
 * fixed point, one tile being TILE. The last three tests stop the MIDlet first and work only on
 * the static state it left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the level jobs rest on; the level is paused (menu 2) while the rules are called. */
public class LevelRulesTest {
    static final int TILE = 65536;

    @Before
    public void pausedLevel() throws Exception {
        Phone.play(0, 1);
        Phone.closeHints();
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameScreen.inGame);
    }

    @After
    public void end() {
        Phone.stop();
    }

    static Actor typed(int type) {
        for (int i = 0; i < 80; i++) {
            if (GameScreen.units[i].slot >= 0 && GameScreen.units[i].type == type) {
                return GameScreen.units[i];
            }
        }
        return null;
    }

    /**
     * Writes previous and current positions alike, so a later change to posX or posY alone is the
     * only movement a rule sees.
     */
    static void place(Actor a, int x, int y) {
        GameScreen.prevX[a.slot] = GameScreen.posX[a.slot] = x;
        GameScreen.prevY[a.slot] = GameScreen.posY[a.slot] = y;
    }

    @Test
    public void wallsStopMovementAndFloorDoesNot() {
        Actor leader = Phone.leader();
        // Column 0 at row 5 holds tile value 0x0300, while column 5 at row 5 is floor, 0.
        assertEquals(0x0300, SpriteOps.getTileAt(TILE / 2, 5 * TILE));
        assertEquals(0, SpriteOps.getTileAt(5 * TILE, 5 * TILE));
        place(leader, 2 * TILE, 8 * TILE);
        // Stepping from x 2 tiles to 1 tile less 1000 makes resolveWallCollision return true and
        // push x back to 1.25 tiles.
        GameScreen.posX[leader.slot] = TILE - 1000;
        assertTrue(SpriteOps.resolveWallCollision(leader));
        assertEquals(TILE + TILE / 4, GameScreen.posX[leader.slot]);
        place(leader, 2 * TILE, 8 * TILE);
        // Moving down over floor to 9 tiles plus 100 reports no collision and keeps y as written.
        GameScreen.posY[leader.slot] = 9 * TILE + 100;
        assertFalse(SpriteOps.resolveWallCollision(leader));
        assertEquals(9 * TILE + 100, GameScreen.posY[leader.slot]);
    }

    @Test
    public void damageKillsAtZeroAndSparesTheInvulnerable() {
        Actor soldier = typed(4);
        soldier.hitPoints = 50;
        // 50 - 20 leaves 30, so the soldier is not dead. 30 - 40 ends at 0 rather than -10,
        // returns true and sets state 10.
        assertFalse(Camera.takeDamage(soldier, 20, 0, -1));
        assertEquals(30, soldier.hitPoints);
        assertTrue(Camera.takeDamage(soldier, 40, 0, -1));
        assertEquals(0, soldier.hitPoints);
        assertEquals(10, soldier.state);
        // A unit at 4095 hit points is left unchanged and reported as not killed.
        soldier.hitPoints = 4095;
        assertFalse(Camera.takeDamage(soldier, 40, 0, -1));
        assertEquals(4095, soldier.hitPoints);
    }

    @Test
    public void zonesTriggerGoalForTheLeaderOnlyAndHintsOnce() {
        Actor follower = GameScreen.units[GameScreen.squadIds[1]];
        // A follower at (5, 2) is in zone 0, the goal, yet the level does not end. At (3, 8) it is
        // in no zone, -1.
        place(follower, 5 * TILE, 2 * TILE);
        MenuOps.handleZoneEntry(follower);
        assertEquals(0, follower.zone);
        assertFalse(GameScreen.levelEnded);
        place(follower, 3 * TILE, 8 * TILE);
        MenuOps.handleZoneEntry(follower);
        assertEquals(-1, follower.zone);
        Actor leader = Phone.leader();
        // The leader at (5, 12.5) opens the hint with message 80, and zoneInfo[4] becomes -1 so
        // that zone does not fire again.
        place(leader, 5 * TILE, 12 * TILE + TILE / 2);
        GameScreen.hintOpen = false;
        MenuOps.handleZoneEntry(leader);
        assertTrue(GameScreen.hintOpen);
        assertEquals(GameScreen.messages[80], GameScreen.hintText);
        assertEquals(-1, GameScreen.zoneInfo[4]);
        place(leader, 5 * TILE, 2 * TILE);
        // Only the leader standing in zone 0 ends the level.
        MenuOps.handleZoneEntry(leader);
        assertTrue(GameScreen.levelEnded);
    }

    @Test
    public void anItemWaitsWhileAllUnitSlotsAreTaken() {
        Actor soldier = typed(4);
        int item = 0;
        // Finds the objectStates entry that produced the soldier. Negative entries are not unit
        // indexes, so they are skipped.
        while (GameScreen.objectStates[item] < 0 || GameScreen.units[GameScreen.objectStates[item]] != soldier) {
            item++;
        }
        // A negative short marks the entry as not yet spawned.
        GameScreen.objectStates[item] = (short) 0x8032;
        short[] slots = new short[80];
        // Slot 0 on every unit leaves no free unit, so spawnObjects must leave the entry
        // unchanged.
        for (int i = 0; i < 80; i++) {
            slots[i] = GameScreen.units[i].slot;
            GameScreen.units[i].slot = 0;
        }
        MenuOps.spawnObjects(item, item, 65535, false);
        assertEquals((short) 0x8032, GameScreen.objectStates[item]);
        for (int i = 0; i < 80; i++) {
            GameScreen.units[i].slot = slots[i];
        }
        // With the slots restored, the same call spawns the item, the entry becomes a unit index,
        // and that unit has 50 hit points.
        MenuOps.spawnObjects(item, item, 65535, false);
        assertEquals(50, GameScreen.units[GameScreen.objectStates[item]].hitPoints);
    }

    @Test
    public void removingARootSpriteFreesItsSlot() {
        Phone.stop();
        Sprite root = GameEngine.allocObject(0, -1);
        int count = GameScreen.actorCount;
        // Removing the node taken by allocObject lowers actorCount by one, and findSlot then
        // returns -1 for its id.
        ImageEncoder.removeItem(root.id, false);
        assertEquals(count - 1, GameScreen.actorCount);
        assertEquals(-1, ImageEncoder.findSlot(root.id));
    }

    @Test
    public void levelEndWaitsTwoAndAHalfSeconds() {
        Phone.stop();
        // The first call is at 1000 ms with levelEndStart 0. The result turns true only at 3500,
        // 2500 ms after that first call. It then sets deferredScreen 22 and clears levelEndStart.
        GameScreen.levelEndStart = 0;
        GameScreen.currentTime = 1000;
        assertFalse(GameEngine.updateLevelEnd(false));
        GameScreen.currentTime = 3499;
        assertFalse(GameEngine.updateLevelEnd(false));
        GameScreen.currentTime = 3500;
        assertTrue(GameEngine.updateLevelEnd(false));
        assertEquals(22, GameScreen.deferredScreen);
        assertEquals(0, GameScreen.levelEndStart);
    }

    @Test
    public void checksumIsCrc32AndSpritesAreBuiltAsPng() {
        Phone.stop();
        GameScreen.pngWritePos = 0;
        // An empty IEND chunk at pngWritePos 0 takes 4 length bytes and 4 type bytes, then its
        // CRC-32 in bytes 8 to 11, 0xAE426082 by the PNG standard.
        GameEngine.writePngChunk("IEND".getBytes(), 0);
        byte[] b = GameScreen.decodeBuffer;
        assertEquals(0xAE426082, (b[8] & 0xff) << 24 | (b[9] & 0xff) << 16 | (b[10] & 0xff) << 8 | (b[11] & 0xff));
        // sprites[0] is an 8 by 12 image decoded from the built PNG. Pixels are compared with
        // alpha masked off.
        Image box = GameScreen.sprites[0];
        assertEquals(8, box.getWidth());
        assertEquals(12, box.getHeight());
        int[] px = new int[2];
        box.getRGB(px, 0, 2, 0, 0, 2, 1);
        assertEquals(0x102010, px[0] & 0xffffff);
        box.getRGB(px, 0, 1, 1, 1, 1, 1);
        assertEquals(0x31A242, px[0] & 0xffffff);
        assertEquals(12, GameScreen.sprites[1].getWidth());
        assertEquals(8, GameScreen.sprites[1].getHeight());
    }
}
