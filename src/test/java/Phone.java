import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet in MicroEmulator's headless phone inside the test's JVM (system class loader, so
 * GameScreen's fields are the test's), with record stores in memory. Keys go in as a player's
 * would, through GameScreen.keyPressed/keyReleased with MIDP key codes.
 */
public class Phone {
    /**
     * MIDP game key codes are negative. keyHeld is indexed by code + 50, so codes down to -50 fit.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final String GMG_URL = "http://localhost:8080/more-games";

    /** The URLs the MIDlet asked the platform to open. */
    public static final List<String> requests = new ArrayList<String>();
    private static Common emulator;

    /** Starts a phone with empty record stores; the app property X-Mrg-GMG-URL is set when url isn't null. */
    public static void start(String url) throws Exception {
        Headless headless = new Headless();
        // The emulator keeps its context private. It is wrapped so platformRequest calls can be
        // recorded.
        Field f = Headless.class.getDeclaredField("context");
        f.setAccessible(true);
        final EmulatorContext context = (EmulatorContext) f.get(headless);
        EmulatorContext recording = (EmulatorContext) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class[] {EmulatorContext.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            requests.add((String) args[0]);
                            // In MIDP, false from platformRequest tells the MIDlet it need not
                            // exit for the request. No URL is actually opened.
                            return Boolean.FALSE;
                        }
                        // Every other call goes to the real context.
                        return m.invoke(context, args);
                    }
                });
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // MIDlet-Name, MIDlet-Vendor and MIDlet-Version are required JAD attributes.
        w.write("MIDlet-Name: Squad\nMIDlet-Vendor: Squad\nMIDlet-Version: 1.0.0\n");
        if (url != null) {
            w.write("X-Mrg-GMG-URL: " + url + "\n");
        }
        w.close();
        requests.clear();
        emulator = new Common(recording);
        // "memory" keeps record stores only as long as this emulator. The system class loader lets
        // the test read GameScreen's statics.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "MainMidlet", "--propertiesjad", jad.getAbsolutePath())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        launch();
    }

    /** Ends the running MIDlet and starts it again on the same phone, record stores kept. */
    public static void restart() throws Exception {
        stop();
        launch();
    }

    /** Restarts with a record store set to data while the MIDlet is down (as a previous session left it). */
    public static void restart(String store, byte[] data) throws Exception {
        stop();
        MenuOps.saveRecord(store, data);
        launch();
    }

    private static void launch() throws Exception {
        // Cleared so the wait below only passes once the new instance exists.
        GameScreen.instance = null;
        // On a relaunch configTable is still set from the last run. onSplash then starts true, and
        // the wait holds until the game clears it.
        GameScreen.onSplash = GameScreen.configTable != null;
        emulator.initMIDlet(true);
        // The result is not checked. A launch that fails shows up in the test's next step.
        waitFor(() -> GameScreen.instance != null && GameScreen.isRunning && !GameScreen.onSplash
                && GameScreen.menuDepth >= 0 && GameScreen.gameThread != null && focused() != null, 10000);
        settle();
    }

    public static void stop() {
        Thread game = GameScreen.gameThread;
        if (game != null) {
            // destroyApp ends the game thread. The join gives it up to 5 s, after which
            // destroyed() reports the end.
            GameScreen.midlet.destroyApp(true);
            try {
                game.join(5000);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Whether the MIDlet has ended: destroyApp stops the game thread. */
    public static boolean destroyed() {
        return GameScreen.gameThread == null;
    }

    /**
     * Presses and releases a key. GameScreen's key queue can drop an event that arrives just as the
     * game loop empties it, as on a phone; when nothing the player could see changed, the key is
     * pressed once more, as a player would.
     */
    public static void press(int key) {
        String before = screen();
        GameScreen.instance.keyPressed(key);
        GameScreen.instance.keyReleased(key);
        settle();
        // Pressed at most twice, and only when nothing in screen() changed within 400 ms.
        if (before.equals(screen()) && !waitFor(() -> !before.equals(screen()), 400)) {
            GameScreen.instance.keyPressed(key);
            GameScreen.instance.keyReleased(key);
            settle();
        }
    }

    /** What a key press can change on the screen. */
    static String screen() {
        if (GameScreen.gameThread == null) {
            return "off";
        }
        // menuDepth can be below 0 while the menus are set up, so it is clamped before indexing.
        return "" + GameScreen.menuStack[Math.max(0, GameScreen.menuDepth)] + GameScreen.menuDepth + focused()
                + GameScreen.inGame + GameScreen.confirmOpen + GameScreen.optionsData[0] + GameScreen.scrollPosition
                + GameScreen.commandArmed + GameScreen.highlightedOrder + GameScreen.markerActive + GameScreen.overviewMode
                + GameScreen.leaderId + GameScreen.shellCount + GameScreen.markerPlaced + GameScreen.squadOrder
                + GameScreen.hintOpen + GameScreen.hintState + GameScreen.topLine;
    }

    public static void hold(int key, long ms) {
        down(key);
        waitFor(() -> false, ms);
        up(key);
    }

    /** Presses a key and keeps it down; sent again if the key queue dropped it. */
    static void down(int key) {
        // Up to 3 tries, each waiting 300 ms for keyHeld to show the key down.
        for (int i = 0; i < 3 && !GameScreen.keyHeld[key + 50]; i++) {
            GameScreen.instance.keyPressed(key);
            waitFor(() -> GameScreen.keyHeld[key + 50], 300);
        }
    }

    /** Lets a held key go; sent again if the key queue dropped it. */
    static void up(int key) {
        for (int i = 0; i < 3 && GameScreen.keyHeld[key + 50]; i++) {
            GameScreen.instance.keyReleased(key);
            waitFor(() -> !GameScreen.keyHeld[key + 50], 300);
        }
        settle();
    }

    /** Lets the game loop handle the queued keys and draw a few frames. */
    public static void settle() {
        // Waits for the key queue to empty, then 250 ms more so the loop can act on the keys and
        // draw.
        waitFor(() -> GameScreen.keyQueueLength == 0, 2000);
        waitFor(() -> false, 250);
    }

    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait reports false without a last check.
                return false;
            }
        }
        // Checked once more after the deadline, so a condition that turned true during the last
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** An "atm" record: marker 52, unlocked-level bits, last level, difficulty, level 2 flag, completed flag. */
    public static byte[] progress(int unlocked, int last, int difficulty, int level2, int completed) throws Exception {
        // 9 bytes: marker 52, a 4-byte big-endian int, then four single bytes.
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(b);
        d.writeByte(52);
        d.writeInt(unlocked);
        d.writeByte(last);
        d.writeByte(difficulty);
        d.writeByte(level2);
        d.writeByte(completed);
        return b.toByteArray();
    }

    /** Starts level n (0-5) from the level list, with levels 1 to n+1 open, on difficulty 0 (Easy) to 2 (Hard). */
    public static void play(int n, int difficulty) throws Exception {
        if (emulator == null || GameScreen.instance == null) {
            start(null);
        }
        // (2 << n) - 1 opens levels 1 to n+1. For n = 2 it is 7, bits 0-2. The level 2 flag is set
        // for any n above 0.
        restart("atm", progress((2 << n) - 1, n, difficulty, n > 0 ? 1 : 0, 0));
        // Level 1 is reached through "New game" and the difficulty list (messages 41 to 43). Later
        // levels go through "Play" and "Select level".
        choose(n > 0 ? "Play" : "New game");
        choose(n > 0 ? "Select level" : GameScreen.messages[41 + difficulty]);
        // Level cells read like "1.Harbor". The two-character check holds only for single-digit
        // level numbers.
        if (!("" + (n + 1) + ".").equals(focused().substring(0, 2))) {
            throw new AssertionError("level list focus " + focused());
        }
        press(FIRE);
        if (!waitFor(() -> GameScreen.inGame && GameScreen.units != null && GameScreen.levelStarted
                && GameScreen.leaderId >= 0, 10000)) {
            throw new AssertionError("level " + n + " did not start: menu " + menu() + " " + labels());
        }
    }

    /** Closes the message boxes of hint zones with fire, as a player reads them. */
    public static void closeHints() {
        // Closes at most 5 hints in a row, each only after it has fully slid in.
        for (int i = 0; i < 5 && GameScreen.hintOpen; i++) {
            waitFor(() -> GameScreen.hintState == 2, 2000);
            press(FIRE);
            waitFor(() -> !GameScreen.hintOpen, 2000);
        }
    }

    /** Holds a key until the condition holds, closing hints on the way; false when time runs out. */
    public static boolean holdUntil(int key, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            closeHints();
            down(key);
            // The hold ends early when a hint opens or the key is no longer held. The loop then
            // closes hints and presses again.
            waitFor(() -> condition.getAsBoolean() || GameScreen.hintOpen || !GameScreen.keyHeld[key + 50],
                    end - System.currentTimeMillis());
            up(key);
        }
        return condition.getAsBoolean();
    }

    /** The unit the player controls. */
    public static Actor leader() {
        return GameScreen.units[GameScreen.leaderId];
    }

    /** x or y of a unit in tiles times 100. */
    public static int x(Actor a) {
        // Positions are 16.16 fixed point: 1.25 tiles is 81920, and 81920 * 100 >> 16 = 125. posX
        // * 100 overflows int above 21474836, about 327 tiles.
        return GameScreen.posX[a.slot] * 100 >> 16;
    }

    public static int y(Actor a) {
        return GameScreen.posY[a.slot] * 100 >> 16;
    }

    /** The menu on top of the menu stack. */
    public static int menu() {
        return GameScreen.menuStack[GameScreen.menuDepth];
    }

    /** The text of the focused menu cell. */
    public static String focused() {
        // A negative selectedId means no cell has focus.
        int slot = GameScreen.selectedId < 0 ? -1 : ImageEncoder.findSlot(GameScreen.selectedId);
        return slot < 0 ? null : GameScreen.screenObjects[slot].name;
    }

    /** The texts of the menu cells on screen, in tree order. */
    public static List<String> labels() {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < 250; i++) {
            Sprite s = GameScreen.screenObjects[i];
            if (!s.removed && s.name != null && s.id != 0) {
                out.add(s.name);
            }
        }
        return out;
    }

    /** Moves the focus to the menu cell showing text and selects it with fire. */
    public static void choose(String text) {
        // At most 12 presses down. A cell not reached by then fails the test.
        for (int i = 0; i < 12 && !text.equals(focused()); i++) {
            press(DOWN);
        }
        if (!text.equals(focused())) {
            throw new AssertionError("no menu cell " + text + " in " + labels());
        }
        press(FIRE);
    }
}
