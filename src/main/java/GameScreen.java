/*
 * Runs a MIDP game canvas whose own thread owns the game loop, while the UI thread only feeds it
 * keys and paint calls. keyPressed and keyReleased append shifted codes to a small shared queue.
 * run drains that queue each pass, updates keyHeld and routes keys to scrolling,
 * Camera.dispatchKey, the menu or the in-game handlers, then runs fixed 16 ms tree updates and
 * either advances play time or menu state. Painting happens only through refresh, which sets
 * paintPending so paint draws the loading, menu or in-game view while the loop yields until
 * paintDone. hideNotify and showNotify park and release the loop through isHidden, and stopGame
 * ends it by clearing gameThread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state is held in static fields, so every helper class reads and writes the same values
 * that run and paint use, with instance pointing at the canvas built by the MainMidlet
 * constructor.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int crcRegister;
    public static int pngWritePos;
    public static int pngLength;
    public static final byte[] pngHeaderTag = "IHDR".getBytes();
    public static final byte[] pngPaletteTag = "PLTE".getBytes();
    public static final byte[] pngTransparencyTag = "tRNS".getBytes();
    public static final byte[] pngEndTag = "IEND".getBytes();
    public static final byte[] pngDataTag = "IDAT".getBytes();
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] decodeBuffer = new byte[7127];
    public static int pixelBufferStart;
    public static boolean spriteTransposed;
    public static int spriteWidth;
    public static int spriteHeight;
    public static byte[] tempBuffer = new byte[7127];
    public static int pixelOffset;
    public static Image[] sprites = new Image[691];
    public static int[] imageInfo = new int[691];
    public static int paletteRow;
    /**
     * Three proportional faces (64) in small (8), medium (0) and large (16) sizes, plus the system
     * face (0) in small size, built once when the class loads.
     */
    public static Font smallFont = Font.getFont(64, 0, 8);
    public static Font mediumFont = Font.getFont(64, 0, 0);
    public static Font largeFont = Font.getFont(64, 0, 16);
    public static Font systemFont = Font.getFont(0, 0, 8);
    /**
     * Reset to -1 at the start of every paint call, including calls that draw nothing, so the next
     * text draw cannot reuse a font chosen on an earlier Graphics object.
     */
    public static int cachedFontId = -1;
    public static int cachedFontFrame = -1;
    public static Graphics graphicsCache = null;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int frameCounter;
    public static int timeSampleCount;
    public static int previousTime;
    /**
     * Milliseconds of the current loop pass as set by GameEngine.updateFrameTimer, which run calls
     * once per pass before draining keys; it feeds the fixed-step accumulator, the in-game delta
     * and the held-key scroll speed.
     */
    public static int frameMillis;
    public static boolean isPaused;
    public static int currentTime;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static int playTime;
    public static int realTime;
    public static int averageStep;
    public static int clockOrigin;
    public static int[] timeSamples = new int[4];
    /**
     * Holds the one-byte "ropt" record; any other length read back is replaced by a fresh one-byte
     * array.
     */
    public static byte[] optionsData;
    /**
     * Filled with the first 60 bytes of resource "i" at thread start.
     */
    public static byte[] bitmapFontData;
    /**
     * Read from resource "i" right after the 60 font bytes as 649 shorts; entry 17 holds the key
     * action used for the synthetic key press on the splash screen.
     */
    public static short[] configTable;
    /**
     * Read as the 145 ints that follow configTable in resource "i".
     */
    public static int[] resourceOffsets;
    public static boolean initialized;
    public static boolean isRunning;
    public static boolean busyOverlay;
    public static int busyDots;
    public static DataInputStream resourceStream;
    /**
     * String table indexed by message id; paint uses entry 17 as the busy overlay label.
     */
    public static String[] messages = new String[91];
    /**
     * Shifted key codes (raw code + 50) in arrival order, written by the UI thread and drained and
     * emptied by run once per pass.
     */
    public static int[] keyQueue = new int[20];
    /**
     * Indexed by shifted code, 0 to 109. Set when run takes a press from the queue and cleared
     * when it takes a matching release, so it tracks what the game thread has seen, not the live
     * hardware state.
     */
    public static boolean[] keyHeld = new boolean[110];
    /**
     * Parallel to keyQueue: true marks a press entry and false a release entry.
     */
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    /**
     * Set by every queued key. The post-paint wait loop clears it and keeps yielding while it
     * comes back set, so the loop does not resume while keys are still arriving.
     */
    private static boolean keyActivity;
    public static Graphics currentGraphics;
    /**
     * Set only by refresh. paint draws nothing unless it is set, so system-triggered repaints
     * return at once and drawing happens only on the game thread's request.
     */
    private static boolean paintPending = false;
    /**
     * Cleared by refresh and set at the end of a paint call that got past the paintPending check;
     * run yields until it is true again.
     */
    public static boolean paintDone;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean hasStarted;
    public static boolean inGame;
    public static boolean inLoading;
    /**
     * Set by hideNotify and cleared by showNotify; while true, run only sleeps in 100 ms steps.
     */
    public static boolean isHidden;
    /**
     * Set during play whenever at least 10 ms of time was advanced, and by showNotify; when set,
     * run repaints and then clears it.
     */
    public static boolean needsPaint;
    public static MainMidlet midlet;
    /**
     * The loop condition of run: it keeps looping while this is non-null, and stopGame ends the
     * loop by setting it to null.
     */
    public static Thread gameThread;
    public static GameScreen instance;
    /**
     * Millisecond stamp of the last keyPressed call, truncated to int; compared against the clock
     * to decide when the idle loop may sleep.
     */
    private static int lastKeyTime;
    /**
     * Monitor shared by keyPressed (notifyAll) and the idle wait in run (wait), so a key press
     * wakes a sleeping game thread early.
     */
    private static Object keyLock = new Object();
    /**
     * Cleared at the start of each pass and set only when the menu screen is drawn outside the
     * splash and confirm states, so only that screen can trigger the idle sleep.
     */
    public static boolean idleWait;
    public static boolean playRequested;
    public static boolean onSplash;
    public static boolean confirmOpen;
    public static boolean splashDone;
    public static boolean menuSetupDone;
    public static int focusedRow;
    public static String screenText;
    public static int[] menuStack = new int[5];
    public static int[] savedFocusedRows = new int[5];
    public static int[] menuItems = new int[21];
    public static int menuDepth;
    public static int menuItemCount;
    public static int firstVisibleRow;
    public static int menuMode;
    public static int visibleMenuRows;
    public static int nextState;
    public static int confirmItem;
    public static int savedInputMode;
    public static String confirmText;
    public static int lastFrameTime;
    public static int selectionMode;
    /**
     * Pool of 250 Sprite objects allocated once in run; entry 0 is the root passed to the tree
     * update and removal calls each pass.
     */
    public static Sprite[] screenObjects;
    public static int actorCount;
    public static int[] eventArgs;
    public static int nextSpriteId;
    public static int[] freeSlots;
    public static int freeSlotCount;
    /**
     * Carries leftover milliseconds between passes so updates run in whole 16 ms steps regardless
     * of frame length.
     */
    public static int accumulator;
    public static int selectedId;
    public static int preferredSelection;
    public static int hitTarget;
    public static Effect[] keyBindings;
    public static int keyBindingCount;
    public static int focusSearchMode;
    public static int activeCellId;
    public static int boundsMinX;
    public static int boundsMinY;
    public static int phase;
    /**
     * Scroll offset of laid-out text, compared with lineTops entries shifted left by 10, so it
     * counts in 1/1024 units of a lineTops value.
     */
    public static int scrollPosition;
    public static int scrollStart;
    public static int scrollStartTime;
    public static int scrollDelta;
    public static int scrollDuration;
    public static int scrollVelocity;
    public static int scrollStepTime;
    /**
     * Bit 0 enables text scrolling by two key actions, both on press and while held.
     */
    public static int inputMode;
    public static int textLayoutInit;
    public static int rememberedInputMode;
    public static String dialogText;
    public static short[] textRuns = new short[1800];
    /**
     * Per-section top values of laid-out text; entry scrollLineCount - 1 is the last section end
     * and bounds both the scroll and the hint page test.
     */
    public static short[] lineTops = new short[300];
    public static short[] inlineObjects = new short[80];
    public static int textRunEnd;
    public static int maxLineWidth;
    public static int scrollLineCount;
    public static int textCursor;
    public static int textHeight;
    public static int inlineObjectEnd;
    public static int lineTopCount;
    public static int savedTextInit;
    public static int pageHeight;
    public static int visibleLines;
    public static int pageCount;
    public static int lastTopLine;
    public static int savedTextFont;
    public static int savedTextMaxWidth;
    public static int savedTextLineSpace;
    public static String savedText;
    public static boolean savedTextCentered;
    public static int textBoxX;
    public static int textBoxY;
    public static int textBoxWidth;
    public static int textBoxHeight;
    public static int textOriginX;
    public static int textOriginY;
    public static int textFont;
    public static int boundsMaxX;
    public static int topLine;
    public static boolean textReady;
    public static short[][] compositeSprites;
    public static int[] spriteArgs = new int[512];
    public static Random random;
    /**
     * 512-entry sine table built in run, with 4096 as 1.0 and index 128 as the peak.
     */
    public static short[] sinWave;
    public static boolean levelRunning;
    public static boolean levelLost;
    public static boolean coordsAllocated;
    public static boolean resumePending;
    public static int lastLoadStepTime;
    public static boolean skipLoadRepaint;
    /**
     * Loading progress, started at -1. paint takes it modulo 17 as a 0 to 16 step for the loading
     * bar, so -1 draws an empty bar.
     */
    public static byte loadProgress;
    public static boolean helpOpen;
    public static boolean hintOpen;
    public static boolean hintCanClose;
    public static int hintState;
    public static int hintSlideProgress;
    public static int hintBoxWidth;
    public static int hintBoxHeight;
    public static int hintBoxTargetX;
    public static int hintBoxY;
    public static int hintBoxX;
    public static String hintText;
    public static int hintArrowX;
    public static int hintArrowTop;
    public static int hintArrowBottom;
    public static boolean hintHasMorePages;
    public static int unlockedLevels;
    public static byte saveMarker;
    public static byte lastLevelReached;
    public static int currentLevel;
    public static int hintCloseTime;
    public static byte difficulty;
    public static byte secondLevelUnlocked;
    public static byte gameCompleted;
    public static int[] zoneRects;
    public static int[] levelInfo;
    public static int[] zoneMessageIds;
    public static int[] squadBarRise;
    public static int[] squadColors;
    public static int previousScreen;
    public static int lastMenuArg;
    public static int focusProbeOffsetRight;
    public static int focusProbeOffsetDown;
    public static int focusProbeOffsetLeft;
    public static int focusProbeOffsetUp;
    public static boolean hoverActive;
    public static int menuBackgroundStyle;
    public static int menuTop;
    public static int drawnMenuBottom;
    public static int menuTopTarget;
    public static int menuBottom;
    public static int menuBandStyle;
    public static int menuBackgroundLayers;
    public static boolean mapBehindMenu;
    public static int menuPanel;
    public static int titleLabel;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int menuPanelLeft;
    public static int menuPanelTop;
    public static int menuPanelWidth;
    public static int menuPanelHeight;
    public static int menu0Focus;
    public static int menu14Focus;
    public static int menu2Focus;
    public static int menu11Focus;
    public static int menu12Focus;
    public static int scrollPanel;
    public static int scrollPanelTop;
    public static int scrollPanelHeight;
    public static boolean listScrolls;
    public static int slotQ;
    public static int firstListItem;
    public static int lastListItem;
    public static int levelListSize;
    public static boolean levelLocked;
    public static short fontHeight;
    public static boolean menuActive;
    public static int rightSoftKeyLabel;
    public static boolean confirmAccepted;
    public static int[] scrollArrowKinds;
    public static int[] scrollArrowYs;
    public static boolean exitOpen;
    public static int deferredScreen;
    public static int nextLevel;
    public static boolean keepLevel;
    public static int boundsMaxY;
    public static boolean textScroll;
    public static short[] nextSlot;
    public static short[] prevSlot;
    public static short[] slotOwners;
    public static int[] posX;
    public static int[] posY;
    public static int[] posZ;
    public static int[] prevX;
    public static int[] prevY;
    public static int[] prevZ;
    public static short slotListHead;
    public static short slotListTail;
    public static short lastAllocatedSlot;
    public static int levelDifficulty;
    public static int chestX;
    public static int chestY;
    public static int[] spriteFrames;
    public static int[] frameOffsets;
    public static int[] poseFrames;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static int rowCellIndex;
    public static int activeMaxY;
    public static boolean mapDirty;
    public static int tileSheetSprite;
    public static int sinkClipMargin;
    public static int doorY;
    public static int levelFlags;
    public static byte[] tileMap;
    public static boolean mapReady;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapCellCount;
    public static short[] tileAttributes;
    public static int visibleCols;
    public static int visibleRows;
    public static byte[] tileColorIndex;
    public static int[] tileColors;
    public static int[] explosionFlashes;
    public static int recentShooterCount;
    public static int[] actionFrames;
    public static int[] actionTimings;
    public static int[] triggerTimers;
    public static int[] projectileSpread;
    public static int[] projectileDamage;
    public static int[] projectileSpeeds;
    public static int[] projectileLifetimes;
    public static int markerCharge;
    public static int scaledPlayTime;
    public static int squadSpawnX;
    public static int squadSpawnY;
    public static int regenTimer;
    public static byte[] zoneInfo;
    public static int[] aiModeParams;
    public static short[] unitTypeFlags;
    public static int[] unitSizes;
    public static int[] unitSpriteIds;
    public static byte[] unitTeamBits;
    public static byte[] unitShotMasks;
    public static int[] unitAnimSpeeds;
    public static int[] unitMoveSpeeds;
    public static int[] unitMaxLife;
    public static Actor[] units;
    public static int lastSpawnSlot;
    public static Query neighborQuery;
    public static int searcherId;
    public static boolean hintSlowMotion;
    public static int[] zoneHistoryCount;
    public static int[] zoneHistory;
    public static int[] directionAngles;
    public static int[] squadIds;
    public static int zoneCount;
    public static int shellCount;
    public static int bombY;
    public static int overviewTransition;
    public static int heldKeys;
    public static Node[] pathWalkers;
    public static Query targetQuery;
    public static int orderMenuSlide;
    public static short[] objectStates;
    public static byte[] objectInfo;
    public static int[] objectPositions;
    public static int objectCount;
    public static int lastActiveObject;
    public static int firstActiveObject;
    public static int activeMinY;
    public static int[] unitTypeCounts;
    public static int[] keyStates;
    public static int[] recentShooters;
    public static boolean commandArmed;
    public static int chosenOrder;
    public static int highlightedOrder;
    public static int orderRowSpacing;
    public static int orderStartTime;
    public static int orderTargetX;
    public static int orderTargetY;
    public static boolean orderChosen;
    public static int orderTargetZ;
    public static int markerSprite;
    public static boolean markerActive;
    public static boolean commandKeyPressed;
    public static int markerCenterX;
    public static int markerCenterY;
    public static boolean shellInFlight;
    public static int markerRangeX;
    public static int markerRangeY;
    public static int markerX;
    public static int markerY;
    public static int commandMode;
    public static int orderTargetSlot;
    public static int commandOriginX;
    public static boolean markerPlaced;
    public static int commandOriginY;
    public static int leaderSquadSlot;
    public static int lastLeaderId;
    public static boolean combatPaused;
    public static int leaderId;
    public static int leaderChangeTimer;
    public static int hintId;
    public static int hintTime;
    public static int hintDelay;
    public static int[] drawLists;
    public static int[] drawListLengths;
    public static int[] projectiles;
    public static int[] projectileStyles;
    public static int glowRadius;
    public static int levelRecordFlags;
    public static int tilesetId;
    public static int cameraGoalX;
    public static int cameraGoalY;
    public static boolean overviewMode;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int anchorX;
    public static int anchorY;
    public static int nextSearcherId;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewHalfWidth;
    public static int viewHalfHeight;
    public static int cameraMaxX;
    public static Query shotQuery;
    public static Query entityQuery;
    public static int cameraMaxY;
    public static int cameraScale;
    public static int squadOrder;
    public static int moveGoalX;
    public static int moveGoalY;
    public static boolean overviewRequested;
    public static int timerElapsed;
    /**
     * Countdown limit in milliseconds for timerElapsed; any negative value means no timer is
     * armed.
     */
    public static int timerLimit;
    public static boolean slowMotion;
    public static short sharedShort4;
    public static short sharedShort5;
    public static boolean levelEnding;
    public static boolean levelStarted;
    /**
     * Holds frame times shorter than 10 ms until they add up to 10 or more, so in-game time
     * advances only in steps of at least 10 ms.
     */
    public static int pendingTime;
    public static int levelEndStart;
    public static boolean levelEnded;
    public static int doorX;
    public static boolean levelWon;
    public static boolean cancelPressed;
    public static int shellTargetZ;
    public static int updateTick;
    public static int glowAlpha;
    public static int lastFlashSlot;
    public static int overviewCameraX;
    public static int overviewCameraY;
    public static int aimDirX;
    public static int aimDirY;
    public static int aimDirZ;
    public static int timeScale;

    /**
     * When the canvas is hidden during a started game, it performs the same teardown as the
     * in-game action-43 key: it clears leader moves, resets the input mode, leaves the game and
     * sets resumePending so the next in-game pass can lay out the hint again.
     */
    public final void hideNotify() {
        if (isRunning && hasStarted) {
            GameEngine.clearLeaderMoves();
            GameEngine.setInputMode(0, true);
            ImageEncoder.leaveGame();
            resumePending = true;
            Camera.resetFlags();
        }
        if (onSplash && !confirmOpen) {
            // On the splash screen, a synthetic key press is sent using the code from
            // configTable[17], shifted back by 50 to a raw code.
            instance.keyPressed(configTable[17] - 50);
        }
        // Called separately from the block above, so a game not yet marked started still leaves
        // via ImageEncoder.leaveGame.
        if (inGame) {
            ImageEncoder.leaveGame();
        }
        // Setting this last parks run in its 100 ms sleep loop until showNotify clears it.
        isHidden = true;
    }

    /**
     * Reversing hideNotify, it closes help if a session is running but no game has started, resets
     * the Camera flags and forces one repaint on the next pass.
     */
    public final void showNotify() {
        if (isRunning && !hasStarted && helpOpen) {
            helpOpen = false;
        }
        Camera.resetFlags();
        needsPaint = true;
        // Same synthetic splash key as in hideNotify, so the splash screen reacts to both
        // visibility changes.
        if (onSplash && !confirmOpen) {
            instance.keyPressed(configTable[17] - 50);
        }
        isHidden = false;
    }

    /**
     * Queues a key press for the game thread and wakes that thread if it is waiting in the idle
     * wait at the end of run(). Only codes from -50 to 59 are accepted, so that after the +50
     * shift the code indexes keyHeld (110 entries) directly.
     */
    public final void keyPressed(int keyCode) {
        // Stamped before the range check, so even a rejected key code postpones the idle sleep by
        // another 10 seconds.
        lastKeyTime = (int) System.currentTimeMillis();
        boolean outOfRange;
        // notifyAll must hold keyLock; it wakes run if it is sleeping in the idle wait.
        synchronized (keyLock) {
            keyLock.notifyAll();
            outOfRange = keyCode + 50 >= 110 || keyCode < -50;
        }
        if (outOfRange) return;

        // Taken only for accepted codes, so an out-of-range press still wakes the loop but does
        // not hold up the post-paint wait.
        keyActivity = true;
        // The queue holds 20 entries and is drained once per loop pass. When 19 or more entries
        // are waiting, Camera.resetFlags() is called before the next one is stored.
        if (keyQueueLength >= 19) {
            Camera.resetFlags();
        }

        // key codes are stored shifted so negative codes fit the key tables
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;

        keyQueueLength++;

        // Keys bound to action 44 or 43 get their release queued right after the press, so they
        // act as one-shot taps even if the device never reports a release; the shifted code is
        // shifted back before the call.
        if (GameEngine.containsValue(keyCode, 44) || GameEngine.containsValue(keyCode, 43)) {
            keyReleased(keyCode - 50);
        }
    }

    /**
     * Queues a key release using the same range check and +50 shift as keyPressed. The run loop
     * acts on a release only if keyHeld shows that key as pressed, so a release with no matching
     * press is ignored.
     */
    public final void keyReleased(int keyCode) {
        // No timestamp or notify happens here, so a release alone never wakes a sleeping game
        // thread.
        if (keyCode + 50 >= 110 || keyCode < -50) return;

        keyActivity = true;
        if (keyQueueLength >= 19) {
            Camera.resetFlags();
        }

        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;

        keyQueueLength++;
    }

    /**
     * Marks a paint as wanted and blocks in serviceRepaints until the platform has run the pending
     * paint, so drawing happens while the game thread waits here.
     */
    public final void refresh() {
        paintDone = false;
        paintPending = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws one of three views: the loading screen (busy overlay or progress bar), the menu
     * outside the game, or the map with squad bars and hint box in game.
     */
    public final void paint(Graphics graphics) {
        cachedFontId = -1;

        if (!paintPending) return;

        paintPending = false;
        currentGraphics = graphics;

        if (inLoading) {
            // The overlay is drawn once per request: busyOverlay is cleared at the end, and
            // busyDots cycles the dot count 1, 2, 3, 1 across successive calls.
            if (busyOverlay) {
                String busyText = messages[17];
                for (int i2 = 0; i2 < 1 + busyDots % 3; i2++) {
                    busyText = new StringBuffer().append(busyText).append(".").toString();
                }

                busyDots++;
                int textWidth;
                // The box is sized for the label plus three dots and padded by a quarter; e.g. a
                // 40-pixel text gives a 50-pixel box, so the box does not change width as the dots
                // cycle.
                int boxWidth = (textWidth = GameEngine.measureText(0, new StringBuffer().append(messages[17]).append("...").toString())) + (textWidth >> 2);
                int height = smallFont.getHeight();
                // Centres a two-line-high box on y = 80 (half of the 160-pixel height); the first
                // fill, offset one pixel left and two down, is a black shadow behind the grey box
                // with its white border.
                int top = 80 - (height >> 1) - height;
                currentGraphics.setColor(0);
                currentGraphics.fillRect(64 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                currentGraphics.setColor(7829367);
                currentGraphics.fillRect(64 - (boxWidth >> 1), top, boxWidth, height << 1);
                currentGraphics.setColor(16777215);
                currentGraphics.drawRect(64 - (boxWidth >> 1), top, boxWidth, height << 1);
                SpriteOps.drawText(0, busyText, 64 - (textWidth >> 1), 80, 36);
                busyOverlay = false;
            } else {
                currentGraphics.setColor(-9215403);
                currentGraphics.fillRect(0, 0, 128, 160);
                // The bar is 76 pixels wide and 77824 / 16 >> 10 equals 76 / 16 per step, so step
                // 16 fills all 76 pixels and step 8 fills 38 before the frame is drawn on top.
                int step = loadProgress % 17;
                currentGraphics.setColor(-14279143);
                currentGraphics.fillRect(26, 76, 76, 9);
                currentGraphics.setColor(-4877705);
                if (step > 0) {
                    currentGraphics.fillRect(26, 76, step * 77824 / 16 >> 10, 9);
                }

                currentGraphics.setColor(-1);
                currentGraphics.drawRect(26, 76, 76, 9);
            }
        } else if (!inGame) {
            SpriteOps.setClip(0, 0, 128, 160);
            if (confirmOpen) {
                // The confirm dialog is drawn even on the splash, while the normal menu is drawn
                // only after the splash and marks the loop as allowed to idle.
                MenuOps.drawMenuScreen();
            } else if (!onSplash) {
                idleWait = true;
                MenuOps.drawMenuScreen();
            }
        } else {
            SpriteOps.drawMap();
            SpriteOps.drawSquadBars();
            SpriteOps.drawHintBox();
            // The sprite is shown only in phase 2 of an active level. When hintHasMorePages is set,
            // it also needs the scroll to have reached the last section end or the current section
            // to be within two of the end. Section ends are shifted by 10 bits to match the units
            // of scrollPosition.
            if (hintOpen && hintState == 2 && (!hintHasMorePages || scrollPosition >= lineTops[scrollLineCount - 1] << 10 || topLine + 2 >= scrollLineCount)) {
                MenuOps.drawSprite(228, 1, 145, 20, 0);
            }
            // At a level end that keeps the level loaded, the menu is drawn over the map.
            if (keepLevel && levelEnded) {
                MenuOps.drawMenuScreen();
            }
        }
        paintDone = true;
    }

    public GameScreen() {
        super(false);
    }

    /**
     * Creates the game thread with this canvas as its Runnable but does not start it; instance and
     * midlet are stored statically for the helper classes.
     */
    public GameScreen(MainMidlet midlet) {
        super(false);
        GameScreen.midlet = midlet;
        instance = this;
        this.setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * Game thread: loads resources, initialises state once, then loops until stopGame() clears
     * gameThread. Each pass handles queued keys, runs fixed-step and variable-step updates, paints,
     * and sleeps when idle.
     */
    public final void run() {
        initialized = false;
        paintDone = true;
        inputMode = 0;
        ImageEncoder.startScroll(0, 0);
        scrollPosition = 0;
        scrollStepTime = 0;
        scrollDelta = 0;
        dialogText = null;
        try {
            // The header of resource "i" is read in a fixed order: 60 font bytes, 649 config
            // shorts, then 145 offset ints. Any exception is swallowed, leaving whatever was read
            // and the other arrays null.
            GameEngine.openResource("i", 0L);
            bitmapFontData = new byte[60];
            GameEngine.readFully(0, 60, bitmapFontData);
            configTable = new short[649];
            for (int i = 0; i < 649; i++) {
                configTable[i] = resourceStream.readShort();
            }
            resourceOffsets = new int[145];
            for (int i = 0; i < 145; i++) {
                resourceOffsets[i] = resourceStream.readInt();
            }
            SpriteOps.closeStream();
        } catch (Exception e) {
        }
        hasStarted = false;
        inGame = false;
        inLoading = false;
        needsPaint = false;
        if (!initialized) {
            clockOrigin = (int) System.currentTimeMillis();
            timeSampleCount = 0;
            lastBlinkTime = 0;
            playTime = 0;
            ImageEncoder.resetFrameTimer();
            // A missing record or one whose length is not exactly 1 is replaced by a single zero
            // byte.
            if ((optionsData = Camera.readRecord("ropt")) == null || optionsData.length != 1) {
                optionsData = new byte[1];
            }
            // Pools of 250 screen objects and 25 key bindings are allocated once here. The counts start at
            // zero, so the pools can be reused without further allocation.
            screenObjects = new Sprite[250];
            for (int i = 0; i < 250; i++) {
                screenObjects[i] = new Sprite();
            }
            freeSlots = new int[250];
            freeSlotCount = 0;
            eventArgs = new int[4];
            keyBindings = new Effect[25];
            for (int i = 0; i < 25; i++) {
                keyBindings[i] = new Effect();
            }
            keyBindingCount = 0;
            nextSpriteId = 1;
            GameEngine.resetSpriteTree();
            onSplash = true;
            nextState = -1;
            splashDone = false;
            menuSetupDone = false;
            confirmItem = -1;
            confirmOpen = false;
            // -1 makes the loading bar start empty, since -1 % 17 is -1 and no fill is drawn.
            loadProgress = -1;
            lastLoadStepTime = 0;
            skipLoadRepaint = false;

            // 512-entry fixed-point sine table (4096 = 1.0) built by recurrence
            short[] table = new short[512];
            // Fixed point with 2^30 as 1.0; prev and curr are the values at the peak and one step
            // past it, and each pass of the second-order recurrence produces the next step before
            // being scaled down by 18 bits to 4096 = 1.0.
            long prev = 1073741824L;
            long curr = 1073660973L;
            table[128] = 4096;
            table[129] = 4095;
            // Fills indices 130 to 255, the falling quarter after the peak at 128.
            for (int i3 = 2; i3 < 128; i3++) {
                long next = (curr * 2147321946L >> 30) - prev;
                table[i3 + 128 & 0x1ff] = (short) (next >> 18);
                prev = curr;
                curr = next;
            }
            // Mirrors indices 128 to 255 as negatives into 384 down to 257, giving the trough at
            // 384; index 256 is never written and stays 0.
            for (int i3 = 127; i3 >= 0; i3--) {
                table[384 - i3 & 0x1ff] = (short) -table[i3 + 128 & 0x1ff];
            }
            // Copies indices 129 to 383, negated, into 385 to 511 and then wraps to 0 to 127 via &
            // 0x1ff; this runs after the previous loop because it reads the entries that loop
            // wrote, leaving index 0 at 0 and index 128 at 4096.
            for (int i3 = 255; i3 > 0; i3--) {
                table[i3 + 384 & 0x1ff] = (short) -table[i3 + 128 & 0x1ff];
            }
            sinWave = table;
            boundsMaxY = 0;
            deferredScreen = -1;
            nextLevel = 0;
            keepLevel = false;
            menuBackgroundStyle = 3;
            fontHeight = (short) GameEngine.getFontHeight(0);
            menuTopTarget = 2 + fontHeight + 5;
            menuBottom = 160 - (fontHeight + 2 + 5);
            // menuTop starts midway between the top and bottom limits; with a 12-pixel font the
            // top is 19, the bottom 141 and menuTop 19 + 61 = 80.
            menuTop = drawnMenuBottom = 2 + fontHeight + 5 + (160 - (fontHeight + 2 + 5) - (2 + fontHeight + 5) >> 1);
            mapBehindMenu = false;
            menuBandStyle = -2;
            lastListItem = -1;
            firstListItem = -1;
            rightSoftKey = -1;
            leftSoftKey = -1;
            titleLabel = -1;
            menuPanel = -1;
            rightSoftKeyLabel = -1;
            menu12Focus = -1;
            menu11Focus = -1;
            menu2Focus = -1;
            menu14Focus = -1;
            menu0Focus = -1;
            confirmAccepted = false;
            menuActive = false;
            scrollArrowKinds = new int[2];
            scrollArrowYs = new int[2];
            tilesetId = -1;
            sharedShort4 = 0;
            sharedShort5 = 0;
            focusProbeOffsetRight = 0;
            focusProbeOffsetDown = 0;
            focusProbeOffsetLeft = 0;
            focusProbeOffsetUp = 0;
            mapDirty = false;
            textScroll = false;
            orderMenuSlide = 0;
            regenTimer = 0;
            hintOpen = false;
            hintCanClose = false;
            hintState = 0;
            hintSlideProgress = 0;
            levelEnding = false;
            levelStarted = false;
            levelEndStart = 0;
            helpOpen = false;
            // Message strings are loaded before initialized and isRunning are set, so the menu has
            // its text on the first pass.
            MenuOps.loadStrings(0);
            initialized = true;
            isRunning = true;
        }
        hasStarted = false;
        inGame = false;
        inLoading = false;
        needsPaint = false;
        busyOverlay = false;
        isHidden = false;
        GameEngine.resetMenu();
        Camera.resetFlags();
        // Every "gameThread == null" check below is an exit point. stopGame() can clear gameThread from
        // another thread at any time, and the loop stops at the next check.
        while (gameThread != null) {
            idleWait = false;
            // While the canvas is hidden, the loop only polls every 100 ms. No input, updates or
            // painting happen until showNotify clears isHidden.
            while (isHidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            // Refreshes frameMillis once per pass, before keys are handled, so scrolling and
            // updates below see the same frame length.
            GameEngine.updateFrameTimer();
            // Entries are taken in arrival order, so a press followed by its release in the same
            // pass is handled as both, in sequence.
            for (int i1 = 0; i1 < keyQueueLength; i1++) {
                int key = keyQueue[i1];
                if (keyQueuePressed[i1]) {
                    keyHeld[key] = true;
                    // When bit 0 of inputMode is set, actions 131085 and 131087 are routed to
                    // Camera.scrollOneLine and consume the key. All other keys fall through to normal
                    // handling.
                    if (inputMode != 0) {
                        boolean handled;
                        if ((inputMode & 1) == 1) {
                            if (GameEngine.containsValue(key, 131085)) {
                                Camera.scrollOneLine(4);
                                handled = true;
                            } else if (GameEngine.containsValue(key, 131087)) {
                                Camera.scrollOneLine(2);
                                handled = true;
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                        if (handled) {
                            // A consumed scroll key skips Camera.dispatchKey and every handler
                            // below.
                            continue;
                        }
                    }
                    // Camera.dispatchKey gets the first chance at every key. Keys it handles are not passed
                    // to the menu or game handlers.
                    if (!Camera.dispatchKey(key, true)) {
                        if (!inGame) {
                            if (!playRequested && !confirmOpen) {
                                if (onSplash) {
                                    // Before splashDone, keys on the splash are ignored; after it,
                                    // any key closes the splash, clears string group 1 and
                                    // rebuilds the menu.
                                    if (splashDone) {
                                        onSplash = false;
                                        SpriteOps.clearStrings(1);
                                        GameEngine.resetMenu();
                                        Camera.resetFlags();
                                    }
                                } else {
                                    switch (menuMode) {
                                        case 1:
                                            // Only menu mode 1 reacts to keys; the soft key is
                                            // handled against the menu on top of the stack, or
                                            // menu 0 when the menu is not set up or the stack is
                                            // empty.
                                            if (GameEngine.handleSoftKey(key, menuSetupDone && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {}
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            // During a level-ending transition, only the hint box gets keys, and
                            // only while it is open.
                            if (levelEnding) {
                                if (hintOpen) {
                                    MenuOps.handleHintKey(key);
                                }
                            } else if (GameEngine.containsValue(key, 43)) {
                                GameEngine.clearLeaderMoves();
                                GameEngine.setInputMode(0, true);
                                ImageEncoder.leaveGame();
                                resumePending = true;
                                Camera.resetFlags();
                            } else if (!hintOpen) {
                                if (levelStarted) {
                                    SpriteOps.handleInput(key);
                                }
                            } else {
                                SpriteOps.handleInput(key);
                                MenuOps.handleHintKey(key);
                            }
                        }
                    }
                } else if (keyHeld[key]) {
                    keyHeld[key] = false;
                    if (!Camera.dispatchKey(key, false) && inGame) {
                        if (levelEnding) {
                            if (hintOpen) {
                                ImageEncoder.handleHintKeyRelease(key);
                            }
                        } else if (!hintOpen) {
                            if (levelStarted) {
                                Camera.handleKeyRelease(key);
                            }
                        } else {
                            Camera.handleKeyRelease(key);
                            ImageEncoder.handleHintKeyRelease(key);
                        }
                    }
                }
            }
            // Emptying the queue here means keys stored while it was being drained are dropped
            // along with the handled ones.
            keyQueueLength = 0;
            if (gameThread == null) {
                return;
            }
            // Holding those two actions scrolls by frameMillis * 48 per pass. Scrolling stops at 0
            // and at the last section end, shifted by 10 bits.
            if ((inputMode & 1) != 0) {
                // At 20 ms per pass, each step is 960, just under one lineTops unit of 1024, and
                // no step is taken while SpriteOps reports a scroll in progress.
                if (GameEngine.isKeyHeld(131085) && !SpriteOps.isScrolling() && scrollPosition > 0) {
                    Camera.scrollBy(-frameMillis * 48);
                }
                if (GameEngine.isKeyHeld(131087) && !SpriteOps.isScrolling() && scrollPosition < lineTops[scrollLineCount - 1] << 10) {
                    Camera.scrollBy(frameMillis * 48);
                }
            }
            // Kept from before the fixed steps so lastFrameTime records this pass's frame length.
            int elapsed = frameMillis;
            accumulator += frameMillis;
            // fixed 16 ms update steps
            while (accumulator >= 16) {
                // In selection mode 1, a selected id that SpriteOps no longer reports as valid
                // falls back to 0 before the tree is updated. Example: frameMillis 40 with 5
                // carried gives 45, two steps run and 13 carries to the next pass.
                if (selectionMode == 1 && !SpriteOps.isValid(selectedId)) {
                    selectedId = 0;
                }
                GameEngine.updateTree(screenObjects[0]);
                MenuOps.updateChildren(screenObjects[0]);
                accumulator -= 16;
            }
            // Runs once per pass, after all fixed steps, so objects that expired in any of them
            // are removed together.
            MenuOps.removeExpiredInTree(screenObjects[0]);
            lastFrameTime = elapsed;
            if (inGame) {
                boolean running;
                check: {
                    // During a transition, play ends when levelRunning is cleared. Outside an
                    // active level, it also ends when GameEngine.updateLevelEnd returns true.
                    if (levelEnding) {
                        if (!levelRunning) {
                            running = false;
                            break check;
                        }
                        if (!hintOpen && GameEngine.updateLevelEnd(!levelLost)) {
                            running = false;
                            break check;
                        }
                    }
                    // resumePending is consumed on the first in-game pass after a hide or
                    // action-43 teardown.
                    if (resumePending) {
                        resumePending = false;
                        if (hintOpen) {
                            GameEngine.layoutHint();
                        }
                    }
                    // short frames are collected until at least 10 ms have passed
                    int delta;
                    // Example: two 6 ms frames give no step, then delta 12; a 15 ms frame with 6
                    // pending gives 21 and clears the pending time.
                    if ((delta = frameMillis) < 10) {
                        if ((pendingTime += delta) >= 10) {
                            delta = pendingTime;
                            pendingTime = 0;
                        }
                    } else {
                        delta += pendingTime;
                        pendingTime = 0;
                    }
                    if (delta >= 10) {
                        // Only a step of 10 ms or more advances game time, the hint time scale and
                        // the hint slide, and only then is a repaint requested.
                        MenuOps.advanceTime(delta);
                        if (hintOpen) {
                            ImageEncoder.updateTimeScale(delta);
                        }
                        Camera.updateHintSlide(delta);
                        needsPaint = true;
                    }
                    // A negative timerLimit means no timer is running. The timer disarms itself
                    // (sets the limit to -1) once elapsed time reaches the limit. Short frames
                    // count once, when they are handed on as one delta.
                    if (timerLimit >= 0 && delta >= 10 && (timerElapsed += delta) >= timerLimit) {
                        timerLimit = -1;
                    }
                    running = true;
                }
                // Leaving play tears the game down and returns to the menu. A later pass can start
                // or resume a game again once playRequested is set.
                if (!running) {
                    if (gameThread == null) {
                        return;
                    }
                    Camera.releaseLevel();
                    ImageEncoder.resetFrameTimer();
                    hasStarted = false;
                    inGame = false;
                    needsPaint = false;
                    GameEngine.resetMenu();
                    Camera.resetFlags();
                }
            } else if (!Camera.advanceState()) {
                if (gameThread == null) {
                    return;
                }
                needsPaint = false;
                inGame = true;
                if (!hasStarted) {
                    ImageEncoder.clearPlayer();
                    ImageEncoder.resetFrameTimer();
                    hasStarted = true;
                    SpriteOps.initGame();
                } else if (savedText != null) {
                    // Lays out the text that was shown before leaving, with its saved font, width,
                    // spacing and centring, and restores the input mode used before the game was
                    // left.
                    ImageEncoder.layoutText(savedTextInit, savedTextFont, savedText, savedTextMaxWidth, savedTextLineSpace, false, savedTextCentered);
                    inputMode = rememberedInputMode;
                }
                Camera.resetFlags();
            }
            if (gameThread == null) {
                return;
            }
            // Runs every pass, in and out of the game, before any paint.
            ImageEncoder.updateScroll();
            // After a paint the loop keeps yielding until paintDone is true and no key arrived
            // during the last yield, so keys pressed during painting are queued before the next
            // pass.
            if (needsPaint) {
                instance.refresh();
                do {
                    keyActivity = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!paintDone || keyActivity);
                needsPaint = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            }
            // sleep while idle outside the game until a key arrives
            if (!inGame & idleWait & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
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
     * Clearing gameThread makes run() return at its next check. It also breaks the hidden-wait loop
     * within about 100 ms.
     */
    public static void stopGame() {
        gameThread = null;
        // Options are written each time the game is stopped.
        Camera.saveOptions();
    }
}
