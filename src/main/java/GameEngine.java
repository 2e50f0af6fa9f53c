/*
 * Static helpers that run a game and its menus, all sharing state through static fields of
 * GameScreen. They read packed resources behind a throttled loading-screen repaint, write PNG
 * chunks with a CRC, and smooth the frame clock into frameMillis. They also keep a pool of 250
 * screen nodes, which resetSpriteTree restocks and allocObject draws from. showMenu builds menus
 * from records in configTable, read back through countChildren and getChildAt, while setSelected
 * and moveSelection manage focus. updateActor, tryFire and updateProjectileHits move actors and
 * shots through position arrays indexed by slot, and slotOwners maps each slot back to its unit or
 * projectile.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class GameEngine {

    /**
     * Standard reflected CRC-32 (polynomial 0xEDB88320). The 256-entry lookup table is built
     * lazily on first use and cached in GameScreen.crcTable, so that array must not be reused
     * for anything else once a CRC has run.
     */
    private static void updateCrc(byte[] data, int length) {
        // Each table entry is the CRC of the single byte n after eight shift-and-XOR steps.
        // Example: for n = 0 every step only shifts zeros, so entry 0 is 0.
        if (GameScreen.crcTable == null) {
            GameScreen.crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0)
                        c = 0xedb88320 ^ (c >>> 1);
                    else
                        c = c >>> 1;
                }
                GameScreen.crcTable[n] = c;
            }
        }

        for (int n = 0; n < length; n++) {
            // Table-driven CRC step: the low byte of the running CRC is XORed with the next data
            // byte to index the table, and the CRC shifts right by 8. The running value lives in
            // GameScreen.crcRegister, so callers must seed it before the first call.
            GameScreen.crcRegister = GameScreen.crcTable[(GameScreen.crcRegister ^ data[n]) & 0xff] ^ (GameScreen.crcRegister >>> 8);
        }
    }

    /**
     * Writes one PNG chunk through ImageEncoder.writeInt and MenuOps.copyToBuffer: a 4-byte
     * length, the 4 type bytes, length data bytes from GameScreen.chunkBuffer, then the CRC of
     * type and data. The length counts the data bytes only, as the PNG chunk layout of length,
     * type, data and CRC requires.
     */
    public static void writePngChunk(byte[] chunkType, int length) {
        // Seeding the register with all ones here and writing its complement at the end are the
        // standard PNG CRC rules. The chunk data must already be in GameScreen.chunkBuffer, since
        // both the copy and the CRC read from it.
        GameScreen.crcRegister = 0xffffffff;
        // The length is written first, then the same bytes that are hashed. The CRC covers the
        // first 4 bytes of chunkType plus the first length bytes of chunkBuffer, in that order.
        // Swapping the two updateCrc calls changes the result.
        ImageEncoder.writeInt(length);
        MenuOps.copyToBuffer(chunkType, 4);
        MenuOps.copyToBuffer(GameScreen.chunkBuffer, length);
        updateCrc(chunkType, 4);
        updateCrc(GameScreen.chunkBuffer, length);
        ImageEncoder.writeInt(~GameScreen.crcRegister);
    }

    /**
     * Loads the shared palette table once. It then loads the sprite range of this pack only if
     * its first sprite is not already present. Any I/O failure is swallowed, which leaves whatever
     * was loaded so far.
     */
    public static void loadSpritePack(int pack) {
        // configTable from index 35 holds one starting sprite index per pack. The entry at 35 +
        // pack + 1 ends this pack's range, so the table needs an entry one past the last pack.
        int spriteIndex = GameScreen.configTable[pack + 35];

        if (!GameScreen.palettesLoaded) {
            try {
                openResource("p", 0);
                // The count and each row length are stored as unsigned bytes. readByte returns
                // -128 to 127, so adding 256 to negative values maps them to 0 to 255. Example: a
                // stored 0xC8 reads as -56 and becomes 200.
                int count = GameScreen.resourceStream.readByte();
                if (count < 0) count += 256;

                GameScreen.palettes = new short[count][];

                for (int i = 0; i < count; i++) {
                    int len = GameScreen.resourceStream.readByte();
                    if (len < 0) len += 256;

                    GameScreen.palettes[i] = new short[len];
                    // Only len - 1 shorts follow in the stream for each row. Index 0 of every row
                    // keeps its default of 0.
                    for (int j = 1; j < len; j++) {
                        GameScreen.palettes[i][j] = GameScreen.resourceStream.readShort();
                    }
                }
                // Set only after every row has been read. An exception part way through leaves
                // palettesLoaded false, so the whole table is read again next time.
                GameScreen.palettesLoaded = true;
            }
            catch (Exception e) {}
        }

        // The pack's first sprite slot acts as the loaded marker. When it is already filled, the
        // whole range is taken as present and no file is opened.
        if (GameScreen.sprites[spriteIndex] != null) {
            return;
        }

        try {
            openResource("g" + pack, 0);
            // Walks sprite indices from this pack's start entry up to the next pack's start
            // entry in configTable (offset 35). This relies on those start entries being
            // ascending.
            for (; spriteIndex < GameScreen.configTable[35 + (pack + 1)]; spriteIndex = MenuOps.loadSprite(spriteIndex)) {
                // The index returned by MenuOps.loadSprite becomes the next spriteIndex, so it
                // drives this loop. Each step also gives the loading screen a chance to repaint.
                tickLoadingScreen(2, spriteIndex);
            }

            // Reached only when the loop finishes. An exception skips this close and is swallowed
            // below.
            SpriteOps.closeStream();
        } catch (Exception e) {}
    }

    /**
     * Font ids 3 and up (after masking off bit 7) are bitmap fonts: the width is the sum of
     * per-glyph widths taken from bitmapFontData. Lower ids defer to the platform Font.
     */
    public static int measureText(int fontId, String text) {
        // Bit 7 of the font id is masked off before the choice, so ids 3 and 131 pick the same
        // bitmap font.
        if ((fontId & 127) >= 3) {
            int id = fontId & 127;
            int total = 0;
            int idx = 0;

            // Example: for a bitmap font whose three glyphs in the text have widths 5, 6 and 4,
            // the result is 15. An empty string gives 0.
            while (idx < text.length()) {
                int glyph = SpriteOps.indexOfChar(id, text.charAt(idx));
                // bitmapFontData[id - 3] holds the base offset of this font's width table, and the
                // width for a glyph sits at base + glyph + 1.
                int glyphWidth = GameScreen.bitmapFontData[1 + (GameScreen.bitmapFontData[id - 3] + glyph)];
                total += glyphWidth;
                idx++;
            }

            return total;
        }

        // Ids below 3 after masking are passed to SpriteOps.getFont unmasked, bit 7 included.
        return SpriteOps.getFont(fontId).stringWidth(text);
    }

    /**
     * Bitmap font heights come from bitmapFontData starting at index 4. An unknown platform font id
     * returns -1, so callers must not treat the result as a size without checking it.
     */
    public static int getFontHeight(int fontId) {
        int id;
        // Heights are indexed by id - 3 from index 4, so font id 3 reads bitmapFontData[4] and id
        // 5 reads bitmapFontData[6].
        if ((id = fontId & 127) >= 3) {
            return GameScreen.bitmapFontData[4 + (id - 3)];
        }

        // Only the masked id is switched on, so ids 16 and 144 both return the system font height.
        switch (id) {
            case 0:
                return GameScreen.largeFont.getHeight();
            case 1:
                return GameScreen.smallFont.getHeight();
            case 2:
                return GameScreen.mediumFont.getHeight();
            case 16:
                return GameScreen.systemFont.getHeight();
            default:
                return -1;
        }
    }

    public static void applyClip() {
        // Any clip set directly on currentGraphics is replaced by these four stored values.
        GameScreen.currentGraphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipWidth, GameScreen.clipHeight);
    }

    /**
     * Frame timing: keeps the last four timestamps and averages the step over them. It then eases
     * a smoothed clock (currentTime) toward the real time and stores the smoothed delta in frameMillis.
     */
    public static void updateFrameTimer() {
        // frameCounter increases by one on every call, independent of the time values.
        GameScreen.frameCounter++;
        GameScreen.previousTime = GameScreen.currentTime;

        // The millisecond clock is truncated to int and offset by clockOrigin. Only differences
        // between these values are meaningful.
        GameScreen.realTime = (int) System.currentTimeMillis() - GameScreen.clockOrigin;
        // gap compares the raw clock with the previous smoothed time. It is used only to detect
        // clock jumps of more than a second.
        int gap = GameScreen.realTime - GameScreen.previousTime;

        for (int i = 0; i < 3; i++) {
            // Shifts the four-entry history left, so timeSamples[3] always holds the newest real
            // time and lower indices hold older ones.
            GameScreen.timeSamples[i] = GameScreen.timeSamples[i + 1];
        }
        GameScreen.timeSamples[3] = GameScreen.realTime;

        // timeSampleCount counts valid history entries and tops out at 4. Below 2 there is no interval
        // yet, so the average step is 0.
        if (GameScreen.timeSampleCount < 4) {
            GameScreen.timeSampleCount++;
        }

        if (GameScreen.timeSampleCount > 1) {
            // Average step per frame over the valid history. Example: with 4 samples at 0, 33, 66
            // and 99, averageStep = (99 - 0) / 3 = 33.
            GameScreen.averageStep = (GameScreen.realTime - GameScreen.timeSamples[4 - GameScreen.timeSampleCount]) / (GameScreen.timeSampleCount - 1);
        } else {
            GameScreen.averageStep = 0;
        }

        // frameMillis briefly holds the old smoothed time so the delta can be taken after easing.
        // The clock first advances by averageStep, then closes a quarter of its remaining gap to
        // real time. Example: currentTime 100, averageStep 33 and realTime 140 give 133, then 133
        // + (7 >> 2) = 134, so frameMillis is 34.
        GameScreen.frameMillis = GameScreen.currentTime;
        GameScreen.currentTime += GameScreen.averageStep;
        GameScreen.currentTime = GameScreen.currentTime + ((GameScreen.realTime - GameScreen.currentTime) >> 2);
        GameScreen.frameMillis = GameScreen.currentTime - GameScreen.frameMillis;

        // A jump of more than a second in either direction between the raw clock and the last
        // smoothed time replaces the delta with a fixed 10 ms.
        if (gap < -1000 || gap > 1000) {
            GameScreen.frameMillis = 10;
        }

        // The delta is never negative, so timers driven by frameMillis never run backwards.
        if (GameScreen.frameMillis < 0) {
            GameScreen.frameMillis = 0;
        }

        // playTime accumulates smoothed milliseconds only while inGame is set.
        if (GameScreen.inGame) {
            GameScreen.playTime += GameScreen.frameMillis;
        }

        // Flips blinkOn every 300 ms of smoothed time. It is used as a blink toggle; lastBlinkTime
        // holds the time of the last flip.
        if (GameScreen.currentTime - GameScreen.lastBlinkTime > 300) {
            GameScreen.blinkOn = !GameScreen.blinkOn;
            GameScreen.lastBlinkTime = GameScreen.currentTime;
        }
    }

    /**
     * Throttled loading-screen repaint. It is called by openResource and loadSpritePack between
     * loading steps.
     */
    private static void tickLoadingScreen(int reason, int arg) {
        // Does nothing until GameScreen.initialized is set, so loading done before that neither
        // updates the frame timer nor repaints.
        if (!GameScreen.initialized) return;

        updateFrameTimer();

        if (!GameScreen.skipLoadRepaint) {
            // If the stored step time is ahead of the clock, it is moved a full second back, so
            // the check below passes at once and a repaint happens.
            if (GameScreen.lastLoadStepTime > GameScreen.currentTime) {
                GameScreen.lastLoadStepTime = GameScreen.currentTime - 1000;
            }

            // Repaints at most once per 100 ms of smoothed time. loadProgress counts up to 101,
            // then the next step resets it to 0 and increments it, so it cycles through 1 to 101.
            if (GameScreen.currentTime - GameScreen.lastLoadStepTime > 100) {
                if (GameScreen.loadProgress > 100) {
                    GameScreen.loadProgress = 0;
                }

                GameScreen.loadProgress++;
                MenuOps.paintLoadingScreen();
                GameScreen.lastLoadStepTime = GameScreen.currentTime;
            }
        }
    }

    /**
     * Opens "/" + name as a class-path resource and positions it offset bytes in, for use through
     * GameScreen.resourceStream.
     */
    public static void openResource(String name, long offset) {
        try {
            // Each resource open counts as a loading step and may repaint the loading screen
            // before the stream is replaced.
            tickLoadingScreen(4, (int) offset);

            // The previous stream is closed first, so only one resource stream is used at a time,
            // and a caller still reading the old one loses it.
            SpriteOps.closeStream();
            DataInputStream stream = new DataInputStream(GameScreen.instance.getClass().getResourceAsStream("/" + name));

            // skip may skip fewer bytes than asked, so it is repeated until the whole offset is
            // consumed. Example: an offset of 5000 skipped as 4096, then 904, ends at zero.
            while (offset > 0) {
                offset -= stream.skip(offset);
            }

            // The new stream is published only after the skip finishes. A failure anywhere in this
            // block is swallowed without setting it.
            GameScreen.resourceStream = stream;
        } catch (Exception e) {}
    }

    public static void readFully(int offset, int length, byte buffer[]) throws IOException {
        // read may return fewer bytes than requested, so the loop keeps reading into the next part
        // of the buffer until length bytes have arrived. Example: 100 bytes read as 60, then 40,
        // move offset to 60, then 100.
        while (length > 0) {
            int read = GameScreen.resourceStream.read(buffer, offset, length);
            offset += read;
            length -= read;
        }
    }

    public static byte[] loadBlock(int id, int offset, int size, byte[] unused) {
        // The array is allocated before any I/O, so on failure the caller still gets size bytes,
        // zero past whatever was read.
        byte data[] = new byte[size];
        try {
            // Block files are named "b" plus the id, and the block starts offset bytes into that
            // file.
            openResource("b" + id, offset);
            readFully(0, size, data);
            SpriteOps.closeStream();
        } catch (Exception e) {}

        return data;
    }

    /**
     * A value below 65536 is a single key index, valid only below 110. Larger values encode a
     * list: the high 16 bits are the count and the low 16 bits are a start index into configTable.
     * Returns true if any listed key below 110 is held.
     */
    public static boolean isKeyHeld(int keys) {
        // Example: keys 5 reads keyHeld[5] directly, while (3 << 16) | 40 checks the key indices
        // stored at configTable[40], [41] and [42].
        if (keys < 65536) {
            if (keys < 110) {
                return GameScreen.keyHeld[keys];
            }
        } else {
            for (int k = 0; k < (keys >> 16); k++) {
                short key;
                if ((key = GameScreen.configTable[(keys & 65535) + k]) < 110 && GameScreen.keyHeld[key]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The same encoding as isKeyHeld. A plain value is compared directly. An encoded value tests
     * membership in a list of (encoded >> 16) entries at configTable[encoded & 0xFFFF]. Example:
     * 131087 = 2 << 16 | 15, a list of 2 entries starting at index 15.
     */
    public static boolean containsValue(int target, int encoded) {
        if (encoded < 65536) {
            return target == encoded;
        }

        // Any encoded value at or above 65536 has a count of at least 1, so this loop always
        // checks one or more entries.
        for (int k = 0; k < (encoded >> 16); k++)
            if (GameScreen.configTable[(encoded & 65535) + k] == target) return true;

        return false;
    }

    public static boolean openUrl(String url) {
        try {
            // platformRequest returns true when the platform needs the app to exit before it can
            // serve the request, so the app is destroyed in that case. The method reports true
            // unless the request throws.
            if (GameScreen.midlet.platformRequest(url)) {
                exitApp();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void exitApp() {
        GameScreen.midlet.destroyApp(false);
    }

    public static void resetMenu() {
        // On the splash screen only the selection mode changes. The menu stack and pending states
        // are left as they are.
        if (GameScreen.onSplash) {
            MenuOps.enableSelection(1);
        }
        else {
            GameScreen.playRequested = false;
            GameScreen.menuDepth = -1;
            if (GameScreen.hasStarted) {
                // Once the game has started, a pending nextState is opened once and cleared;
                // screen 2 is opened otherwise.
                if (GameScreen.nextState != -1) {
                    Camera.pushScreen(GameScreen.nextState);
                    GameScreen.nextState = -1;
                }
                else {
                    Camera.pushScreen(2);
                }
            }
            else {
                MenuOps.enableSelection(2);
                if (!GameScreen.menuSetupDone) {
                    try {
                        String appProperty;
                        // When the app property is absent or empty, the entry at configTable[535]
                        // is set to 2. A value of 2 in that table is the hidden marker also used
                        // by countChildren.
                        if ((appProperty = GameScreen.midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
                            // Entry 535 is 489 + 11 * 4 + 2, the visibility slot of item 11, so
                            // this hides the item inserted into menu 0 below.
                            GameScreen.configTable[535] = 2;
                        }
                    } catch (Exception e) {
                        // A failure while reading the property hides item 11 the same way.
                        GameScreen.configTable[535] = 2;
                    }

                    // Inserts item 11 into menu 0's child list at the position of the item that
                    // follows item 24. Menu records start at 355 + configTable[466 + menuId], with
                    // the child count at offset 2 and children from offset 3.
                    int anchorItem    = 24;
                    int moreGamesItem = 11;
                    int anchorIndex = MenuOps.indexOfValue(0, anchorItem);
                    short menuRecord, followingItem;
                    menuRecord    = GameScreen.configTable[466];
                    // Offset 4 + anchorIndex is the child slot right after anchorIndex, because
                    // children start at offset 3.
                    followingItem = GameScreen.configTable[355 + (menuRecord + 4 + anchorIndex)];
                    int insertAt  = MenuOps.indexOfValue(0, followingItem);
                    int k;
                    // shift the entries after the insert position up by one
                    for (k = GameScreen.configTable[355 + (menuRecord + 2)] - 1; k > insertAt; k--) {
                        // Slot k takes slot k - 1 for each k from count - 1 down to insertAt + 1.
                        // The child count is not changed, so the value in the last slot is
                        // overwritten. Example: count 5 and insertAt 2 move slot 3 to 4, then slot
                        // 2 to 3.
                        GameScreen.configTable[355 + (menuRecord + k + 3)] = GameScreen.configTable[355 + (menuRecord + k + 2)];
                    }

                    // Slot insertAt now holds item 11, and the item that was there sits one slot
                    // later.
                    GameScreen.configTable[355 + (menuRecord + insertAt + 3)] = (short) moreGamesItem;
                    // menuSetupDone limits the insertion to one run. Running it again would shift
                    // the list and insert item 11 a second time.
                    GameScreen.menuSetupDone = true;
                }
                // State 0 is entered first, then any state deferred in deferredScreen replaces it.
                // deferredScreen is cleared so it is applied only once.
                Camera.pushScreen(0);
                if (GameScreen.deferredScreen != -1) {
                    Camera.pushScreen(GameScreen.deferredScreen);
                    GameScreen.deferredScreen = -1;
                }
            }
        }
    }

    /**
     * Events 0, 2 and 4 open the menu of screenId (event 4 only while running). Event 1 resets the
     * sprite tree and records screenId in previousScreen. Event 3 opens the menu only for matching
     * screenId and confirmItem pairs; otherwise it resets the sprite tree.
     */
    public static void handleScreenEvent(int screenId, int event, int arg) {
        int target = -1;
        // hoverActive is cleared on every event and set again only by event 4 while running.
        GameScreen.hoverActive = false;

        switch (event) {
            case 0:
                target = 0;
                break;
            case 1:
                {
                    // Every event 1 resets the sprite tree once. Screen 2 with a non-zero arg and
                    // screen 15 reset it a second time.
                    resetSpriteTree();
                    switch (screenId) {
                        case 2:
                            if (arg != 0) {
                                resetSpriteTree();
                            }
                            break;
                        case 13:
                            // For screen 13 the level state is dropped only after the last level.
                            // Otherwise the map and tileset stay in place.
                            if (ImageEncoder.isLastLevel()) {
                                GameScreen.mapBehindMenu = false;
                                if (GameScreen.keepLevel) {
                                    GameScreen.keepLevel = false;
                                    Camera.releaseTileset();
                                }
                                GameScreen.menuDepth = -1;
                            }
                            break;
                        case 15:
                            resetSpriteTree();
                            break;
                        case 22:
                            GameScreen.mapBehindMenu = false;
                            if (GameScreen.keepLevel) {
                                GameScreen.keepLevel = false;
                                Camera.releaseTileset();
                            }
                            GameScreen.menuDepth = -1;
                            break;
                    }
                    // Input mode 0 is also stored as the remembered mode.
                    setInputMode(0, true);
                    GameScreen.previousScreen = screenId;
                    break;
                }
            case 2:
                target = 1;
                break;
            case 3:
                {
                    int item = GameScreen.confirmItem;
                    // declined is 1 when the confirmation was not accepted.
                    int declined = !GameScreen.confirmAccepted ? 1 : 0;

                    switch (screenId) {
                        case 0:
                            if (item == 5) {
                                if (declined != 0) {
                                    target = 0;
                                } else {
                                    // Returns without resetting or opening anything when confirm
                                    // item 5 was accepted.
                                    return;
                                }
                            }
                            break;

                        case 1:
                            if (item == 12)
                                target = 0;
                            break;

                        case 2:
                            if (item == 7) {
                                target = 0;
                                if (declined == 0) {
                                    // When item 7 was accepted on screen 2, the remembered item of
                                    // menu 2 is cleared to -1 before the menu opens.
                                    SpriteOps.setRememberedItem(2, -1);
                                }
                            }
                            break;
                    }

                    if (target < 0)
                        resetSpriteTree();

                    break;
                }
            case 4:
                if (GameScreen.isRunning) {
                    resetSpriteTree();
                    // Event 4 reopens the menu with the argument that showMenu last received.
                    target = GameScreen.lastMenuArg;
                    GameScreen.hoverActive = true;
                    break;
                }
                break;
        }

        // target becomes the menuArg of showMenu. It stays -1 for event 1 and for unmatched event
        // 3 pairs, so no menu opens.
        if (target >= 0)
            showMenu(screenId, target);
    }

    /**
     * Counts the visible children of menu menuId: the slots after the 3-entry header that are not
     * -1 and whose item record (4 shorts from 489) does not have visibility value 2. Returns 0 for
     * entries whose kind is neither 0 nor 5.
     */
    public static int countChildren(int menuId) {
        short entry = GameScreen.configTable[menuId + 466];
        short kind;
        // configTable[355 + entry] is the record kind. Only kinds 0 and 5 are counted here.
        if ((kind = GameScreen.configTable[355 + entry]) != 5 && kind != 0) return 0;

        int count = 0;

        // Children occupy offsets 3 to 3 + count - 1. A child counts when it is not -1 and its
        // visibility at 489 + child * 4 + 2 is not 2. Example: children 7, -1 and 9, with item 9
        // hidden, give 1.
        for (int k = 3; k < GameScreen.configTable[355 + (entry + 2)] + 3; k++) {
            short child;
            if ((child = GameScreen.configTable[355 + (entry + k)]) != -1 && GameScreen.configTable[489 + ((child << 2) + 2)] != 2) count++;
        }

        return count;
    }

    /**
     * Returns the index-th child that passes the same visibility filter as countChildren, or -1
     * when there are fewer. Unlike countChildren it does not check the record kind. Example:
     * children 7, -1, 9 and 12, none hidden, give 12 for index 2.
     */
    public static int getChildAt(int menuId, int index) {
        short entry = GameScreen.configTable[menuId + 466];

        int found = 0;
        for (int k = 3; k < GameScreen.configTable[355 + (entry + 2)] + 3; k++) {
            short child;
            if ((child = GameScreen.configTable[355 + (entry + k)]) != -1 && GameScreen.configTable[489 + ((child << 2) + 2)] != 2) {
                if (found == index) {
                    return child;
                }
                found++;
            }
        }

        return -1;
    }

    public static boolean handleSoftKey(int keyCode, int menuId) {
        if (menuId == 5) {
            // chosen is the menu on top of menuStack, or 0 when menu setup has not run or the
            // stack is empty.
            int chosen = GameScreen.menuSetupDone && GameScreen.menuDepth >= 0 ? GameScreen.menuStack[GameScreen.menuDepth] : 0;

            // 131085 is a list of 2 key entries at configTable[13], 43 is a single key and 196625
            // is a list of 3 entries at configTable[17].
            if (containsValue(keyCode, 131087)) {
                // The text scrolls forward only while scrollPosition is below the last line top, which is
                // scaled by 1024 (<< 10). It moves back only while scrollPosition is positive.
                if (GameScreen.scrollPosition < (GameScreen.lineTops[GameScreen.scrollLineCount - 1] << 10)) {
                    Camera.scrollOneLine(2);
                }
            }
            else if (containsValue(keyCode, 131085)) {
                if (GameScreen.scrollPosition > 0) {
                    Camera.scrollOneLine(4);
                }
            }
            else if (containsValue(keyCode, 43)) {
                ImageEncoder.popMenu();
            } else if (containsValue(keyCode, 196625)) {
                // On the exit key, goes back instead of quitting when menu 5 is on top of the
                // menu stack.
                if (chosen == 5) {
                    MenuOps.goBack();
                }
                else {
                    exitApp();
                }
            }
            // Every key is reported handled while menu 5 is active, even keys that match none of
            // the lists.
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when not running, 46 in a menu, 0 when paused and 3 otherwise. The result is
     * passed to Camera.setSoftKeys.
     */
    public static int getLeftSoftKeyLabel() {
        if (!GameScreen.isRunning) return -1;
        if (GameScreen.onSplash) return 46;
        if (GameScreen.confirmOpen) return 0;
        return 3;
    }

    public static void setSelected(int nodeId) {
        // The previous selection and any of its ancestors in state 1 are reset first. Ancestors
        // shared with the new item are then set to 1 again by the second loop.
        if (SpriteOps.isValid(GameScreen.selectedId) && GameScreen.selectedId != -1) {
            int target;
            SpriteOps.setState(target = GameScreen.selectedId, 0);
            int child;
            // Walks up through parent ids until -1. Each step maps an id to its slot with
            // findSlot.
            for (child = GameScreen.screenObjects[ImageEncoder.findSlot(target)].parent; child != -1; child = GameScreen.screenObjects[ImageEncoder.findSlot(child)].parent) {
                if (ImageEncoder.getSpriteState(child) == 1) {
                    SpriteOps.setState(child, 0);
                }
            }
        }

        // Only items with flag 128 that are not locked get highlighted, together with their
        // layer-0 ancestors. selectedId is updated even when the new item is not highlightable.
        if (nodeId != -1 && (GameScreen.screenObjects[ImageEncoder.findSlot(nodeId)].flags & 128) != 0 && !MenuOps.isHighLayer(nodeId)) {
            SpriteOps.setState(nodeId, 1);

            for (int child = GameScreen.screenObjects[ImageEncoder.findSlot(nodeId)].parent; child != -1; child = GameScreen.screenObjects[ImageEncoder.findSlot(child)].parent) {
                if (ImageEncoder.getSpriteState(child) == 0) {
                    SpriteOps.setState(child, 1);
                }
            }
        }

        GameScreen.selectedId = nodeId;

        // clampToParent is called only when there is a new selection.
        if (nodeId != -1) {
            MenuOps.clampToParent(GameScreen.selectedId);
        }
    }

    /**
     * Moves the selection in the direction (dx, dy), normalised to a length of 256. It first asks
     * the focused node (dispatchEvent, event 2). Otherwise it ray-probes from the current item's
     * centre outward through its ancestors, and then from the far screen edge back inward.
     */
    public static void moveSelection(int dx, int dy) {
        if (GameScreen.selectedId == -1) return;
        // The length comes from an integer square root. Large squared lengths are divided by 4
        // until below 32768, with exp counting the shifts, and the root is doubled once per shift.
        // Example: 131072 becomes 8192 with exp 2, root 90 and length 360, against a true 362.
        int dist2 = dx * dx + dy * dy;
        int root  = 0;
        int exp   = 0;
        int cand;
        int bit;

        // integer square root of the squared length
        while (dist2 >= 32768) {
            dist2 >>= 2;
            exp++;
        }

        // Builds the root bit by bit from 2^15 down, keeping each bit while its square still fits.
        // Example: dx 3 and dy 4 give 25 and root 5.
        for (bit = 15; bit >= 0; bit--)
            if ((cand = root | 1 << bit) * cand <= dist2)
                root |= cand;

        int len = root << exp;
        // The unit direction is scaled to 256, so dx 3 and dy 4 give nx 153 and ny 204. The
        // division needs a non-zero (dx, dy).
        int nx  = (dx << 8) / len;
        int ny  = (dy << 8) / len;

        Sprite current = GameScreen.screenObjects[ImageEncoder.findSlot(GameScreen.selectedId)];
        GameScreen.eventArgs[0] = nx;
        GameScreen.eventArgs[1] = ny;
        // The current node receives event 2097152, with the direction in eventArgs[0] and [1],
        // before dispatchEvent is asked for an answer.
        SpriteOps.sendEvent(current.id, 2097152);

        int result;
        int cur = GameScreen.selectedId;
        if (cur == -1)
            result = -1;
        else {
            int[] dirs;
            (dirs = new int[2])[0] = nx;
            dirs[1] = ny;
            result = ImageEncoder.dispatchEvent(cur, 2, dirs);
        }

        // Integer.MIN_VALUE from dispatchEvent means "no answer". Any other value is taken as the new
        // selection.
        if (result != Integer.MIN_VALUE) {
            if (result != GameScreen.selectedId)
                setSelected(result);

            return;
        }
        int walker = GameScreen.selectedId;
        Sprite node = GameScreen.screenObjects[ImageEncoder.findSlot(walker)];
        // The probe starts at the centre of the current node, in its own coordinates.
        int px = node.width  >> 1;
        int py = node.height >> 1;
        int cursor = walker;
        int hit    = -1;

        if (GameScreen.focusSearchMode == 0) {
            // Mode 0 probes the current node, then each ancestor in turn. After each level the
            // point moves into the next ancestor's coordinates by adding that node's x and y,
            // until a hit or a parent of -1.
            for (; hit == -1 && cursor != -1; cursor = GameScreen.screenObjects[ImageEncoder.findSlot(cursor)].parent) {
                hit = SpriteOps.findInDirection(cursor, px, py, nx, ny, 128, GameScreen.focusSearchMode);
                px += GameScreen.screenObjects[ImageEncoder.findSlot(cursor)].x;
                py += GameScreen.screenObjects[ImageEncoder.findSlot(cursor)].y;
            }
        } else {
            hit = SpriteOps.findInDirection(walker, px, py, nx, ny, 128, GameScreen.focusSearchMode);
        }

        if (hit == -1) {
            Sprite rootNode = GameScreen.screenObjects[ImageEncoder.findSlot(0)];
            int negNx = -nx;
            int negNy = -ny;
            int sx    = px;
            int sy    = py;

            if (GameScreen.focusSearchMode == 0) {
                // The fallback probe starts on the root edge opposite the travel direction, so it
                // scans back across the whole root. Example: moving right (nx > 0) starts at the
                // root's left edge.
                if (negNx < 0) sx = rootNode.x;
                if (negNx > 0) sx = rootNode.x + rootNode.width;
                if (negNy < 0) sy = rootNode.y;
                if (negNy > 0) sy = rootNode.y + rootNode.height;

                // Moves the start onto the line through (px, py) along (nx, ny). sx becomes where
                // that line meets y = sy, then sy becomes where it meets x = sx. A purely
                // horizontal or vertical direction skips the matching division by zero.
                if (ny != 0)
                    sx = (nx * (sy - py) + px * ny) / ny;
                if (nx != 0)
                    sy = (ny * (sx - px) + py * nx) / nx;
            } else {
                // In search mode 1, the probe starts far off-screen (about 25.6 million
                // units) on the side opposite the travel direction.
                if (ny < 0) sy = 25600000;
                if (ny > 0) sy = -25600000;
                if (nx < 0) sx = 25600000;
                if (nx > 0) sx = -25600000;
            }
            // The wrap-around probe searches from node 0, the root, with the same mask of 128.
            hit = SpriteOps.findInDirection(0, sx, sy, nx, ny, 128, GameScreen.focusSearchMode);
        }

        if (hit != -1) setSelected(hit);
    }

    /**
     * Recursive search over a sprite tree. Children that lack every mask bit are descended into
     * with a local offset. Children that have every mask bit are scored by projecting the
     * direction onto the vector to their centre, and the best one is kept in hitTarget. Returns
     * the best projection so far; a candidate counts only when it beats the bestScore passed in.
     */
    public static int findHit(int id, int x, int y, int dirX, int dirY, int mask, int bestScore) {
        Sprite sprite;
        int i;

        // A node with props first refreshes them through updateValue and resolveOverride, passing
        // props[0] and props[1] in whole units (>> 8).
        if ((sprite = GameScreen.screenObjects[ImageEncoder.findSlot(id)]).props != null) {
            updateValue(id, sprite.props[0] >> 8);
            SpriteOps.resolveOverride(id, sprite.props[1] >> 8);
        }
        for (i = 0; i < sprite.childCount; i++) {
            Sprite child;
            // The current selection and high-layer nodes are never candidates and are not
            // descended into.
            if ((child = GameScreen.screenObjects[ImageEncoder.findSlot(sprite.children[i])]).id != GameScreen.selectedId && !MenuOps.isHighLayer(child.id)) {
                int childX = child.x;
                int childY = child.y;
                int childWidth = child.width;
                int childHeight = child.height;
                int right = childX + childWidth;
                int midX = childX + (childWidth >> 1);
                int midY = childY + (childHeight >> 1);

                // A child lacking any mask bit is treated as a container. It is marked visible and
                // searched with the probe point moved into its coordinates, shifted by a
                // per-direction offset chosen by the dominant axis.
                if ((child.flags & mask) != mask) {
                    Camera.markVisible(child.id);
                    int offX = 0;
                    int offY = 0;
                    if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
                        if (dirY > 0) offY = GameScreen.focusProbeOffsetDown; else offY = GameScreen.focusProbeOffsetUp;
                    } else {
                        if (dirX > 0) offX = GameScreen.focusProbeOffsetRight; else offX = GameScreen.focusProbeOffsetLeft;
                    }
                    bestScore = findHit(child.id, x - childX + offX, y - childY + offY, dirX, dirY, mask, bestScore);
                }
                else {
                    int ddx = x - midX;
                    int ddy = y - midY;
                    if (ddx != 0 || ddy != 0) {
                        int cornerX = right - midX;
                        int cornerY = childY - midY;
                        // side1 and side2 test the point against the child's two diagonals, which
                        // split the plane into four regions around its centre. The direction must
                        // then point from that region toward the child. Example: both set means
                        // the point lies above the centre, so dirY must be positive.
                        int side1 = (cornerX * ddy < cornerY * ddx) ? 1 : 0;
                        int side2 = (cornerX * ddy < -cornerY * ddx) ? 1 : 0;
                        boolean pointsAway = side1 != 0 && side2 != 0 ? dirY > 0 : (side1 == 0 && side2 == 0 ? dirY < 0 : (side1 != 0 && side2 == 0 ? dirX > 0 : dirX < 0));
                        if (pointsAway) {
                            int rx = -ddx;
                            int ry = -ddy;
                            int len2;
                            int proj;
                            // The score divides the dot product by the squared distance, so nearer
                            // and better aligned children win. Example: dir (256, 0) scores 6553
                            // for a child 10 units ahead and 3276 for one 20 units ahead.
                            if ((len2 = rx * rx + ry * ry) != 0 && (proj = ((rx * dirX + ry * dirY) << 8) / len2) >= 0 && proj > bestScore) {
                                bestScore = proj;
                                GameScreen.hitTarget = child.id;
                            }
                        }
                    }
                }
            }
        }
        // Recursive calls take bestScore in and return it, so hitTarget ends with the best child
        // across the whole subtree.
        return bestScore;
    }

    public static void setFlags(int id, int mask, boolean set) {
        // Setting goes through ImageEncoder.addFlags, while clearing masks the bits in place.
        if (set)
            ImageEncoder.addFlags(id, mask);
        else {
            GameScreen.screenObjects[ImageEncoder.findSlot(id)].flags &= ~mask;
        }
    }

    /**
     * Takes a free actor slot from the top of the stack in freeSlots (freeSlotCount is the stack
     * size) and resets every field. It links the new actor under parentId unless that is -1. With
     * an empty free stack the index is -1 and this throws.
     */
    public static Sprite allocObject(int kind, int parentId) {
        // Pops the top of the free stack. resetSpriteTree fills it with slots 249 down to 0, so
        // slot 0 comes out first, then 1, and so on.
        int slot = GameScreen.freeSlots[GameScreen.freeSlotCount - 1];
        GameScreen.freeSlotCount--;
        Sprite sprite;

        (sprite = GameScreen.screenObjects[slot]).removed = false;
        // Ids keep increasing through nextSpriteId and are never reused, so slot lookups must go
        // through findSlot.
        sprite.id         = GameScreen.nextSpriteId++;
        sprite.parent     = parentId;
        sprite.params    = null;
        sprite.paramCount   = 0;
        sprite.extraData     = null;
        sprite.dataCount  = 0;

        // params is grown from null before the kind is stored at index 0, so paramCount is 1
        // afterwards.
        sprite.params = SpriteOps.growArray(sprite.params);

        sprite.params[sprite.paramCount] = kind;
        sprite.paramCount++;

        sprite.name       = null;
        sprite.rank       = 0;
        sprite.height     = 0;
        sprite.width      = 0;
        sprite.y          = 0;
        sprite.x          = 0;
        sprite.weight     = 0;
        sprite.cache      = null;
        // Default flag and colour bits for a new node. The root then also gets flag 1024 through
        // setFlags in resetSpriteTree.
        sprite.flags      = 831;
        sprite.mask      = 12520575;
        sprite.deadline     = -1;
        sprite.props      = null;
        sprite.motionFlags      = 0;
        sprite.children   = null;
        sprite.childCount = 0;
        sprite.timestamps     = new int[24];
        GameScreen.actorCount++;
        // state is set to -1 just before setState(id, 0), so setState sees the node in state -1
        // rather than 0.
        sprite.state      = -1;
        SpriteOps.setState(sprite.id, 0);

        // The child is linked by id, not by slot. The parent's children array grows when it is
        // null or full.
        if (parentId != -1) {
            Sprite parent = GameScreen.screenObjects[ImageEncoder.findSlot(parentId)];
            Sprite child = GameScreen.screenObjects[ImageEncoder.findSlot(sprite.id)];
            child.parent = parent.id;
            if (parent.children == null || parent.childCount >= parent.children.length) {
                parent.children = SpriteOps.growArray(parent.children);
            }
            parent.children[parent.childCount] = child.id;
            parent.childCount++;
        }

        // Event 1024 is sent after linking, so the node is already attached to its parent when it
        // is sent.
        SpriteOps.sendEvent(sprite.id, 1024);
        return sprite;
    }

    public static int getY(int id) {
        // Id -1 counts as an empty node at y 0; getHeight does the same.
        if (id == -1) {
            return 0;
        }

        return GameScreen.screenObjects[ImageEncoder.findSlot(id)].y;
    }

    public static int getHeight(int id) {
        if (id == -1) {
            return 0;
        }

        return GameScreen.screenObjects[ImageEncoder.findSlot(id)].height;
    }

    public static int updateValue(int id, int value) {
        int resolved;
        // dispatchEvent with event 0 may supply the value. Integer.MIN_VALUE means no answer, and
        // value is returned instead.
        if ((resolved = ImageEncoder.dispatchEvent(id, 0, null)) == Integer.MIN_VALUE) resolved = value;
        return resolved;
    }

    /**
     * Clears all 250 screen objects and rebuilds the free stack so that slot 0 is popped first. It then
     * creates the 128x160 root, which is forced to id 0.
     */
    public static void resetSpriteTree() {
        // All 250 slots are cleared, then the free stack is refilled from 249 down to 0, so the
        // next pops return slots 0, 1, 2 and so on in order.
        for (int i = 0; i < 250; i++)
            ImageEncoder.clearData(GameScreen.screenObjects[i]);

        GameScreen.freeSlotCount = 0;
        for (int i = 249; i >= 0; i--) {
            GameScreen.freeSlots[GameScreen.freeSlotCount] = i;
            GameScreen.freeSlotCount++;
        }

        // lastFrameTime, actorCount and accumulator restart at 0 with the new tree.
        GameScreen.lastFrameTime = 0;
        GameScreen.actorCount = 0;
        GameScreen.accumulator = 0;
        Sprite root;
        (root = allocObject(0, -1)).id = 0;
        root.y = 0;
        root.x = 0;
        root.width = 128;
        root.height = 160;
        setFlags(0, 1024, true);
        setName(0, "ROOT");
        // phase is 1 only during setPreferredSelection(-1).
        GameScreen.phase = 1;
        Camera.setPreferredSelection(-1);
        GameScreen.phase = 0;
        MenuOps.enableSelection(1);
        // selectedId is set to -1 first, so setSelected(0) has no previous item to un-highlight in
        // the cleared tree.
        GameScreen.selectedId = -1;
        setSelected(0);
        GameScreen.keyBindingCount = 0;
        GameScreen.activeCellId = -1;
        GameScreen.focusSearchMode = 0;
    }

    public static void setName(int id, String name) {
        // Concatenating with an empty string stores a null name as the text "null".
        GameScreen.screenObjects[ImageEncoder.findSlot(id)].name = "" + name;
    }

    public static String getName(int id) {
        return GameScreen.screenObjects[ImageEncoder.findSlot(id)].name;
    }

    public static void setScrollOffset(int id, int x, int y) {
        Sprite sprite = GameScreen.screenObjects[ImageEncoder.findSlot(id)];

        // Integer.MIN_VALUE leaves that axis unchanged. Otherwise x is clamped to props[9] to
        // props[8] and y to props[11] to props[10], then stored shifted left by 8. Example: x 300
        // with bounds 0 to 200 stores 200 << 8 = 51200.
        if (x != Integer.MIN_VALUE) {
            if (x < sprite.props[9]) x = sprite.props[9];
            if (x > sprite.props[8]) x = sprite.props[8];
            sprite.props[0] = x << 8;
        }

        if (y != Integer.MIN_VALUE) {
            if (y < sprite.props[11]) y = sprite.props[11];
            if (y > sprite.props[10]) y = sprite.props[10];
            sprite.props[1] = y << 8;
        }
    }

    public static void updateTree(Sprite sprite) {
        if (sprite.props != null) {
            // Copies the position in props[0] and props[1] into props[2], props[3], props[28] and
            // props[29], for this node and every descendant.
            sprite.props[28] = sprite.props[2] = sprite.props[0];
            sprite.props[29] = sprite.props[3] = sprite.props[1];
        }

        for (int i = 0; i < sprite.childCount; i++) {
            updateTree(GameScreen.screenObjects[ImageEncoder.getChildSlot(sprite, i)]);
        }
    }

    public static int getAttribute(int id) {
        // Requires the node to have props; props[34] is returned as is.
        return GameScreen.screenObjects[ImageEncoder.findSlot(id)].props[34];
    }

    public static void setInputMode(int mode, boolean remember) {
        if (remember) {
            GameScreen.rememberedInputMode = mode;
        }
        GameScreen.inputMode = mode;
    }

    public static int approxDistance(int dx, int dy) {
        // Each axis is first divided by 1024, then the smaller and larger axes are weighted and
        // summed, which puts the result back near the input scale. Example: dx 65536 and dy 0 give
        // 64 * 1007 = 64448; dx = dy = 10240 give 10 * 441 + 10 * 1007 - 400 = 14080.
        int ax = (dx < 0 ? -dx : dx) >> 10;
        int ay = (dy < 0 ? -dy : dy) >> 10;
        int lo = ax < ay ? ax : ay;
        int hi = ax < ay ? ay : ax;
        int dist = lo * 441 + hi * 1007;
        // The correction applies only when the larger axis is under 16 times the smaller one.
        if (hi < (lo << 4)) dist -= hi * 40;
        return dist;
    }

    public static void layoutHint() {
        // The text is wrapped into a 96 by 106 area first. The box sizes below read the resulting
        // textBoxWidth and textBoxHeight.
        ImageEncoder.layoutWrapped(0, GameScreen.hintText, 0, 0, 96, 106, 0, 0, 8, true);
        setInputMode(3, true);
        GameScreen.hintBoxWidth = GameScreen.textBoxWidth + 12;
        GameScreen.hintBoxHeight = GameScreen.textBoxHeight + 20;
        // The box is centred on the 128 by 160 screen. Example: textBoxWidth 84 gives a width of
        // 96 and x = (128 - 96) >> 1 = 16.
        GameScreen.hintBoxTargetX = (128 - GameScreen.hintBoxWidth) >> 1;
        GameScreen.hintBoxY = (160 - GameScreen.hintBoxHeight) >> 1;
        // hintSlowMotion is set only when slowMotion is off, and it is never cleared here.
        if (!(GameScreen.slowMotion)) {
            GameScreen.hintSlowMotion = true;
        }
        GameScreen.hintHasMorePages = (GameScreen.pageCount > 1);
        GameScreen.hintArrowX = (GameScreen.hintBoxWidth >> 1);
        GameScreen.hintArrowTop = 5;
        GameScreen.hintArrowBottom = 5;
        GameScreen.hintCloseTime = 0;
    }

    public static void setSpriteVariants(int unitType, int subKind) {
        // exitOpen and doorX are reset for every unit type, then chestX, doorY and chestY are set
        // per type. Types 3 and 4 get the same values, and unknown types get those of type 0.
        GameScreen.exitOpen = false;
        GameScreen.doorX = 0;
        switch (unitType) {
            case 0:
                GameScreen.chestX = 0;
                GameScreen.doorY = 0;
                GameScreen.chestY = 0;
                break;
            case 1:
                GameScreen.chestX = 0;
                GameScreen.doorY = 0;
                GameScreen.chestY = 1;
                break;
            case 2:
                GameScreen.chestX = 0;
                GameScreen.doorY = 0;
                GameScreen.chestY = 2;
                if (GameScreen.textScroll) {
                    GameScreen.exitOpen = true;
                }
                break;
            case 3:
                GameScreen.chestX = 1;
                GameScreen.doorY = 1;
                GameScreen.chestY = 3;
                break;
            case 4:
                GameScreen.doorY = 1;
                GameScreen.chestX = 1;
                GameScreen.chestY = 3;
                break;
            default:
                GameScreen.chestX = 0;
                GameScreen.doorY = 0;
                GameScreen.chestY = 0;
                break;
        }
    }

    public static int getScrollArrowParam(int id, boolean bold) {
        switch (id) {
            // Ids 0 and 1 share one plain value and ids 2 and 3 another; only the bold values
            // differ per id. Unknown ids return -1.
            case 0: if (bold) return 2146533360; return 327686;
            case 1: if (bold) return 2146664434; return 327686;
            case 2: if (bold) return 2146795508; return 655367;
            case 3: if (bold) return 2146926582; return 655367;
            default: return -1;
        }
    }

    public static int getRememberedItem(int menuId) {
        // picked starts as the first visible child of the menu, or -1 when it has none. Menus
        // without a case below return that.
        int picked = getChildAt(menuId, 0);

        switch (menuId) {
            case 0:
                // The first call for a menu stores its first visible child as the remembered
                // focus. Later calls return the stored value.
                if (GameScreen.menu0Focus < 0) {
                    GameScreen.menu0Focus = picked;
                    break;
                }
                // Items 13, 24, 26 and 27 are those whose visibility showMenu sets for menu 0
                // through entries 543, 587, 595 and 599 (489 + item * 4 + 2). When the remembered
                // focus is one of them, it is replaced by the first one with visibility 0,
                // scanning 27, 26, 24, then 13. If none is visible, the stored value is kept.
                int[] candidates = { 13, 24, 26, 27 };
                picked = GameScreen.menu0Focus;
                int found = -1;
                for (int idx = candidates.length; --idx >= 0; ) {
                    if (candidates[idx] == GameScreen.menu0Focus) {
                        found = GameScreen.menu0Focus;
                        break;
                    }
                }
                if (found >= 0)
                    for (int idx = candidates.length; --idx >= 0; ) {
                        int cand = candidates[idx];
                        if (GameScreen.configTable[489 + ((cand << 2) + 2)] != 0) continue;
                        picked = cand;
                        break;
                    }
                break;
            case 2:
                if (GameScreen.menu2Focus < 0) {
                    GameScreen.menu2Focus = picked;
                    break;
                }
                picked = GameScreen.menu2Focus;
                break;
            case 11:
                if (GameScreen.menu11Focus < 0) {
                    GameScreen.menu11Focus = picked;
                    break;
                }
                picked = GameScreen.menu11Focus;
                break;
            case 12:
                if (GameScreen.menu12Focus < 0) {
                    GameScreen.menu12Focus = picked;
                    break;
                }
                picked = GameScreen.menu12Focus;
                break;
            case 14:
                if (GameScreen.menu14Focus < 0) {
                    GameScreen.menu14Focus = picked;
                    break;
                }
                picked = GameScreen.menu14Focus;
                break;
        }
        return picked;
    }

    /**
     * Shows or hides two menu entries: 2 hides, 0 shows. Returns true when they are shown.
     */
    private static boolean hideProgressItems(boolean hide) {
        // Entries 539 and 547 are the visibility slots of items 12 and 14 (489 + item * 4 + 2).
        GameScreen.configTable[539] = (short) (hide ? 2 : 0);
        GameScreen.configTable[547] = (short) (hide ? 2 : 0);
        return !hide;
    }

    public static void showMenu(int menuId, int menuArg) {
        // Every menu starts with both soft keys, the title and the panel cleared and background
        // style 3; the cases below override what they need. lastMenuArg lets event 4 of
        // handleScreenEvent reopen the same variant.
        GameScreen.rightSoftKey = -1;
        GameScreen.leftSoftKey = -1;
        GameScreen.titleLabel = -1;
        GameScreen.menuPanel = -1;
        GameScreen.lastMenuArg = menuArg;
        GameScreen.menuBackgroundStyle = 3;

        switch (menuId) {
            case 0:
                if (menuArg != 1) {
                    GameScreen.skipLoadRepaint = false;
                    // Exactly one of entries 543, 587 and 595 is shown, chosen by three save
                    // flags. Entry 599 is hidden when gameCompleted is 0.
                    int notCompleted = GameScreen.gameCompleted == 0 ? 1 : 0;
                    int notSecondUnlocked = GameScreen.secondLevelUnlocked != 1 ? 1 : 0;
                    int secondBitClear = (GameScreen.unlockedLevels & 2) <= 0 ? 1 : 0;
                    // Item 13 is shown while bit 1 of unlockedLevels is clear and
                    // secondLevelUnlocked is not 1. Item 24 is shown when the bit is clear and the
                    // flag is 1, and item 26 when both are set. All three need gameCompleted 0;
                    // once it is non-zero, item 27 is shown instead. Example: unlockedLevels 3,
                    // flag 1 and not completed show only item 26.
                    GameScreen.configTable[543] = (short) (secondBitClear != 0 && notSecondUnlocked != 0 && notCompleted != 0 ? 0 : 2);
                    GameScreen.configTable[587] = (short) (secondBitClear != 0 && notSecondUnlocked == 0 && notCompleted != 0 ? 0 : 2);
                    GameScreen.configTable[595] = (short) (secondBitClear == 0 && notSecondUnlocked == 0 && notCompleted != 0 ? 0 : 2);
                    GameScreen.configTable[599] = (short) (notCompleted != 0 ? 2 : 0);
                    // Menu 0 rows are fontHeight + 2 high.
                    MenuOps.buildMenu(0, 2 + GameScreen.fontHeight, 0);
                    GameScreen.rightSoftKeyLabel = 6;
                    Camera.setSoftKeys(getLeftSoftKeyLabel(), GameScreen.rightSoftKeyLabel);
                    return;
                }
                // With menuArg 1, menu 0 builds no list and only shows the confirmation dialog for
                // confirm item 5.
                switch (GameScreen.confirmItem) {
                    case 5:
                        Camera.showDialog(2 + GameScreen.fontHeight, GameScreen.confirmText);
                        break;
                }
                return;
            case 1:
                if (menuArg != 1) {
                    // Items 12 and 14 are hidden only when the game has started but is not in
                    // play.
                    hideProgressItems(!GameScreen.inGame && GameScreen.hasStarted);

                    int lineHeight = 2 + GameScreen.fontHeight;
                    ImageEncoder.initPanel(lineHeight, true, true, 1);
                    int panelY = GameScreen.menuPanelTop;
                    int panelWidth = GameScreen.menuPanelWidth;
                    int focused = -1;
                    measureText(0, GameScreen.messages[8]);
                    measureText(0, GameScreen.messages[9]);
                    int itemCount  = countChildren(1);
                    // Each row is fontHeight + 4 high with a 2-pixel gap, minus the trailing gap.
                    // Example: fontHeight 12 and 5 items give 18 * 5 - 2 = 88.
                    int listHeight = (GameScreen.fontHeight + 4 + 2) * itemCount - 2;
                    int rowY;
                    // rowY is the first row's y inside the panel, with the list centred between
                    // menuTopTarget and menuBottom. shift moves both bounds so they hug the list
                    // with a 4-pixel margin. Example: top 20, bottom 140, list 88 and panelY 0
                    // give rowY 36 and shift 12, so the bounds become 32 and 128.
                    int shift = (rowY = GameScreen.menuTopTarget - panelY + (GameScreen.menuBottom - GameScreen.menuTopTarget - listHeight >> 1)) + panelY - GameScreen.menuTopTarget - 4;
                    GameScreen.menuTopTarget += shift;
                    GameScreen.menuBottom -= shift;
                    // The bounds are then kept clear of the title and soft-key bars, each
                    // fontHeight + 7 from its screen edge.
                    if (GameScreen.menuTopTarget < 2 + GameScreen.fontHeight + 5)
                        GameScreen.menuTopTarget = 2 + GameScreen.fontHeight + 5;

                    if (GameScreen.menuBottom > 160 - (GameScreen.fontHeight + 2 + 5))
                        GameScreen.menuBottom = 160 - (GameScreen.fontHeight + 2 + 5);

                    int itemParent = GameScreen.menuPanel;
                    // When the list is taller than the space, rows go into a scrolling child of
                    // the panel. It spans from below the title bar to above the soft-key bar; with
                    // fontHeight 12 that is 160 - 19 - 19 = 122 pixels.
                    if (listHeight > GameScreen.menuBottom - GameScreen.menuTopTarget) {
                        // list does not fit: put it into a scrolling container
                        GameScreen.listScrolls = true;
                        int scrollY = 2 + GameScreen.fontHeight + 5 - panelY;
                        int scrollHeight = 160 - (GameScreen.fontHeight + 2 + 5) - (2 + GameScreen.fontHeight + 5);
                        GameScreen.scrollPanel = itemParent = ImageEncoder.createObject(1, GameScreen.menuPanel, 0, scrollY, panelWidth, scrollHeight, true);
                        GameScreen.scrollPanelTop = scrollY + panelY;
                        GameScreen.scrollPanelHeight = scrollHeight;
                    }
                    int preferred = getRememberedItem(1);
                    int last = itemCount - 1;
                    for (int k = 0; k < itemCount; k++) {
                        int item = getChildAt(1, k);
                        // Item records are 4 shorts at 489 + item * 4. Offset 3 is the message
                        // index for the label, and a value of 4 at offset 0 picks label style 9
                        // instead of 6.
                        String labelText = GameScreen.messages[GameScreen.configTable[489 + ((item << 2) + 3)]];
                        // Labels are 114 wide and centred, starting 57 left of the panel's middle.
                        int labelX = (panelWidth >> 1) - 57;
                        int labelY = rowY;
                        int labelHeight = GameScreen.fontHeight + 4;
                        rowY += labelHeight + 2;
                        int label;
                        ImageEncoder.setParam(label = SpriteOps.createLabel(GameScreen.configTable[489 + (item << 2)] == 4 ? 9 : 6, itemParent, labelText, labelX, labelY, 114, labelHeight), 1, item);
                        ImageEncoder.setParam(label, 2, 1);
                        // Flag 128 is the mask that setSelected and findHit use to treat a node as
                        // selectable.
                        setFlags(label, 128, true);
                        if (item == preferred) {
                            Camera.setPreferredSelection(label);
                            focused = label;
                        }
                        // slotQ and firstListItem both hold the first label, and lastListItem
                        // holds the last. With one item only the first branch runs, so
                        // lastListItem is not set.
                        if (k == 0) {
                            GameScreen.slotQ = label;
                            GameScreen.firstListItem = label;
                        } else if (k == last)
                            GameScreen.lastListItem = label;
                    }
                    if (GameScreen.listScrolls) {
                        MenuOps.setupSprite(1, itemParent);
                    }
                    if (GameScreen.listScrolls) {
                        // Scrolls the container so the focused label sits at its top, by snapping
                        // the label's parent to minus the label's y.
                        SpriteOps.snapTo(SpriteOps.getParent(focused), 0, -getY(focused));
                    }
                    if (GameScreen.listScrolls) {
                        GameScreen.scrollArrowKinds[0] = 0;
                        GameScreen.scrollArrowKinds[1] = 1;
                        // The two arrows sit at the top of the list area and 5 pixels above its
                        // bottom, in panel coordinates, at x 122.
                        GameScreen.scrollArrowYs[0] = GameScreen.menuTopTarget - panelY;
                        GameScreen.scrollArrowYs[1] = GameScreen.menuBottom - panelY - 5;
                        Camera.addScrollArrows(true, 122, GameScreen.scrollArrowYs, null, GameScreen.scrollArrowKinds);
                    }
                    GameScreen.rightSoftKeyLabel = MenuOps.getRightSoftKeyLabel();
                    Camera.setSoftKeys(getLeftSoftKeyLabel(), GameScreen.rightSoftKeyLabel);
                    return;
                }
                if (GameScreen.confirmItem == 12) {
                    Camera.showDialog(2 + GameScreen.fontHeight, GameScreen.messages[25]);
                    return;
                }
                break;
            case 2:
                if (menuArg != 1) {
                    hideProgressItems(true);
                    // Entry 499 is the visibility of item 2 (489 + 2 * 4 + 2), shown only while
                    // menu 1 has a visible child. Items 12 and 14 are always hidden here.
                    GameScreen.configTable[499] = (short) (countChildren(1) > 0 ? 0 : 2);
                    MenuOps.buildMenu(2, 2 + GameScreen.fontHeight, 0);
                    // The right soft key is removed when the game has started but is not in play.
                    GameScreen.rightSoftKeyLabel = !GameScreen.inGame && GameScreen.hasStarted ? -1 : MenuOps.getRightSoftKeyLabel();
                    Camera.setSoftKeys(getLeftSoftKeyLabel(), GameScreen.rightSoftKeyLabel);
                    return;
                }
                if (GameScreen.confirmItem == 7) {
                    Camera.showDialog(2 + GameScreen.fontHeight, GameScreen.confirmText);
                    return;
                }
                break;
            case 3:
            case 7:
            case 8:
            case 9:
            case 10:
                {
                    ImageEncoder.initPanel(2 + GameScreen.fontHeight, true, true, menuId);
                    int panelY = GameScreen.menuPanelTop;
                    int panelWidth = GameScreen.menuPanelWidth;
                    // textY works out to 7 whatever the font or panel: textTop + panelY is
                    // fontHeight + 9, minus fontHeight + 2. The text object is placed at textY -
                    // panelY inside the panel and reaches fontHeight past menuBottom.
                    int textTop = 2 + GameScreen.fontHeight + 5 + 2 - panelY;
                    GameScreen.menuTopTarget = 2 + GameScreen.fontHeight + 5;
                    int textWidth = panelWidth - 16;
                    int textY = (textTop + panelY) - (2 + GameScreen.fontHeight);
                    int textHeight = GameScreen.menuBottom - textY + GameScreen.fontHeight;

                    ImageEncoder.createObject(14, GameScreen.menuPanel, 10, textY - panelY, textWidth, textHeight, true);
                    // The screen text is wrapped between messages 27 and 28. Input mode -1 is then
                    // remembered for this view, and the left soft key stays empty.
                    ImageEncoder.layoutWrapped(0, "" + GameScreen.messages[27] + GameScreen.screenText + GameScreen.messages[28], 10, textY, textWidth, textHeight, 0, 0, 0, true);
                    setInputMode(-1, true);
                    GameScreen.scrollArrowKinds[0] = 0;
                    GameScreen.scrollArrowKinds[1] = 1;
                    GameScreen.scrollArrowYs[0] = textTop;
                    GameScreen.scrollArrowYs[1] = GameScreen.menuBottom - panelY - 7;
                    Camera.addScrollArrows(true, 122, GameScreen.scrollArrowYs, null, GameScreen.scrollArrowKinds);
                    GameScreen.rightSoftKeyLabel = MenuOps.getRightSoftKeyLabel();
                    Camera.setSoftKeys(-1, GameScreen.rightSoftKeyLabel);
                    return;
                }
            case 6:
                {
                    // + binds before <<, so this is (difficulty + 15) << 16 | 1. Example:
                    // difficulty 2 gives 17 << 16 | 1 = 1114113.
                    int layoutArg = GameScreen.difficulty + 15 << 16 | 1;
                    GameScreen.menuBackgroundStyle = 8;
                    MenuOps.buildMenu(menuId, 2, layoutArg);
                    GameScreen.rightSoftKeyLabel = MenuOps.getRightSoftKeyLabel();
                    Camera.setSoftKeys(getLeftSoftKeyLabel(), GameScreen.rightSoftKeyLabel);
                    return;
                }
            case 14:
                // Menu 14 makes item 2 visible, then falls through to the build shared with menus
                // 11 and 12.
                GameScreen.configTable[499] = 0;
            case 11:
            case 12:
                MenuOps.buildMenu(menuId, 2 + GameScreen.fontHeight, 0);
                GameScreen.rightSoftKeyLabel = MenuOps.getRightSoftKeyLabel();
                Camera.setSoftKeys(getLeftSoftKeyLabel(), GameScreen.rightSoftKeyLabel);
                return;
            case 13:
                GameScreen.skipLoadRepaint = false;
                GameScreen.menuBackgroundStyle = 7;
                GameScreen.mapBehindMenu = true;
                // Menus 13 and 22 draw over the level map with their own background styles. Menu
                // 22 also takes its right soft key label from configTable[648].
                SpriteOps.buildLevelEndScreen(menuId, 0, true);
                return;
            case 15:
                MenuOps.buildList(15, 2 + GameScreen.fontHeight);
                GameScreen.rightSoftKeyLabel = MenuOps.getRightSoftKeyLabel();
                Camera.setSoftKeys(getLeftSoftKeyLabel(), GameScreen.rightSoftKeyLabel);
                return;
            case 22:
                GameScreen.skipLoadRepaint = false;
                GameScreen.menuBackgroundStyle = 5;
                GameScreen.mapBehindMenu = true;
                SpriteOps.buildLevelEndScreen(menuId, 2 + GameScreen.fontHeight, false);
                GameScreen.rightSoftKeyLabel = GameScreen.configTable[648];
                Camera.setSoftKeys(getLeftSoftKeyLabel(), GameScreen.rightSoftKeyLabel);
                return;
            default:
                if (Camera.menuHasSoftKeys()) {
                    GameScreen.rightSoftKeyLabel = MenuOps.getRightSoftKeyLabel();
                    Camera.setSoftKeys(getLeftSoftKeyLabel(), GameScreen.rightSoftKeyLabel);
                }
                // Menus 16 to 21 close a level: the kept tileset is released, and unless this was
                // the last level the command 29 + nextLevel is run. After the last level,
                // lastLevelReached is reset if the game is complete, and menu 0 opens with an
                // empty menu stack.
                if (menuId >= 16 && menuId <= 21) {
                    GameScreen.skipLoadRepaint = false;
                    boolean lastLevel = ImageEncoder.isLastLevel();
                    GameScreen.mapBehindMenu = false;
                    if (GameScreen.keepLevel) {
                        GameScreen.keepLevel = false;
                        Camera.releaseTileset();
                    }
                    if (!lastLevel) {
                        MenuOps.handleCommand(29 + GameScreen.nextLevel);
                        return;
                    }
                    if (GameScreen.gameCompleted != 0) {
                        GameScreen.lastLevelReached = 0;
                    }
                    GameScreen.menuDepth = -1;
                    Camera.pushScreen(0);
                }
                break;
        }
    }

    public static int getTagFont(int tag) {
        // Tags 2 and 5 map to 0; every other tag, known or not, maps to 1024.
        switch (tag) {
            case 1:
                return 1024;
            case 2:
                return 0;
            case 3:
                return 1024;
            case 4:
                return 1024;
            case 5:
                return 0;
            default:
                return 1024;
        }
    }

    public static void clearSlot(short slot) {
        // The owner entry is zeroed before ImageEncoder.unlinkSlot is called.
        GameScreen.slotOwners[slot] = 0;
        ImageEncoder.unlinkSlot(slot);
    }

    public static int distanceBetween(short fromSlot, short toSlot) {
        if (fromSlot == toSlot) return 0;
        // y and z are combined first, then that result is combined with x. Identical slots
        // short-circuit to 0.
        return approxDistance(GameScreen.posX[toSlot] - GameScreen.posX[fromSlot], approxDistance(GameScreen.posY[toSlot] - GameScreen.posY[fromSlot], GameScreen.posZ[toSlot] - GameScreen.posZ[fromSlot]));
    }

    public static void addExplosionFlash(int x, int y, int z, int size) {
        // Flashes live in a ring of 16 records of 4 ints: time left, x, y - z and size. The search
        // starts just after the last used record and wraps, taking the first record with time 0 or
        // less. When all 16 are busy, the flash is dropped.
        int next = GameScreen.lastFlashSlot + 1;

        for (int k = 0; k < 16; k++) {
            if (next >= 16) next = 0;
            int slot = next << 2;

            if (GameScreen.explosionFlashes[slot] <= 0) {
                GameScreen.explosionFlashes[slot] = 400;
                GameScreen.explosionFlashes[slot + 1] = x;
                GameScreen.explosionFlashes[slot + 2] = y - z;
                // size * 1536 >> 8 equals size * 6; example: 57344 becomes 344064.
                GameScreen.explosionFlashes[slot + 3] = (size * 1536) >> 8;
                GameScreen.lastFlashSlot = next;
                return;
            }
            next++;
        }
    }

    public static void drawProjectile(int index, int offsetX, int offsetY) {
        // Projectile records are 10 ints: [0] kind (-1 when free), [1] owner slot, [2] shot mask,
        // [3] position slot, [4] to [6] velocity, [8] set to 0 at spawn and [9] lifetime.
        int base = index * 10;

        if (GameScreen.projectiles[base] != -1) {
            short slot = (short) GameScreen.projectiles[base + 3];
            int styleBase = GameScreen.projectiles[base] << 2;
            // World coordinates are multiplied by 11 and divided by 65536, so one 65536 cell spans
            // 11 pixels. Example: posX 655360 maps to 110 before offsetX is subtracted.
            int screenX = ((GameScreen.posX[slot] * 11) >> 16) - offsetX;
            int screenY = ((GameScreen.posY[slot] * 11) >> 16) - offsetY;
            int lift = (GameScreen.posZ[slot] * 11) >> 16;
            // Style records hold 4 ints from kind * 4: [0] is the colour, and [2] and [3] are
            // width and height in world units.
            int barWidth = (GameScreen.projectileStyles[styleBase + 2] * 11) >> 16;
            int barHeight = (GameScreen.projectileStyles[styleBase + 3] * 11) >> 16;

            // The bar is drawn centred on x and standing on the lifted y. It is drawn only while
            // [7] is at most 983040 or the vertical velocity is not positive.
            if (GameScreen.projectiles[base + 7] <= 983040 || (GameScreen.projectiles[base + 6] <= 0)) {
                GameScreen.currentGraphics.setColor(GameScreen.projectileStyles[styleBase]);
                GameScreen.currentGraphics.fillRect(screenX - (barWidth >> 1), screenY - lift - barHeight, barWidth, barHeight);
            }
        }
    }

    public static int spawnProjectile(int kind, int owner, int mask, int px, int py, int pz, int vx, int vy, int vz, boolean halfSpread) {
        int base = 0;

        for (int slot = 0; slot < 32; slot++) {
            // The first free record of 32 is taken. If ImageEncoder.allocateSlot returns -1, the
            // method returns -1 and the record stays free.
            if (GameScreen.projectiles[base] == -1) {
                short newId;
                if ((newId = ImageEncoder.allocateSlot(4096, slot, py)) == -1) return -1;
                GameScreen.projectiles[base] = kind;
                GameScreen.projectiles[base + 3] = newId;
                GameScreen.projectiles[base + 1] = owner;
                GameScreen.projectiles[base + 2] = mask;
                GameScreen.posX[newId] = px;
                GameScreen.posY[newId] = py;
                GameScreen.posZ[newId] = pz;
                // The previous position equals the start, so on the first frame the hit test's
                // path segment is empty and cannot hit.
                GameScreen.prevX[newId] = GameScreen.posX[newId];
                GameScreen.prevY[newId] = GameScreen.posY[newId];
                GameScreen.prevZ[newId] = GameScreen.posZ[newId];

                if (GameScreen.projectileSpread[kind] > 0) {
                    // Random spread of ±128 scaled by a per-kind amount, halved when halfSpread is
                    // set. It is applied as a small rotation of (vx, vy).
                    int jitter = (((ImageEncoder.nextRandom() & 255) - 128) * GameScreen.projectileSpread[kind]) >> (halfSpread ? 9 : 8);
                    // vx is updated first, and the new vx feeds the vy update. Example: a random
                    // byte of 0 gives a jitter of -128 * spread >> 8, minus half the spread.
                    vx += -(vy * jitter) >> 8;
                    vy += (vx * jitter) >> 8;
                }

                // The direction is scaled by the kind's speed and divided by 65536, so a direction
                // of length 65536 gives exactly the speed.
                GameScreen.projectiles[base + 4] = (vx * GameScreen.projectileSpeeds[kind]) >> 16;
                GameScreen.projectiles[base + 5] = (vy * GameScreen.projectileSpeeds[kind]) >> 16;
                GameScreen.projectiles[base + 6] = (vz * GameScreen.projectileSpeeds[kind]) >> 16;
                GameScreen.projectiles[base + 9] = GameScreen.projectileLifetimes[kind];
                GameScreen.projectiles[base + 8] = 0;
                return slot;
            }
            base += 10;
        }
        return -1;
    }

    /**
     * Finds another entry whose first two bytes match those of entry zone. Returns -1 when none
     * matches or when zone is out of range.
     */
    public static int findPairedZone(int zone) {
        if (zone < 0 || zone >= GameScreen.zoneCount) return -1;

        // zoneInfo holds 4 bytes per zone. Only the first two are compared, and the lowest other
        // matching index is returned.
        byte first = GameScreen.zoneInfo[zone << 2];
        byte second = GameScreen.zoneInfo[(zone << 2) + 1];
        int idx = 0;

        for (int j = 0; j < GameScreen.zoneCount; j++) {
            if (j != zone && first == GameScreen.zoneInfo[idx] && second == GameScreen.zoneInfo[idx + 1])
                return j;
            idx += 4;
        }

        return -1;
    }

    public static void updateActor(Actor actor, int dt) {
        // Tracks the smallest id above searcherId among actors with flag 16 or type 8. This runs
        // before the slot check, so slotless actors take part.
        if ((actor.flags & 16) != 0 || actor.type == 8)
            if (actor.id > GameScreen.searcherId && actor.id < GameScreen.nextSearcherId)
                GameScreen.nextSearcherId = actor.id;

        if (actor.slot == -1) return;
        // While combat is paused, targets are dropped every frame.
        if (GameScreen.combatPaused) actor.targetSlot = -1;

        // stateTime stops growing once it reaches 60000. It may end slightly above that, but a
        // long state cannot overflow it.
        if (actor.stateTime < 60000) {
            actor.stateTime += dt;
        }

        // The position before this frame is saved; updateWander and updateProjectileHits compare
        // against it.
        GameScreen.prevX[actor.slot] = GameScreen.posX[actor.slot];
        GameScreen.prevY[actor.slot] = GameScreen.posY[actor.slot];
        GameScreen.prevZ[actor.slot] = GameScreen.posZ[actor.slot];

        if (actor.firePoseTime > 0) {
            actor.firePoseTime -= dt;
            if (actor.firePoseTime < 0) actor.firePoseTime = 0;
        }

        switch (actor.state) {
            case 3:
                // State 3 lasts just over 50 ms before returning to idle.
                if (actor.stateTime > 50) {
                    actor.state = 0;
                    actor.stateTime = 0;
                }
                break;
            case 7: case 8: case 9:
                int base = actor.actionId * 3;
                int seg;
                // Path position in 16.16 fixed point along a path of actionTimings[base] points.
                // Crossing the trigger point at base + 1 fires the state's action once.
                if ((seg = actor.actionStep >> 16) < GameScreen.actionTimings[base] - 1) {
                    actor.actionStep += dt * GameScreen.actionTimings[base + 2];
                    int seg2 = actor.actionStep >> 16;
                    // The action fires when the step crosses the trigger segment during this
                    // frame, so a large dt still fires it exactly once. Example: with trigger 3,
                    // segment 2 before and 4 after fires it.
                    if (seg < GameScreen.actionTimings[base + 1] && seg2 >= GameScreen.actionTimings[base + 1]) {
                        switch (actor.state) {
                            case 7:
                                SpriteOps.fireAtTarget(actor, GameScreen.orderTargetX, GameScreen.orderTargetY, GameScreen.orderTargetZ, 98304, false, 8);
                                break;
                            case 8:
                                int tgt;
                                // A target counts only when its owner bits mark a unit (2048 in
                                // the top 5 bits) and that unit's state is below 10. Damage is 60
                                // for type 2 and 30 otherwise, and the target is dropped when
                                // takeDamage returns true.
                                if (actor.targetSlot != -1 && (GameScreen.slotOwners[actor.targetSlot] & 63488) == 2048 && (tgt = GameScreen.slotOwners[actor.targetSlot] & 2047) >= 0 && GameScreen.units[tgt].state < 10) {
                                    GameScreen.units[tgt].targetSlot = actor.slot;
                                    if (Camera.takeDamage(GameScreen.units[tgt], actor.type == 2 ? 60 : 30, 2, actor.type)) {
                                        actor.targetSlot = -1;
                                    }
                                }
                                break;
                        }
                    }

                    if ((actor.actionStep >> 16) >= GameScreen.actionTimings[base] - 1) {
                        // The step is held at the last point, so the next frame leaves the state
                        // through the else branch below.
                        actor.actionStep = (GameScreen.actionTimings[base] - 1) << 16;
                    }
                }
                else {
                    actor.state = 0;
                }
                break;
            case 10:
                // Types 6 and 17 use variant as a fuse counted down by dt before their blast.
                if (actor.type == 6 || actor.type == 17) {
                    actor.variant -= dt;
                    if (actor.variant > 0) break;
                }
                switch (actor.type) {
                    case 0:
                        Camera.cancelOrders();
                        break;
                    case 6: case 17:
                        short slot = actor.slot;
                        addExplosionFlash(GameScreen.posX[slot], GameScreen.posY[slot], GameScreen.posZ[slot], 57344);
                        SpriteOps.damageUnitsInBlast(actor.slot, 327680, 150, 15, 2);
                        break;
                }

                if (actor.pathWalkerIndex != -1 && actor.type > 2) {
                    Camera.releasePathWalker(actor);
                }

                if ((actor.flags & 16) != 0) {
                    actor.animPhase = 0;
                }

                if ((actor.flags & 128) != 0) {
                    GameScreen.objectStates[actor.spawnIndex] = -2;
                }

                // After this block the actor is in state 11, so state 10 is handled only once.
                actor.state = 11;
                actor.stateTime = 0;
                int handled;

                // Types 6 and 17 with subtype 1 release their slot and leave the update at once.
                if (actor.type != 6 && actor.type != 17 || actor.subtype != 1) {
                    handled = 0;
                }
                else {
                    Camera.releaseSlot(actor, true);
                    handled = 1;
                }

                if (handled != 0)
                    return;

                break;
        }

        // Flag 4 skips all the movement, collision and gravity below.
        if ((actor.flags & 4) == 0) {
            if (actor.state < 3) updateMovement(actor, dt);
            // States 4 and 5 end after 500 ms. Leaving state 4 moves the actor to the centre of
            // zone rectangle variant (x, y, width, height) and turns it to angle 128.
            if ((actor.state == 5 || actor.state == 4) && actor.stateTime > 500) {

                if (actor.state == 4) {
                    actor.goalAngle = 128;
                    actor.heading = 128;
                    actor.aimAngle = 128;
                    actor.facing = 128;
                    ImageEncoder.setPosition(actor, GameScreen.zoneRects[actor.variant << 2] + (GameScreen.zoneRects[(actor.variant << 2) + 2] >> 1), GameScreen.zoneRects[(actor.variant << 2) + 1] + (GameScreen.zoneRects[(actor.variant << 2) + 3] >> 1));
                    actor.zone = actor.variant;
                }
                actor.state = 0;
            }

            // Positions are clamped to 0 to (size << 16) - 1 before collisions run.
            if (GameScreen.posX[actor.slot] < 0) GameScreen.posX[actor.slot] = 0;
            if (GameScreen.posY[actor.slot] < 0) GameScreen.posY[actor.slot] = 0;
            // Keeps x and y within the map, whose size is mapWidth by mapHeight cells of 65536.
            if (GameScreen.posX[actor.slot] >= GameScreen.mapWidth << 16) GameScreen.posX[actor.slot] = (GameScreen.mapWidth << 16) - 1;
            if (GameScreen.posY[actor.slot] >= GameScreen.mapHeight << 16) GameScreen.posY[actor.slot] = (GameScreen.mapHeight << 16) - 1;

            actor.dx = 0;
            actor.dy = 0;

            // Walls are resolved first. If other actors pushed this one, walls are resolved again
            // so the final position is checked after the pushes.
            SpriteOps.resolveWallCollision(actor);

            if ((actor.flags & 1024) != 0) {
                actor.pushCount = 0;
                updateCollisions(actor);
                if (actor.pushCount > 0) {
                    SpriteOps.resolveWallCollision(actor);
                }
            }

            // Floor height is bits 8 to 11 of the tile, shifted left by 8. Example: 0x0200 in
            // those bits gives 0x20000, two cells of 65536.
            actor.floorZ = (SpriteOps.getTileAt(GameScreen.posX[actor.slot], GameScreen.posY[actor.slot]) & 3840) << 8;
            if (actor.floorZ > GameScreen.posZ[actor.slot]) {
                GameScreen.posZ[actor.slot] = actor.floorZ;
            }

            // vz falls by dt every frame, and landing below the floor resets vz to 0.
            actor.vz -= dt;
            GameScreen.posZ[actor.slot] += actor.vz * dt;

            if (GameScreen.posZ[actor.slot] < actor.floorZ) {
                GameScreen.posZ[actor.slot] = actor.floorZ;
                actor.vz = 0;
            }
        }

        if ((actor.flags & 512) != 0) {
            // Flag 512 tracks the zone: an actor that leaves its zone gets zone -1, and one
            // without a zone is offered zone entry.
            if (actor.zone >= 0) {
                if (!ImageEncoder.isInBounds(actor.slot, actor.zone)) {
                    actor.zone = -1;
                }
            } else MenuOps.handleZoneEntry(actor);
        }

        if ((actor.flags & 64) != 0) {
            if ((actor.flags & 4) == 0)
                SpriteOps.updateTurn(actor, dt);
            ImageEncoder.updateAngle(actor, dt);
        }

        if ((actor.flags & 16) != 0 && (GameScreen.unitSpriteIds[actor.type] == 0)) {

            // Angles run over 512 steps, as the & 511 masks and the +128 quarter-turn offset show,
            // so heading >> 6 yields 8 frame directions.
            actor.frameIndex = actor.heading >> 6;

            if (actor.state == 2 || actor.state == 5 || actor.state == 4) {
                Camera.advanceAnim(actor, dt, 1);
            }
            else if (actor.state < 10) {
                // Animation 1 plays in states 2, 4 and 5. Other live states pick 0 or 3 without a
                // target and 2 or 3 with one. From state 10 up, only animPhase advances, stopping
                // once it reaches 1000.
                if (actor.targetSlot == -1)
                    Camera.advanceAnim(actor, dt, actor.state == 1 ? 3 : 0);
                else Camera.advanceAnim(actor, dt, actor.state == 1 ? 3 : 2);
            }
            else if (actor.animPhase < 1000) actor.animPhase += dt;

        }

        switch (actor.type) {
            case 8:
                if (actor.cooldown > 0) {
                    actor.cooldown -= dt;
                }
                break;
            case 9:
                actor.auxIndex -= dt;

                if (actor.auxIndex < 0 && actor.auxState >= 0 && actor.slot != -1) {
                    actor.auxIndex = 100;
                }
                break;
            case 10:
                actor.animPhase += dt;
                break;
            case 13: case 14:
                // Types 13 and 14 ramp auxState between 0 and 65536 by dt << 7 per frame: down
                // while their trigger timer runs and up otherwise. A full swing takes 512 ms.
                // Collision and hit tests read this value.
                if (GameScreen.triggerTimers[actor.subtype] != 0) {
                    if (actor.auxState > 0) {
                        actor.auxState -= dt << 7;
                        if (actor.auxState <= 0) actor.auxState = 0;
                    }
                } else if (actor.auxState < 65536) {
                    actor.auxState += dt << 7;
                    if (actor.auxState >= 65536) actor.auxState = 65536;
                }
                break;
            case 16:
                // Type 16 drops auxState to 0 when no shells are left, and its auxIndex cooldown
                // is clamped at 0.
                if (actor.subtype > 0 && GameScreen.shellCount <= 0) actor.auxState = 0;
                if (actor.auxIndex > 0) {
                    actor.auxIndex -= dt;
                    if (actor.auxIndex < 0) actor.auxIndex = 0;
                }
                break;
        }

        // Actors in view are added to the draw lists and skip the rest of the update.
        if (MenuOps.isInView(actor)) {
            switch (actor.type) {
                case 0:
                case 1:
                case 2:
                    MenuOps.addToDrawList(1, actor.slot);
                    return;
                case 7:
                    if (actor.state == 11) {
                        actor.auxIndex -= dt;

                        if (actor.auxIndex < 0 && actor.variant >= 0) {
                            actor.auxIndex = 300 + (ImageEncoder.nextRandom() & 700);
                        }
                    }
                    MenuOps.addToDrawList(1, actor.slot);
                    return;
                case 13: case 14:
                    MenuOps.addToDrawList(0, actor.slot);
                    MenuOps.addToDrawList(1, actor.slot);
                    return;
                case 15:
                    MenuOps.addToDrawList(0, actor.slot);
                    return;
                default:
                    MenuOps.addToDrawList(1, actor.slot);
                    return;
            }
        }

        // Out-of-view type 7 actors reset variant and auxIndex to -1.
        switch (actor.type) {
            case 7:
                if (actor.variant != -1) {
                    actor.variant = -1;
                    actor.auxIndex = -1;
                }
                break;
        }
    }

    private static void updateMovement(Actor actor, int dt) {
        // moving is 1 only for types 1 and 2; only they may leave idle on squad order 2 without a
        // target.
        int moving = actor.type > 0 && actor.type <= 2 ? 1 : 0;
        int speed = GameScreen.unitMoveSpeeds[actor.type];
        int dir;
        // The low 4 bits of moveDir index directionAngles, where -1 means no direction. With a
        // direction, the actor moves along it by dt and enters state 2.
        if ((dir = GameScreen.directionAngles[actor.moveDir & 15]) != -1) {
            int ddx = (GameScreen.sinWave[(dir + 128) & 511] * speed) >> 12;
            int ddy = (GameScreen.sinWave[dir & 511] * speed) >> 12;
            GameScreen.posX[actor.slot] += ddx * dt;
            GameScreen.posY[actor.slot] += ddy * dt;
            if (actor.state != 2) {
                actor.state = 2;
                actor.stateTime = 0;
            }
            return;
        }

        // Without a direction, any state above 1 falls back to idle at once.
        if (actor.state > 1) {
            actor.state = 0;
            actor.stateTime = 0;
            return;
        }

        if (actor.targetSlot == -1 && (GameScreen.squadOrder != 2 || moving == 0)) {
            if (actor.state != 0) {
                actor.state = 0;
                actor.stateTime = 0;
            }
        } else if (actor.state == 0 && actor.stateTime > 1000 && !actor.stuck) {
            actor.state = 1;
            actor.stateTime = 0;
        }
    }

    private static void updateCollisions(Actor actor) {
        int isSquad = actor.type >= 0 && actor.type <= 2 ? 1 : 0;
        // Neighbours are walked twice, with the last argument false and then true. Each walk ends
        // at the first neighbour more than 131072 away in y, and endWalk closes each walk before
        // the next starts.
        SpriteOps.startWalk(GameScreen.neighborQuery, 2048, actor.slot, false);

        short found;
        while ((found = ImageEncoder.findNext(GameScreen.neighborQuery)) != -1 && Camera.abs(GameScreen.posY[actor.slot] - GameScreen.posY[found]) <= 131072) {
            int idx = GameScreen.slotOwners[found] & 2047;
            // Only units with flag 8192 collide, and those with flag 256 only while alive. Squad
            // types 0 to 2 fire triggers (flag 32768) and collect shells (flag 2048). Everything
            // else bounces, except flag 16384 units whose auxState is 0.
            if ((GameScreen.units[idx].flags & 8192) != 0 && ((GameScreen.units[idx].flags & 256) == 0 || GameScreen.units[idx].hitPoints > 0)) {
                Actor other = GameScreen.units[idx];
                if (SpriteOps.isColliding(other, actor, 0)) {
                    if ((GameScreen.units[idx].flags & 32768) != 0 && isSquad != 0) {
                        SpriteOps.activateTrigger(GameScreen.units[idx]);
                    } else if ((GameScreen.units[idx].flags & 2048) != 0 && isSquad != 0) {
                        Camera.collectShell(GameScreen.units[idx]);
                    }
                    else {
                        if ((GameScreen.units[idx].flags & 16384) != 0 && GameScreen.units[idx].auxState == 0)
                            continue;
                        Camera.bounceOff(actor, GameScreen.units[idx]);
                    }
                }
            }
        }

        MenuOps.endWalk(GameScreen.neighborQuery);
        SpriteOps.startWalk(GameScreen.neighborQuery, 2048, actor.slot, true);
        short found2;

        while ((found2 = ImageEncoder.findNext(GameScreen.neighborQuery)) != -1 && Camera.abs(GameScreen.posY[actor.slot] - GameScreen.posY[found2]) <= 131072) {
            int idx = GameScreen.slotOwners[found2] & 2047;
            if ((GameScreen.units[idx].flags & 8192) != 0 && ((GameScreen.units[idx].flags & 256) == 0 || GameScreen.units[idx].hitPoints > 0)) {
                Actor other = GameScreen.units[idx];
                if (SpriteOps.isColliding(other, actor, 0)) {
                    if ((GameScreen.units[idx].flags & 32768) != 0 && isSquad != 0) {
                        SpriteOps.activateTrigger(GameScreen.units[idx]);
                    } else if ((GameScreen.units[idx].flags & 2048) != 0 && isSquad != 0) {
                        Camera.collectShell(GameScreen.units[idx]);
                    }
                    else {
                        if ((GameScreen.units[idx].flags & 16384) != 0 && GameScreen.units[idx].auxState == 0)
                            continue;
                        Camera.bounceOff(actor, GameScreen.units[idx]);
                    }
                }
            }
        }

        MenuOps.endWalk(GameScreen.neighborQuery);
    }

    public static int tryFire(Actor actor, int fireTimer, int shotKind, boolean checkLineOfSight) {
        if (GameScreen.combatPaused) return 0;

        // Return values: 2 means a shot was fired; 1 means the facing is not settled; 0 means
        // nothing happened or the way is blocked.
        if (actor.pace < 3) {
            if (actor.targetSlot != -1) {
                int target = actor.targetSlot;
                // A shot needs fireTimer below 0 and the facing already equal to the aim angle;
                // otherwise 1 is returned.
                if (fireTimer < 0 && actor.facing == actor.aimAngle) {

                    // aiModeParams holds 8 ints per mode. [5], or [6] in state 1, is passed to the
                    // raycast and added to the start z. [7] is the forward muzzle distance for
                    // actors with flag 64.
                    int reach = GameScreen.aiModeParams[(actor.aiMode << 3) + 5 + (actor.state == 1 ? 1 : 0)];
                    int offX = 0;
                    int offY = 0;
                    if ((actor.flags & 64) != 0) {
                        int range = GameScreen.aiModeParams[(actor.aiMode << 3) + 7];
                        offX = (GameScreen.sinWave[(actor.facing + 128) & 511] * range) >> 12;
                        offY = (GameScreen.sinWave[actor.facing & 511] * range) >> 12;
                    }
                    int px = GameScreen.posX[actor.slot] + offX;
                    int py = GameScreen.posY[actor.slot] + offY;
                    int pz = GameScreen.posZ[actor.slot];

                    if (!checkLineOfSight || MenuOps.raycast(px, py, pz, GameScreen.posX[target], GameScreen.posY[target], GameScreen.posZ[target], reach) == 0) {
                        short selfId = actor.slot;
                        // The aim point is the target's middle in y (half its height, from
                        // unitSizes with 3 ints per type) and 32768 below its z.
                        int centreOffsetY = -(GameScreen.unitSizes[GameScreen.units[GameScreen.slotOwners[target] & 2047].type * 3 + 1] >> 1);
                        short tgt = (short) target;
                        int outcome;
                        if (selfId != tgt) {
                            int dx2 = GameScreen.posX[tgt] - GameScreen.posX[selfId];
                            int dy2 = (GameScreen.posY[tgt] + centreOffsetY) - GameScreen.posY[selfId];
                            int dz2 = (GameScreen.posZ[tgt] - 32768) - GameScreen.posZ[selfId];
                            int dist;
                            // Directions are normalised to about 65536 by dividing by dist >> 8.
                            // Example: a target 655360 ahead in x gives dist 644480 and aimDirX
                            // 66655. Targets at distances under 256 are not fired at.
                            if ((dist = approxDistance(dx2, approxDistance(dy2, dz2))) >= 256) {
                                GameScreen.aimDirX   = (dx2 << 8) / (dist >> 8);
                                GameScreen.aimDirY   = (dy2 << 8) / (dist >> 8);
                                GameScreen.aimDirZ = (dz2 << 8) / (dist >> 8);
                                outcome = dist;
                            }
                            else outcome = -1;
                        } else outcome = -1;
                        if (outcome > 0) {
                            byte shotMask = GameScreen.unitShotMasks[actor.type];
                            short ownId;
                            // recentShooters keeps at most 16 slots; further shooters are not
                            // recorded.
                            if ((ownId = actor.slot) >= 0 && GameScreen.recentShooterCount < 16)
                                GameScreen.recentShooters[GameScreen.recentShooterCount++] = ownId;
                            // halfSpread is set in state 1, which halves the random spread.
                            spawnProjectile(shotKind, actor.slot, shotMask, px, py, pz + reach, GameScreen.aimDirX, GameScreen.aimDirY, GameScreen.aimDirZ, actor.state == 1);
                            return 2;
                        }
                    }
                    return 0;
                }
                return 1;
            }
            // Without a target, the aim angle is cleared to -1.
            actor.aimAngle = -1;
        }
        return 0;
    }

    /**
     * Counts down the low 12 bits of auxState. When they expire, one cell step is tried in the
     * direction given by bits 16 and 17. The step is taken only if the terrain level matches and
     * the actor actually moved last time; otherwise it is blocked.
     */
    public static int updateWander(Actor actor, int dt) {
        if (actor.slot >= 0) {
            short remain;
            // The low 12 bits count down by dt; remain is the value after this frame.
            if ((remain = (short) ((actor.auxState & 4095) - dt)) < 0) {
                int x1      = GameScreen.posX[actor.slot];
                int y1      = GameScreen.posY[actor.slot];
                int floorZ  = actor.floorZ;
                // Bits 16 and 17 pick the direction: 0 tries +x (moveDir 2), 1 tries -y (4), 2
                // tries -x (1) and 3 tries +y (8). At a map border the actor is pulled to one cell
                // from the edge and a new direction is picked.
                int dirBits = actor.auxState & 196608;
                int newDir = -1;
                switch (dirBits) {
                    case 0:
                        if (x1 >= (GameScreen.mapWidth << 16) - 65536) {
                            GameScreen.posX[actor.slot] = (GameScreen.mapWidth << 16) - 65536;
                            Camera.pickWanderDirection(actor);
                            break;
                        }
                        // The neighbouring cell must have the same floor level, read with tile
                        // mask 7936. A repeat of the current direction is refused if the actor did
                        // not move along that axis last frame.
                        if (((SpriteOps.getTileAt(x1 + 65536, y1) & 7936) << 8) == floorZ && (actor.moveDir != 2 || GameScreen.posX[actor.slot] != GameScreen.prevX[actor.slot])) {
                            newDir = 2;
                            break;
                        }
                        Camera.pickWanderDirection(actor);
                        break;
                    case 65536:
                        if (y1 < 65536) {
                            GameScreen.posY[actor.slot] = 65536;
                            Camera.pickWanderDirection(actor);
                            break;
                        }
                        if (((SpriteOps.getTileAt(x1, y1 - 65536) & 7936) << 8) == floorZ && (actor.moveDir != 4 || GameScreen.posY[actor.slot] != GameScreen.prevY[actor.slot])) {
                            newDir = 4;
                            break;
                        }
                        Camera.pickWanderDirection(actor);
                        break;
                    case 131072:
                        if (x1 < 65536) {
                            GameScreen.posX[actor.slot] = 65536;
                            Camera.pickWanderDirection(actor);
                            break;
                        }
                        if (((SpriteOps.getTileAt(x1 - 65536, y1) & 7936) << 8) == floorZ && (actor.moveDir != 1 || GameScreen.posX[actor.slot] != GameScreen.prevX[actor.slot])) {
                            newDir = 1;
                            break;
                        }
                        Camera.pickWanderDirection(actor);
                        break;
                    case 196608:
                        if (y1 >= (GameScreen.mapHeight << 16) - 65536) {
                            GameScreen.posY[actor.slot] = (GameScreen.mapHeight << 16) - 65536;
                            Camera.pickWanderDirection(actor);
                            break;
                        }
                        if (((SpriteOps.getTileAt(x1, y1 + 65536) & 7936) << 8) == floorZ && (actor.moveDir != 8 || GameScreen.posY[actor.slot] != GameScreen.prevY[actor.slot])) {
                            newDir = 8;
                            break;
                        }
                        Camera.pickWanderDirection(actor);
                        break;
                }
                // On expiry only moveDir changes here; the countdown bits of auxState are left as
                // they were.
                if (newDir != -1) {
                    actor.moveDir = newDir;
                }
                return newDir;
            }
            // Clears the low 16 bits and stores the remaining time, which is between 0 and 4095
            // here.
            actor.auxState = actor.auxState & ~0xffff | remain;
        }
        // While no step is due, or when the actor has no slot, the direction bits of moveDir are
        // cleared and -1 is returned.
        actor.moveDir &= ~0xf;
        return -1;
    }

    public static int getValidIndex(int slot) {
        int idx;
        // A value of 2048 in the top 5 bits of slotOwners marks a unit slot, and the low 11 bits
        // are the index into units. Squad types 0 to 2 qualify only with subtype 0; other types
        // always do.
        if (slot >= 0 && (GameScreen.slotOwners[slot] & 63488) == 2048 && (idx = GameScreen.slotOwners[slot] & 2047) >= 0) {
            if (GameScreen.units[idx].type < 0 || GameScreen.units[idx].type > 2)
                return slot;
            if (GameScreen.units[idx].subtype == 0) return slot;
        }
        return -1;
    }

    public static void updateKeyFlags(int key) {
        // Each list adds one bit to heldKeys, while keys 99, 101, 105 and 107 set two bits at
        // once: 5 = 1 | 4, 6 = 2 | 4, 9 = 1 | 8 and 10 = 2 | 8. Bits are only added here, never
        // cleared.
        if (containsValue(key, 131076)) {
            GameScreen.heldKeys |= 1;
        }

        if (containsValue(key, 131078)) {
            GameScreen.heldKeys |= 2;
        }

        if (containsValue(key, 131072)) {
            GameScreen.heldKeys |= 4;
        }

        if (containsValue(key, 131074)) {
            GameScreen.heldKeys |= 8;
        }

        if (containsValue(key, 99)) {
            GameScreen.heldKeys |= 5;
        }

        if (containsValue(key, 101)) {
            GameScreen.heldKeys |= 6;
        }

        if (containsValue(key, 105)) {
            GameScreen.heldKeys |= 9;
        }

        if (containsValue(key, 107)) {
            GameScreen.heldKeys |= 10;
        }

        if (containsValue(key, 131083)) {
            // The command key counts unless overview mode is on and a shell is in flight.
            GameScreen.commandKeyPressed = !GameScreen.overviewMode || !GameScreen.shellInFlight;
        }
    }

    public static void updateCamera(int dt, int leaderIndex) {
        int targetX = GameScreen.cameraGoalX;
        int targetY = GameScreen.cameraGoalY;

        // When following a leader, the goal lies ahead of it along its aim angle by the wave value
        // shifted left by 5, with its height subtracted from y. Overview mode uses fixed
        // coordinates; otherwise the goal stays where it is.
        if (leaderIndex != -1 && !GameScreen.overviewMode && !GameScreen.commandArmed) {
            targetX = GameScreen.posX[GameScreen.units[leaderIndex].slot] + (GameScreen.sinWave[(GameScreen.units[leaderIndex].aimAngle + 128) & 511] << 5);
            targetY = GameScreen.posY[GameScreen.units[leaderIndex].slot] - GameScreen.posZ[GameScreen.units[leaderIndex].slot] + (GameScreen.sinWave[GameScreen.units[leaderIndex].aimAngle & 511] << 5);
        }

        else if (GameScreen.overviewMode) {
            targetX = GameScreen.overviewCameraX;
            targetY = GameScreen.overviewCameraY;
        }

        // The goal moves 600 per ms when within 327680 of its target and 7000 when farther away,
        // stopping exactly on the target instead of overshooting.
        int step = approxDistance(targetX - GameScreen.cameraGoalX, targetY - GameScreen.cameraGoalY) < 327680 ? 600 : 7000;

        if (GameScreen.cameraGoalX != targetX) {
            if (targetX > GameScreen.cameraGoalX) {
                GameScreen.cameraGoalX += dt * step;
                if (targetX < GameScreen.cameraGoalX) GameScreen.cameraGoalX = targetX;
            } else {
                GameScreen.cameraGoalX -= dt * step;
                if (targetX > GameScreen.cameraGoalX) GameScreen.cameraGoalX = targetX;
            }
        }

        if (GameScreen.cameraGoalY != targetY) {
            if (targetY > GameScreen.cameraGoalY) {
                GameScreen.cameraGoalY += dt * step;
                if (targetY < GameScreen.cameraGoalY) GameScreen.cameraGoalY = targetY;
            } else {
                GameScreen.cameraGoalY -= dt * step;
                if (targetY > GameScreen.cameraGoalY) GameScreen.cameraGoalY = targetY;
            }
        }

        int dxc     = GameScreen.cameraGoalX - GameScreen.viewCenterX;
        int dyc     = GameScreen.cameraGoalY - GameScreen.viewCenterY;
        // The view centre closes 160 / 65536 of the gap per ms. dt is capped at 409 because 160 *
        // 409 = 65440 is just under 65536, so one frame never passes the goal.
        int clampDt = dt > 409 ? 409 : dt;
        GameScreen.viewCenterX += ((dxc * 160) >> 16) * clampDt;
        GameScreen.viewCenterY += ((dyc * 160) >> 16) * clampDt;
        MenuOps.clampCamera();
    }

    public static void clearLeaderMoves() {
        if (GameScreen.leaderId >= 0) {
            // Clears the low 8 bits of the leader's moveDir, which include the direction bits that
            // updateMovement reads.
            GameScreen.units[GameScreen.leaderId].moveDir &= ~0xff;
        }
    }

    public static void updateProjectileHits() {
        // Each projectile slot (owner kind 4096) is tested against each unit slot (2048). The
        // inner walk is opened and closed once per shot.
        SpriteOps.startWalk(GameScreen.shotQuery, 4096, -1, false);
        short shot;

        while ((shot = ImageEncoder.findNext(GameScreen.shotQuery)) != -1) {
            int shotIndex;
            if ((shotIndex = GameScreen.slotOwners[shot] & 2047) != -1) {
                SpriteOps.startWalk(GameScreen.entityQuery, 2048, -1, false);
                short other;
                while ((other = ImageEncoder.findNext(GameScreen.entityQuery)) != -1) {
                    if (Camera.abs(GameScreen.posY[other] - GameScreen.posY[shot]) < 196608) {
                        int unitIndex = GameScreen.slotOwners[other] & 2047;
                        // Units without flag 2 are never hit, and flag 16384 units only while
                        // auxState is above 32768, half of its full range.
                        if ((GameScreen.units[unitIndex].flags & 16384) != 0 && GameScreen.units[unitIndex].auxState <= 32768
                                || (GameScreen.units[unitIndex].flags & 2) == 0) {
                            continue;
                        }
                        // Shot kinds 0, 1 and 3 to 7 use the path test; kind 2 and any other kind
                        // pass through units here.
                        switch (GameScreen.projectiles[(GameScreen.slotOwners[shot] & 2047) * 10]) {
                            case 0:
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                if (GameScreen.units[unitIndex].hitPoints > 0) {
                                    Actor victim = GameScreen.units[unitIndex];
                                    int hit;
                                    // test whether the shot's path this frame passed through the victim's box
                                    if (shot != -1 && victim.slot != -1) {
                                        int box = victim.type * 3;
                                        int tx = GameScreen.posX[victim.slot];
                                        // The target point is the unit's centre: half its height
                                        // up in y and half its depth above its base in z.
                                        int ty = GameScreen.posY[victim.slot] - (GameScreen.unitSizes[box + 1] >> 1);
                                        int startX = GameScreen.prevX[shot] >> 8;
                                        int startY = GameScreen.prevY[shot] >> 8;
                                        int stepX = (GameScreen.posX[shot] >> 8) - startX;
                                        int stepY = (GameScreen.posY[shot] >> 8) - startY;
                                        int lenSq;
                                        // Finds the closest point on this frame's path.
                                        // Coordinates are reduced by 256, and t is the path
                                        // fraction in 1/256 steps, clamped to 0 to 256. A shot
                                        // that did not move in x and y has lenSq 0 and cannot hit.
                                        if ((lenSq = stepX * stepX + stepY * stepY >> 8) > 0) {
                                            int t;
                                            if ((t = (((tx >> 8) - startX) * stepX + ((ty >> 8) - startY) * stepY) / lenSq) < 0) {
                                                t = 0;
                                            }
                                            if (t > 256) {
                                                t = 256;
                                            }
                                            int tz = GameScreen.posZ[victim.slot] + (GameScreen.unitSizes[box + 2] >> 1);
                                            int stepZ = GameScreen.posZ[shot] - GameScreen.prevZ[shot] >> 8;
                                            int nearX = GameScreen.prevX[shot] + stepX * t;
                                            int nearY = GameScreen.prevY[shot] + stepY * t;
                                            int nearZ = GameScreen.prevZ[shot] + stepZ * t;
                                            // A hit needs the closest point within 160/256 of the
                                            // unit's size from its centre on each axis. Example: a
                                            // size of 65536 accepts distances under 40960.
                                            if (Camera.abs(nearX - tx) < GameScreen.unitSizes[box] * 160 >> 8
                                                    && Camera.abs(nearY - ty) < GameScreen.unitSizes[box + 1] * 160 >> 8
                                                    && Camera.abs(nearZ - tz) < GameScreen.unitSizes[box + 2] * 160 >> 8) {
                                                hit = 1;
                                            } else {
                                                hit = 0;
                                            }
                                        } else {
                                            hit = 0;
                                        }
                                    } else {
                                        hit = 0;
                                    }
                                    // A shot never hits its own owner slot. Any other hit removes
                                    // the projectile, but damage also needs a non-negative shot
                                    // kind and a bit shared by the victim's team bits and the shot
                                    // mask.
                                    if (hit != 0 && other != GameScreen.projectiles[shotIndex * 10 + 1]) {
                                        if (GameScreen.projectiles[shotIndex * 10] >= 0) {
                                            if ((GameScreen.unitTeamBits[victim.type] & GameScreen.projectiles[shotIndex * 10 + 2]) != 0) {
                                                if ((victim.state < 4 || victim.state > 5) && victim.hitPoints > 0
                                                        && !Camera.takeDamage(victim, GameScreen.projectileDamage[GameScreen.projectiles[shotIndex * 10]], 0, shotIndex)) {
                                                    int react = 0;
                                                    switch (victim.type) {
                                                        case 0:
                                                        case 1:
                                                        case 2:
                                                            // Squad units not in aiMode 3 and at state 4 or
                                                            // below, and type 4 always, enter the 50 ms hit
                                                            // state 3 with a random variant from 0 to 3.
                                                            if (victim.aiMode != 3 && victim.state <= 4) {
                                                                victim.state = 3;
                                                                victim.stateTime = 0;
                                                                victim.variant = ImageEncoder.nextRandom() & 3;
                                                                react = 1;
                                                            }
                                                            break;
                                                        case 3:
                                                            react = 1;
                                                            break;
                                                        case 4:
                                                            victim.state = 3;
                                                            victim.stateTime = 0;
                                                            victim.variant = ImageEncoder.nextRandom() & 3;
                                                            react = 1;
                                                            break;
                                                        case 7:
                                                            react = 1;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    int shooter;
                                                    // A reacting victim targets the shooter when it had
                                                    // no target or when the shooter is nearer than its
                                                    // current target.
                                                    if (react != 0 && (shooter = GameScreen.projectiles[shotIndex * 10 + 1]) >= 0
                                                            && (GameScreen.slotOwners[shooter] & 63488) == 2048) {
                                                        if (victim.targetSlot == -1) {
                                                            victim.targetSlot = shooter;
                                                        } else if (shooter != victim.targetSlot
                                                                && distanceBetween(victim.slot, (short) shooter) < distanceBetween(victim.slot, (short) victim.targetSlot)) {
                                                            victim.targetSlot = shooter;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        Camera.removeProjectile(shotIndex * 10);
                                    }
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                }
                MenuOps.endWalk(GameScreen.entityQuery);
            }
        }
        MenuOps.endWalk(GameScreen.shotQuery);
    }

    /**
     * The first call records the start time and returns false, and a win opens menu 13 at once.
     * Later calls return false until 2500 ms have passed, then set the deferred screen, reset the
     * start and return true.
     */
    public static boolean updateLevelEnd(boolean won) {
        GameScreen.levelWon = won;
        if (GameScreen.levelEndStart == 0) {
            GameScreen.levelEndStart = GameScreen.currentTime;
            GameScreen.timerLimit = -1;

            if (won) {
                clearLeaderMoves();
                GameScreen.keepLevel = true;
                GameScreen.skipLoadRepaint = true;
                showMenu(13, 0);
            }
            return false;
        }

        int elapsed = GameScreen.currentTime - GameScreen.levelEndStart;

        if (elapsed >= 2500) {
            // levelEndStart returns to 0, so the next call starts a new sequence.
            GameScreen.levelEndStart = 0;
            if (GameScreen.levelWon) {
                GameScreen.keepLevel = true;
                GameScreen.previousScreen = -666;
                GameScreen.skipLoadRepaint = true;
                // resetMenu opens deferredScreen right after screen 0. A win defers 16 +
                // currentLevel, one of the menus 16 to 21 in showMenu, and a loss defers 22.
                GameScreen.deferredScreen = 16 + GameScreen.currentLevel;

                // Progress is saved only while hoverActive is clear: the next level's bit is set,
                // and secondLevelUnlocked is set once bit 1 is set. After the last level,
                // gameCompleted is set and nextLevel becomes 5.
                if (!GameScreen.hoverActive) {
                    if (!ImageEncoder.isLastLevel()) {
                        GameScreen.unlockedLevels |= 1 << (GameScreen.currentLevel + 1);
                    }
                    ImageEncoder.saveState();
                }

                if (!GameScreen.hoverActive) {
                    int unlocked;

                    if (ImageEncoder.isLastLevel()) {
                        GameScreen.gameCompleted = 1;
                        ImageEncoder.saveState();
                        unlocked = 0;
                    } else {
                        if (((GameScreen.unlockedLevels |= 1 << (GameScreen.currentLevel + 1)) & 2) > 0) {
                            GameScreen.secondLevelUnlocked = 1;
                        }
                        GameScreen.lastLevelReached = (byte) (GameScreen.currentLevel + 1);
                        ImageEncoder.saveState();
                        unlocked = 1;
                    }
                    // Example: winning level 0 sets bit 1, so secondLevelUnlocked becomes 1,
                    // lastLevelReached 1 and nextLevel 1.
                    GameScreen.nextLevel = unlocked != 0 ? GameScreen.currentLevel + 1 : 5;
                }
                else GameScreen.nextLevel = GameScreen.currentLevel + 1;
            }
            else {
                GameScreen.keepLevel = true;
                GameScreen.previousScreen = -666;
                GameScreen.skipLoadRepaint = true;
                GameScreen.deferredScreen = 22;
            }
            return true;
        }
        return false;
    }
}
