/*
 * Starts the phone with a null argument and checks the resulting main menu, title message, labels
 * and focus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 1: loading, splash and the main menu. */
public class StartTest {
    @After
    public void end() {
        // Pairs each test's start with a stop.
        Phone.stop();
    }

    @Test
    public void startShowsMainMenuWithTitleAndEntries() throws Exception {
        Phone.start(null);
        assertEquals(0, Phone.menu());
        assertEquals("SQUAD", GameScreen.messages[21]);
        // Order matters: eight menu entries, then Select and Exit.
        assertEquals(java.util.Arrays.asList("New game", "Options", "Help", "Tips", "Story", "About", "Credits", "Exit",
                "Select", "Exit"), Phone.labels());
        assertEquals("New game", Phone.focused());
    }
}
