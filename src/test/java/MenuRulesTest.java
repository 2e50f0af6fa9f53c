/*
 * Checks the menu helpers directly on one MIDlet started once for the whole class, so the tests
 * share its state. A test that ends the MIDlet restarts it, and menu navigation returns to menu 0.
 * The record tests write atm and ropt directly through ImageEncoder and MenuOps and read them
 * back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on: key lists, the confirm dialog, the menu stack and the records. */
public class MenuRulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start(null);
    }

    @AfterClass
    public static void end() {
        Phone.stop();
    }

    @Test
    public void keyListsMatchTheirKeys() {
        // 196616 is the list of 3 keys at configTable[8]: fire, '5' and the left soft key.
        assertTrue(GameEngine.containsValue(Phone.FIRE + 50, 196616));
        assertTrue(GameEngine.containsValue(Phone.SOFT_LEFT + 50, 196616));
        assertFalse(GameEngine.containsValue(Phone.SOFT_RIGHT + 50, 196616));
        // A value below 65536 is a single key compared directly, so 43 matches only 43.
        assertTrue(GameEngine.containsValue(43, 43));
        assertFalse(GameEngine.containsValue(44, 43));
        GameScreen.keyHeld[Phone.DOWN + 50] = true;
        try {
            // 131074 is 2 keys at offset 2, which include down. 131072 is 2 keys at offset 0,
            // which do not.
            assertTrue(GameEngine.isKeyHeld(131074));
            assertFalse(GameEngine.isKeyHeld(131072));
        } finally {
            // Clears the set key state even when an assertion fails, so later tests do not see
            // down held.
            GameScreen.keyHeld[Phone.DOWN + 50] = false;
        }
    }

    @Test
    public void confirmShowsTheItemLabelAndFireMeansYes() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(GameScreen.confirmOpen);
        // Message 2 is filled with the chosen item's label in place of %1.
        assertEquals("%1?", GameScreen.messages[2]);
        assertEquals("Exit?", GameScreen.confirmText);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.destroyed());
        // Fire answered yes and ended the MIDlet, so it is launched again for the next tests.
        Phone.restart();
    }

    @Test
    public void menuStackGoesForwardAndBack() {
        Phone.choose("Options");
        assertEquals(1, GameScreen.menuDepth);
        assertEquals(1, Phone.menu());
        Phone.choose("Difficulty");
        assertEquals(2, GameScreen.menuDepth);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Phone.menu());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menu());
        assertEquals(0, GameScreen.menuDepth);
    }

    @Test
    public void progressRecordLayout() throws Exception {
        GameScreen.unlockedLevels = 0x0102;
        GameScreen.lastLevelReached = 3;
        GameScreen.difficulty = 2;
        GameScreen.secondLevelUnlocked = 1;
        GameScreen.gameCompleted = 1;
        // saveState writes 52, the int 0x0102 big-endian, then the last level, difficulty, level 2
        // flag and completed flag. loadSavedProgress reads them back.
        ImageEncoder.saveState();
        assertArrayEquals(new byte[] {52, 0, 0, 1, 2, 3, 2, 1, 1}, Camera.readRecord("atm"));
        GameScreen.unlockedLevels = 0;
        GameScreen.difficulty = 0;
        assertTrue(MenuOps.loadSavedProgress());
        assertEquals(0x0102, GameScreen.unlockedLevels);
        assertEquals(2, GameScreen.difficulty);
    }

    @Test
    public void missingOrForeignProgressRecordIsNotLoaded() throws Exception {
        javax.microedition.rms.RecordStore.deleteRecordStore("atm");
        assertNull(Camera.readRecord("atm"));
        assertFalse(MenuOps.loadSavedProgress());
        // A record starting with 51 instead of 52 is refused and leaves unlockedLevels as it was.
        MenuOps.saveRecord("atm", new byte[] {51, 0, 0, 0, 7, 0, 2, 0, 0});
        GameScreen.unlockedLevels = 1;
        assertFalse(MenuOps.loadSavedProgress());
        assertEquals(1, GameScreen.unlockedLevels);
    }

    @Test
    public void optionsRecordOfWrongLengthIsReset() throws Exception {
        // A two-byte ropt record is replaced by the one-byte default {0}, while a one-byte record
        // is loaded as it is.
        Phone.restart("ropt", new byte[] {1, 1});
        assertArrayEquals(new byte[] {0}, GameScreen.optionsData);
        Phone.restart("ropt", new byte[] {1});
        assertArrayEquals(new byte[] {1}, GameScreen.optionsData);
    }
}
