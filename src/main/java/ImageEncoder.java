import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

public class ImageEncoder {

    /**
     * Appends a big-endian int at cursor pngWritePos in decodeBuffer and advances the cursor by four.
     * The top byte uses the arithmetic shift; the byte cast gives the same result as the logical
     * shift would.
     */
    public static void writeInt(int value) {
        GameScreen.decodeBuffer[GameScreen.pngWritePos++] = (byte) (value >> 24);
        GameScreen.decodeBuffer[GameScreen.pngWritePos++] = (byte) (value >>> 16);
        GameScreen.decodeBuffer[GameScreen.pngWritePos++] = (byte) (value >>> 8);
        GameScreen.decodeBuffer[GameScreen.pngWritePos++] = (byte) value;
    }

    // Writes a PNG signature and its chunks; the pixel data goes into a zlib stream of stored blocks of at most 4087 bytes
    public static int encodePng(int pixelPos) {
        // pngWritePos is the write cursor into decodeBuffer for the output bytes. It must start at
        // zero so the signature lands at the front of the buffer.
        GameScreen.pngWritePos = 0;
        MenuOps.copyToBuffer(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // When spriteTransposed is set, the two frame dimensions are swapped, so a rotated image gets
        // its width and height exchanged in the header.
        int width = GameScreen.spriteTransposed ? GameScreen.spriteHeight : GameScreen.spriteWidth;
        int height = GameScreen.spriteTransposed ? GameScreen.spriteWidth : GameScreen.spriteHeight;
        int palRow = GameScreen.paletteRow;
        SpriteOps.putInt(0, width);
        SpriteOps.putInt(4, height);
        // The IHDR body is width, height, bit depth 8 and colour type 3 (indexed palette),
        // followed by zero compression, filter and interlace bytes, for 13 bytes in all.
        GameScreen.chunkBuffer[8] = 8;
        GameScreen.chunkBuffer[9] = 3;
        GameScreen.chunkBuffer[10] = 0;
        GameScreen.chunkBuffer[11] = 0;
        GameScreen.chunkBuffer[12] = 0;
        GameEngine.writePngChunk(GameScreen.pngHeaderTag, 13);
        // Palette entries start at index 1 and entry i is written at offset i*3. The first three
        // bytes (entry 0) are left holding whatever chunkBuffer already contains, which is the
        // first bytes of the header body just flushed.
        for (int i = 1; i < GameScreen.palettes[palRow].length; i++) {
            short rgb565 = GameScreen.palettes[palRow][i];
            // Widens RGB565 to 8 bits per channel by repeating the top bits. For example, r5 = 31
            // gives 248 + 7 = 255, and g6 = 63 gives 252 + 3 = 255, so full intensity stays full.
            int r5 = (rgb565 >> 11) & 0x1F;
            GameScreen.chunkBuffer[i * 3] = (byte)((r5 << 3) + (r5 >> 2));
            int g6 = (rgb565 >> 5) & 0x3F;
            GameScreen.chunkBuffer[i * 3 + 1] = (byte)((g6 << 2) + (g6 >> 4));
            int b5 = rgb565 & 0x1F;
            GameScreen.chunkBuffer[i * 3 + 2] = (byte)((b5 << 3) + (b5 >> 2));
        }
        // The PLTE length counts every entry, including entry 0, so it is three bytes per entry
        // in the row.
        GameEngine.writePngChunk(GameScreen.pngPaletteTag, GameScreen.palettes[palRow].length * 3);
        // The tRNS chunk has one byte, so only palette entry 0 gets an alpha value. That value is
        // whatever byte chunkBuffer[0] holds at this point.
        GameEngine.writePngChunk(GameScreen.pngTransparencyTag, 1);
        // Records where the pixel source starts relative to pixelBufferStart. flipImage later rebuilds
        // the destination from this value.
        GameScreen.pixelOffset = pixelPos - GameScreen.pixelBufferStart;
        // 0x78 0xDA is a zlib header: deflate with a 32K window and no preset dictionary, and the
        // pair is divisible by 31 as zlib requires. It goes out as its own IDAT chunk.
        GameScreen.chunkBuffer[0] = 120;
        GameScreen.chunkBuffer[1] = -38;
        GameEngine.writePngChunk(GameScreen.pngDataTag, 2);
        // These are the two Adler-32 sums over the uncompressed scanline bytes. sumA starts at 1 and
        // sumB at 0, as zlib defines them.
        int sumA = 1, sumB = 0;
        // Each row is width pixels plus one leading filter byte. For example, a 10x4 image gives 44
        // raw bytes.
        int remaining = (width + 1) * height;
        int srcCount = 0;
        do {
            int blockLength = remaining;
            // Each stored block is capped at 4087 bytes. Together with the 5-byte block header
            // this keeps each IDAT body within 4092 bytes of chunkBuffer.
            if (remaining > 4087) blockLength = 4087;
            remaining -= blockLength;
            for (int i = 0; i < blockLength; i++) {
                int val = 0;
                // each row starts with a zero filter byte
                if (srcCount % (width + 1) != 0) {
                    // Pixel bytes are consumed only for non-filter positions. As a result, pixelPos
                    // advances by exactly width*height.
                    val = GameScreen.decodeBuffer[pixelPos++];
                }
                srcCount++;
                GameScreen.chunkBuffer[i + 5] = (byte) val;
                // Java bytes are signed, so the value is brought back to 0..255 before it is added
                // to the checksum.
                if (val < 0) val += 256;
                sumA += val;
                sumB += sumA;
                sumA %= 65521;
                sumB %= 65521;
            }
            // The BFINAL bit is set only on the last block. The BTYPE bits stay 00, which means a
            // stored (uncompressed) block.
            if (remaining == 0)
                GameScreen.chunkBuffer[0] = 1;
            else
                GameScreen.chunkBuffer[0] = 0;
            // The stored-block LEN and NLEN fields are little-endian, with NLEN being the ones'
            // complement of LEN, unlike the big-endian PNG fields.
            GameScreen.chunkBuffer[1] = (byte) blockLength;
            GameScreen.chunkBuffer[2] = (byte) (blockLength >>> 8);
            GameScreen.chunkBuffer[3] = (byte) (65535 - blockLength);
            GameScreen.chunkBuffer[4] = (byte) ((65535 - blockLength) >>> 8);
            GameEngine.writePngChunk(GameScreen.pngDataTag, blockLength + 5);
        } while (remaining > 0);
        // The Adler-32 value (sumB<<16 | sumA) goes out big-endian in a final 4-byte IDAT, followed by
        // an empty IEND chunk.
        SpriteOps.putInt(0, (sumB << 16) + sumA);
        GameEngine.writePngChunk(GameScreen.pngDataTag, 4);
        GameEngine.writePngChunk(GameScreen.pngEndTag, 0);
        GameScreen.pngLength = GameScreen.pngWritePos;
        return pixelPos;
    }

    /**
     * Copies a spriteWidth x spriteHeight image from tempBuffer into decodeBuffer at
     * pixelBufferStart+pixelOffset. flipH mirrors each row and flipV reverses the row order. The source
     * is always read forward, so only the destination walk changes.
     */
    public static void flipImage(boolean flipH, boolean flipV) {
        GameScreen.spriteTransposed = false;
        int xInc = 1;
        int yInc = 0;
        int dst = GameScreen.pixelBufferStart + GameScreen.pixelOffset;
        int src = GameScreen.pixelOffset;
        if (flipH) {
            xInc = -1;
            // When mirroring, each row is written from its right end backward. yInc of 2*width
            // then jumps from one before the row start to the end of the next row.
            dst += GameScreen.spriteWidth - 1;
            if (!flipV)
                yInc = GameScreen.spriteWidth << 1;
        }
        if (flipV) {
            dst += GameScreen.spriteWidth * (GameScreen.spriteHeight - 1);
            // When the rows are reversed, the destination starts on the last row, and -2*width
            // steps back from the end of a finished row to the start of the previous row.
            if (!flipH)
                yInc = -GameScreen.spriteWidth << 1;
        }

        // With both flags set, yInc stays 0: the write walks backward through the whole buffer
        // from its last byte, which is a 180-degree rotation.
        for (int y = 0; y < GameScreen.spriteHeight; y++) {
            for (int x = 0; x < GameScreen.spriteWidth; x++) {
                GameScreen.decodeBuffer[dst] = GameScreen.tempBuffer[src];
                dst += xInc;
                src++;
            }
            dst += yInc;
        }
    }

    public static void resetFrameTimer() {
        GameScreen.frameCounter = 0;
        GameScreen.timeSampleCount = 0;
        GameScreen.frameMillis = 0;
        GameScreen.playTime = 0;
        GameScreen.isPaused = false;
        // currentTime holds the current time in milliseconds, offset by clockOrigin and truncated to int.
        // updateScroll and startScroll measure elapsed time against it.
        GameScreen.currentTime = (int) System.currentTimeMillis() - GameScreen.clockOrigin;
        for (int i = 0; i < 4; i++) {
            GameScreen.timeSamples[i] = 0;
        }
        GameScreen.blinkOn = true;
        GameScreen.lastBlinkTime = 0;
    }

    public static void leaveGame() {
        GameScreen.inGame = false;
        GameEngine.resetMenu();
    }

    public static void clearPlayer() {
        SpriteOps.clearStrings(2);
        GameScreen.confirmText = null;
    }

    public static void popMenu() {
        GameEngine.handleScreenEvent(GameScreen.menuSetupDone && GameScreen.menuDepth >= 0 ? GameScreen.menuStack[GameScreen.menuDepth] : 0, 1, 0);
        // The selection is stepped back before it is used as an index, so menuDepth must be at
        // least 1 here. The preceding handleScreenEvent call already guards against a negative value.
        GameScreen.menuDepth--;
        GameScreen.focusedRow = GameScreen.savedFocusedRows[GameScreen.menuDepth];
        MenuOps.setupMenu();
    }

    /**
     * Looks up the actor with the given id and returns its array index, or -1 if no live actor has
     * that id. The search starts at the home index id % 250, works down to 0, then goes up from
     * above home. An id stored near its home index is found after few probes.
     */
    public static int findSlot(int id) {
        // A negative id gives a negative home index, so the first loop does not run and the search
        // starts at 0.
        int home = id % 250;
        int search;
        for (search = home; search >= 0; search--) {
            if (!GameScreen.screenObjects[search].removed && GameScreen.screenObjects[search].id == id) {
                return search;
            }
        }
        for (search = home + 1; search < 250; search++) {
            if (!GameScreen.screenObjects[search].removed && GameScreen.screenObjects[search].id == id) {
                return search;
            }
        }
        return -1;
    }

    public static void addFlags(int id, int mask) {
        // An id with no live actor makes findSlot return -1, and indexing with that throws here.
        Sprite sprite = GameScreen.screenObjects[findSlot(id)];
        sprite.flags |= mask;
    }

    /**
     * Marks an actor, recurses through its children and frees it. The slot goes into the
     * freeSlots free list and the actor count drops by one.
     */
    public static void removeItem(int id, boolean keepLink) {
        SpriteOps.sendEvent(id, 131072);
        Sprite sprite = GameScreen.screenObjects[findSlot(id)];
        for (int i = 0; i < sprite.childCount; i++) {
            // Children pass keepLink = true because their parent's child array is about to be
            // discarded anyway, so editing it one entry at a time is not needed.
            removeItem(sprite.children[i], true);
        }
        // If the removed actor is the current selection, the selection moves up to the nearest
        // ancestor that has flag 128, or to 0 at the root.
        if (GameScreen.selectedId == id) {
            int selected;
            if ((selected = GameScreen.selectedId) != 0) {
                while ((selected = GameScreen.screenObjects[findSlot(selected)].parent) != 0 && (GameScreen.screenObjects[findSlot(selected)].flags & 128) == 0) {
                }
            }
            GameEngine.setSelected(selected);
        }
        if (sprite.parent != -1 && !keepLink) {
            Sprite parent = GameScreen.screenObjects[findSlot(sprite.parent)];
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == id) {
                    for (int j = i; j < parent.childCount - 1; j++) {
                        parent.children[j] = parent.children[j + 1];
                    }
                    --parent.childCount;
                    break;
                }
            }
        }
        // The slot index is taken before clearData marks the actor removed, because once removed
        // findSlot can no longer find it.
        GameScreen.freeSlots[GameScreen.freeSlotCount] = findSlot(id);
        GameScreen.freeSlotCount++;
        clearData(sprite);
        GameScreen.actorCount--;
    }

    public static int getChildSlot(Sprite sprite, int index) {
        return findSlot(sprite.children[index]);
    }

    public static int getSpriteState(int id) {
        if (id == -1) {
            return -1;
        }
        return GameScreen.screenObjects[findSlot(id)].state;
    }

    /**
     * Returns id when the event is consumed, otherwise Integer.MIN_VALUE. Only event type 2 is
     * handled, and an id of -1 returns -1.
     */
    public static int dispatchEvent(int id, int eventType, int[] args) {
        if (id == -1) {
            return -1;
        }
        int[] params = GameScreen.screenObjects[findSlot(id)].params;
        int result;
        if (eventType == 2) {
            switch (GameScreen.menuSetupDone && GameScreen.menuDepth >= 0 ? GameScreen.menuStack[GameScreen.menuDepth] : 0) {
                case 15: {
                    if (SpriteOps.getParent(id) == GameScreen.scrollPanel && params[0] == 8) {
                        if (args[0] != 0) {
                            result = id;
                            break;
                        }
                        // The high 16 bits of params[2] hold the item's row in the level list.
                        int row = params[2] >> 16 & 0xffff;
                        int step = args[1];
                        if (step != 0) {
                            int nextRow = row;
                            if (step < 0) {
                                nextRow--;
                            } else {
                                nextRow++;
                            }
                            if (nextRow >= 0 && nextRow <= GameScreen.levelListSize - 1) {
                                // levelLocked becomes true when the neighbouring row's bit in
                                // unlockedLevels is clear. Rows outside 0..levelListSize-1 leave it
                                // unchanged.
                                GameScreen.levelLocked = (GameScreen.unlockedLevels & 1 << nextRow) <= 0;
                            }
                        }
                        // A step past either edge consumes the event, so the move does not carry
                        // on outside this list.
                        if (row == 0 && step < 0) {
                            result = id;
                            break;
                        }
                        if (row == GameScreen.levelListSize - 1 && step > 0) {
                            result = id;
                            break;
                        }
                    }
                    // Non-matching actors and moves that stay inside the row fall through as not
                    // handled.
                    result = Integer.MIN_VALUE;
                    break;
                }
                default:
                    if (args[0] != 0) {
                        result = id;
                        break;
                    }
                    result = Integer.MIN_VALUE;
                    break;
            }
        } else {
            result = Integer.MIN_VALUE;
        }
        return result;
    }

    public static int interpolatedY(int id) {
        Sprite sprite;
        if ((sprite = GameScreen.screenObjects[findSlot(id)]).props == null) {
            return 0;
        }
        // Blends props[1] and props[3]. weight is accumulator*16, out of 256. For example,
        // accumulator 4 gives weight 64, so the result is (a1*64 + a3*192) >> 16. This is a quarter
        // of a1 plus three quarters of a3, and the shift also divides the result by 256.
        long weight = ((long) GameScreen.accumulator << 8) / 16L;
        return (int) (sprite.props[1] * weight + sprite.props[3] * (256L - weight) >> 16);
    }

    public static void clearData(Sprite sprite) {
        if (sprite.children != null) {
            sprite.children = null;
        }
        if (sprite.params != null) {
            sprite.params = null;
            sprite.paramCount = 0;
        }
        if (sprite.extraData != null) {
            sprite.extraData = null;
        }
        if (sprite.props != null) {
            sprite.props = null;
        }
        if (sprite.cache != null) {
            sprite.cache = null;
        }
        sprite.removed = true;
    }

    /**
     * Appends index+1 zero entries to params, growing the array as needed, then stores the value
     * at index. The array grows on every call, not only when index is beyond paramCount. A
     * negative index skips the growth and fails on the store.
     */
    public static void setParam(int id, int index, int value) {
        if (index >= 0) {
            for (int i = 0; i <= index; i++) {
                if (GameScreen.screenObjects[findSlot(id)].params == null || GameScreen.screenObjects[findSlot(id)].paramCount >= GameScreen.screenObjects[findSlot(id)].params.length) {
                    GameScreen.screenObjects[findSlot(id)].params = SpriteOps.growArray(GameScreen.screenObjects[findSlot(id)].params);
                }
                GameScreen.screenObjects[findSlot(id)].params[GameScreen.screenObjects[findSlot(id)].paramCount] = 0;
                GameScreen.screenObjects[findSlot(id)].paramCount++;
            }
        }
        GameScreen.screenObjects[findSlot(id)].params[index] = value;
    }

    public static int createObject(int kind, int parentId, int x, int y, int width, int height, boolean flagged) {
        Sprite sprite;
        (sprite = GameEngine.allocObject(kind, parentId)).x = x;
        sprite.y = y;
        sprite.width = width;
        sprite.height = height;
        if (flagged) {
            sprite.flags |= 0x40;
        }
        return sprite.id;
    }

    public static int getStyleAttribute(int id) {
        return GameScreen.screenObjects[findSlot(id)].props[35];
    }

    /**
     * Starts an eased scroll from the current scrollPosition that covers offset over duration ticks of
     * currentTime. scrollVelocity is cleared so the old momentum stops.
     */
    public static void startScroll(int duration, int offset) {
        GameScreen.scrollStart = GameScreen.scrollPosition;
        GameScreen.scrollStartTime = GameScreen.currentTime;
        GameScreen.scrollDelta = offset;
        GameScreen.scrollDuration = duration;
        GameScreen.scrollVelocity = 0;
    }

    // Eases the scroll position over scrollDuration, otherwise applies the decaying scroll speed
    public static void updateScroll() {
        if (GameScreen.dialogText == null) {
            return;
        }
        // The easing branch runs only while the scroll is in progress and scrollDuration is non-zero,
        // which prevents the divisions below from dividing by zero.
        if (GameScreen.scrollStartTime + GameScreen.scrollDuration > GameScreen.currentTime && GameScreen.scrollDuration != 0) {
            int elapsed = GameScreen.currentTime - GameScreen.scrollStartTime;
            int offset = elapsed - (GameScreen.scrollDuration >> 1);
            int distanceFromMid = offset < 0 ? -offset : offset;
            int rest = (GameScreen.scrollDuration >> 1) - distanceFromMid;
            // This is a piecewise quadratic: the curve accelerates toward the midpoint and then
            // decelerates. For example, with scrollDuration 100 and elapsed 25, the offset is -25, the
            // rest is 25, the curve is 12, pos is -38 and progress is 12. That yields 12% of the
            // offset a quarter of the way through.
            int curve = rest * rest / (GameScreen.scrollDuration >> 1);
            int pos = (GameScreen.scrollDuration >> 1) - curve;
            if (offset < 0) {
                pos = -pos;
            }
            int progress = pos + (GameScreen.scrollDuration >> 1);
            GameScreen.scrollPosition = GameScreen.scrollStart + progress * GameScreen.scrollDelta / GameScreen.scrollDuration;
            return;
        }
        if (GameScreen.scrollVelocity != 0) {
            GameScreen.scrollStepTime += GameScreen.frameMillis;
            // Momentum is applied in 10-unit steps of elapsed frames. Each step multiplies
            // scrollVelocity by 920/1024, about 0.9, and zeroes it once it falls inside -10..10 so it
            // cannot decay forever.
            while (GameScreen.scrollStepTime > 10) {
                GameScreen.scrollStart = GameScreen.scrollPosition += GameScreen.scrollVelocity;
                if ((GameScreen.scrollVelocity = GameScreen.scrollVelocity * 920 >> 10) > -10 && GameScreen.scrollVelocity < 10) {
                    GameScreen.scrollVelocity = 0;
                }
                SpriteOps.clampScroll();
                GameScreen.scrollStepTime -= 10;
            }
        } else {
            GameScreen.scrollPosition = GameScreen.scrollStart + GameScreen.scrollDelta;
        }
        SpriteOps.clampScroll();
        // Finds the line whose top and bottom, in lineTops, bracket scrollPosition in whole units
        // (scrollPosition >> 10). That line becomes topLine.
        for (int i = 0; i < GameScreen.scrollLineCount; i++) {
            if (GameScreen.lineTops[i] <= GameScreen.scrollPosition >> 10 && GameScreen.lineTops[i + 1] > GameScreen.scrollPosition >> 10) {
                GameScreen.topLine = i;
                return;
            }
        }
    }

    /**
     * Lays msg out into word runs in textRuns (6 shorts each) and inline objects in inlineObjects
     * (4 shorts each). Line tops go into lineTops. A negative textRuns entry is a font or
     * style marker, not a word. Control characters 0x13-0x1c change the font, alignment or insert
     * objects. maxWidth < 0 turns off the wrapping check for objects of type 0x19.
     */
    public static void layoutText(int init, int font, String msg, int maxWidth, int pageHeight, boolean saveForReplay, boolean center) {
        GameScreen.topLine = 0;
        GameScreen.lineTopCount = 0;
        GameScreen.scrollPosition = 0;
        startScroll(0, 0);
        long lastRefresh = System.currentTimeMillis();
        GameScreen.textReady = false;
        if (saveForReplay) {
            GameScreen.savedTextInit = init;
            GameScreen.savedTextFont = font;
            GameScreen.savedTextMaxWidth = maxWidth;
            GameScreen.savedTextLineSpace = pageHeight;
            GameScreen.savedText = msg;
            GameScreen.savedTextCentered = center;
        }

        GameScreen.textLayoutInit = init;
        GameScreen.dialogText = msg;
        GameScreen.pageHeight = pageHeight;
        GameScreen.textRunEnd = 0;
        GameScreen.scrollLineCount = 0;
        GameScreen.maxLineWidth = 0;
        GameScreen.textCursor = -1;
        int nodeCount = 0;
        int charIndex = 0;
        int x = 0;
        int y = 0;
        int lineHeight = GameEngine.getFontHeight(font);
        int spaceWidth = GameEngine.measureText(font, " ");
        int maxGlyphHeight = 0;
        int align = center ? 2 : 0;
        GameScreen.lineTops[0] = 0;
        int lineCount = 1;
        int runWidth = 0;
        int lineLimit = maxWidth;
        int objectEnd = 0;
        int baseLimit = maxWidth;
        int objectBottom = -1;
        int vAlignObject = 0;
        int hAlignObject = 0;
        int wordWidth = 0;
        int vAlignNode = 0;
        int alignChanged = 0;
        int hAlignNode = 0;
        int runStart = 0;
        int contentEnd = 0;
        int nextAlign = align;
        int msgLen = msg.length();

        while (charIndex < msgLen) {
            // While loading outside a running game, the screen is refreshed at most every 250 ms
            // so long layouts still show progress.
            if ((!GameScreen.hasStarted || !GameScreen.inGame) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
                GameScreen.busyOverlay = true;
                MenuOps.paintLoadingScreen();
                lastRefresh = System.currentTimeMillis();
            }

            char ch = msg.charAt(charIndex);
            charIndex++;
            boolean flush = false;

            switch (ch) {
                case '\n':
                    if (y < objectBottom - maxGlyphHeight) {
                        y = objectBottom - maxGlyphHeight;
                    }

                    objectBottom = -1;
                    flush = true;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    // these control characters carry a decimal argument terminated by ':'
                    int tagStart = charIndex - 1;
                    int tagVal = 0;
                    // The digits are read until ':' with no bounds check, so a tag without its ':'
                    // runs past the end of the string and throws.
                    for (; msg.charAt(charIndex) != ':'; charIndex++) {
                        tagVal = tagVal * 10 + (msg.charAt(charIndex) - 48);
                    }

                    charIndex++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // Style tags are stored offset by 16383 so they can be told apart from
                            // font tags. Both are negative so the alignment passes skip them as
                            // single shorts.
                            GameScreen.textRuns[nodeCount++] = (short) (-(tagVal + 1 + 16383));
                            break;
                        }
                        GameScreen.textRuns[nodeCount++] = (short) (-(tagVal + 1));
                        font = GameEngine.getTagFont(tagVal);
                        spaceWidth = GameEngine.measureText(font, " ");
                        lineHeight = GameEngine.getFontHeight(font);
                        if (runWidth == runStart) {
                            maxGlyphHeight = lineHeight;
                        }
                        break;
                    }
                    if (ch == '\u0019') {
                        x = runWidth;
                        if (runWidth > lineLimit && maxWidth >= 0) {
                            // If the object does not fit, the cursor is rewound to its control
                            // character so the object is reconsidered on the next line.
                            charIndex = tagStart;
                            flush = true;
                            break;
                        }
                        GameScreen.inlineObjects[objectEnd++] = (short) tagVal;
                        GameScreen.inlineObjects[objectEnd++] = (short) x;
                        GameScreen.inlineObjects[objectEnd++] = (short) y;
                        GameScreen.inlineObjects[objectEnd++] = 0;
                        if (maxGlyphHeight < 0) maxGlyphHeight = 0;
                        contentEnd = runWidth;
                        if (charIndex == msgLen) flush = true;
                        break;
                    }
                    // This kind of object, 0x1c, is placed only at the start of a line. Later in a
                    // line it forces a line break and is read again.
                    if (runWidth == 0) {
                        switch (align) {
                            case 0:
                                x = 0;
                                runWidth = 0;
                                break;
                            case 1:
                                x = maxWidth;
                                baseLimit = maxWidth;
                                lineLimit = maxWidth;
                                break;
                            case 2:
                                x = maxWidth / 2;
                                maxGlyphHeight = 0;
                                flush = true;

                                // lineHeight is positive, so this loop body does not run.
                                for (int offset = lineHeight; offset < 0; offset += lineHeight) {
                                    GameScreen.lineTops[lineCount] = (short) (y + offset);
                                    ++lineCount;
                                }
                                break;
                            default:
                                break;
                        }

                        runStart = runWidth;
                        // objectBottom marks the bottom edge that following lines must clear before the
                        // full width is restored.
                        objectBottom = y + 2;
                        GameScreen.inlineObjects[objectEnd++] = (short) tagVal;
                        GameScreen.inlineObjects[objectEnd++] = (short) x;
                        GameScreen.inlineObjects[objectEnd++] = (short) y;
                        GameScreen.inlineObjects[objectEnd++] = 0;
                        vAlignObject = objectEnd;
                        hAlignObject = objectEnd;
                        break;
                    }
                    flush = true;
                    charIndex = tagStart;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    // 0x14, 0x15 and 0x16 map to alignments 0 (left), 1 (right) and 2 (centre).
                    nextAlign = ch - 20;
                    if (center && align == 1 && nextAlign == 0 && runWidth > runStart) {
                        flush = true;
                    }

                    if (align == 2 && nextAlign != 2 && runWidth > runStart) {
                        flush = true;
                    }
                    break;
                case ' ':
                    if (runWidth > runStart) {
                        runWidth += spaceWidth;
                    }

                    while (charIndex < msgLen && msg.charAt(charIndex) == ' ') {
                        ++charIndex;
                    }
                    break;
                default: {
                    charIndex--;
                    int wordStart = charIndex;
                    int lastBreak = -1;
                    int avail = lineLimit - runWidth;
                    int forceBreak = 0;
                    int minWidth = baseLimit;

                    for (; charIndex <= msgLen; ++charIndex) {
                        int c;
                        if (charIndex == msgLen) {
                            c = -1;
                        } else {
                            c = msg.charAt(charIndex);
                        }

                        // A word ends at a space, newline, tab, control character 19-28 or the end
                        // of the string, which is c = -1.
                        if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
                            int width;
                            if ((width = GameEngine.measureText(font, msg.substring(wordStart, charIndex))) > avail) {
                                if (lastBreak >= 0) {
                                    charIndex = lastBreak;
                                    // A trailing space whose remainder is narrower than minWidth
                                    // forces a line break after this word.
                                    if (c == 32 && width - wordWidth < minWidth) {
                                        forceBreak = 1;
                                    }
                                    break;
                                }

                                // If the line's free space is too small and the word would fit on
                                // a fresh line, the word is pushed to the next line instead of
                                // being split.
                                if (avail < minWidth && width < minWidth) {
                                    charIndex = wordStart;
                                    flush = true;
                                    break;
                                }

                                // the word is wider than the line: split it where it still fits
                                charIndex = wordStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = GameEngine.measureText(font, msg.substring(wordStart, charIndex));
                                // This grows the prefix one character at a time until it reaches
                                // avail. The loop then steps back one character so the piece fits.
                                for (; partWidth < avail; partWidth = GameEngine.measureText(font, msg.substring(wordStart, charIndex))) {
                                    ++charIndex;
                                    fitWidth = partWidth;
                                }

                                wordWidth = fitWidth;
                                // At least one character is always taken, so a line narrower than
                                // a single glyph cannot cause an endless loop.
                                if (wordStart == --charIndex) {
                                    if (partWidth < minWidth) {
                                        flush = true;
                                        break;
                                    }

                                    ++charIndex;
                                    wordWidth = GameEngine.measureText(font, msg.substring(wordStart, charIndex));
                                }
                                break;
                            }

                            lastBreak = charIndex;
                            wordWidth = width;
                            if (c != 32) {
                                // Spaces before a control character are not counted in the word's
                                // width.
                                while (msg.charAt(charIndex - 1) == ' ') {
                                    --charIndex;
                                }

                                if (charIndex > wordStart) {
                                    wordWidth = GameEngine.measureText(font, msg.substring(wordStart, charIndex));
                                } else {
                                    wordWidth = 0;
                                }
                                break;
                            }
                        }
                    }

                    if (!flush) {
                        x = runWidth;
                        contentEnd = runWidth += wordWidth;
                        GameScreen.textRuns[nodeCount++] = (short) wordStart;
                        GameScreen.textRuns[nodeCount++] = (short) (charIndex - wordStart);
                        GameScreen.textRuns[nodeCount++] = (short) x;
                        GameScreen.textRuns[nodeCount++] = (short) y;
                        GameScreen.textRuns[nodeCount++] = (short) wordWidth;
                        GameScreen.textRuns[nodeCount++] = (short) lineHeight;
                        if (forceBreak != 0) {
                            flush = true;
                        }

                        if (maxGlyphHeight < lineHeight) {
                            maxGlyphHeight = lineHeight;
                        }
                    }
                    break;
                }
            }

            if (charIndex == msgLen) {
                flush = true;
            }

            if (alignChanged != 0 || flush) {
                if (GameScreen.maxLineWidth < runWidth) {
                    GameScreen.maxLineWidth = runWidth;
                }

                if (align != 0) {
                    // Pushes the runs of the closing segment right by the slack, or by half the
                    // slack when centred, rounded up. For example, slack 7 gives a centred shift
                    // of 4.
                    int shift = lineLimit - contentEnd;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }

                    while (hAlignNode < nodeCount) {
                        if (GameScreen.textRuns[hAlignNode] >= 0) {
                            GameScreen.textRuns[hAlignNode + 2] += shift;
                            // Word runs take 6 shorts, and their field +2 is x. Markers take one
                            // short.
                            hAlignNode += 6;
                            continue;
                        }
                        hAlignNode++;
                    }

                    while (hAlignObject < objectEnd) {
                        GameScreen.inlineObjects[hAlignObject + 1] += shift;
                        hAlignObject += 4;
                    }

                    if (align == 1) {
                        GameScreen.maxLineWidth = lineLimit;
                        runWidth = runStart;
                        lineLimit = runStart + shift;
                    } else if (nextAlign == 1) {
                        runWidth = contentEnd;
                    } else {
                        runWidth = runStart;
                        lineLimit -= contentEnd;
                    }
                } else {
                    hAlignNode = nodeCount;
                    hAlignObject = objectEnd;
                }

                runStart = runWidth;
                alignChanged = 0;
                align = nextAlign;
            }

            if (flush) {
                while (vAlignNode < nodeCount) {
                    if (GameScreen.textRuns[vAlignNode] >= 0) {
                        // Vertically centres each run within the tallest glyph on the line using
                        // field +5, the run's own line height.
                        GameScreen.textRuns[vAlignNode + 3] += (maxGlyphHeight - GameScreen.textRuns[vAlignNode + 5]) / 2;
                        vAlignNode += 6;
                        continue;
                    }
                    vAlignNode++;
                }

                while (vAlignObject < objectEnd) {
                    GameScreen.inlineObjects[vAlignObject + 2] += (maxGlyphHeight - GameScreen.inlineObjects[vAlignObject + 3]) / 2;
                    vAlignObject += 4;
                }

                y += maxGlyphHeight;
                maxGlyphHeight = lineHeight;
                // Once y passes the bottom of an inline object, the full maxWidth is available
                // again. Until then the line keeps the width that is reduced beside the object.
                if (y > objectBottom) {
                    runWidth = 0;
                    lineLimit = maxWidth;
                    baseLimit = maxWidth;
                } else {
                    runWidth = 0;
                    lineLimit = baseLimit;
                }

                runStart = 0;
                contentEnd = 0;
                GameScreen.lineTops[lineCount] = (short) y;
                ++lineCount;
            }
        }

        // The text height is extended so it ends below the last inline object.
        while (y <= objectBottom) {
            y += lineHeight;
            GameScreen.lineTops[lineCount] = (short) y;
            ++lineCount;
        }

        GameScreen.textHeight = y;
        GameScreen.textRunEnd = nodeCount;
        GameScreen.inlineObjectEnd = objectEnd;
        GameScreen.lineTopCount = lineCount;

        // Walks back from the end to the first line whose top lies within pageHeight of the bottom.
        // scrollLineCount is the start of the last full page.
        while (lineCount > 1) {
            --lineCount;
            if (GameScreen.lineTops[GameScreen.lineTopCount - 1] - GameScreen.lineTops[lineCount - 1] > pageHeight) {
                ++lineCount;
                break;
            }
        }

        GameScreen.scrollLineCount = lineCount;
        GameScreen.textReady = true;
        GameScreen.busyOverlay = false;
    }

    /**
     * Fits a message into a box with font 0, then computes page breaks and the placement fields
     * (textBoxX, textBoxY, textBoxWidth, textBoxHeight, textOriginY). alignFlags bits 1 and 2 are horizontal and bits 4
     * and 8 are vertical. marginY and marginX are fixed at 0, so their margin terms cancel.
     */
    public static void layoutWrapped(int messageIdx, String message, int xPos, int yPos, int width, int height, int scrollFlag, int padX, int alignFlags, boolean flagW) {
        int marginY = 0;
        int marginX = 0;
        int fontId = 0;
        int boxHeight = height - (marginY << 1);
        int boxWidth = width - (marginX << 1);
        layoutText(-1, fontId, message, boxWidth - 2, boxHeight, true, true);
        // At least one line always counts as visible, even when the box is shorter than the font.
        GameScreen.visibleLines = boxHeight / GameEngine.getFontHeight(fontId);
        if (GameScreen.visibleLines < 1) {
            GameScreen.visibleLines = 1;
        }
        GameScreen.pageCount = 1;
        for (int line = 1; line < GameScreen.lineTopCount; line++) {
            // A new page starts when a line's top is pageHeight or more below the top of the current
            // page.
            if (GameScreen.lineTops[line] - GameScreen.lineTops[GameScreen.topLine] >= GameScreen.pageHeight) {
                GameScreen.topLine = line - 1;
                GameScreen.pageCount++;
            }
        }
        GameScreen.lastTopLine = GameScreen.scrollLineCount - 1;
        GameScreen.textBoxX = xPos + marginX;
        GameScreen.textBoxY = yPos + marginY;
        GameScreen.textBoxWidth = width - (marginX << 1);
        GameScreen.textBoxHeight = height - (marginY << 1);
        GameScreen.textOriginX = GameScreen.textBoxX;
        GameScreen.textOriginY = GameScreen.textBoxY;
        int textHeight = GameScreen.textHeight;
        if (textHeight < GameScreen.textBoxHeight) {
            GameScreen.textOriginY += (GameScreen.textBoxHeight - textHeight) >> 1;
        }
        if (alignFlags != 0) {
            if (GameScreen.pageCount == 1) {
                int gap = height - (marginY << 1) - textHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    GameScreen.textBoxY += gap >> 1;
                    GameScreen.textBoxHeight -= gap;
                } else if ((alignFlags & 4) != 0) {
                    GameScreen.textOriginY = GameScreen.textBoxY + GameScreen.textBoxHeight - textHeight;
                    GameScreen.textBoxY = GameScreen.textOriginY;
                    GameScreen.textBoxHeight = textHeight;
                } else if ((alignFlags & 8) != 0) {
                    GameScreen.textOriginY = GameScreen.textBoxY;
                    GameScreen.textBoxHeight = textHeight;
                }
            }
            int spareWidth = width - (marginX << 1) - GameScreen.maxLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                GameScreen.textBoxX += spareWidth >> 1;
                GameScreen.textBoxWidth -= spareWidth;
            } else if ((alignFlags & 1) != 0) {
                GameScreen.textBoxX += spareWidth >> 1;
                GameScreen.textBoxWidth -= spareWidth >> 1;
            } else if ((alignFlags & 2) != 0) {
                GameScreen.textBoxWidth -= spareWidth >> 1;
            }
        }
        GameScreen.textBoxX -= marginX;
        GameScreen.textBoxY -= marginY;
        GameScreen.textBoxWidth += (marginX << 1);
        GameScreen.textBoxHeight += (marginY << 1);
        GameScreen.textFont = fontId;
        GameScreen.topLine = 0;
    }

    /**
     * Clearing the sign bit keeps the result in 0..2^31-1.
     */
    public static int nextRandom() {
        if (GameScreen.random == null) {
            GameScreen.random = new Random();
        }

        // The generator is created lazily on first use.
        return GameScreen.random.nextInt() & 2147483647;
    }

    public static void handleHintKeyRelease(int key) {
        if (GameEngine.containsValue(key, 196616) && GameScreen.hintCanClose && GameScreen.hintState == 2) {
            GameScreen.hintState = 3;
            GameScreen.hintSlowMotion = false;
        }

    }

    public static boolean isLastLevel() {
        return GameScreen.currentLevel >= 5;
    }

    /**
     * Writes a version byte of 52 followed by unlockedLevels and four progress bytes to the "atm" file.
     * Any I/O failure is swallowed, so nothing is saved.
     */
    public static void saveState() {
        try {
            GameScreen.byteOutput = new ByteArrayOutputStream();
            GameScreen.dataOutput = new DataOutputStream(GameScreen.byteOutput);
            GameScreen.saveMarker = 52;
            GameScreen.dataOutput.writeByte(GameScreen.saveMarker);
            GameScreen.dataOutput.writeInt(GameScreen.unlockedLevels);
            GameScreen.dataOutput.writeByte(GameScreen.lastLevelReached);
            GameScreen.dataOutput.writeByte(GameScreen.difficulty);
            GameScreen.dataOutput.writeByte(GameScreen.secondLevelUnlocked);
            GameScreen.dataOutput.writeByte(GameScreen.gameCompleted);
            byte[] data = GameScreen.byteOutput.toByteArray();
            GameScreen.byteOutput = null;
            GameScreen.dataOutput = null;
            MenuOps.saveRecord("atm", data);
        } catch (Exception e) {
        }
    }

    public static void initPanel(int listTop, boolean firstFlag, boolean secondFlag, int menuId) {
        GameEngine.resetSpriteTree();
        switch (menuId) {
            case 6:
                GameScreen.menuTopTarget = 7;
                break;
            default:
                GameScreen.menuTopTarget = 2 + GameScreen.fontHeight + 5;
        }

        // The bottom is measured in a 160-pixel-high layout, leaving room for one text line plus
        // padding.
        GameScreen.menuBottom = 160 - (GameScreen.fontHeight + 2 + 5);
        GameScreen.titleLabel = GameScreen.rightSoftKey = GameScreen.leftSoftKey = GameScreen.lastListItem = GameScreen.firstListItem = GameScreen.scrollPanel = -1;
        GameScreen.menuActive = false;
        GameScreen.listScrolls = false;
        GameScreen.menuPanelLeft = 0;
        GameScreen.menuPanelTop = listTop;
        GameScreen.menuPanelWidth = 128;
        GameScreen.menuPanelHeight = 160 - (GameScreen.fontHeight + 2) - listTop;
        GameScreen.menuPanel = createObject(1, 0, 0, GameScreen.menuPanelTop, 128, GameScreen.menuPanelHeight, false);
        GameScreen.levelLocked = false;
    }

    /**
     * Takes a free slot from the 320-entry pool, starting just after the last slot allocated, and
     * links it into a doubly linked list ordered by posY. Returns -1 when all slots are in use.
     * nextSlot is the next link and prevSlot the previous one. slotListHead is the head and slotListTail the
     * tail.
     */
    public static short allocateSlot(int kind, int ownerIndex, int y) {
        short probe = (short) (GameScreen.lastAllocatedSlot + 1);
        int scan;

        for (scan = 0; scan < 320; scan++) {
            if (probe >= 320) {
                probe = 0;
            }

            // A slotOwners value of 0 marks a free slot, so kind|ownerIndex must be non-zero or the
            // slot will be handed out again.
            if (GameScreen.slotOwners[probe] == 0) {
                GameScreen.lastAllocatedSlot = probe;
                break;
            }

            probe++;
        }

        if (scan >= 320) {
            probe = -1;
        }

        short result = probe;
        if (probe >= 0) {
            GameScreen.slotOwners[probe] = (short) (kind | ownerIndex);
            GameScreen.posY[probe] = y;
            short slot = result;
            // insert into the list kept sorted by posY
            short prev = -1;

            short link;
            // Stops after any equal keys, so slots with the same posY keep their insertion
            // order.
            for (link = GameScreen.slotListHead; link != -1 && GameScreen.posY[link] <= GameScreen.posY[slot]; link = GameScreen.nextSlot[link]) {
                prev = link;
            }

            if (prev == -1) {
                GameScreen.slotListHead = slot;
            } else {
                GameScreen.nextSlot[prev] = slot;
            }

            if (link != -1) {
                GameScreen.prevSlot[link] = slot;
            } else {
                GameScreen.slotListTail = slot;
            }

            GameScreen.prevSlot[slot] = prev;
            GameScreen.nextSlot[slot] = link;
        }

        return result;
    }

    /**
     * Links the slot's neighbours past it. The slot's own links and slotOwners are left as they are.
     */
    public static void unlinkSlot(short slot) {
        if (slot >= 0) {
            short next = GameScreen.nextSlot[slot];
            short prev = GameScreen.prevSlot[slot];
            if (next == -1) {
                GameScreen.slotListTail = prev;
            } else {
                GameScreen.prevSlot[next] = prev;
            }

            if (prev == -1) {
                GameScreen.slotListHead = next;
            } else {
                GameScreen.nextSlot[prev] = next;
            }

        }
    }

    /**
     * Moves each out-of-order node back to its place by posY, like one insertion-sort pass over
     * the list. This keeps the order after positions change.
     */
    public static void reorderList() {
        for (short node = GameScreen.slotListHead; node >= 0; node = GameScreen.nextSlot[node]) {
            int key = GameScreen.posY[node];
            short cur = GameScreen.prevSlot[node];
            if (cur >= 0 && key < GameScreen.posY[cur]) {
                while (cur >= 0) {
                    short prev = cur;
                    cur = GameScreen.prevSlot[cur];
                    if (cur < 0 || key >= GameScreen.posY[cur]) {
                        unlinkSlot(node);
                        cur = prev;
                        short moved = node;
                        prev = GameScreen.prevSlot[cur];
                        if (prev == -1) {
                            GameScreen.slotListHead = moved;
                        } else {
                            GameScreen.nextSlot[prev] = moved;
                        }

                        if (cur != -1) {
                            GameScreen.prevSlot[cur] = moved;
                        } else {
                            GameScreen.slotListTail = moved;
                        }

                        GameScreen.prevSlot[moved] = prev;
                        GameScreen.nextSlot[moved] = cur;
                        break;
                    }
                }
            }
        }

    }

    /**
     * Returns the next slot along the query's direction whose slotOwners matches mask, advancing
     * cursor past it. Returns -1 when the list runs out.
     */
    public static short findNext(Query query) {
        short prev = -1;

        while (query.cursor != -1) {
            prev = query.cursor;
            if (query.reverse) {
                query.cursor = GameScreen.prevSlot[prev];
            } else {
                query.cursor = GameScreen.nextSlot[prev];
            }

            if ((GameScreen.slotOwners[prev] & query.mask) != 0) {
                return prev;
            }
        }

        return -1;
    }

    public static boolean isInBounds(short slot, int zone) {
        if (slot >= 0 && zone >= 0 && zone < GameScreen.zoneCount) {
            int x = GameScreen.posX[slot];
            int y = GameScreen.posY[slot];
            int base = zone << 2;
            // zoneRects holds rectangles as x, y, w, h at index zone*4. The edges are inclusive.
            return x >= GameScreen.zoneRects[base] && y >= GameScreen.zoneRects[base + 1] && x <= GameScreen.zoneRects[base] + GameScreen.zoneRects[base + 2] && y <= GameScreen.zoneRects[base + 1] + GameScreen.zoneRects[base + 3];
        } else {
            return false;
        }
    }

    public static void setPosition(Actor actor, int x, int y) {
        GameScreen.posX[actor.slot] = x;
        GameScreen.posY[actor.slot] = y;
        int tileAttr = SpriteOps.getTileAt(x, y);
        // Bits 8-11 of the tile attribute give the floor level, scaled by 1<<16. For example,
        // 0x300 gives 0x3000000.
        int baseZ = (tileAttr & 3840) << 8;
        GameScreen.posZ[actor.slot] = baseZ;
        actor.floorZ = baseZ;
        // The scale arrays are set to match, so the actor begins with no pending movement.
        GameScreen.prevX[actor.slot] = GameScreen.posX[actor.slot];
        GameScreen.prevY[actor.slot] = GameScreen.posY[actor.slot];
        GameScreen.prevZ[actor.slot] = GameScreen.posZ[actor.slot];
    }

    public static void updateAngle(Actor actor, int elapsed) {
        if (actor.aimAngle == -1) {
            actor.aimAngle = actor.heading;
        }

        if (actor.facing != actor.aimAngle) {
            int diff = actor.aimAngle - actor.facing;
            // turn the shorter way round the 512-step circle
            boolean decrease = diff > 256 || diff < 0 && diff > -256;
            // The shift is 8 + 1 at state 10 and above, halving the turn rate. For example,
            // elapsed 16 gives 25, or 12 when faster. The step is never 0, so the turn always
            // finishes.
            int step = elapsed * 400 >> 8 + (actor.state >= 10 ? 1 : 0);
            if (step == 0) {
                step = 1;
            }

            if (Camera.abs(diff) < step) {
                actor.facing = actor.aimAngle;
            } else {
                actor.facing += decrease ? -step : step;
            }

            actor.facing = actor.facing & 511;
        }

    }

    /**
     * Three queues of three entries each. An entry whose low byte matches exitZone, placed on top, is
     * popped instead of pushed. When full, the count stays at 3, so a new push overwrites the top
     * entry.
     */
    public static void pushZoneHistory(int team, int zone, int floorZ, int exitZone) {
        if (team >= 0 && team <= 2) {
            int base = team * 3;
            int count = GameScreen.zoneHistoryCount[team];

            if (count > 0 && exitZone == (GameScreen.zoneHistory[base + count - 1] & 255)) {
                GameScreen.zoneHistory[base + count - 1] = -1;
                --GameScreen.zoneHistoryCount[team];
            } else {
                GameScreen.zoneHistory[base + (count < 3 ? count : 2)] = zone | floorZ;
                ++GameScreen.zoneHistoryCount[team];
                if (GameScreen.zoneHistoryCount[team] > 3) {
                    --GameScreen.zoneHistoryCount[team];
                }
            }

        }
    }

    public static int peekHistory(int team) {
        if (team >= 0 && team <= 2) {
            int base = team * 3;
            int count = GameScreen.zoneHistoryCount[team];
            return count > 0 ? GameScreen.zoneHistory[base + count - 1] : -1;
        } else {
            return -1;
        }
    }

    public static int getHistory(int team, int slotIdx) {
        return team >= 0 && team <= 2 && slotIdx >= 0 && slotIdx < 3 ? GameScreen.zoneHistory[team * 3 + slotIdx] : -1;
    }

    /**
     * Attaches one of 8 path nodes to the actor on first use, returning without doing anything if
     * all are taken. It then advances the node's state: 2 checks the straight line and queues a
     * waypoint, 3 walks the waypoints, 4 moves to the linked partner.
     */
    public static void updatePath(Actor actor, int elapsed) {
        if (actor.slot != -1) {
            if (actor.pathWalkerIndex == -1) {
                boolean allocated = false;

                for (int i = 0; i < 8; i++) {
                    if (GameScreen.pathWalkers[i].owner == -1) {
                        GameScreen.pathWalkers[i].owner = actor.id;
                        GameScreen.pathWalkers[i].lineCheck = 0;
                        GameScreen.pathWalkers[i].suspended = false;
                        actor.pathWalkerIndex = GameScreen.pathWalkers[i].index;
                        GameScreen.pathWalkers[i].state = 0;
                        GameScreen.pathWalkers[i].ticks = 0;
                        allocated = true;
                        break;
                    }
                }

                if (!allocated) {
                    return;
                }
            }

            Node node = GameScreen.pathWalkers[actor.pathWalkerIndex];
            switch (node.state) {
                case 2: {
                    if (node.lineCheck != 0 && !node.suspended) {
                        int startX = GameScreen.posX[actor.slot];
                        int startY = GameScreen.posY[actor.slot];
                        int startZ = GameScreen.posZ[actor.slot];
                        int targetX = node.targetX;
                        int targetY = node.targetY;
                        int targetZ = node.targetZ;
                        int blockedAt = 0;
                        int dx = targetX - startX;
                        int dy = targetY - startY;
                        int dz = targetZ - startZ;
                        int length = GameEngine.approxDistance(dx, GameEngine.approxDistance(dy, dz));
                        // One sample per 1<<14 units of distance. Paths shorter than that are
                        // never checked.
                        int steps = length >> 14;
                        int curZ = startZ;

                        // sample the straight line for a floor change or a wall
                        for (int hit = 0; hit < steps; hit++) {
                            int sampleX = startX + dx * hit / steps;
                            int sampleY = startY + dy * hit / steps;
                            int sampleZ = curZ + dz * hit / steps;
                            int tileAttr = SpriteOps.getTileAt(sampleX, sampleY);
                            int floorZ = (tileAttr & 3840) << 8;
                            boolean wall = (SpriteOps.getTileAt(sampleX, sampleY) & 12288) != 0;
                            if (floorZ != sampleZ || wall) {
                                blockedAt = length * (hit + 1) / steps;
                                break;
                            }
                        }

                        // A blocked line keeps state 2 and skips the tick increment, so the check
                        // repeats on later updates.
                        if (blockedAt != 0) {
                            break;
                        }
                    }

                    node.suspended = false;
                    short walkerIndex = node.index;
                    int pointX = node.targetX;
                    int pointY = node.targetY;
                    if (GameScreen.pathWalkers[walkerIndex].state == 2 && GameScreen.pathWalkers[walkerIndex].waypointIndex < 1) {
                        GameScreen.pathWalkers[walkerIndex].waypointIndex++;
                        int waypointPos = GameScreen.pathWalkers[walkerIndex].waypointIndex << 1;
                        GameScreen.pathWalkers[walkerIndex].waypoints[waypointPos] = pointX;
                        GameScreen.pathWalkers[walkerIndex].waypoints[waypointPos + 1] = pointY;
                    }

                    node.state = 3;
                    node.ticks = 0;
                    break;
                }
                case 3: {
                    // The actor counts as arrived when its previous and current positions match,
                    // which means it has stopped, and after more than 5 ticks.
                    if (GameScreen.prevX[actor.slot] == GameScreen.posX[actor.slot] && GameScreen.prevY[actor.slot] == GameScreen.posY[actor.slot] && node.ticks > 5) {
                        if (actor.subtype == 1 && actor.bumpedSlot != -1) {
                            // The low 11 bits of slotOwners are the npc index.
                            int bumpedUnit = GameScreen.slotOwners[actor.bumpedSlot] & 2047;
                            node.destX = GameScreen.posX[actor.bumpedSlot];
                            node.destY = GameScreen.posY[actor.bumpedSlot];
                            if (actor.blockedVertically) {
                                int offset = (GameScreen.unitSizes[GameScreen.units[bumpedUnit].type * 3] >> 1) + GameScreen.unitSizes[actor.type * 3];
                                node.destX += actor.slideForward ? offset : -offset;
                            } else {
                                int offset = GameScreen.unitSizes[GameScreen.units[bumpedUnit].type * 3 + 1] + (GameScreen.unitSizes[actor.type * 3 + 1] << 1);
                                node.destY += offset;
                            }

                            node.flipped = !node.flipped;
                            node.state = 4;
                            node.ticks = 0;
                            return;
                        }

                        SpriteOps.cancelPath(actor);
                        return;
                    }

                    int waypoint = node.waypointIndex << 1;
                    int dir = 0;
                    if (MenuOps.isNear(actor.slot, node.waypoints[waypoint], node.waypoints[waypoint + 1])) {
                        SpriteOps.advanceWaypoint(node);
                    } else {
                        int dx = node.waypoints[waypoint] - GameScreen.posX[actor.slot];
                        int dy = node.waypoints[waypoint + 1] - GameScreen.posY[actor.slot];

                        // Only differences over 8192 on an axis set a direction bit (1 left, 2
                        // right, 4 up, 8 down), which gives a dead zone around the target.
                        if (dx < -8192) {
                            dir = 1;
                        } else if (dx > 8192) {
                            dir = 2;
                        }

                        if (dy < -8192) {
                            dir |= 4;
                        } else if (dy > 8192) {
                            dir |= 8;
                        }
                    }

                    actor.moveDir = dir;
                    break;
                }
                case 4: {
                    int dir = 0;
                    if (GameScreen.prevX[actor.slot] == GameScreen.posX[actor.slot] && GameScreen.prevY[actor.slot] == GameScreen.posY[actor.slot] && node.ticks > 5) {
                        SpriteOps.cancelPath(actor);
                        node.state = 0;
                        node.ticks = 0;
                    } else {
                        int dx = node.destX - GameScreen.posX[actor.slot];
                        int dy = node.destY - GameScreen.posY[actor.slot];
                        if (MenuOps.isNear(actor.slot, node.destX, node.destY)) {
                            node.state = 3;
                            node.ticks = 0;
                            SpriteOps.advanceWaypoint(node);
                        } else {
                            if (dx < -8192) {
                                dir = 1;
                            } else if (dx > 8192) {
                                dir = 2;
                            }

                            if (dy < -8192) {
                                dir |= 4;
                            } else if (dy > 8192) {
                                dir |= 8;
                            }
                        }
                    }

                    actor.moveDir = dir;
                    break;
                }
                default:
                    break;
            }

            ++node.ticks;
        }
    }

    /**
     * Starts a path to the point and returns false when the actor has no node or slot. It also
     * returns false when the point is on another floor and force is not set.
     */
    public static boolean moveTo(Actor actor, int moveX, int moveY, boolean force, boolean option) {
        if (actor.pathWalkerIndex != -1 && actor.slot != -1) {
            int tileAttr = SpriteOps.getTileAt(moveX, moveY);
            int worldZ = (tileAttr & 3840) << 8;
            if (worldZ != actor.floorZ && !force) {
                return false;
            } else {
                GameScreen.pathWalkers[actor.pathWalkerIndex].targetX = moveX;
                GameScreen.pathWalkers[actor.pathWalkerIndex].targetY = moveY;
                GameScreen.pathWalkers[actor.pathWalkerIndex].targetZ = worldZ;
                GameScreen.pathWalkers[actor.pathWalkerIndex].waypointIndex = -1;
                GameScreen.pathWalkers[actor.pathWalkerIndex].suspended = false;
                GameScreen.pathWalkers[actor.pathWalkerIndex].state = 2;
                GameScreen.pathWalkers[actor.pathWalkerIndex].ticks = 0;
                return true;
            }
        } else
            return false;
    }

    /**
     * Only the player searches. It scans the posY-sorted list both ways from its own slot and
     * stops once posY is further away than range+selfZ. It returns the closest living, matching,
     * visible candidate within range, or -1 if there is none.
     */
    public static int findTarget(Actor actor, int range, int mask, boolean checkAngle, int angle, int minAngle, boolean sameFloor) {
        if (actor.id != GameScreen.searcherId) {
            return -1;
        } else {
            short bestSlot = -1;
            int bestDist = range << 1;
            short slot = actor.slot;
            if (slot < 0) {
                return -1;
            } else {
                int selfZ = GameScreen.posZ[slot];
                int selfY = GameScreen.posY[slot];
                SpriteOps.startWalk(GameScreen.targetQuery, 2048, slot, false);

                short candidate;
                int dist;
                while ((candidate = findNext(GameScreen.targetQuery)) != -1 && Camera.abs(selfY - GameScreen.posY[candidate]) <= range + selfZ) {
                    if (candidate != slot && GameScreen.units[GameScreen.slotOwners[candidate] & 2047].hitPoints > 0 && (GameScreen.unitShotMasks[GameScreen.units[GameScreen.slotOwners[candidate] & 2047].type] & mask) != 0 && (!sameFloor || GameScreen.posZ[candidate] == selfZ) && (dist = MenuOps.distanceBetween(candidate, slot)) < bestDist && dist < range && MenuOps.raycast(GameScreen.posX[slot], GameScreen.posY[slot], GameScreen.posZ[slot], GameScreen.posX[candidate], GameScreen.posY[candidate], GameScreen.posZ[candidate], 65536) == 0 && (!checkAngle || Camera.headingCosine(slot, angle, candidate) > minAngle)) {
                        bestDist = dist;
                        bestSlot = candidate;
                    }
                }

                MenuOps.endWalk(GameScreen.targetQuery);
                SpriteOps.startWalk(GameScreen.targetQuery, 2048, slot, true);

                while ((candidate = findNext(GameScreen.targetQuery)) != -1 && Camera.abs(selfY - GameScreen.posY[candidate]) <= range + selfZ) {
                    if (candidate != slot && GameScreen.units[GameScreen.slotOwners[candidate] & 2047].hitPoints > 0 && (GameScreen.unitShotMasks[GameScreen.units[GameScreen.slotOwners[candidate] & 2047].type] & mask) != 0 && (!sameFloor || GameScreen.posZ[candidate] == selfZ) && (dist = MenuOps.distanceBetween(candidate, slot)) < bestDist && dist < range && MenuOps.raycast(GameScreen.posX[slot], GameScreen.posY[slot], GameScreen.posZ[slot], GameScreen.posX[candidate], GameScreen.posY[candidate], GameScreen.posZ[candidate], 65536) == 0 && (!checkAngle || Camera.headingCosine(slot, angle, candidate) > minAngle)) {
                        bestDist = dist;
                        bestSlot = candidate;
                    }
                }

                MenuOps.endWalk(GameScreen.targetQuery);
                return bestSlot;
            }
        }
    }

    public static void loadObjects() {
        try {
            // The table holds objectCount records of 4 bytes and two ints each. Records of kind 0
            // are counted by subKind, and subKind 11 records are also noted in keyStates. A read
            // failure stops loading silently, leaving the rest of the table unfilled.
            GameScreen.objectStates = new short[GameScreen.objectCount = GameScreen.resourceStream.readShort()];
            GameScreen.objectInfo = new byte[GameScreen.objectCount << 2];
            GameScreen.objectPositions = new int[GameScreen.objectCount << 1];

            for (int type = 0; type < 18; type++) {
                GameScreen.unitTypeCounts[type] = 0;
            }

            int infoIndex = 0;
            int positionIndex = 0;

            for (int i = 0; i < GameScreen.objectCount; i++) {
                GameScreen.objectStates[i] = -1;
                byte kind = GameScreen.resourceStream.readByte();
                byte subKind = GameScreen.resourceStream.readByte();
                GameScreen.objectInfo[infoIndex++] = kind;
                GameScreen.objectInfo[infoIndex++] = subKind;
                GameScreen.objectInfo[infoIndex++] = GameScreen.resourceStream.readByte();
                GameScreen.objectInfo[infoIndex++] = GameScreen.resourceStream.readByte();
                GameScreen.objectPositions[positionIndex++] = GameScreen.resourceStream.readInt();
                GameScreen.objectPositions[positionIndex++] = GameScreen.resourceStream.readInt();
                switch (kind) {
                    case 0:
                        if (subKind >= 0 && subKind < 18) {
                            ++GameScreen.unitTypeCounts[subKind];
                            if (subKind == 11) {
                                for (int k = 0; k < 8; k++) {
                                    if (GameScreen.keyStates[k] == -1) {
                                        GameScreen.keyStates[k] = i;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the window [lastActiveObject, firstActiveObject] over objectPositions so it covers viewCenterY ± viewHalfHeight,
     * with extra margins of 1<<16 below and 12<<16 above. updateSlots runs only when the window
     * changes.
     */
    public static void updateViewport() {
        int lowLimit = GameScreen.viewCenterY - GameScreen.viewHalfHeight - 65536;
        int highLimit = GameScreen.viewCenterY + GameScreen.viewHalfHeight + 786432;
        int lowerIdx = GameScreen.lastActiveObject << 1;
        int upperIdx = GameScreen.firstActiveObject << 1;
        int limitIdx = GameScreen.objectCount << 1;
        if (lowLimit < GameScreen.activeMinY) {
            while (lowerIdx < limitIdx - 2 && GameScreen.objectPositions[lowerIdx + 1] >= lowLimit) {
                lowerIdx += 2;
            }

            for (; upperIdx < limitIdx - 2 && GameScreen.objectPositions[upperIdx + 1] >= highLimit; upperIdx += 2) {
            }
        }

        if (highLimit > GameScreen.activeMaxY) {
            for (; lowerIdx > 0; lowerIdx -= 2) {
                if (GameScreen.objectPositions[lowerIdx + 1] >= lowLimit) {
                    if (lowerIdx < limitIdx - 2) {
                        lowerIdx += 2;
                    }
                    break;
                }
            }

            for (; upperIdx > 0; upperIdx -= 2) {
                if (GameScreen.objectPositions[upperIdx + 1] >= highLimit) {
                    upperIdx += 2;
                    break;
                }
            }
        }

        if (GameScreen.lastActiveObject != lowerIdx >> 1 || GameScreen.firstActiveObject != upperIdx >> 1) {
            GameScreen.lastActiveObject = lowerIdx >> 1;
            GameScreen.firstActiveObject = upperIdx >> 1;
            GameScreen.activeMinY = GameScreen.objectPositions[lowerIdx + 1];
            GameScreen.activeMaxY = GameScreen.objectPositions[upperIdx + 1];
            MenuOps.spawnObjects(GameScreen.firstActiveObject, GameScreen.lastActiveObject, 65535, false);
        }

    }

    public static void updateOrders(int elapsed) {
        if (GameScreen.squadOrder != 0) {
            int first = GameScreen.squadIds[1];
            int second = GameScreen.squadIds[2];
            boolean done = GameScreen.squadOrder == 1;
            int nodeIdx;
            if (first != -1 && (nodeIdx = GameScreen.units[first].pathWalkerIndex) >= 0 && (GameScreen.units[first].targetSlot >= 0 || GameScreen.pathWalkers[nodeIdx].state != 0)) {
                done = false;
            }

            if (second != -1 && (nodeIdx = GameScreen.units[second].pathWalkerIndex) >= 0 && (GameScreen.units[second].targetSlot >= 0 || GameScreen.pathWalkers[nodeIdx].state != 0)) {
                done = false;
            }

            if (GameScreen.currentTime - GameScreen.orderStartTime > 30000 || done) {
                Camera.cancelOrders();
            }
        }

        if (GameScreen.commandArmed || GameScreen.orderMenuSlide > 0) {
            if (GameScreen.commandArmed && GameScreen.commandMode == 0 && !GameScreen.orderChosen) {
                // orderMenuSlide ramps toward 65536 at 340 per elapsed unit while a command is
                // armed, and back toward 0 otherwise. For example, elapsed 16 adds 5440, so a
                // full ramp takes about 193 units.
                if (GameScreen.orderMenuSlide < 65536) {
                    GameScreen.orderMenuSlide += elapsed * 340;
                    if (GameScreen.orderMenuSlide > 65536) {
                        GameScreen.orderMenuSlide = 65536;
                    }
                }
            } else if (GameScreen.orderMenuSlide > 0) {
                GameScreen.orderMenuSlide -= elapsed * 340;
                if (GameScreen.orderMenuSlide < 0) {
                    GameScreen.orderMenuSlide = 0;
                }
            }

            boolean alive = false;
            switch (GameScreen.commandMode) {
                case 0:
                    int first = GameScreen.squadIds[1];
                    int second = GameScreen.squadIds[2];
                    alive = first >= 0 && GameScreen.units[first].hitPoints > 0 || second >= 0 && GameScreen.units[second].hitPoints > 0;
                    if (!alive) {
                        Camera.cancelCommand();
                    } else {
                        if (GameScreen.orderChosen && !GameScreen.markerActive) {
                            switch (GameScreen.chosenOrder) {
                                case 0:
                                case 1:
                                    Camera.startMarker(1, GameScreen.commandOriginX, GameScreen.commandOriginY, 393216, 655360);
                                    break;
                                case 2:
                                    SpriteOps.carryOutCommand();
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (GameScreen.markerActive) {
                            if (Camera.takeCommandKeyPress()) {
                                GameScreen.orderTargetX = GameScreen.markerX;
                                GameScreen.orderTargetY = GameScreen.markerY;
                                GameScreen.orderTargetZ = (SpriteOps.getTileAt(GameScreen.orderTargetX, GameScreen.orderTargetY) & 3840) << 8;
                                SpriteOps.carryOutCommand();
                            }
                        }
                    }
                    break;
                case 1:
                    GameScreen.highlightedOrder = -1;
                    GameScreen.chosenOrder = -1;
                    if (GameScreen.commandArmed) {
                        if (Camera.takeCommandKeyPress()) {
                            GameScreen.markerPlaced = true;
                            GameScreen.orderTargetX = GameScreen.markerX;
                            GameScreen.orderTargetY = GameScreen.markerY;
                            GameScreen.orderTargetZ = (SpriteOps.getTileAt(GameScreen.orderTargetX, GameScreen.orderTargetY) & 3840) << 8;
                            SpriteOps.carryOutCommand();
                        }
                    }
                    break;
                default:
                    break;
            }

            if (GameScreen.markerActive) {
                // The focus point is the midpoint between the pickup and the cursor.
                GameScreen.cameraGoalX = GameScreen.commandOriginX + (GameScreen.markerX - GameScreen.commandOriginX >> 1);
                GameScreen.cameraGoalY = GameScreen.commandOriginY + (GameScreen.markerY - GameScreen.commandOriginY >> 1);
            }
        }

    }

    public static void onStateChange(Actor actor) {
        switch (actor.type) {
            case 2:
                Camera.setAiMode(actor, 2);
                actor.state = 0;
                break;
            default:
                break;
        }

    }

    public static void updateTimeScale(int elapsed) {
        if (!GameScreen.slowMotion) {
            if (GameScreen.hintSlowMotion) {
                // timeScale eases down to 1024 at 5 per unit while hintSlowMotion is set, and up to 4096
                // at 3 per unit otherwise. It is clamped at both ends.
                if (GameScreen.timeScale > 1024) {
                    GameScreen.timeScale -= elapsed * 5;
                }

                if (GameScreen.timeScale < 1024) {
                    GameScreen.timeScale = 1024;
                }
            } else {
                if (GameScreen.timeScale < 4096) {
                    GameScreen.timeScale += elapsed * 3;
                }

                if (GameScreen.timeScale > 4096) {
                    GameScreen.timeScale = 4096;
                }
            }
        }

    }

    public static boolean drawLayer(int layer, int originX, int originZ, int camX, int camY) {
        int entry = 0;

        // Each layer owns 512 draw-list entries at layer*512. Entries past drawListLengths[layer], or marked
        // empty, end the walk with true.
        while (entry != 512) {
            int slot = entry < GameScreen.drawListLengths[layer] ? GameScreen.drawLists[(layer << 9) + entry] : -1;
            // 65535 marks an empty entry
            if (slot == 65535) {
                slot = -1;
            }

            if (slot == -1) {
                return true;
            }

            SpriteOps.drawSprite(slot, layer, camX, camY);
            ++entry;
        }

        return false;
    }
}
