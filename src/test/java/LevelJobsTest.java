/*
 * Plays whole levels through Phone as a player would, pressing and holding keys and then polling
 * GameScreen's static fields until a condition holds or a timeout ends the wait. Most tests begin
 * with playQuietLevel, which opens a level on Easy and waits until no enemy soldier has hit points
 * left, so movement, orders and level ends can be checked without firefights. Phone.closeHints is
 * called inside many wait conditions so that hint boxes opening during the wait are dismissed with
 * fire. end stops the MIDlet after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Jobs 5-8: replay, playing a level, pause and resume, and the end of a level. */
public class LevelJobsTest {
    /**
     * Destroys the MIDlet and joins its game thread, so a test never inherits a running level.
     */
    @After
    public void end() {
        Phone.stop();
    }

    /**
     * squadIds holds unit indexes in squad order, with -1 for an empty place.
     */
    static Actor member(int i) {
        return GameScreen.units[GameScreen.squadIds[i]];
    }

    /** The first enemy soldier of the level. */
    static Actor enemy() {
        // Scans all 80 units. Type 4 marks an enemy soldier and a slot of 0 or more marks a unit
        // in use. Returns null when the level has no soldier.
        for (int i = 0; i < 80; i++) {
            if (GameScreen.units[i].slot >= 0 && GameScreen.units[i].type == 4) {
                return GameScreen.units[i];
            }
        }
        return null;
    }

    /** Starts level n on Easy, where the squad wins its firefights, and lets it deal with its enemies first. */
    static void playQuietLevel(int n) throws Exception {
        Phone.play(n, 0);
        // The poll passes only when no live type-4 unit remains. A soldier with 0 hit points
        // counts as dealt with, whether or not its slot is freed.
        assertTrue(Phone.waitFor(() -> {
            Phone.closeHints();
            for (int i = 0; i < 80; i++) {
                if (GameScreen.units[i].slot >= 0 && GameScreen.units[i].type == 4 && GameScreen.units[i].hitPoints > 0) {
                    return false;
                }
            }
            return true;
        }, 30000));
        // Closes any hint still open, so the test's first fire press is not spent on a hint box.
        Phone.closeHints();
    }

    @Test
    public void replayStartsTheLastLevelReached() throws Exception {
        Phone.start(null);
        // Bits 3 open levels 1 and 2, and the last level reached is index 1. Replay must start
        // that level.
        Phone.restart("atm", Phone.progress(3, 1, 1, 1, 0));
        Phone.choose("Play");
        Phone.choose("Replay");
        assertTrue(Phone.waitFor(() -> GameScreen.inGame && GameScreen.levelStarted, 10000));
        assertEquals(1, GameScreen.currentLevel);
    }

    @Test
    public void levelShowsMapSquadAndHud() throws Exception {
        // Level 0 on Normal is a 12 by 16 tile map with three squad members of types 0, 1 and 2,
        // each with 100 hit points.
        Phone.play(0, 1);
        assertEquals(12, GameScreen.mapWidth);
        assertEquals(16, GameScreen.mapHeight);
        for (int i = 0; i < 3; i++) {
            assertEquals(i, member(i).type);
            assertEquals(100, member(i).hitPoints);
        }
        // Only three squad places are filled, so the fourth holds -1.
        assertEquals(-1, GameScreen.squadIds[3]);
        // squadBarRise is 16.16 fixed point, so 65536 is 1.0.
        assertTrue(Phone.waitFor(() -> { Phone.closeHints(); return GameScreen.squadBarRise[0] == 65536; }, 10000));
    }

    @Test
    public void keysMoveTheLeaderUntilAWall() throws Exception {
        playQuietLevel(0);
        Actor leader = Phone.leader();
        // Phone.x and Phone.y give tiles times 100, so 125 is 1.25 tiles. The leader stops there,
        // and LevelRulesTest shows resolveWallCollision pushing x to TILE + TILE / 4.
        int y = Phone.y(leader);
        assertTrue(Phone.holdUntil(Phone.LEFT, () -> Phone.x(leader) <= 125, 15000));
        // Holding left another 300 ms must not move the leader past the wall or change its y.
        Phone.hold(Phone.LEFT, 300);
        assertEquals(125, Phone.x(leader));
        assertEquals(y, Phone.y(leader));
        // Key code 51 is the MIDP '3' key. It must move the leader right and up at once, away from
        // the wall.
        assertTrue(Phone.holdUntil(51, () -> Phone.x(leader) > 125 && Phone.y(leader) < y, 4000));
    }

    @Test
    public void orderIsCarriedOutByTheTeammates() throws Exception {
        playQuietLevel(0);
        // The first fire arms a command, down highlights order 0, and a second fire puts up the
        // marker.
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.commandArmed);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameScreen.highlightedOrder);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameScreen.markerActive, 2000));
        int cursor = GameScreen.markerY;
        // Up lowers markerY, so screen up is toward smaller y.
        Phone.hold(Phone.UP, 500);
        assertTrue(GameScreen.markerY < cursor);
        final int targetY = GameScreen.markerY;
        // The third fire issues the order. commandArmed clears and squadOrder becomes 1.
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.commandArmed);
        assertEquals(1, GameScreen.squadOrder);
        // Either teammate coming within one tile (65536) of the marker's y counts as carrying out
        // the order.
        assertTrue(Phone.waitFor(() -> Math.abs(GameScreen.posY[member(1).slot] - targetY) < 65536
                || Math.abs(GameScreen.posY[member(2).slot] - targetY) < 65536, 15000));
    }

    @Test
    public void secondMemberPlacesATargetMarker() throws Exception {
        playQuietLevel(0);
        // The left soft key passes the lead to squad member 1.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(member(1).id, GameScreen.leaderId);
        assertTrue(Phone.waitFor(() -> GameScreen.markerCharge == 6000, 10000));
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.commandArmed);
        assertTrue(GameScreen.markerActive);
        Phone.hold(Phone.UP, 400);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.markerPlaced);
        assertFalse(GameScreen.commandArmed);
        // Placing the marker copies its y into orderTargetY.
        assertEquals(GameScreen.markerY, GameScreen.orderTargetY);
    }

    @Test
    public void overviewDropsUpToThreeShells() throws Exception {
        playQuietLevel(0);
        // Each left soft press moves the lead on. Within three presses the view reaches overview
        // mode, where no unit leads and leaderId is -1.
        for (int i = 0; i < 3 && !GameScreen.overviewMode; i++) {
            Phone.press(Phone.SOFT_LEFT);
        }
        assertTrue(GameScreen.overviewMode);
        assertEquals(-1, GameScreen.leaderId);
        Phone.hold(Phone.UP, 400);
        // Each fire waits until shellInFlight clears. shellCount goes from 3 down to 2, 1 and then
        // 0.
        for (int shells = 2; shells >= 0; shells--) {
            assertTrue(Phone.waitFor(() -> !GameScreen.shellInFlight, 15000));
            Phone.press(Phone.FIRE);
            assertEquals(shells, GameScreen.shellCount);
        }
        assertTrue(Phone.waitFor(() -> !GameScreen.shellInFlight, 15000));
        // A fourth fire with no shells left keeps the count at 0.
        Phone.press(Phone.FIRE);
        assertEquals(0, GameScreen.shellCount);
    }

    @Test
    public void hintSlidesInAndFireClosesIt() throws Exception {
        Phone.play(0, 1);
        // The first hint of level 0 shows message 80.
        assertTrue(Phone.waitFor(() -> GameScreen.hintOpen, 15000));
        assertEquals(GameScreen.messages[80], GameScreen.hintText);
        // Fire is only pressed once hintState reads 2, as Phone.closeHints also does.
        assertTrue(Phone.waitFor(() -> GameScreen.hintState == 2, 2000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> !GameScreen.hintOpen, 2000));
    }

    @Test
    public void hatchTakesTheLeaderToItsPair() throws Exception {
        Phone.play(2, 1);
        Actor leader = Phone.leader();
        // Walking left on level 2 reaches a hatch. The leader's state becomes 4 while it passes
        // through.
        assertTrue(Phone.holdUntil(Phone.LEFT, () -> Phone.leader().state == 4, 15000));
        assertTrue(Phone.waitFor(() -> Phone.y(leader) < 500, 3000));
        // The leader comes out above y 5 tiles at x 10.5 tiles, give or take 0.02 tiles.
        assertEquals(1050, Phone.x(leader), 2);
    }

    @Test
    public void enemySeesChasesShootsAndDies() throws Exception {
        Phone.play(0, 1);
        final Actor enemy = enemy();
        final int y = Phone.y(enemy);
        // A targetSlot of 0 or more shows that the enemy has picked a target, and a change in its
        // y shows that it moves toward that target.
        assertTrue(Phone.waitFor(() -> enemy.targetSlot >= 0, 10000));
        assertTrue(Phone.waitFor(() -> Phone.y(enemy) != y, 10000));
        assertTrue(Phone.waitFor(() -> {
            Phone.closeHints();
            // projectiles holds 32 records of 10 ints. Field 0 is -1 for an unused record, and
            // field 1 is compared with the enemy's slot to find its shots.
            for (int rec = 0; rec < 320; rec += 10) {
                if (GameScreen.projectiles[rec] != -1 && GameScreen.projectiles[rec + 1] == enemy.slot) {
                    return true;
                }
            }
            return false;
        }, 15000));
        // State 11 comes after the enemy's death, and its hit points must then be exactly 0.
        assertTrue(Phone.waitFor(() -> { Phone.closeHints(); return enemy.state == 11; }, 20000));
        assertEquals(0, enemy.hitPoints);
    }

    @Test
    public void pauseResumesWhereTheLevelWas() throws Exception {
        playQuietLevel(0);
        int x = Phone.x(Phone.leader());
        // The right soft key pauses the level into menu 2, whose first four cells are the pause
        // entries.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameScreen.inGame);
        assertEquals(2, Phone.menu());
        assertEquals(Arrays.asList("Resume", "Options", "Help", "Quit level"), Phone.labels().subList(0, 4));
        Phone.choose("Resume");
        assertTrue(Phone.waitFor(() -> GameScreen.inGame, 3000));
        // Resume must bring the leader back at the same x.
        assertEquals(x, Phone.x(Phone.leader()));
        // pauseApp also leaves the game. After startApp and the canvas showing again, the level
        // waits in menu 2 rather than resuming play.
        GameScreen.midlet.pauseApp();
        assertFalse(GameScreen.inGame);
        GameScreen.midlet.startApp();
        Phone.waitFor(() -> !GameScreen.isHidden, 2000);
        Phone.settle();
        assertEquals(2, Phone.menu());
    }

    @Test
    public void leftSoftKeyCancelsAnArmedOrder() throws Exception {
        playQuietLevel(0);
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.commandArmed);
        // While an order is armed, the left soft key cancels it instead of changing leaders, so
        // member 0 keeps the lead.
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(GameScreen.commandArmed);
        assertEquals(member(0).id, GameScreen.leaderId);
    }

    @Test
    public void quitLevelEndsItAndReturnsToTheMenus() throws Exception {
        playQuietLevel(0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose("Quit level");
        // Confirming with fire ends the level in menu 22, the same screen a lost level leads to.
        // Its right soft key goes back to main menu 0.
        assertEquals("Quit level?", GameScreen.confirmText);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> { Phone.closeHints(); return !GameScreen.inGame && Phone.menu() == 22; }, 15000));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void reachingTheGoalUnlocksSavesAndLeadsOn() throws Exception {
        playQuietLevel(0);
        // The goal of level 0 lies up from where the squad starts.
        assertTrue(Phone.holdUntil(Phone.UP, () -> GameScreen.levelEnded, 15000));
        assertTrue(Phone.waitFor(() -> GameScreen.keepLevel, 2000));
        assertEquals("Mission", GameScreen.messages[44]);
        assertTrue(Phone.waitFor(() -> {
            Phone.closeHints();
            return GameScreen.currentLevel == 1 && GameScreen.inGame && GameScreen.levelStarted;
        }, 20000));
        // Byte 4 of atm is the low byte of the unlocked-level int, now 3 (levels 1 and 2). Byte 5
        // is the last level reached, now index 1.
        byte[] atm = Camera.readRecord("atm");
        assertEquals(3, atm[4]);
        assertEquals(1, atm[5]);
    }

    @Test
    public void winningTheSixthLevelCompletesTheGame() throws Exception {
        playQuietLevel(5);
        assertTrue(Phone.holdUntil(Phone.UP, () -> GameScreen.levelEnded, 15000));
        assertTrue(Phone.waitFor(() -> { Phone.closeHints(); return !GameScreen.inGame && Phone.menu() == 0; }, 20000));
        // Byte 8 of atm is the completed flag. Once it is set, the main menu offers Play and no
        // longer New game.
        assertEquals(1, Camera.readRecord("atm")[8]);
        assertTrue(Phone.labels().contains("Play"));
        assertFalse(Phone.labels().contains("New game"));
    }

    @Test
    public void squadStandingInTheSoldiersFireIsLost() throws Exception {
        // Level 6 on Hard, with the squad left where it starts, until all three members reach 0
        // hit points.
        Phone.play(5, 2);
        assertTrue(Phone.waitFor(() -> GameScreen.levelLost, 20000));
        for (int i = 0; i < 3; i++) {
            assertEquals(0, member(i).hitPoints);
        }
        assertTrue(Phone.waitFor(() -> !GameScreen.inGame && Phone.menu() == 22, 15000));
        // The loss dialog carries message 69, and Replay starts level index 5 again.
        assertTrue(GameScreen.dialogText.contains(GameScreen.messages[69]));
        Phone.choose("Replay");
        assertTrue(Phone.waitFor(() -> GameScreen.inGame && GameScreen.levelStarted, 10000));
        assertEquals(5, GameScreen.currentLevel);
    }
}
