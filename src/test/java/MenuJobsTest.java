/*
 * Drives the menus with key presses through Phone and checks both what the screen shows and what
 * ends up in the record stores "atm" and "ropt". Saved progress is set by restarting the MIDlet
 * with an atm record built by Phone.progress. Phone.restart between steps checks that saved
 * choices come back after a new launch. A menu is identified by the number on top of
 * GameScreen.menuStack, and a cell by its text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs 2-4 and 9-12 of the menus, driven by keys. */
public class MenuJobsTest {
    @After
    public void end() {
        Phone.stop();
    }

    @Test
    public void playEntryFollowsSavedProgress() throws Exception {
        Phone.start(null);
        // With empty stores the main menu offers New game. Once progress is saved, Play takes its
        // place.
        assertTrue(Phone.labels().contains("New game"));
        Phone.restart("atm", Phone.progress(3, 1, 1, 1, 0));
        assertFalse(Phone.labels().contains("New game"));
        Phone.choose("Play");
        // Play on that progress opens menu 14, focused on Replay. With 63 (all six level bits),
        // last level 5 and the completed flag, it opens menu 12 instead.
        assertEquals(14, Phone.menu());
        assertEquals("Replay", Phone.focused());
        Phone.restart("atm", Phone.progress(63, 5, 1, 1, 1));
        Phone.choose("Play");
        assertEquals(12, Phone.menu());
    }

    @Test
    public void difficultyIsSavedAndKeptAfterRestart() throws Exception {
        Phone.start(null);
        Phone.choose("New game");
        // New game asks for difficulty in menu 6, focused on Normal. Choosing Hard moves to the
        // level list, menu 15, and writes 2 to byte 6 of atm.
        assertEquals(6, Phone.menu());
        assertEquals("Normal", Phone.focused());
        Phone.choose("Hard");
        assertEquals(15, Phone.menu());
        assertEquals(2, Camera.readRecord("atm")[6]);
        Phone.restart();
        // After a restart the difficulty is read back from atm, and the options' difficulty list
        // focuses it.
        assertEquals(2, GameScreen.difficulty);
        Phone.choose("Options");
        Phone.choose("Difficulty");
        assertEquals("Hard", Phone.focused());
    }

    @Test
    public void lockedLevelsAreGreyAndOnlyOpenOnesStart() throws Exception {
        Phone.start(null);
        Phone.choose("New game");
        Phone.choose("Normal");
        assertEquals(java.util.Arrays.asList("1.Harbor", "2.Bridge", "3.Forest", "4.Bunker", "5.Village", "6.Base"),
                Phone.labels().subList(0, 6));
        Phone.press(Phone.DOWN);
        assertEquals("2.Bridge", Phone.focused());
        // The cell for level 2 has bit 0 of params[2] clear, and fire on it stays in menu 15
        // without starting a game.
        assertEquals(0, GameScreen.screenObjects[ImageEncoder.findSlot(GameScreen.selectedId)].params[2] & 1);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.inGame);
        assertEquals(15, Phone.menu());
        // Moving back up to level 1 and firing starts level index 0.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> GameScreen.inGame && GameScreen.levelStarted, 5000));
        assertEquals(0, GameScreen.currentLevel);
    }

    @Test
    public void optionToggleShowsAndIsKeptAfterRestart() throws Exception {
        Phone.start(null);
        Phone.choose("Options");
        assertEquals("Sound", Phone.focused());
        // The Sound cell has params[0] 9 and shows optionsData[0]. Fire toggles it from 0 to 1 and
        // saves it at once as the one-byte ropt record.
        assertEquals(9, GameScreen.screenObjects[ImageEncoder.findSlot(GameScreen.selectedId)].params[0]);
        assertEquals(0, GameScreen.optionsData[0]);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameScreen.optionsData[0]);
        assertArrayEquals(new byte[] {1}, Camera.readRecord("ropt"));
        Phone.restart();
        assertEquals(1, GameScreen.optionsData[0]);
    }

    @Test
    public void resetProgressAsksFirst() throws Exception {
        Phone.start(null);
        Phone.restart("atm", Phone.progress(3, 1, 2, 1, 0));
        Phone.choose("Options");
        Phone.choose("Reset progress");
        // The reset goes through the confirm dialog with message 25. The right soft key answers no
        // and leaves atm as it was.
        assertTrue(GameScreen.confirmOpen);
        assertEquals("Erase all progress?", GameScreen.messages[25]);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameScreen.confirmOpen);
        assertArrayEquals(Phone.progress(3, 1, 2, 1, 0), Camera.readRecord("atm"));
        Phone.choose("Reset progress");
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.confirmOpen);
        // Fire answers yes and writes the default record: level 1 open, last level -1, difficulty
        // 1, both flags 0.
        assertArrayEquals(Phone.progress(1, -1, 1, 0, 0), Camera.readRecord("atm"));
    }

    @Test
    public void textScreenOpensScrollsAndCloses() throws Exception {
        Phone.start(null);
        Phone.choose("Help");
        assertEquals(3, Phone.menu());
        // Help opens text screen 3 showing message 49. Down scrolls away from 0 and up returns to
        // it over several frames, so the test polls.
        assertTrue(GameScreen.dialogText.contains(GameScreen.messages[49]));
        Phone.press(Phone.DOWN);
        assertTrue(Phone.waitFor(() -> GameScreen.scrollPosition > 0, 2000));
        Phone.press(Phone.UP);
        assertTrue(Phone.waitFor(() -> GameScreen.scrollPosition == 0, 2000));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void moreGamesShowsOnlyWithItsUrlAndOpensIt() throws Exception {
        Phone.start(null);
        assertFalse(Phone.labels().contains("More games"));
        Phone.stop();
        Phone.start(Phone.GMG_URL);
        // With the JAD property X-Mrg-GMG-URL set, More games becomes the second cell. Choosing it
        // passes the URL to platformRequest and then ends the MIDlet.
        assertEquals("More games", Phone.labels().get(1));
        Phone.choose("More games");
        assertEquals(java.util.Arrays.asList(Phone.GMG_URL), Phone.requests.subList(0, 1));
        assertTrue(Phone.destroyed());
    }

    @Test
    public void exitAsksAndNoReturnsToTheMenu() throws Exception {
        Phone.start(null);
        // On the main menu the right soft key asks "Exit?". In that dialog the right soft key
        // answers no, while choosing Exit and pressing the left soft key ends the MIDlet.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(GameScreen.confirmOpen);
        assertEquals("Exit?", GameScreen.confirmText);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameScreen.confirmOpen);
        assertEquals(0, Phone.menu());
        assertFalse(Phone.destroyed());
        Phone.choose("Exit");
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.destroyed());
    }
}
