import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] sharedInts1;
    public static int sharedInt1;
    public static int sharedInt2;
    public static int sharedInt3;
    public static final byte[] chunkIhdr = "IHDR".getBytes();
    public static final byte[] chunkPlte = "PLTE".getBytes();
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIend = "IEND".getBytes();
    public static final byte[] chunkIdat = "IDAT".getBytes();
    public static short[][] sharedShortGrid1;
    public static boolean sharedFlag1 = false;
    public static byte[] workBuffer = new byte[4096];
    public static byte[] dataBuffer = new byte[7127];
    public static int sharedInt4;
    public static boolean sharedFlag2;
    public static int sharedInt5;
    public static int sharedInt6;
    public static byte[] spareBuffer = new byte[7127];
    public static int sharedInt7;
    public static Image[] images = new Image[691];
    public static int[] imageInfo = new int[691];
    public static int sharedInt8;
    public static Font smallFont = Font.getFont(64, 0, 8);
    public static Font mediumFont = Font.getFont(64, 0, 0);
    public static Font largeFont = Font.getFont(64, 0, 16);
    public static Font systemFont = Font.getFont(0, 0, 8);
    public static int prevKey = -1;
    public static int curKey = -1;
    public static Graphics graphicsCache = null;
    public static int sharedInt9;
    public static int sharedInt10;
    public static int sharedInt11;
    public static int sharedInt12;
    public static int sharedInt13;
    public static int sharedInt14;
    public static int sharedInt15;
    public static int frameTime;
    public static boolean sharedFlag3;
    public static int sharedInt16;
    public static boolean sharedFlag4;
    public static int sharedInt17;
    public static int sharedInt18;
    public static int sharedInt19;
    public static int sharedInt20;
    public static int startTime;
    public static int[] sharedInts2 = new int[4];
    public static byte[] options;
    public static byte[] header;
    public static short[] shortConfig;
    public static int[] intConfig;
    public static boolean initialized;
    public static boolean started;
    public static boolean busyOverlay;
    public static int busyDots;
    public static DataInputStream resourceInput;
    public static String[] texts = new String[91];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    private static boolean keyActivity;
    public static Graphics currentGraphics;
    private static boolean paintPending = false;
    public static boolean paintDone;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean loading;
    public static boolean hidden;
    public static boolean needsRepaint;
    public static MainMidlet midlet;
    public static Thread thread;
    public static GameScreen instance;
    private static int lastKeyTime;
    private static Object keyLock = new Object();
    public static boolean idle;
    public static boolean inputLocked;
    public static boolean onSplash;
    public static boolean menuOpen;
    public static boolean splashDone;
    public static boolean hasSelection;
    public static int sharedInt21;
    public static String sharedText1;
    public static int[] selectionValues = new int[5];
    public static int[] sharedInts3 = new int[5];
    public static int[] sharedInts4 = new int[21];
    public static int selectionIndex;
    public static int sharedInt22;
    public static int sharedInt23;
    public static int menuMode;
    public static int sharedInt24;
    public static int sharedInt25;
    public static int sharedInt26;
    public static int sharedInt27;
    public static String sharedText2;
    public static int lastFrameTime;
    public static int trackingMode;
    public static Actor[] actors;
    public static int sharedInt28;
    public static int[] sharedInts5;
    public static int sharedInt29;
    public static int[] actorIds;
    public static int actorCount;
    public static int timeAccumulator;
    public static int trackedIndex;
    public static int sharedInt30;
    public static int sharedInt31;
    public static Effect[] effects;
    public static int effectCount;
    public static int sharedInt32;
    public static int sharedInt33;
    public static int sharedInt34;
    public static int sharedInt35;
    public static int sharedInt36;
    public static int scrollPosition;
    public static int sharedInt37;
    public static int sharedInt38;
    public static int sharedInt39;
    public static int sharedInt40;
    public static int sharedInt41;
    public static int sharedInt42;
    public static int controlFlags;
    public static int sharedInt43;
    public static int savedControlFlags;
    public static String sharedText3;
    public static short[] sharedShorts1 = new short[1800];
    public static short[] sectionEnds = new short[300];
    public static short[] sharedShorts2 = new short[80];
    public static int sharedInt44;
    public static int sharedInt45;
    public static int sectionCount;
    public static int sharedInt46;
    public static int sharedInt47;
    public static int sharedInt48;
    public static int sharedInt49;
    public static int resumeLevel;
    public static int sharedInt50;
    public static int sharedInt51;
    public static int sharedInt52;
    public static int sharedInt53;
    public static int resumeStage;
    public static int resumeValue;
    public static int resumeExtra;
    public static String resumeName;
    public static boolean resumeFlag;
    public static int sharedInt54;
    public static int sharedInt55;
    public static int sharedInt56;
    public static int sharedInt57;
    public static int sharedInt58;
    public static int sharedInt59;
    public static int sharedInt60;
    public static int sharedInt61;
    public static int currentSection;
    public static boolean sharedFlag5;
    public static short[][] sharedShortGrid2;
    public static int[] sharedInts6 = new int[512];
    public static Random random;
    public static short[] sineTable;
    public static boolean transitionActive;
    public static boolean transitionFlag;
    public static boolean sharedFlag6;
    public static boolean resumePending;
    public static int sharedInt62;
    public static boolean sharedFlag7;
    public static byte loadProgress;
    public static boolean sharedFlag8;
    public static boolean levelActive;
    public static boolean sharedFlag9;
    public static int phase;
    public static int sharedInt63;
    public static int sharedInt64;
    public static int sharedInt65;
    public static int sharedInt66;
    public static int sharedInt67;
    public static int sharedInt68;
    public static String sharedText4;
    public static int sharedInt69;
    public static int sharedInt70;
    public static int sharedInt71;
    public static boolean sectionLimited;
    public static int sharedInt72;
    public static byte sharedByte1;
    public static byte sharedByte2;
    public static int sharedInt73;
    public static int sharedInt74;
    public static byte sharedByte3;
    public static byte sharedByte4;
    public static byte sharedByte5;
    public static int[] sharedInts7;
    public static int[] sharedInts8;
    public static int[] sharedInts9;
    public static int[] sharedInts10;
    public static int[] sharedInts11;
    public static int sharedInt75;
    public static int sharedInt76;
    public static int sharedInt77;
    public static int sharedInt78;
    public static int sharedInt79;
    public static int sharedInt80;
    public static boolean sharedFlag10;
    public static int layoutMode;
    public static int centerY;
    public static int targetCenterY;
    public static int areaTop;
    public static int areaBottom;
    public static int sharedInt81;
    public static int sharedInt82;
    public static boolean sharedFlag11;
    public static int sharedInt83;
    public static int sharedInt84;
    public static int sharedInt85;
    public static int sharedInt86;
    public static int sharedInt87;
    public static int sharedInt88;
    public static int sharedInt89;
    public static int sharedInt90;
    public static int sharedInt91;
    public static int sharedInt92;
    public static int sharedInt93;
    public static int sharedInt94;
    public static int sharedInt95;
    public static int sharedInt96;
    public static int sharedInt97;
    public static int sharedInt98;
    public static boolean sharedFlag12;
    public static int sharedInt99;
    public static int sharedInt100;
    public static int sharedInt101;
    public static int sharedInt102;
    public static boolean sharedFlag13;
    public static short lineHeight;
    public static short rowHeight;
    public static boolean sharedFlag14;
    public static int sharedInt103;
    public static boolean sharedFlag15;
    public static int[] sharedInts12;
    public static int[] sharedInts13;
    public static boolean sharedFlag16;
    public static int sharedInt104;
    public static int sharedInt105;
    public static boolean menuOverlay;
    public static int sharedInt106;
    public static boolean sharedFlag17;
    public static short[] sharedShorts3;
    public static short[] sharedShorts4;
    public static short[] sharedShorts5;
    public static int[] sharedInts14;
    public static int[] sharedInts15;
    public static int[] sharedInts16;
    public static int[] sharedInts17;
    public static int[] sharedInts18;
    public static int[] sharedInts19;
    public static short sharedShort1;
    public static short sharedShort2;
    public static short sharedShort3;
    public static int sharedInt107;
    public static int sharedInt108;
    public static int sharedInt109;
    public static int[] sharedInts20;
    public static int[] sharedInts21;
    public static int[] sharedInts22;
    public static int sharedInt110;
    public static int sharedInt111;
    public static int sharedInt112;
    public static int sharedInt113;
    public static boolean sharedFlag18;
    public static int sharedInt114;
    public static int sharedInt115;
    public static int sharedInt116;
    public static int sharedInt117;
    public static byte[] sharedBytes1;
    public static boolean sharedFlag19;
    public static int sharedInt118;
    public static int sharedInt119;
    public static int sharedInt120;
    public static short[] sharedShorts6;
    public static int sharedInt121;
    public static int sharedInt122;
    public static byte[] sharedBytes2;
    public static int[] sharedInts23;
    public static int[] sharedInts24;
    public static int sharedInt123;
    public static int[] sharedInts25;
    public static int[] sharedInts26;
    public static int[] sharedInts27;
    public static int[] sharedInts28;
    public static int[] sharedInts29;
    public static int[] sharedInts30;
    public static int[] sharedInts31;
    public static int sharedInt124;
    public static int sharedInt125;
    public static int sharedInt126;
    public static int sharedInt127;
    public static int sharedInt128;
    public static byte[] sharedBytes3;
    public static int[] sharedInts32;
    public static short[] sharedShorts7;
    public static int[] sharedInts33;
    public static int[] sharedInts34;
    public static byte[] sharedBytes4;
    public static byte[] sharedBytes5;
    public static int[] sharedInts35;
    public static int[] sharedInts36;
    public static int[] sharedInts37;
    public static Element[] elements;
    public static int sharedInt129;
    public static Layer primaryLayer;
    public static int sharedInt130;
    public static boolean sharedFlag20;
    public static int[] sharedInts38;
    public static int[] sharedInts39;
    public static int[] sharedInts40;
    public static int[] sharedInts41;
    public static int sharedInt131;
    public static int sharedInt132;
    public static int sharedInt133;
    public static int sharedInt134;
    public static int sharedInt135;
    public static Node[] nodes;
    public static Layer secondaryLayer;
    public static int sharedInt136;
    public static short[] sharedShorts8;
    public static byte[] sharedBytes6;
    public static int[] sharedInts42;
    public static int sharedInt137;
    public static int sharedInt138;
    public static int sharedInt139;
    public static int sharedInt140;
    public static int[] sharedInts43;
    public static int[] sharedInts44;
    public static int[] sharedInts45;
    public static boolean sharedFlag21;
    public static int sharedInt141;
    public static int sharedInt142;
    public static int sharedInt143;
    public static int sharedInt144;
    public static int sharedInt145;
    public static int sharedInt146;
    public static boolean sharedFlag22;
    public static int sharedInt147;
    public static int sharedInt148;
    public static boolean sharedFlag23;
    public static boolean sharedFlag24;
    public static int sharedInt149;
    public static int sharedInt150;
    public static boolean sharedFlag25;
    public static int sharedInt151;
    public static int sharedInt152;
    public static int sharedInt153;
    public static int sharedInt154;
    public static int sharedInt155;
    public static int sharedInt156;
    public static int sharedInt157;
    public static boolean sharedFlag26;
    public static int sharedInt158;
    public static int sharedInt159;
    public static int sharedInt160;
    public static boolean sharedFlag27;
    public static int sharedInt161;
    public static int sharedInt162;
    public static int sharedInt163;
    public static int sharedInt164;
    public static int sharedInt165;
    public static int[] sharedInts46;
    public static int[] sharedInts47;
    public static int[] sharedInts48;
    public static int[] sharedInts49;
    public static int sharedInt166;
    public static int sharedInt167;
    public static int sharedInt168;
    public static int sharedInt169;
    public static int sharedInt170;
    public static boolean sharedFlag28;
    public static int sharedInt171;
    public static int sharedInt172;
    public static int sharedInt173;
    public static int sharedInt174;
    public static int sharedInt175;
    public static int sharedInt176;
    public static int sharedInt177;
    public static int sharedInt178;
    public static int sharedInt179;
    public static int sharedInt180;
    public static Layer tertiaryLayer;
    public static Layer extraLayer;
    public static int sharedInt181;
    public static int sharedInt182;
    public static int sharedInt183;
    public static int sharedInt184;
    public static int sharedInt185;
    public static boolean sharedFlag29;
    public static int timerElapsed;
    public static int timerLimit;
    public static boolean sharedFlag30;
    public static short sharedShort4;
    public static short sharedShort5;
    public static boolean transition;
    public static boolean inputEnabled;
    public static int pendingTime;
    public static int sharedInt186;
    public static boolean overlayVisible;

    /**
     * Called when the canvas is hidden. A running game is paused and the menu is opened, so that
     * play resumes through the menu.
     */
    public final void hideNotify() {
        if (started && gameStarted) {
            Util.beginPause();
            Util.showMenu(0, true);
            Game.pause();
            resumePending = true;
            Control.invalidate();
        }
        if (onSplash && !menuOpen) {
            // On the splash screen, a synthetic key press is sent using the code from
            // shortConfig[17], shifted back by 50 to a raw code.
            instance.keyPressed(shortConfig[17] - 50);
        }
        if (inGame) {
            Game.pause();
        }
        hidden = true;
    }

    /**
     * Called when the canvas is shown again. It forces a full redraw and sends the same splash key
     * as hideNotify.
     */
    public final void showNotify() {
        if (started && started && (inGame || !gameStarted) && !gameStarted && sharedFlag8) {
            sharedFlag8 = false;
            if (false == false) {
                sharedFlag8 = false;
            }
        }
        Control.invalidate();
        needsRepaint = true;
        if (onSplash && !menuOpen) {
            instance.keyPressed(shortConfig[17] - 50);
        }
        hidden = false;
    }

    /**
     * Queues a key press for the game thread and wakes that thread if it is waiting in the idle
     * wait at the end of run(). Only codes from -50 to 59 are accepted, so that after the +50
     * shift the code indexes keyDown (110 entries) directly.
     */
    public final void keyPressed(int i) {
        lastKeyTime = (int) System.currentTimeMillis();
        boolean outOfRange;
        synchronized (keyLock) {
            // Wakes the run loop if it is blocked in keyLock.wait, so a key press ends the idle
            // sleep at once.
            keyLock.notifyAll();
            outOfRange = i + 50 >= 110 || i < -50;
        }
        if (outOfRange) return;

        keyActivity = true;
        // The queue holds 20 entries and is drained once per loop pass. When 19 or more entries
        // are waiting, Control.invalidate() is called before the next one is stored.
        if (keyQueueLength >= 19) {
            Control.invalidate();
        }

        // key codes are stored shifted so negative codes fit the key tables
        i += 50;
        keyQueue[keyQueueLength] = i;
        keyQueuePressed[keyQueueLength] = true;

        keyQueueLength++;

        // Actions 44 and 43 get a matching release queued right after the press. Both are then
        // handled in the same pass, even on devices that never send keyReleased for them.
        if (Util.isAction(i, 44) || Util.isAction(i, 43)) {
            // The code has already been shifted here, so 50 is taken off again to pass keyReleased
            // a raw code.
            keyReleased(i - 50);
        }
    }

    /**
     * Queues a key release using the same range check and +50 shift as keyPressed. The run loop
     * acts on a release only if keyDown shows that key as pressed, so a release with no matching
     * press is ignored.
     */
    public final void keyReleased(int i) {
        if (i + 50 >= 110 || i < -50) return;

        keyActivity = true;
        if (keyQueueLength >= 19) {
            Control.invalidate();
        }

        i += 50;
        keyQueue[keyQueueLength] = i;
        keyQueuePressed[keyQueueLength] = false;

        keyQueueLength++;
    }

    /**
     * Requests one frame and blocks until it is painted. paint() draws only while paintPending is
     * true, so repaints the system asks for on its own return at once without drawing.
     */
    public final void refresh() {
        paintDone = false;
        paintPending = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws one of three screens: loading (a busy box or a progress bar), menus outside the game,
     * or the game scene. paintDone is set at the end because the run loop spins until it is true.
     */
    public final void paint(Graphics graphics) {
        // Reset on every call, including the calls that return early without drawing.
        prevKey = -1;

        if (!paintPending) return;

        paintPending = false;
        currentGraphics = graphics;

        if (loading) {
            if (busyOverlay) {
                String s = texts[17];
                // Adds one to three dots, cycling as busyDots grows: 0 gives "." and 2 gives
                // "...".
                for (int i2 = 0; i2 < 1 + busyDots % 3; i2++) {
                    s = new StringBuffer().append(s).append(".").toString();
                }

                busyDots++;
                int textWidth;
                // Box width is the full three-dot text width plus a quarter of it, so the text
                // never touches the border. For example, 40 px of text gives a 50 px box.
                int boxWidth = (textWidth = Util.stringWidth(0, new StringBuffer().append(texts[17]).append("...").toString())) + (textWidth >> 2);
                int height = smallFont.getHeight();
                // Positions the box, two text lines tall, around the screen centre at y 80. The
                // black rectangle drawn first is offset 1 px left and 2 px down, so it shows as a
                // shadow.
                int top = 80 - (height >> 1) - height;
                currentGraphics.setColor(0);
                currentGraphics.fillRect(64 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                currentGraphics.setColor(7829367);
                currentGraphics.fillRect(64 - (boxWidth >> 1), top, boxWidth, height << 1);
                currentGraphics.setColor(16777215);
                currentGraphics.drawRect(64 - (boxWidth >> 1), top, boxWidth, height << 1);
                Render.drawString(0, s, 64 - (Util.stringWidth(0, new StringBuffer().append(texts[17]).append("...").toString()) >> 1), 80, 36);
                // The busy box is drawn for one frame per request, because the flag is cleared
                // after each draw.
                busyOverlay = false;
            } else {
                currentGraphics.setColor(-9215403);
                currentGraphics.fillRect(0, 0, 128, 160);
                // step runs from 0 to 16. When loadProgress is -1 (its value before loading
                // starts), step is -1 and no fill is drawn.
                int step = loadProgress % 17;
                currentGraphics.setColor(-14279143);
                currentGraphics.fillRect(26, 76, 76, 9);
                currentGraphics.setColor(-4877705);
                if (step > 0) {
                    // Converts step to a width out of 76 px. 77824 >> 10 is 76, so step 16 fills
                    // 76 px and step 8 fills 38 px.
                    currentGraphics.fillRect(26, 76, step * 77824 / 16 >> 10, 9);
                }

                currentGraphics.setColor(-1);
                currentGraphics.drawRect(26, 76, 76, 9);
            }
        } else if (!inGame) {
            Render.fill(0, 0, 128, 160);
            if (menuOpen) {
                Hud.drawMenu();
            } else if (!onSplash) {
                idle = true;
                Hud.drawMenu();
            }
        } else {
            Render.drawBackground();
            Render.drawScene();
            Render.drawOverlay();
            // The sprite is shown only in phase 2 of an active level. When sectionLimited is set,
            // it also needs the scroll to have reached the last section end or the current section
            // to be within two of the end. Section ends are shifted by 10 bits to match the units
            // of scrollPosition.
            if (levelActive && phase < 3 && phase == 2 && (!sectionLimited || scrollPosition >= sectionEnds[sectionCount - 1] << 10 || currentSection + 2 >= sectionCount)) {
                Hud.drawSprite(228, 1, 145, 20, 0);
            }
            if (menuOverlay && overlayVisible) {
                Hud.drawMenu();
            }
        }
        paintDone = true;
    }

    public GameScreen() {
        super(false);
    }

    /**
     * Sets full-screen mode and creates the game thread, but does not start it. The caller must
     * start it; run() then performs all loading.
     */
    public GameScreen(MainMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        this.setFullScreenMode(true);
        thread = new Thread(this);
    }

    /**
     * Game thread: loads resources, initialises state once, then loops until stopGame() clears
     * thread. Each pass handles queued keys, runs fixed-step and variable-step updates, paints,
     * and sleeps when idle.
     */
    public final void run() {
        initialized = false;
        paintDone = true;
        controlFlags = 0;
        Game.setup(0, 0);
        scrollPosition = 0;
        sharedInt42 = 0;
        sharedInt39 = 0;
        sharedText3 = null;
        try {
            // The read order below (60-byte header, then 649 shorts, then 145 ints) must match the
            // layout of resource "i". Any exception is swallowed, so a failed read leaves the
            // arrays partly filled and startup carries on.
            Util.openResource("i", 0L);
            header = new byte[60];
            Util.readBytes(0, 60, header);
            shortConfig = new short[649];
            for (int i = 0; i < 649; i++) {
                shortConfig[i] = resourceInput.readShort();
            }
            intConfig = new int[145];
            for (int i = 0; i < 145; i++) {
                intConfig[i] = resourceInput.readInt();
            }
            Render.loadAssets();
        } catch (Exception e) {
        }
        gameStarted = false;
        inGame = false;
        loading = false;
        needsRepaint = false;
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            sharedInt14 = 0;
            sharedInt17 = 0;
            sharedInt18 = 0;
            Game.clear();
            // Options fall back to a single zero byte when record "ropt" is missing or is not
            // exactly one byte long.
            if ((options = Control.loadRecord("ropt")) == null || options.length != 1) {
                options = new byte[1];
                for (int i = 0; i < 1; i++) {
                    options[0] = 0;
                }
            }
            // Pools of 250 actors and 25 effects are allocated once here. The counts start at
            // zero, so the pools can be reused without further allocation.
            actors = new Actor[250];
            for (int i = 0; i < 250; i++) {
                actors[i] = new Actor();
            }
            actorIds = new int[250];
            actorCount = 0;
            sharedInts5 = new int[4];
            effects = new Effect[25];
            for (int i = 0; i < 25; i++) {
                effects[i] = new Effect();
            }
            effectCount = 0;
            sharedInt29 = 1;
            Util.init();
            onSplash = true;
            sharedInt25 = -1;
            splashDone = false;
            hasSelection = false;
            sharedInt26 = -1;
            menuOpen = false;
            loadProgress = -1;
            sharedInt62 = 0;
            sharedFlag7 = false;

            // 512-entry fixed-point sine table (4096 = 1.0) built by recurrence
            short[] table = new short[512];
            // prev and curr are the two previous values, held at 2^30 scale. Shifting right by 18
            // brings each new value back to the 4096 scale of the table.
            long prev = 1073741824L;
            long curr = 1073660973L;
            table[128] = 4096;
            table[129] = 4095;
            for (int i3 = 2; i3 < 128; i3++) {
                long next = (curr * 2147321946L >> 30) - prev;
                // "& 0x1ff" wraps every index into 0..511, so the mirror loops below can write
                // past 511 and land at the start of the table.
                table[i3 + 128 & 0x1ff] = (short) (int) (next >> 18);
                prev = curr;
                curr = next;
            }
            for (int i3 = 127; i3 >= 0; i3--) {
                table[384 - i3 & 0x1ff] = (short) -table[i3 + 128 & 0x1ff];
            }
            for (int i3 = 255; i3 > 0; i3--) {
                table[i3 + 384 & 0x1ff] = (short) -table[i3 + 128 & 0x1ff];
            }
            sineTable = table;
            sharedInt106 = 0;
            layoutMode = 1;
            sharedInt104 = -1;
            sharedInt105 = 0;
            menuOverlay = false;
            layoutMode = 3;
            areaTop = 2 + lineHeight + 5;
            areaBottom = 160 - (lineHeight + 2 + 5);
            centerY = targetCenterY = 2 + lineHeight + 5 + (160 - (lineHeight + 2 + 5) - (2 + lineHeight + 5) >> 1);
            sharedFlag11 = false;
            sharedInt81 = -2;
            sharedInt101 = -1;
            sharedInt100 = -1;
            sharedInt86 = -1;
            sharedInt85 = -1;
            sharedInt84 = -1;
            sharedInt83 = -1;
            sharedInt103 = -1;
            sharedInt95 = -1;
            sharedInt94 = -1;
            sharedInt93 = -1;
            sharedInt92 = -1;
            sharedInt91 = -1;
            sharedFlag15 = false;
            sharedFlag14 = false;
            lineHeight = (short) Util.fontHeight(0);
            rowHeight = (short) Util.fontHeight(0);
            sharedInts12 = new int[2];
            sharedInts13 = new int[2];
            sharedInt168 = -1;
            sharedShort4 = 0;
            sharedShort5 = 0;
            sharedInt77 = 0;
            sharedInt78 = 0;
            sharedInt79 = 0;
            sharedInt80 = 0;
            sharedFlag18 = false;
            sharedFlag17 = false;
            sharedInt136 = 0;
            sharedInt128 = 0;
            levelActive = false;
            sharedFlag9 = false;
            phase = 0;
            sharedInt63 = 0;
            transition = false;
            inputEnabled = false;
            sharedInt186 = 0;
            sharedFlag8 = false;
            Hud.init(0);
            initialized = true;
            started = true;
        }
        gameStarted = false;
        inGame = false;
        loading = false;
        needsRepaint = false;
        busyOverlay = false;
        hidden = false;
        Util.resetState();
        Control.invalidate();
        // Every "thread == null" check below is an exit point. stopGame() can clear thread from
        // another thread at any time, and the loop stops at the next check.
        while (thread != null) {
            idle = false;
            // While the canvas is hidden, the loop only polls every 100 ms. No input, updates or
            // painting happen until showNotify clears hidden.
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (thread == null) {
                    return;
                }
            }
            Util.updateTimer();
            for (int i1 = 0; i1 < keyQueueLength; i1++) {
                int key = keyQueue[i1];
                if (keyQueuePressed[i1]) {
                    keyDown[key] = true;
                    // When bit 1 of controlFlags is set, actions 131085 and 131087 are routed to
                    // Control.move and consume the key. All other keys fall through to normal
                    // handling.
                    if (controlFlags != 0) {
                        if (controlFlags == 0) {
                            continue;
                        }
                        boolean handled;
                        if ((controlFlags & 1) == 1) {
                            if (Util.isAction(key, 131085)) {
                                Control.move(4);
                                handled = true;
                            } else if (Util.isAction(key, 131087)) {
                                Control.move(2);
                                handled = true;
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                        if (handled) {
                            continue;
                        }
                    }
                    // Control gets the first chance at every key. Keys it handles are not passed
                    // to the menu or game handlers.
                    if (!Control.handleKey(key, true)) {
                        if (!inGame) {
                            if (!inputLocked && !menuOpen) {
                                if (onSplash) {
                                    // The splash screen can be left by a key only after splashDone
                                    // is set.
                                    if (splashDone) {
                                        onSplash = false;
                                        Render.setScreen(1);
                                        Util.resetState();
                                        Control.invalidate();
                                    }
                                } else {
                                    switch (menuMode) {
                                        case 1:
                                            if (Util.handleMenuKey(key, hasSelection && selectionIndex >= 0 ? selectionValues[selectionIndex] : 0)) {}
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            if (transition) {
                                if (levelActive) {
                                    Hud.onKeyPressed(key);
                                }
                            } else if (Util.isAction(key, 43)) {
                                Util.beginPause();
                                Util.showMenu(0, true);
                                Game.pause();
                                resumePending = true;
                                Control.invalidate();
                            } else if (!levelActive) {
                                if (inputEnabled) {
                                    Render.onKeyPressed(key);
                                }
                            } else {
                                Render.onKeyPressed(key);
                                Hud.onKeyPressed(key);
                            }
                        }
                    }
                } else if (keyDown[key]) {
                    keyDown[key] = false;
                    if (!Control.handleKey(key, false) && inGame) {
                        if (transition) {
                            if (levelActive) {
                                Game.onKeyReleased(key);
                            }
                        } else if (!levelActive) {
                            if (inputEnabled) {
                                Control.onKeyReleased(key);
                            }
                        } else {
                            Control.onKeyReleased(key);
                            Game.onKeyReleased(key);
                        }
                    }
                }
            }
            // The queue is emptied only after every queued event has been handled. Key callbacks
            // that arrive during this pass append after the read position.
            keyQueueLength = 0;
            if (thread == null) {
                return;
            }
            // Holding those two actions scrolls by frameTime * 48 per pass. Scrolling stops at 0
            // and at the last section end, shifted by 10 bits.
            if (controlFlags != 0 && (controlFlags & 1) != 0) {
                if (Util.isActionHeld(131085) && !Render.isScrolling() && scrollPosition > 0) {
                    Control.scrollBy(-frameTime * 48);
                }
                if (Util.isActionHeld(131087) && !Render.isScrolling() && scrollPosition < sectionEnds[sectionCount - 1] << 10) {
                    Control.scrollBy(frameTime * 48);
                }
            }
            int elapsed = frameTime;
            timeAccumulator += frameTime;
            // fixed 16 ms update steps
            while (timeAccumulator >= 16) {
                // If the tracked index is no longer active, tracking falls back to index 0.
                if (trackingMode == 1 && !Render.isActive(trackedIndex)) {
                    trackedIndex = 0;
                }
                Util.update(actors[0]);
                Hud.update(actors[0]);
                timeAccumulator -= 16;
            }
            Hud.postUpdate(actors[0]);
            lastFrameTime = elapsed;
            if (inGame) {
                boolean running;
                check: {
                    // During a transition, play ends when transitionActive is cleared. Outside an
                    // active level, it also ends when Util.stepPaused returns true.
                    if (transition) {
                        if (!transitionActive) {
                            running = false;
                            break check;
                        }
                        if (!levelActive && Util.stepPaused(!transitionFlag)) {
                            running = false;
                            break check;
                        }
                    }
                    if (resumePending) {
                        resumePending = false;
                        if (levelActive) {
                            Util.onResume();
                        }
                    }
                    // short frames are collected until at least 10 ms have passed
                    int delta;
                    // Frames shorter than 10 ms are added up and handed on as one delta. For
                    // example, frames of 4, 4 and 4 ms produce one update with delta 12. A frame
                    // of 10 ms or more also takes any stored time.
                    if ((delta = frameTime) < 10) {
                        if ((pendingTime += delta) >= 10) {
                            delta = pendingTime;
                            pendingTime = 0;
                        }
                    } else {
                        delta += pendingTime;
                        pendingTime = 0;
                    }
                    if (delta >= 10) {
                        Hud.tick(delta);
                        if (levelActive) {
                            Game.update(delta);
                        }
                        Control.update(delta);
                        needsRepaint = true;
                    }
                    // A negative timerLimit means no timer is running. The timer disarms itself
                    // (sets the limit to -1) once elapsed time reaches the limit.
                    if (timerLimit >= 0 && (timerElapsed += delta) >= timerLimit) {
                        timerLimit = -1;
                    }
                    running = true;
                }
                // Leaving play tears the game down and returns to the menu. A later pass can start
                // or resume a game again once Control is no longer busy.
                if (!running) {
                    if (thread == null) {
                        return;
                    }
                    Control.exitGame();
                    Game.clear();
                    gameStarted = false;
                    inGame = false;
                    needsRepaint = false;
                    Util.resetState();
                    Control.invalidate();
                }
            } else if (!Control.isBusy()) {
                if (thread == null) {
                    return;
                }
                needsRepaint = false;
                inGame = true;
                // The first entry starts a new game. Later entries reload the saved resume point,
                // if a name is set, and restore the control flags saved with it.
                if (!gameStarted) {
                    Game.newGame();
                    Game.clear();
                    gameStarted = true;
                    Render.startLevel();
                } else if (resumeName != null) {
                    Game.load(resumeLevel, resumeStage, resumeName, resumeValue, resumeExtra, false, resumeFlag);
                    controlFlags = savedControlFlags;
                }
                Control.invalidate();
            }
            if (thread == null) {
                return;
            }
            Game.tick();
            // After requesting a paint, the loop yields until the frame is done and no key event
            // came in during the wait. This keeps drawing and input in step with the loop.
            if (needsRepaint) {
                instance.refresh();
                do {
                    keyActivity = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!paintDone || keyActivity);
                needsRepaint = false;
            } else {
                if (thread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            }
            // sleep while idle outside the game until a key arrives
            if (!inGame & idle & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (keyLock) {
                    try {
                        keyLock.wait(10000L);
                    } catch (Exception e) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Clearing thread makes run() return at its next check. It also breaks the hidden-wait loop
     * within about 100 ms.
     */
    public static void stopGame() {
        thread = null;
        Control.shutdown();
    }
}
