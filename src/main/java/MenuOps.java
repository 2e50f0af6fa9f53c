import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MenuOps: UI sprite loading, menu construction, HUD drawing, and input handling.
 * 
 * Handles sprite decoding and rendering, menu item selection/navigation,
 * action dispatch (menu transitions, option toggling), menu and level-select
 * list construction, text rendering via the glyph font, camera follow
 * behavior, and actor targeting.
 */
public class MenuOps {

    /**
     * Appends count bytes of data to decodeBuffer at pngWritePos and leaves pngWritePos after the last
     * byte written. data needs count bytes, and decodeBuffer needs that much room past pngWritePos.
     */
    public static void copyToBuffer(byte[] data, int count) {
        for (int i = 0; i < count; i++) {
            GameScreen.decodeBuffer[GameScreen.pngWritePos++] = data[i];
        }
    }

    /**
     * Builds the image from the first len bytes of buf.
     */
    private static Image loadImageFromBytes(byte[] buf, int off, int len) {
        return Image.createImage(buf, 0, len);
    }

    /**
     * Copies the spriteWidth × spriteHeight pixel block from tempBuffer into decodeBuffer at
     * pixelBufferStart, one byte per pixel. The block is written transposed, so the result is
     * spriteHeight wide and spriteWidth tall. That is why drawSprite swaps width and height for the
     * transforms routed here (1, 3, 6 and 7). The first pixelOffset bytes are neither read nor
     * written.
     */
    public static void transposeImage(boolean flipH, boolean flipV) {
        GameScreen.spriteTransposed = true;
        // With no flags this is a plain transpose. dst moves down one output row (spriteHeight) per
        // source pixel, and rowSkip brings it back to the top of the next column. With spriteWidth 3
        // and spriteHeight 2, source row 0 lands at offsets 0, 2, 4 and row 1 at 1, 3, 5.
        int step = GameScreen.spriteHeight;
        int rowSkip = -GameScreen.spriteWidth * GameScreen.spriteHeight + 1;
        int dst = GameScreen.pixelBufferStart + GameScreen.pixelOffset;
        int src = GameScreen.pixelOffset;
        // With both flags the walk starts at the last pixel and runs backwards, so source (r, c)
        // goes to output row spriteWidth-1-c, column spriteHeight-1-r.
        if (flipH && flipV) {
            step = -GameScreen.spriteHeight;
            rowSkip = GameScreen.spriteWidth * GameScreen.spriteHeight - 1;
            dst += GameScreen.spriteWidth * GameScreen.spriteHeight - 1;
        } else if (flipH) {
            // flipH starts in the rightmost column and moves one column left per source row, so
            // source (r, c) goes to output row c, column spriteHeight-1-r.
            rowSkip = -GameScreen.spriteWidth * GameScreen.spriteHeight - 1;
            dst += GameScreen.spriteHeight - 1;
        } else if (flipV) {
            // flipV walks each column upward from the bottom row, so source (r, c) goes to output
            // row spriteWidth-1-c, column r.
            rowSkip = GameScreen.spriteHeight * GameScreen.spriteWidth + 1;
            step = -GameScreen.spriteHeight;
            dst += GameScreen.spriteHeight * (GameScreen.spriteWidth - 1);
        }

        for (int row = 0; row < GameScreen.spriteHeight; ++row) {
            for (int col = 0; col < GameScreen.spriteWidth; ++col) {
                GameScreen.decodeBuffer[dst] = GameScreen.tempBuffer[src];
                dst += step;
                ++src;
            }

            dst += rowSkip;
        }

    }

    /**
     * Returns the sprite slot to draw for id under transform. configTable[id + 38] is id's first
     * slot, and transform 0 gives that plain image. Otherwise imageInfo is scanned up to the
     * 15 marker and the slot after the matching code is returned. When no code matches, the result
     * is the slot where the marker sits, which is the last variant.
     */
    public static int findSpriteSlot(int id, int transform) {
        int index = GameScreen.configTable[id + 38];
        if (transform != 0) {
            int value;
            while ((value = GameScreen.imageInfo[index]) != 15) {
                ++index;
                if (value == transform) {
                    return index;
                }
            }
        }

        return index;
    }

    /**
     * Reads one sprite record from resourceStream: width and height as unsigned shorts, a format
     * byte, the raw pixels, then an optional list of transformed variants. The plain image goes to
     * sprites[slot] and each variant to the slots after it. The return value is the first slot
     * left unused. Any read or decode failure is swallowed, and the same slot + 1 is returned for
     * whatever was stored so far.
     */
    public static int loadSprite(int slot) {
        try {
            GameScreen.spriteWidth = GameScreen.resourceStream.readUnsignedShort();
            GameScreen.spriteHeight = GameScreen.resourceStream.readUnsignedShort();
            GameScreen.paletteRow = GameScreen.resourceStream.readUnsignedByte();
            // Format 255 takes four bytes per pixel and any other format one byte. A 16 × 16
            // sprite is 256 bytes, or 1024 with format 255.
            int pixelCount = (GameScreen.paletteRow == 255 ? GameScreen.spriteWidth << 2 : GameScreen.spriteWidth) * GameScreen.spriteHeight;
            // The raw bytes are placed so they end just before index 7126 (a 256-byte sprite
            // starts at 6870). This leaves the front of decodeBuffer for the encoded image that
            // createImage reads from index 0.
            int decodeOffset = 7127 - pixelCount - 1;
            GameEngine.readFully(decodeOffset, pixelCount, GameScreen.decodeBuffer);
            GameScreen.spriteTransposed = false;

            // tempBuffer keeps an untouched copy because every transform overwrites the block in
            // decodeBuffer. Each variant is built from this copy, not from the previous variant.
            for (int k = 0; k < pixelCount; ++k) {
                GameScreen.tempBuffer[k] = GameScreen.decodeBuffer[k + decodeOffset];
            }

            GameScreen.pixelBufferStart = decodeOffset;
            ImageEncoder.encodePng(decodeOffset);
            // pngLength is the byte count handed to createImage, so writePng must leave the encoded
            // length there.
            GameScreen.sprites[slot] = loadImageFromBytes(GameScreen.decodeBuffer, 0, GameScreen.pngLength);
            // the low nibble of the next byte gives the number of transformed variants
            int variantCount;
            if ((variantCount = GameScreen.resourceStream.readByte() & 15) > 0) {
                int[] variants = new int[variantCount];

                // All transform codes are read before any decoding, so the stream ends up
                // positioned after the record.
                for (int v = 0; v < variantCount; ++v) {
                    variants[v] = GameScreen.resourceStream.readByte();
                }

                for (int v = 0; v < variantCount; ++v) {
                    int transform = variants[v];

                    // Restores the first pixelOffset bytes, which the transforms do not write.
                    for (int k = 0; k < GameScreen.pixelOffset; ++k) {
                        GameScreen.decodeBuffer[k + GameScreen.pixelBufferStart] = GameScreen.tempBuffer[k];
                    }

                    switch (transform) {
                        case 1:
                            transposeImage(true, false);
                            break;
                        case 2:
                            ImageEncoder.flipImage(true, true);
                            break;
                        case 3:
                            transposeImage(false, true);
                            break;
                        case 4:
                            ImageEncoder.flipImage(true, false);
                            break;
                        case 5:
                            ImageEncoder.flipImage(false, true);
                            break;
                        case 6:
                            transposeImage(false, false);
                            break;
                        case 7:
                            transposeImage(true, true);
                            break;
                        default:
                            break;
                    }

                    ImageEncoder.encodePng(GameScreen.pixelBufferStart);
                    GameScreen.sprites[slot + 1] = loadImageFromBytes(GameScreen.decodeBuffer, 0, GameScreen.pngLength);
                    // imageInfo[i] holds the transform code of sprites[i + 1]; findSpriteSlot scans
                    // this list.
                    GameScreen.imageInfo[slot] = variants[v];
                    ++slot;
                }

                // 15 ends the variant list for findSpriteSlot, so no transform code may be 15.
                GameScreen.imageInfo[slot] = 15;
            }
        } catch (Exception e) {
        }

        return slot + 1;
    }

    /**
     * Draws spriteId's sprite at (x, y) using MIDP anchor bits. The offset is applied here and
     * drawImage gets anchor 0 (top left). Transforms 1, 3, 6 and 7 are transposed images, so their
     * width and height are swapped before anchoring.
     */
    public static void drawSprite(int spriteId, int x, int y, int anchor, int transform) {
        int width = SpriteOps.getSpriteWidth(spriteId);
        int height = Camera.getSpriteHeight(spriteId);
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }

        x -= Camera.anchorOffsetX(anchor, width);
        y -= anchorOffsetY(anchor, height);
        int frame = findSpriteSlot(spriteId, transform);
        GameScreen.currentGraphics.drawImage(GameScreen.sprites[frame], x, y, 0);
    }

    /**
     * Vertical anchor offset: VCENTER (2) gives half the length, BOTTOM (32) the full length, and
     * anything else 0. Length 15 with VCENTER gives 7.
     */
    public static int anchorOffsetY(int anchor, int length) {
        if ((anchor & 2) != 0) {
            return length >> 1;
        } else {
            return (anchor & 32) != 0 ? length : 0;
        }
    }

    /**
     * Draws a sloped line as a run of filled rectangles, using 8.8 fixed point. When dx or dy is
     * 0, nothing is drawn.
     */
    public static void drawLine(int x1, int y1, int x2, int y2) {
        int dy = y2 - y1;
        int dx;
        if ((dx = x2 - x1) != 0 && dy != 0) {
            int stepX = 1;
            int stepY = 1;
            int absdx = dx;
            int absdy = dy;
            if (dx < 0) {
                stepX = -1;
                absdx = -dx;
            }

            if (dy < 0) {
                stepY = -1;
                absdy = -dy;
            }

            int advance;
            int absAdvance;
            if (absdy < absdx) {
                // Horizontal advance per row in 8.8: dx 10 and dy 2 give 1280, which is 5 pixels
                // per row.
                advance = (dx << 8) / absdy;

                absAdvance = advance;
                int pos = x1 << 8;
                // For leftward lines the start is pulled back one step, so each span extends left
                // from the current point.
                if (advance < 0) {
                    absAdvance = -advance;
                    pos -= absAdvance;
                }

                for (int remaining = dy; remaining != 0; remaining -= stepY) {
                    int top = y1;
                    int span = remaining;
                    if (remaining < 0) {
                        span = -remaining;
                        top = y1 - span;
                    }

                    // The width includes the fractional part of pos, so neighbouring spans meet.
                    // Each rectangle covers the rows from y1 still remaining, so each one is a row
                    // shorter than the last.
                    GameScreen.currentGraphics.fillRect(pos >> 8, top, absAdvance + (pos & 255) >> 8, span);
                    pos += advance;
                }

            } else {
                // The steep case mirrors the one above with the axes swapped; advance is the
                // vertical advance per column.
                advance = (dy << 8) / absdx;

                absAdvance = advance;
                int pos = y1 << 8;
                if (advance < 0) {
                    absAdvance = -advance;
                    pos -= absAdvance;
                }

                for (int remaining = dx; remaining != 0; remaining -= stepX) {
                    int left = x1;
                    int span = remaining;
                    if (remaining < 0) {
                        span = -remaining;
                        left = x1 - span;
                    }

                    GameScreen.currentGraphics.fillRect(left, pos >> 8, span, absAdvance + (pos & 255) >> 8);
                    pos += advance;
                }

            }
        }
    }

    /**
     * Stores allData as the single record of store name, creating the store if needed. The first
     * save adds the record (RMS gives the first record id 1), and later saves overwrite record 1.
     * It returns false if anything before closing fails, including a null allData. A failure while
     * closing is ignored and does not change the result.
     */
    public static boolean saveRecord(String name, byte[] allData) {
        RecordStore store = null;
        boolean success = true;

        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream bs;
            (bs = new ByteArrayOutputStream()).write(allData, 0, allData.length);
            byte[] savedata = bs.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(savedata, 0, savedata.length);
            } else {
                store.setRecord(1, savedata, 0, savedata.length);
            }
        } catch (Exception e) {
            success = false;
        }

        try {
            // Closing runs even after a failed write, so the store is not left open.
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return success;
    }

    /**
     * Returns length / 4 big-endian ints from the loaded block in a new array; bytes 00 00 01 02
     * become 258. length must be a multiple of 4.
     */
    public static int[] bytesToInts(int resource, int offset, int length, int[] target) {
        int[] result = new int[length >> 2];
        byte[] data = GameEngine.loadBlock(resource, offset, length, null);

        for (int i = 0; i < length; i += 4) {
            result[i >> 2] = ((data[i] & 255) << 24) + ((data[i + 1] & 255) << 16) + ((data[i + 2] & 255) << 8) + (data[i + 3] & 255);
        }

        return result;
    }

    /**
     * Loads message strings configTable[id + 30] up to configTable[id + 31], exclusive, from block
     * resourceOffsets[id] of resource "l". The range is skipped once its first string is non-null. A
     * read failure is swallowed and leaves the remaining strings null.
     */
    public static void loadStrings(int id) {
        if (GameScreen.messages[GameScreen.configTable[id + 30]] == null) {
            try {
                GameEngine.openResource("l", GameScreen.resourceOffsets[id]);

                for (int index = GameScreen.configTable[id + 30]; index < GameScreen.configTable[30 + (id + 1)]; ++index) {
                    GameScreen.messages[index] = GameScreen.resourceStream.readUTF();
                }

                SpriteOps.closeStream();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Requests a repaint with inLoading set, then yields in a loop for as long as paintDone reads
     * false. It does nothing when paintDone is already false on entry. Calling it on the thread
     * that sets paintDone would spin forever.
     */
    public static void paintLoadingScreen() {
        if (GameScreen.paintDone) {
            GameScreen.needsPaint = false;
            GameScreen.inLoading = true;
            GameScreen.instance.refresh();

            do {
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            } while (!GameScreen.paintDone);

            GameScreen.inLoading = false;
        }
    }

    /**
     * Each action is four shorts at configTable[489 + id * 4]: type, argument, a word where 2
     * hides the item from menu lists, and the label's message index. Type 1 pushes screen argument
     * and type 4 flips option byte argument. Type 2 runs the fixed handlers below and type 3 goes
     * to handleCommand; both act only when Camera.confirmAction accepts id.
     */
    public static void handleAction(int id, int flags) {
        short actionType = GameScreen.configTable[489 + (id << 2)];
        short argument = GameScreen.configTable[489 + ((id << 2) + 1)];
        // Action 11 also opens the update link before its type is handled, and the application
        // exits if opening succeeds.
        if (id == 11) {
            openMoreGamesUrl();
        }
        if (actionType == 1) {
            Camera.pushScreen(argument);
        }

        if (actionType == 4) {
            // 1 - x toggles only between 0 and 1.
            GameScreen.optionsData[argument] = (byte) (1 - GameScreen.optionsData[argument]);
            Camera.saveOptions();
        }

        if (actionType == 2 && Camera.confirmAction(id)) {
            if (id == 6) {
                GameScreen.playRequested = true;
            }

            if (id == 5) {
                GameEngine.exitApp();
            }

            if (id == 8) {
                ImageEncoder.popMenu();
            }

            if (id == 9) {
                if (GameScreen.confirmItem != -1) {
                    handleAction(GameScreen.confirmItem, 1);
                    GameScreen.confirmOpen = false;
                    GameEngine.setInputMode(GameScreen.savedInputMode, false);
                } else {
                    GameScreen.confirmOpen = false;
                }

                GameEngine.handleScreenEvent(GameScreen.menuSetupDone && GameScreen.menuDepth >= 0 ? GameScreen.menuStack[GameScreen.menuDepth] : 0, 3, GameScreen.confirmItem);
            }

            if (id == 10) {
                GameScreen.confirmOpen = false;
                if (GameScreen.confirmItem != -1) {
                    GameEngine.setInputMode(GameScreen.savedInputMode, false);
                }

                GameEngine.handleScreenEvent(GameScreen.menuSetupDone && GameScreen.menuDepth >= 0 ? GameScreen.menuStack[GameScreen.menuDepth] : 0, 3, GameScreen.confirmItem);
            }
        }

        if (actionType == 3 && Camera.confirmAction(id)) {
            handleCommand(id);
        }

    }

    /**
     * Builds the current menu's content. The menu record starts at configTable[355 +
     * configTable[menuId + 466]]. Word 0 is the mode with its 0x8000 bit masked off, word 1 the
     * title message, and word 2 the item count or content type. Items, or a message id, start at
     * word 3.
     */
    public static void setupMenu() {
        int menuId = GameScreen.menuStack[GameScreen.menuDepth];
        short entry = GameScreen.configTable[menuId + 466];
        GameScreen.menuMode = (short) (GameScreen.configTable[355 + entry] & ~0x8000);
        GameScreen.menuItemCount = 0;
        GameScreen.firstVisibleRow = 0;
        GameEngine.setInputMode(0, false);
        int lineHeight = GameEngine.getFontHeight(0);
        // The number of rows that fit between the two font bands: with both font heights 12, (159
        // - 12 - 26) / 12 = 10.
        GameScreen.visibleMenuRows = (159 - GameEngine.getFontHeight(0) - (14 + GameEngine.getFontHeight(1))) / lineHeight;
        // firstVisibleRow ends no higher than focusedRow and no lower than focusedRow - visibleMenuRows + 1.
        if (GameScreen.firstVisibleRow > GameScreen.focusedRow) {
            GameScreen.firstVisibleRow = GameScreen.focusedRow;
        }

        if (GameScreen.firstVisibleRow <= GameScreen.focusedRow - GameScreen.visibleMenuRows) {
            GameScreen.firstVisibleRow = GameScreen.focusedRow - GameScreen.visibleMenuRows + 1;
        }

        short item;
        if (GameScreen.menuMode == 0) {
            for (int i = 3; i < GameScreen.configTable[355 + (entry + 2)] + 3; ++i) {
                // Entries of -1, and actions whose third word is 2, are left out; menuItemCount counts
                // what is kept.
                if ((item = GameScreen.configTable[355 + (entry + i)]) != -1 && GameScreen.configTable[489 + ((item << 2) + 2)] != 2) {
                    GameScreen.menuItems[GameScreen.menuItemCount] = item;
                    ++GameScreen.menuItemCount;
                }
            }
        } else if (GameScreen.menuMode == 1) {
            String text = "";
            short contentType = GameScreen.configTable[355 + (entry + 2)];
            short messageId = GameScreen.configTable[355 + (entry + 3)];
            // Case 1 falls through into default, so every content type sets screenText and counts
            // one column. Types other than 1 set an empty text.
            switch (contentType) {
                case 1:
                    text = GameScreen.messages[messageId];
                    // Menu 3 appends message 49 after a blank line.
                    if (menuId == 3) {
                        text = text + "\n\n" + GameScreen.messages[49];
                    }
                default:
                    GameScreen.screenText = text;
                    ++GameScreen.menuItemCount;
            }
        }

        if (!GameScreen.onSplash && !GameScreen.confirmOpen) {
            GameEngine.handleScreenEvent(menuId, 0, 0);
        }

        if (GameScreen.menuMode == 0) {
            GameEngine.getFontHeight(0);
            GameEngine.getFontHeight(1);
        }

    }

    /**
     * The soft key handler only gets a chance when Camera.menuHasSoftKeys() is true. If it consumes
     * key 44, the action is not run.
     */
    public static void performAction(int actionId) {
        if (!Camera.menuHasSoftKeys() || !GameEngine.handleSoftKey(44, GameScreen.menuSetupDone && GameScreen.menuDepth >= 0 ? GameScreen.menuStack[GameScreen.menuDepth] : 0)) {
            handleAction(actionId, 1);
        }
    }

    /**
     * Back: if key 43 is not consumed, a sub menu pops. At the top menu, the application exits
     * (action 5) before the game has started, and otherwise playRequested is set.
     */
    public static void goBack() {
        if (!Camera.menuHasSoftKeys() || !GameEngine.handleSoftKey(43, GameScreen.menuSetupDone && GameScreen.menuDepth >= 0 ? GameScreen.menuStack[GameScreen.menuDepth] : 0)) {
            if (GameScreen.menuDepth > 0) {
                ImageEncoder.popMenu();
            } else if (!GameScreen.hasStarted) {
                handleAction(5, 1);
            } else {
                GameScreen.playRequested = true;
            }

        }
    }

    /**
     * Returns the position of value among the menu's item ids, or -1.
     */
    public static int indexOfValue(int menuId, int value) {
        short entry = GameScreen.configTable[menuId + 466];

        for (int i = 0; i < GameScreen.configTable[355 + (entry + 2)]; ++i) {
            if (GameScreen.configTable[355 + (entry + 3 + i)] == value) {
                return i;
            }
        }

        return -1;
    }

    public static void openMoreGamesUrl() {
        if (GameEngine.openUrl(((MIDlet) GameScreen.midlet).getAppProperty("X-Mrg-GMG-URL"))) {
            GameEngine.exitApp();
        }

    }

    /**
     * Checked in priority order: not running -1, paused 1, in a sub menu 4, then 7 after the game
     * has started and 6 before.
     */
    public static int getRightSoftKeyLabel() {
        if (!GameScreen.isRunning) {
            return -1;
        }

        if (GameScreen.confirmOpen) {
            return 1;
        }

        if (GameScreen.menuDepth > 0) {
            return 4;
        }

        return GameScreen.hasStarted ? 7 : 6;
    }

    /**
     * Walks from id up through its parents, keeping each child inside its parent's width and
     * height by correcting the parent's bounds. It stops at the root (parent -1) or at a parent
     * without values. Parent values are 8.8, hence the >> 8. Integer.MIN_VALUE is passed for the
     * axis not being changed.
     */
    public static void clampToParent(int id) {
        Sprite entity;
        for (; (entity = GameScreen.screenObjects[ImageEncoder.findSlot(id)]).parent != -1; id = entity.parent) {
            Sprite parent;
            if ((parent = GameScreen.screenObjects[ImageEncoder.findSlot(entity.parent)]).props == null) {
                return;
            }

            int dx;
            dx = GameEngine.updateValue(entity.id, parent.props[0] >> 8);
            int dy;
            dy = SpriteOps.resolveOverride(entity.id, parent.props[1] >> 8);
            if (entity.x + dx < 0) {
                GameEngine.setScrollOffset(entity.parent, -entity.x, Integer.MIN_VALUE);
            } else if (entity.x + entity.width + dx > parent.width) {
                GameEngine.setScrollOffset(entity.parent, parent.width - entity.width - entity.x, Integer.MIN_VALUE);
            }

            if (entity.y + dy < 0) {
                GameEngine.setScrollOffset(entity.parent, Integer.MIN_VALUE, -entity.y);
            } else if (entity.y + entity.height + dy > parent.height) {
                GameEngine.setScrollOffset(entity.parent, Integer.MIN_VALUE, parent.height - entity.height - entity.y);
            }
        }

    }

    /**
     * Blends props[0] and props[2] by accumulator / 16 and returns whole units. weight is
     * accumulator * 16 out of 256, and >> 16 drops both the weight scale and the 8.8 fraction.
     * Accumulator 8 with values 2560 and 1280 gives (2560 * 128 + 1280 * 128) >> 16 = 7. An
     * accumulator above 16 extrapolates past props[0]. The long arithmetic keeps the products
     * from overflowing.
     */
    public static int interpolatedX(int id) {
        Sprite sprite;
        if ((sprite = GameScreen.screenObjects[ImageEncoder.findSlot(id)]).props == null) {
            return 0;
        }

        long weight = ((long) GameScreen.accumulator << 8) / 16L;
        return (int) (sprite.props[0] * weight + sprite.props[2] * (256L - weight) >> 16);
    }

    /**
     * Post-order: children are updated before node. childCount and children are read again from
     * the screenObjects table after each recursive call. Bit 0 of motionFlags records whether node moved on the
     * last update (motionFlags keeps it), and event 8388608 is applied once, on the update where movement stops.
     */
    public static void updateChildren(Sprite node) {
        int i = 0;
        int child = GameScreen.screenObjects[ImageEncoder.findSlot(node.id)].childCount > 0 ? GameScreen.screenObjects[ImageEncoder.findSlot(node.id)].children[0] : -1;
        while (true) {
            if (i >= GameScreen.screenObjects[ImageEncoder.findSlot(node.id)].childCount) {
                break;
            }

            updateChildren(GameScreen.screenObjects[ImageEncoder.findSlot(child)]);
            int[] children = GameScreen.screenObjects[ImageEncoder.findSlot(node.id)].children;
            i++;
            child = children[i % GameScreen.screenObjects[ImageEncoder.findSlot(node.id)].childCount];
        }

        if (node.props != null) {
            // An axis counts as moving at a magnitude of at least 128; layer 3 counts as moving on
            // both axes.
            boolean movedX = (GameEngine.getAttribute(node.id) < 0 ? -GameEngine.getAttribute(node.id) : GameEngine.getAttribute(node.id)) >= 128 || ImageEncoder.getSpriteState(node.id) == 3;
            boolean movedY = (ImageEncoder.getStyleAttribute(node.id) < 0 ? -ImageEncoder.getStyleAttribute(node.id) : ImageEncoder.getStyleAttribute(node.id)) >= 128 || ImageEncoder.getSpriteState(node.id) == 3;
            boolean moving = movedX || movedY;
            boolean wasMoving = (node.motionFlags & 1) != 0;
            if (!moving && wasMoving) {
                SpriteOps.sendEvent(node.id, 8388608);
            }

            node.motionFlags &= -2;
            if (moving) {
                node.motionFlags |= 1;
            }
        }

    }

    /**
     * removeExpired runs once before and once after the children of an unlocked node. A locked node
     * gets a single call and its children are skipped.
     */
    public static void removeExpiredInTree(Sprite node) {
        SpriteOps.removeExpired();
        if (!node.locked) {
            for (int i = 0; i < node.childCount; ++i) {
                removeExpiredInTree(GameScreen.screenObjects[ImageEncoder.getChildSlot(node, i)]);
            }

            SpriteOps.removeExpired();
        }

    }

    public static boolean isHighLayer(int id) {
        int layer;
        if ((layer = ImageEncoder.getSpriteState(id)) != 5 && layer != 4) {
            return false;
        }

        return true;
    }

    /**
     * Sets moveGoalX/moveGoalY for node to follow the leader units[leaderId] and returns true when a
     * goal was set. Nothing is set without a live leader, when squadOrder is neither 0 nor 1, or for
     * the leader itself.
     */
    public static boolean findFollowGoal(Actor node) {
        if (GameScreen.leaderId == -1) {
            return false;
        }

        if (GameScreen.units[GameScreen.leaderId].slot == -1) {
            return false;
        }

        if (GameScreen.squadOrder != 0 && GameScreen.squadOrder != 1) {
            return false;
        }

        if (GameScreen.units[GameScreen.leaderId].slot == node.slot) {
            return false;
        }

        int dist = SpriteOps.distance(GameScreen.units[GameScreen.leaderId].slot, node.slot);
        Actor leader = GameScreen.units[GameScreen.leaderId];
        boolean redirected = false;
        // Leader and node differ in z or in history depth, so the goal is routed through a zone.
        // zoneHistory keeps three history entries per team, with the zone in the low byte and z in the
        // high 16 bits, and zoneHistoryCount keeps the count.
        if (leader.floorZ != node.floorZ || GameScreen.zoneHistoryCount[leader.type] != GameScreen.zoneHistoryCount[node.type]) {

            int entry;
            int match;
            if (GameScreen.zoneHistoryCount[leader.type] - 1 > GameScreen.zoneHistoryCount[node.type] - 1) {
                // The leader is further along: take the leader entry after the one matching the
                // node's newest zone, or the leader's first entry when the node has none.
                if ((entry = ImageEncoder.peekHistory(node.type)) >= 0) {
                    match = findMatchingIndex(leader.type, entry & 255);
                    entry = ImageEncoder.getHistory(leader.type, match + 1);
                } else {
                    entry = ImageEncoder.getHistory(leader.type, 0);
                }
            } else {
                // Otherwise take the newest leader entry recorded on the node's z.
                entry = -1;
                byte team = leader.type;
                int z = node.floorZ;
                if (team >= 0 && team <= 2) {
                    int base = team * 3;

                    for (match = GameScreen.zoneHistoryCount[team] - 1; match >= 0; --match) {
                        if ((GameScreen.zoneHistory[base + match] & -65536) == z) {
                            entry = GameScreen.zoneHistory[base + match];
                            break;
                        }
                    }
                }
            }

            int zone;
            // With nothing found, or with the zone already in the node's history, head back
            // through the zone paired with the node's newest one.
            if (entry == -1) {
                zone = GameEngine.findPairedZone(ImageEncoder.peekHistory(node.type) & 255);
            } else {
                zone = entry & 255;
                if (findMatchingIndex(node.type, zone) != -1) {
                    zone = GameEngine.findPairedZone(ImageEncoder.peekHistory(node.type) & 255);
                }
            }

            // The goal is the zone's centre; zoneRects holds x, y, width and height per zone.
            if (GameScreen.zoneCount > 0 && zone >= 0 && !ImageEncoder.isInBounds(node.slot, zone)) {
                GameScreen.moveGoalX = GameScreen.zoneRects[zone << 2] + (GameScreen.zoneRects[(zone << 2) + 2] >> 1);
                GameScreen.moveGoalY = GameScreen.zoneRects[(zone << 2) + 1] + (GameScreen.zoneRects[(zone << 2) + 3] >> 1);
                redirected = true;
            }
        }

        // No goal is set when node has no target and is within 196608 (3 << 16) of the leader,
        // when squadOrder is 1, or for group 3.
        if (redirected) {
            return true;
        } else if (node.targetSlot == -1 && dist <= 196608 || GameScreen.squadOrder == 1 || node.aiMode == 3) {
            return false;
        } else {

            if (node.targetSlot != -1 && node.type == 2 && GameScreen.posZ[node.targetSlot] == node.floorZ) {
                GameScreen.moveGoalX = GameScreen.posX[node.targetSlot];
                GameScreen.moveGoalY = GameScreen.posY[node.targetSlot];
                return true;
            } else {
                int leaderX = GameScreen.posX[GameScreen.units[GameScreen.leaderId].slot];
                int leaderY = GameScreen.posY[GameScreen.units[GameScreen.leaderId].slot];
                // Picks a random point around the leader. (r - 128) * 147456 >> 7 spans -147456 to
                // 146304, about ±2.25 << 16. The result is then clamped to 0 .. (mapWidth << 16)
                // - 1 and 0 .. (mapHeight << 16) - 1.
                GameScreen.moveGoalX = leaderX + (((ImageEncoder.nextRandom() & 255) - 128) * 147456 >> 7);
                GameScreen.moveGoalY = leaderY + (((ImageEncoder.nextRandom() & 255) - 128) * 147456 >> 7);
                if (GameScreen.moveGoalX < 0) {
                    GameScreen.moveGoalX = 0;
                }

                if (GameScreen.moveGoalX >= GameScreen.mapWidth << 16) {
                    GameScreen.moveGoalX = (GameScreen.mapWidth << 16) - 1;
                }

                if (GameScreen.moveGoalY < 0) {
                    GameScreen.moveGoalY = 0;
                }

                if (GameScreen.moveGoalY >= GameScreen.mapHeight << 16) {
                    GameScreen.moveGoalY = (GameScreen.mapHeight << 16) - 1;
                }

                return true;
            }
        }
    }

    private static void setProp(int nodeId, int propIndex, int value) {
        // the high bit marks a value given in whole units
        if ((propIndex & 0x8000) != 0) {
            propIndex &= -32769;
            // propIndex 0x8005 with value 3 stores 768 in props[5].
            value <<= 8;
        }

        Camera.initDefaults(GameScreen.screenObjects[ImageEncoder.findSlot(nodeId)]);
        GameScreen.screenObjects[ImageEncoder.findSlot(nodeId)].props[propIndex] = value;
    }

    /**
     * Builds the numbered level-select list in a panel 5 pixels from the left and 11 pixels
     * narrower than the screen. Each label is "n.name" with n counted from 1. Its width is the
     * larger of the text width and 64, plus 4, capped at the list width, and it is centred. Value
     * 1 of each item is its action id, and value 2 for index 2 when unlocked is 0x20001.
     */
    public static void buildList(int parent, int listTop) {
        ImageEncoder.initPanel(listTop, true, true, 15);
        int baseY = GameScreen.menuPanelTop;
        int screenWidth = GameScreen.menuPanelWidth;
        int selected = -1;
        int listWidth = screenWidth - 6 - 5;
        int top = GameScreen.menuTopTarget - baseY + 1;
        int listHeight = GameScreen.menuBottom - GameScreen.menuTopTarget - 2;
        GameScreen.scrollPanelTop = top + baseY;
        GameScreen.scrollPanelHeight = listHeight;
        int panel = GameScreen.scrollPanel = ImageEncoder.createObject(1, GameScreen.menuPanel, 5, top, listWidth, listHeight, true);
        GameScreen.listScrolls = false;
        int count = GameScreen.levelListSize = GameEngine.countChildren(15);
        // Action ids 29 to 34 select levels 0 to 5, so the focus falls on the last played level,
        // or on the first when none is recorded.
        int focusId = (GameScreen.lastLevelReached >= 0 ? GameScreen.lastLevelReached : 0) + 29;
        int y = 0;
        int last = count - 1;

        for (int i = 0; i < count; ++i) {
            int itemId = GameEngine.getChildAt(15, i);
            String label = "" + (i + 1) + "." + GameScreen.messages[GameScreen.configTable[489 + ((itemId << 2) + 3)]];
            int textWidth;
            if ((textWidth = GameEngine.measureText(0, label)) < 64) {
                textWidth = 64;
            }

            int itemWidth;
            if ((itemWidth = textWidth + 4) > listWidth) {
                itemWidth = listWidth;
            }

            int widget = SpriteOps.createLabel(8, panel, label, listWidth - itemWidth >> 1, y, itemWidth, GameScreen.fontHeight + 4);
            ImageEncoder.setParam(widget, 1, itemId);
            // item index in the high half, unlocked flag in the low bit
            ImageEncoder.setParam(widget, 2, i << 16 | ((GameScreen.unlockedLevels & 1 << i) > 0 ? 1 : 0));
            GameEngine.setFlags(widget, 128, true);
            if (itemId == focusId) {
                Camera.setPreferredSelection(widget);
                selected = widget;
                GameScreen.slotQ = widget;
            }

            // With a single item only firstListItem is set and lastListItem keeps its old value.
            if (i == 0) {
                GameScreen.firstListItem = widget;
            } else if (i == last) {
                GameScreen.lastListItem = widget;
            }

            y += GameScreen.fontHeight + 4;
        }

        if (y > listHeight) {
            GameScreen.listScrolls = true;
            setupSprite(2, panel);
        }

        if (GameScreen.listScrolls) {
            SpriteOps.snapTo(SpriteOps.getParent(selected), 0, -GameEngine.getY(selected));
        }

        if (GameScreen.listScrolls) {
            GameScreen.scrollArrowKinds[0] = 0;
            GameScreen.scrollArrowKinds[1] = 1;
            GameScreen.scrollArrowYs[0] = GameScreen.menuTopTarget - baseY;
            GameScreen.scrollArrowYs[1] = GameScreen.menuBottom - baseY - 5;
            Camera.addScrollArrows(true, 122, GameScreen.scrollArrowYs, null, GameScreen.scrollArrowKinds);
        }

    }

    /**
     * Builds a vertical menu of 114-pixel items centred on the screen, each fontHeight + 4 tall
     * with 2 pixels between them. Bit 0 of focus adds a title bar above. Bits 16 to 23 of focus,
     * when non-zero, name the item to focus instead of getRememberedItem(menuId).
     */
    public static void buildMenu(int menuId, int listTop, int focus) {
        ImageEncoder.initPanel(listTop, true, true, menuId);
        int baseY = GameScreen.menuPanelTop;
        int screenWidth = GameScreen.menuPanelWidth;
        int selected = 0;
        boolean hasTitle = (focus & 1) > 0;
        if (hasTitle) {
            short entry = GameScreen.configTable[menuId + 466];
            String title = GameScreen.messages[GameScreen.configTable[355 + (entry + 1)]];
            int titleWidth;
            // Titles up to 110 pixels get a 114-pixel bar. Longer ones get their width plus 4, at
            // most 126.
            if (GameEngine.measureText(1024, title) > 110) {
                titleWidth = GameEngine.measureText(1024, title) + 4 < 126 ? GameEngine.measureText(1024, title) + 4 : 126;
            } else {
                titleWidth = 114;
            }

            GameScreen.menuTopTarget += GameScreen.fontHeight + 4;
            int titleHeight = GameScreen.fontHeight + 4;
            ImageEncoder.setParam(GameScreen.titleLabel = SpriteOps.createLabel(7, 0, title, screenWidth - titleWidth >> 1, GameScreen.menuPanelTop, titleWidth, titleHeight), 2, 1);
            GameEngine.setFlags(GameScreen.titleLabel, 128, false);
        }

        int itemCount = GameEngine.countChildren(menuId);
        // With fontHeight 12 and 4 items this is 18 * 4 - 2 = 70 pixels, with no gap after the
        // last item.
        int listHeight = (GameScreen.fontHeight + 4 + 2) * itemCount - 2;
        int y;
        // y centres the list between menuTopTarget and menuBottom. shift is that centring margin less
        // 4; it is taken off the bottom and, when there is no title, added to the top.
        int shift = (y = GameScreen.menuTopTarget - baseY + (GameScreen.menuBottom - GameScreen.menuTopTarget - listHeight >> 1)) + baseY - GameScreen.menuTopTarget - 4;
        GameScreen.menuTopTarget += hasTitle ? 0 : shift;
        GameScreen.menuBottom -= shift;
        // Keeps one font row plus 7 pixels clear at the top and at the bottom of the 160-pixel
        // screen.
        if (GameScreen.menuTopTarget < 2 + GameScreen.fontHeight + 5) {
            GameScreen.menuTopTarget = 2 + GameScreen.fontHeight + 5;
        }

        if (GameScreen.menuBottom > 160 - (GameScreen.fontHeight + 2 + 5)) {
            GameScreen.menuBottom = 160 - (GameScreen.fontHeight + 2 + 5);
        }

        int panel = GameScreen.menuPanel;
        if (listHeight > GameScreen.menuBottom - GameScreen.menuTopTarget) {
            GameScreen.listScrolls = true;
            int panelTop;
            int panelHeight;
            // Scrolling panel geometry: the full area without a title, otherwise the area below
            // the title. Menu 6 measures its title from y 7.
            if (!hasTitle) {
                panelTop = 2 + GameScreen.fontHeight + 5 - baseY;
                panelHeight = 160 - (GameScreen.fontHeight + 2 + 5) - (2 + GameScreen.fontHeight + 5);
            } else if (menuId == 6) {
                panelTop = 7 + (GameScreen.fontHeight + 4) - baseY;
                panelHeight = 160 - (GameScreen.fontHeight + 2 + 5) - 7 - (GameScreen.fontHeight + 4);
            } else {
                panelTop = 2 + GameScreen.fontHeight + 5 + (GameScreen.fontHeight + 4) - baseY;
                panelHeight = 160 - (GameScreen.fontHeight + 2 + 5) - (2 + GameScreen.fontHeight + 5) - (GameScreen.fontHeight + 4);
            }

            GameScreen.scrollPanel = panel = ImageEncoder.createObject(1, GameScreen.menuPanel, 0, panelTop, screenWidth, panelHeight, true);
            GameScreen.scrollPanelTop = panelTop + baseY;
            GameScreen.scrollPanelHeight = panelHeight;
        }

        int focusOverride = focus >> 16 & 255;
        int focusId = GameEngine.getRememberedItem(menuId);
        if (focusOverride != 0) {
            focusId = focusOverride;
        }

        // Items in a scrolling panel start at its top.
        if (hasTitle && GameScreen.listScrolls) {
            y = 0;
        }

        int last = itemCount - 1;
        for (int i = 0; i < itemCount; ++i) {
            int element = GameEngine.getChildAt(menuId, i);
            String label = GameScreen.messages[GameScreen.configTable[489 + ((element << 2) + 3)]];
            int itemX = (screenWidth >> 1) - 57;
            int itemY = y;
            int itemHeight = GameScreen.fontHeight + 4;
            y += itemHeight + 2;
            int object;
            ImageEncoder.setParam(object = SpriteOps.createLabel(6, panel, label, itemX, itemY, 114, itemHeight), 1, element);
            ImageEncoder.setParam(object, 2, 1);
            GameEngine.setFlags(object, 128, true);
            if (element == focusId) {
                Camera.setPreferredSelection(object);
                selected = object;
            }

            // Here slotQ always names the first item, while buildList sets it to the focused
            // one.
            if (i == 0) {
                GameScreen.slotQ = object;
                GameScreen.firstListItem = object;
            } else if (i == last) {
                GameScreen.lastListItem = object;
            }
        }

        if (GameScreen.listScrolls) {
            setupSprite(0, panel);
        }

        if (GameScreen.listScrolls) {
            SpriteOps.snapTo(SpriteOps.getParent(selected), 0, -GameEngine.getY(selected));
        }

        if (GameScreen.listScrolls) {
            GameScreen.scrollArrowKinds[0] = 0;
            GameScreen.scrollArrowKinds[1] = 1;
            GameScreen.scrollArrowYs[0] = GameScreen.menuTopTarget - baseY;
            GameScreen.scrollArrowYs[1] = GameScreen.menuBottom - baseY - 5;
            Camera.addScrollArrows(true, 122, GameScreen.scrollArrowYs, null, GameScreen.scrollArrowKinds);
        }

    }

    public static void enableSelection(int mode) {
        if (1 != GameScreen.selectionMode) {
            GameScreen.selectionMode = 1;
            if (GameScreen.preferredSelection != -1) {
                GameEngine.setSelected(GameScreen.preferredSelection);
            } else {
                GameEngine.setSelected(0);
            }
        }
    }

    public static short getCompositeWidth(int key) {
        // the upper bits select the table, the lower 15 bits the entry
        int table = key >>> 15;
        // Two lookups: the word after the index gives an offset, and the entry sits 3 past it. Key
        // 0x8005 reads compositeSprites[1][6] = k and returns compositeSprites[1][3 + k].
        return GameScreen.compositeSprites[table][3 + GameScreen.compositeSprites[table][(key & 0x7fff) + 1]];
    }

    /**
     * Draws text with glyph font id, 3 or higher. bitmapFontData holds per-font base offsets at id - 3
     * for four tables: advance, x offset, y offset and frame. Frames are stored plus 1, with 0
     * meaning no image. The advance applies to every glyph, drawn or not. Entries are signed
     * bytes, so offsets and advances range from -128 to 127.
     */
    public static void drawText(int id, String text, int x, int y) {
        for (int i = 0; i < text.length(); ++i) {
            int glyph = SpriteOps.indexOfChar(id, text.charAt(i));
            byte frame;
            if ((frame = GameScreen.bitmapFontData[60 + (GameScreen.bitmapFontData[59 + (id - 3)] + glyph)]) > 0) {
                // Anchor 20 is TOP | LEFT, so the offsets place the glyph's top-left corner.
                drawSprite(frame - 1, x + GameScreen.bitmapFontData[2 + (GameScreen.bitmapFontData[1 + (id - 3)] + glyph)], y + GameScreen.bitmapFontData[3 + (GameScreen.bitmapFontData[2 + (id - 3)] + glyph)], 20, 0);
            }

            x += GameScreen.bitmapFontData[1 + (GameScreen.bitmapFontData[id - 3] + glyph)];
        }

    }

    /**
     * Approximates the direction of (dx, dy) on a 512-step circle, 128 steps per quarter, without
     * trigonometry. +x is 0, +y 128, -x 256 and -y 384; the diagonals give 64, 192, 320 and 448.
     * Between them the value is linear in (dx - |dy|) / (dx + |dy|), so (3, 1) gives 64 - 128 / 4
     * = 32. (0, 0) returns -1.
     */
    public static int computeAngle(int dx, int dy) {
        int absY = Camera.abs(dy);
        int angle = -1;
        if (dx >= 0) {
            if (dx + absY != 0) {
                angle = 64 - (dx - absY << 6) / (dx + absY);
            }
        } else if (absY - dx != 0) {
            angle = 192 - (dx + absY << 6) / (absY - dx);
        }

        if (dy < 0) {
            return 512 - angle;
        } else {
            return angle;
        }
    }

    // Called at the end of SpriteOps.initGame: the level is loaded, so the world and the player's
    // keys start.
    public static void startLevel() {
        GameScreen.levelStarted = true;
    }

    public static void closeHint() {
        GameScreen.hintOpen = false;
        GameScreen.hintCanClose = false;
        GameScreen.hintState = 0;
        GameScreen.hintSlideProgress = 0;
        GameEngine.setInputMode(0, true);
    }

    public static void handleHintKey(int key) {
        if (GameEngine.containsValue(key, 196616) && GameScreen.hintState == 2) {
            if (GameScreen.hintHasMorePages && GameScreen.scrollPosition < GameScreen.lineTops[GameScreen.scrollLineCount - 1] << 10 && GameScreen.topLine + 2 < GameScreen.scrollLineCount) {
                int next = GameScreen.topLine + 1;
                // Advances topLine to the furthest later index whose lineTops gap from the
                // current one stays within pageHeight and does not pass lastTopLine, moving by at least
                // one. A timer then runs over the remaining distance in << 10 units. If the scan
                // reaches lineTopCount without stopping, topLine stays and no timer starts.
                while (next < GameScreen.lineTopCount) {
                    if (GameScreen.lineTops[next] - GameScreen.lineTops[GameScreen.topLine] <= GameScreen.pageHeight && next <= GameScreen.lastTopLine) {
                        next++;
                        continue;
                    }

                    next--;
                    if (GameScreen.topLine != next) {
                        GameScreen.topLine = next;
                    } else {
                        ++GameScreen.topLine;
                    }

                    ImageEncoder.startScroll(500, (GameScreen.lineTops[GameScreen.topLine] << 10) - GameScreen.scrollPosition);
                    break;
                }

                // hintCloseTime is set 500 above currentTime; hintCanClose is set once currentTime reaches it.
                GameScreen.hintCloseTime = GameScreen.currentTime + 500;
                return;
            }

            if (GameScreen.currentTime >= GameScreen.hintCloseTime) {
                GameScreen.hintCanClose = true;
            }
        }

    }

    /**
     * Fresh progress: only bit 0 of unlockedLevels is set, so only the first level counts as unlocked. No
     * last level is recorded, and the result is saved.
     */
    public static void resetDefaults() {
        GameScreen.lastLevelReached = -1;
        GameScreen.currentLevel = 0;
        GameScreen.unlockedLevels = 1;
        GameScreen.gameCompleted = 0;
        GameScreen.difficulty = 1;
        GameScreen.secondLevelUnlocked = 0;
        ImageEncoder.saveState();
    }

    /**
     * Reads progress from record "atm": a marker byte 52, then unlockedLevels as an int and lastLevelReached,
     * difficulty, secondLevelUnlocked and gameCompleted as bytes. A missing record or a wrong marker returns false. A
     * short record keeps whatever fields were read and still returns true.
     */
    public static boolean loadSavedProgress() {
        byte[] data;
        if ((data = Camera.readRecord("atm")) == null) {
            return false;
        } else {
            try {
                GameScreen.byteInput = new ByteArrayInputStream(data);
                if ((GameScreen.dataInput = new DataInputStream(GameScreen.byteInput)).readByte() != 52) {
                    GameScreen.byteInput = null;
                    GameScreen.dataInput = null;
                    return false;
                }

                GameScreen.unlockedLevels = GameScreen.dataInput.readInt();
                GameScreen.lastLevelReached = GameScreen.dataInput.readByte();
                GameScreen.difficulty = GameScreen.dataInput.readByte();
                GameScreen.secondLevelUnlocked = GameScreen.dataInput.readByte();
                GameScreen.gameCompleted = GameScreen.dataInput.readByte();
                GameScreen.byteInput = null;
                GameScreen.dataInput = null;
            } catch (Exception e) {
            }

            return true;
        }
    }

    /**
     * Sets node's limits in values 8 to 11 from the bounds computeBounds produced. Each minimum is
     * at least 1 and each maximum at most -1. Mode 3 also zeroes field 21.
     */
    public static void setupSprite(int mode, int node) {
        int layerBits = 28672;
        Sprite sprite = GameScreen.screenObjects[ImageEncoder.findSlot(node)];
        Camera.initDefaults(sprite);

        sprite.mask |= layerBits;
        Camera.computeChildBounds(node);
        int height = GameEngine.getHeight(node);
        int width = Camera.getWidth(node);
        int scrollTop = -GameScreen.boundsMinY;
        int scrollBottom = height - GameScreen.boundsMaxY;
        int scrollLeft = -GameScreen.boundsMinX;
        int scrollRight = width - GameScreen.boundsMaxX;
        int minX = scrollLeft > 0 ? scrollLeft + 1 : 1;
        int minY = scrollTop > 0 ? scrollTop + 1 : 1;
        int maxX = scrollRight < 0 ? scrollRight - 1 : -1;
        int maxY = scrollBottom < 0 ? scrollBottom - 1 : -1;

        Sprite target;
        Camera.initDefaults(target = GameScreen.screenObjects[ImageEncoder.findSlot(node)]);
        target.props[8] = minX;
        target.props[10] = minY;
        target.props[9] = maxX;
        target.props[11] = maxY;
        setProp(node, 14, 10240);
        setProp(node, 15, 10240);
        setProp(node, 17, 64);
        switch (mode) {
            case 3:
                setProp(node, 21, 0);
                break;
            default:
                break;
        }

    }

    public static void handleCommand(int actionId) {
        switch (actionId) {
            case 7:
                GameScreen.levelLost = true;
                GameScreen.playRequested = true;
                GameScreen.levelEnding = true;
                return;
            case 12:
                resetDefaults();
                return;
            case 24:
                Camera.pushScreen(15);
                return;
            case 36: {
                GameScreen.mapBehindMenu = false;
                if (GameScreen.keepLevel) {
                    GameScreen.keepLevel = false;
                    Camera.releaseTileset();
                }

                // Continue replays the last level through command 29 + currentLevel, so a stored currentLevel
                // must be 0 to 5.
                GameScreen.menuDepth = -1;
                int level = GameScreen.currentLevel;
                if (level >= 0) {
                    handleCommand(level + 29);
                    return;
                }
                break;
            }
            case 38: {
                GameScreen.mapBehindMenu = false;
                if (GameScreen.keepLevel) {
                    GameScreen.keepLevel = false;
                    Camera.releaseTileset();
                }

                GameScreen.cancelPressed = true;
                GameScreen.playRequested = true;
                return;
            }
            default:
                // Commands 29 to 34 pick level index 0 to 5 and start it.
                if (actionId >= 29 && actionId <= 34) {
                    GameScreen.currentLevel = actionId - 29;
                    GameScreen.keepLevel = false;
                    GameScreen.cancelPressed = false;
                    GameScreen.playRequested = true;
                    return;
                }

                // Commands 15 to 17 set difficulty to 0, 1 or 2 and save. With previousScreen 0 the menu stack
                // is rebuilt as screens 0 and 15; otherwise the sub menu is popped.
                if (actionId >= 15 && actionId <= 17) {
                    GameScreen.difficulty = (byte) (actionId - 15);
                    ImageEncoder.saveState();
                    if (GameScreen.previousScreen == 0) {
                        GameScreen.menuDepth = -1;
                        Camera.pushScreen(0);
                        Camera.pushScreen(15);
                    } else {
                        ImageEncoder.popMenu();
                    }
                }
                break;
        }

    }

    /**
     * Paints the menu background for menuBackgroundStyle. menuBackgroundLayers bits: 1 fills the whole 128 × 160
     * screen, 2 or 4 draws the band between menuTop and drawnMenuBottom and the bars around it, and 8
     * draws message 21 as a title. menuBandStyle -3 (step 5) picks the second band colour.
     */
    public static void drawMenuScreen() {
        if (GameScreen.isRunning) {
            int step = GameScreen.menuBackgroundStyle;
            GameScreen.menuBandStyle = -2;
            switch (step) {
                case 1:
                    GameScreen.menuBackgroundLayers = 1;
                    break;
                case 2:
                    GameScreen.menuBackgroundLayers = 1;
                    break;
                case 3:
                    GameScreen.menuBackgroundLayers = 31;
                    break;
                case 4:
                    GameScreen.menuBackgroundLayers = 30;
                    break;
                case 5:
                    GameScreen.menuBandStyle = -3;
                    GameScreen.menuBackgroundLayers = 30;
                    break;
                case 6:
                    GameScreen.menuBackgroundLayers = 30;
                    break;
                case 7:
                    GameScreen.menuBackgroundLayers = 0;
                    break;
                case 8:
                    GameScreen.menuBackgroundLayers = 23;
                    break;
                case 9:
                    GameScreen.menuBackgroundLayers = 23;
                    break;
                default:
                    GameScreen.menuBackgroundLayers = 31;
            }

            // drawMap runs only when the full fill is off.
            if ((GameScreen.menuBackgroundLayers & 1) <= 0 && GameScreen.mapBehindMenu) {
                SpriteOps.drawMap();
            }

            if ((GameScreen.menuBackgroundLayers & 6) > 0) {
                // menuTop follows menuTopTarget and drawnMenuBottom follows menuBottom.
                if (GameScreen.menuTopTarget != GameScreen.menuTop) {
                    GameScreen.menuTop = GameScreen.menuTopTarget;
                }

                if (GameScreen.menuBottom != GameScreen.drawnMenuBottom) {
                    GameScreen.drawnMenuBottom = GameScreen.menuBottom;
                }
            }

            if ((GameScreen.menuBackgroundLayers & 1) > 0) {
                GameScreen.currentGraphics.setColor(-9215403);
                GameScreen.currentGraphics.fillRect(0, 0, 128, 160);
            }

            if ((GameScreen.menuBackgroundLayers & 6) > 0) {
                if (GameScreen.menuBandStyle == -2) {
                    GameScreen.currentGraphics.setColor(-13752542);
                    GameScreen.currentGraphics.fillRect(0, GameScreen.menuTop - 1, 128, GameScreen.drawnMenuBottom - GameScreen.menuTop + 2);
                } else if (GameScreen.menuBandStyle == -3) {
                    GameScreen.currentGraphics.setColor(-6799049);
                    GameScreen.currentGraphics.fillRect(0, GameScreen.menuTop - 1, 128, GameScreen.drawnMenuBottom - GameScreen.menuTop + 2);
                }
            }

            // Each drawRoot pass sets flag 1 true on one panel and false on the others set in
            // that pass. Each later pass comes after the earlier ones.
            if (GameScreen.menuPanel != -1) {
                GameEngine.setFlags(GameScreen.menuPanel, 1, true);
                if (GameScreen.titleLabel != -1) {
                    GameEngine.setFlags(GameScreen.titleLabel, 1, false);
                }

                if (GameScreen.leftSoftKey != -1) {
                    GameEngine.setFlags(GameScreen.leftSoftKey, 1, false);
                }

                if (GameScreen.rightSoftKey != -1) {
                    GameEngine.setFlags(GameScreen.rightSoftKey, 1, false);
                }

                Camera.drawRoot();
            }

            GameScreen.idleWait = false;
            // These bars are painted after the menuPanel pass. They cover everything above menuTop and
            // from drawnMenuBottom down, with a 1-pixel line on each edge.
            if ((GameScreen.menuBackgroundLayers & 6) > 0) {
                int top = GameScreen.menuTop;
                GameScreen.currentGraphics.setColor(-9215403);
                GameScreen.currentGraphics.fillRect(0, 0, 128, top);
                GameScreen.currentGraphics.setColor(-14277856);
                GameScreen.currentGraphics.fillRect(0, top - 1, 128, 1);
                int bottom = GameScreen.drawnMenuBottom;
                GameScreen.currentGraphics.setColor(-9215403);
                GameScreen.currentGraphics.fillRect(0, bottom, 128, 160 - bottom);
                GameScreen.currentGraphics.setColor(-3553599);
                GameScreen.currentGraphics.fillRect(0, bottom, 128, 1);
            }

            if ((GameScreen.menuBackgroundLayers & 8) > 0) {
                GameScreen.currentGraphics.setColor(-1833980);
                SpriteOps.drawText(1024, GameScreen.messages[21], 64, 2, 17);
            }
        }

        if (GameScreen.titleLabel != -1) {
            if (GameScreen.menuPanel != -1) {
                GameEngine.setFlags(GameScreen.menuPanel, 1, false);
            }

            GameEngine.setFlags(GameScreen.titleLabel, 1, true);
            Camera.drawRoot();
        }

        if (GameScreen.leftSoftKey != -1) {
            if (GameScreen.menuPanel != -1) {
                GameEngine.setFlags(GameScreen.menuPanel, 1, false);
            }

            if (GameScreen.titleLabel != -1) {
                GameEngine.setFlags(GameScreen.titleLabel, 1, false);
            }

            GameEngine.setFlags(GameScreen.leftSoftKey, 1, true);
            Camera.drawRoot();
        }

        if (GameScreen.rightSoftKey != -1) {
            if (GameScreen.menuPanel != -1) {
                GameEngine.setFlags(GameScreen.menuPanel, 1, false);
            }

            if (GameScreen.titleLabel != -1) {
                GameEngine.setFlags(GameScreen.titleLabel, 1, false);
            }

            if (GameScreen.leftSoftKey != -1) {
                GameEngine.setFlags(GameScreen.leftSoftKey, 1, false);
            }

            GameEngine.setFlags(GameScreen.rightSoftKey, 1, true);
            Camera.drawRoot();
        }

    }

    /**
     * Clears query.cursor and reports whether it was set.
     */
    public static boolean endWalk(Query query) {
        if (query.cursor != -1) {
            query.cursor = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Distance in projected coordinates, with height posZ subtracted from y. Equal ids give 0.
     */
    public static int distanceBetween(short from, short to) {
        return from == to ? 0 : GameEngine.approxDistance(GameScreen.posX[to] - GameScreen.posX[from], GameScreen.posY[to] - GameScreen.posZ[to] - (GameScreen.posY[from] - GameScreen.posZ[from]));
    }

    /**
     * drawLists holds two lists of up to 512 ints, list i at i * 512, and drawListLengths[i] is its
     * length.
     */
    public static void clearDrawLists() {
        for (int i = 0; i < 2; ++i) {
            GameScreen.drawListLengths[i] = 0;
        }

    }

    /**
     * Ends each list with -1.
     */
    public static void addSentinels() {
        for (int i = 0; i < 2; ++i) {
            GameScreen.drawLists[(i << 9) + GameScreen.drawListLengths[i]] = -1;
            ++GameScreen.drawListLengths[i];
        }

    }

    public static void addToDrawList(int list, int slot) {
        // Stops at 511 entries so the -1 from addSentinels still fits.
        if (GameScreen.drawListLengths[list] < 511) {
            GameScreen.drawLists[(list << 9) + GameScreen.drawListLengths[list]] = slot;
            ++GameScreen.drawListLengths[list];
        }

    }

    /**
     * Raycasts from one point to another, accounting for height and map tile obstacles for line of sight.
     */
    public static int raycast(int x1, int y1, int z1, int x2, int y2, int z2, int startHeight) {
        // Samples the segment every 1 << 14 (a quarter unit in 16.16). It returns the distance to
        // the first blocking sample, or 0 when none blocks or the points are less than a quarter
        // unit apart. The end point itself is not sampled.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dz = z2 - z1;
        int length = GameEngine.approxDistance(dx, GameEngine.approxDistance(dy, dz));
        int steps = length >> 14;
        z1 += startHeight;
        if (steps <= 0) {
            return 0;
        } else {
            for (int i = 0; i < steps; ++i) {
                int x = x1 + dx * i / steps;
                int y = y1 + dy * i / steps;
                int z = z1 + dz * i / steps;
                // Bits 8 to 11 of the tile are a height in whole units, shifted here to 16.16:
                // 0x300 becomes 3 << 16.
                int floor = (SpriteOps.getTileAt(x, y) & 3840) << 8;
                short tile = SpriteOps.getTileAt(x, y);
                // A sample blocks where the tile is higher than the ray, unless bit 4096 is set
                // and the ray rises or falls at least one unit overall. Bit 16384 always blocks.
                if (floor > z && ((tile & 4096) == 0 || Camera.abs(dz) < 65536) || (tile & 16384) != 0) {
                    return length * (i + 1) / steps;
                }
            }

            return 0;
        }
    }

    /**
     * Finds the first zone whose rectangle holds entity, edges included. It acts on the zone's
     * kind in zoneInfo[zone * 4] and stores the resulting zone, or -1, in entity.zone.
     */
    public static void handleZoneEntry(Actor entity) {
        int zone = -1;
        if (entity.slot >= 0) {
            int x = GameScreen.posX[entity.slot];
            int y = GameScreen.posY[entity.slot];
            int offset = 0;

            for (int i = 0; i < GameScreen.zoneCount; ++i) {
                if (x >= GameScreen.zoneRects[offset] && y >= GameScreen.zoneRects[offset + 1] && x <= GameScreen.zoneRects[offset] + GameScreen.zoneRects[offset + 2] && y <= GameScreen.zoneRects[offset + 1] + GameScreen.zoneRects[offset + 3]) {
                    zone = i;
                    break;
                }

                offset += 4;
            }
        }

        if (zone != -1) {
            switch (GameScreen.zoneInfo[zone << 2]) {
                case 0:
                    // Kind 0 reacts only to the leader.
                    if (GameScreen.leaderId == entity.id) {
                        GameScreen.levelEnded = true;
                        GameScreen.slowMotion = true;
                    }
                    break;
                case 1: {
                    int floor;
                    // Kind 1 pairs zones. floor is read at the middle of the zone's bottom edge
                    // and must equal entity.floorZ; the paired zone comes from findPairedZone.
                    if ((floor = (SpriteOps.getTileAt(GameScreen.zoneRects[zone << 2] + (GameScreen.zoneRects[(zone << 2) + 2] >> 1), GameScreen.zoneRects[(zone << 2) + 1] + GameScreen.zoneRects[(zone << 2) + 3]) & 3840) << 8) == entity.floorZ) {
                        int exit = GameEngine.findPairedZone(zone);
                        int exitX = GameScreen.zoneRects[exit << 2] + (GameScreen.zoneRects[(exit << 2) + 2] >> 1);
                        int exitY = GameScreen.zoneRects[(exit << 2) + 1] + (GameScreen.zoneRects[(exit << 2) + 3] >> 1);
                        // When the exit is higher, the entity jumps straight to the exit's centre
                        // in state 5, and entity.zone becomes the exit.
                        if (((SpriteOps.getTileAt(exitX, exitY) & 3840) << 8) > floor) {
                            entity.state = 5;
                            entity.stateTime = 0;
                            entity.targetSlot = -1;
                            entity.goalAngle = 384;
                            entity.heading = 384;
                            entity.aimAngle = 384;
                            entity.facing = 384;
                            entity.auxIndex = exit;
                            ImageEncoder.pushZoneHistory(entity.type, zone, floor, exit);
                            ImageEncoder.setPosition(entity, exitX, exitY);
                            zone = exit;
                        } else {
                            int offX = Camera.abs(GameScreen.posX[entity.slot] - (GameScreen.zoneRects[zone << 2] + (GameScreen.zoneRects[(zone << 2) + 2] >> 1)));
                            int offY = Camera.abs(GameScreen.posY[entity.slot] - (GameScreen.zoneRects[(zone << 2) + 1] + (GameScreen.zoneRects[(zone << 2) + 3] >> 1)));
                            // Otherwise the entity must be within a quarter of the zone's width
                            // and height from its centre, or the trigger is ignored.
                            if (offX > GameScreen.zoneRects[(zone << 2) + 2] >> 2 || offY > GameScreen.zoneRects[(zone << 2) + 3] >> 2) {
                                zone = -1;
                                break;
                            }

                            entity.state = 4;
                            entity.stateTime = 0;
                            entity.targetSlot = -1;
                            entity.goalAngle = 384;
                            entity.aimAngle = 384;
                            entity.anchorX = GameScreen.zoneRects[zone << 2] + (GameScreen.zoneRects[(zone << 2) + 2] >> 1);
                            entity.auxIndex = zone;
                            entity.variant = exit;
                            ImageEncoder.pushZoneHistory(entity.type, zone, floor, exit);
                        }

                        SpriteOps.cancelPath(entity);
                    }
                    break;
                }
                case 2:
                    // Kind 2 shows its message once, and only while no dialog is open. Field 1
                    // indexes zoneMessageIds to find the message.
                    if (!GameScreen.levelEnded) {
                        String text = GameScreen.messages[GameScreen.zoneMessageIds[GameScreen.zoneInfo[(zone << 2) + 1]]];
                        boolean shown;
                        if (!GameScreen.hintOpen) {
                            GameScreen.hintText = text;
                            GameScreen.hintOpen = true;
                            GameScreen.hintCanClose = false;
                            GameScreen.hintState = 1;
                            GameScreen.hintSlideProgress = 0;
                            GameEngine.layoutHint();
                            shown = true;
                        } else {
                            shown = false;
                        }

                        if (shown) {
                            byte group = GameScreen.zoneInfo[(zone << 2) + 2];
                            if (zone >= 0 && zone < GameScreen.zoneCount) {
                                GameScreen.zoneInfo[zone << 2] = -1;
                            }

                            // Group 127 sets overviewRequested instead. Any other non-zero group also
                            // disables every kind-2 zone whose field 1 equals it.
                            if (group != 0) {
                                if (group == 127) {
                                    GameScreen.overviewRequested = true;
                                    break;
                                }

                                int offset = 0;

                                for (int i = 0; i < GameScreen.zoneCount; ++i) {
                                    if (2 == GameScreen.zoneInfo[offset] && group == GameScreen.zoneInfo[offset + 1]) {
                                        GameScreen.zoneInfo[offset] = -1;
                                    }

                                    offset += 4;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        entity.zone = zone;
    }

    /**
     * Returns true once actor is within range of its target, cancelling its path if its path walker
     * is running; range 0 never arrives. Otherwise it re-aims at the target when the
     * walker is idle, then advances the actor by elapsed.
     */
    public static boolean approachTarget(Actor actor, int elapsed, int range) {
        if (range != 0 && SpriteOps.distance(actor.slot, (short) actor.targetSlot) <= range) {
            if (actor.pathWalkerIndex != -1 && GameScreen.pathWalkers[actor.pathWalkerIndex].state != 0) {
                SpriteOps.cancelPath(actor);
            }

            return true;
        } else {
            if (actor.pathWalkerIndex != -1 && GameScreen.pathWalkers[actor.pathWalkerIndex].state == 0 && actor.targetSlot != -1) {
                ImageEncoder.moveTo(actor, GameScreen.posX[actor.targetSlot], GameScreen.posY[actor.targetSlot], false, false);
            }

            ImageEncoder.updatePath(actor, elapsed);
            return false;
        }
    }

    /**
     * Linear falloff, from full damage at distance 0 to none at range. Damage 100, range 64 and
     * distance 16 give 75. Applies only while target's hitPoints is above 0.
     */
    public static boolean applyBlastDamage(Actor target, int distance, int range, int damage, int x) {
        if (target.hitPoints > 0 && distance < range) {
            return Camera.takeDamage(target, damage * (range - distance) / range, 1, x);
        } else {
            return false;
        }
    }

    public static boolean isInView(Actor entity) {
        if (entity.slot >= 0) {
            int base = entity.type * 3;
            int boxWidth = (GameScreen.unitSizes[base] << 1) + 131072;
            int boxHeight = GameScreen.unitSizes[base + 1] + GameScreen.unitSizes[base + 2] + (GameScreen.posZ[entity.slot] - entity.floorZ) << 1;
            int screenX = GameScreen.posX[entity.slot] + (boxWidth >> 1);
            int screenY = GameScreen.posY[entity.slot] - GameScreen.posZ[entity.slot] + 65536;
            int viewX = screenX - (GameScreen.viewCenterX - GameScreen.viewHalfWidth);
            int viewY = screenY - (GameScreen.viewCenterY - GameScreen.viewHalfHeight);
            if (viewX >= 0 && viewX <= GameScreen.viewWidth + boxWidth && viewY >= 0 && viewY <= GameScreen.viewHeight + boxHeight + 131072) {
                return true;
            }
        }

        return false;
    }

    /**
     * aiModeParams keeps 8 entries per group; this reads the first.
     */
    public static int getShotKind(Actor actor) {
        return GameScreen.aiModeParams[actor.aiMode << 3];
    }

    /**
     * Searches team's zone history newest first for an entry whose zone has the same field 1 as
     * zone. Returns -1 if there is none, or if team or zone is out of range.
     */
    public static int findMatchingIndex(int team, int zone) {
        if (team >= 0 && team <= 2 && zone >= 0) {
            int base = team * 3;
            byte marker = GameScreen.zoneInfo[(zone << 2) + 1];

            for (int i = GameScreen.zoneHistoryCount[team] - 1; i >= 0; --i) {
                if (GameScreen.zoneInfo[((GameScreen.zoneHistory[base + i] & 255) << 2) + 1] == marker) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Empties the three history entries of each of the three teams.
     */
    public static void clearZoneHistory() {
        int i;
        for (i = 0; i < 9; ++i) {
            GameScreen.zoneHistory[i] = -1;
        }

        for (i = 0; i < 3; ++i) {
            GameScreen.zoneHistoryCount[i] = 0;
        }

    }

    /**
     * Counts as near within 8192 on both axes. The direction comes from prevX/prevY, so once
     * posX/posY reach or pass (x, y) from that side the distance is negative and also counts.
     */
    public static boolean isNear(int slot, int x, int y) {
        int pointRight = (x - GameScreen.prevX[slot] >= 0) ? 1 : 0;
        int pointBelow = (y - GameScreen.prevY[slot] >= 0) ? 1 : 0;
        int distX = (pointRight != 0) ? (x - GameScreen.posX[slot]) : (GameScreen.posX[slot] - x);
        int distY = (pointBelow != 0) ? (y - GameScreen.posY[slot]) : (GameScreen.posY[slot] - y);
        if (distX <= 8192 && distY <= 8192) {
            return true;
        }
        return false;
    }

    /**
     * Spawns kind-0 items from first to last. An item spawns only while its objectStates entry has
     * the 0x8000 bit set and is not -2. Afterwards objectStates holds the slot, so the item does not
     * spawn again.
     */
    public static void spawnObjects(int first, int last, int layerMask, boolean atSquadSpawn) {
        for (int index = first; index <= last; ++index) {
            int base = index << 2;
            int posBase = index << 1;
            byte kind = GameScreen.objectInfo[base];
            byte type = GameScreen.objectInfo[base + 1];
            short entry = GameScreen.objectStates[index];
            switch (kind) {
                case 0:
                    if (type < 18 && (entry & 0x8000) != 0 && entry != -2 && (GameScreen.unitTypeFlags[type] & layerMask) != 0) {
                        // find a free actor slot, starting after the last one used
                        int candidate = GameScreen.lastSpawnSlot + 1;
                        int tries = 0;
                        int slot;
                        while (true) {
                            if (tries >= 80) {
                                slot = -1;
                                break;
                            }

                            if (candidate >= 80) {
                                candidate = 0;
                            }

                            if (GameScreen.units[candidate].slot == -1) {
                                GameScreen.lastSpawnSlot = candidate;
                                slot = candidate;
                                break;
                            }

                            ++candidate;
                            ++tries;
                        }
                        // With every slot taken the item keeps its 0x8000 entry and spawns later.
                        if (slot == -1) {
                            break;
                        }

                        // Types 0 to 2 spawn at squadSpawnX/squadSpawnY, type 1 one unit right and type
                        // 2 one unit left, unless byte 2 is 1.
                        if (atSquadSpawn && type >= 0 && type <= 2 && GameScreen.objectInfo[base + 2] != 1) {
                            int spawnX = GameScreen.squadSpawnX;
                            int spawnY = GameScreen.squadSpawnY;
                            if (type == 1) {
                                spawnX += 65536;
                            }

                            if (type == 2) {
                                spawnX -= 65536;
                            }

                            SpriteOps.initUnit(GameScreen.units[slot], index, type, GameScreen.objectInfo[base + 2], GameScreen.objectInfo[base + 3], spawnX, spawnY);
                        } else {
                            SpriteOps.initUnit(GameScreen.units[slot], index, type, GameScreen.objectInfo[base + 2], GameScreen.objectInfo[base + 3], GameScreen.objectPositions[posBase], GameScreen.objectPositions[posBase + 1]);
                        }

                        // Any entry other than -1 carries hit points in its low 12 bits; 0 starts
                        // the unit in state 11.
                        if (entry != -1) {
                            GameScreen.units[slot].hitPoints = GameScreen.objectStates[index] & 4095;
                            if (GameScreen.units[slot].hitPoints == 0) {
                                GameScreen.units[slot].state = 11;
                            }
                        }

                        GameScreen.objectStates[index] = (short) slot;
                        // squadIds maps types 0 to 2 to their npc slot for selectLeader.
                        if (type >= 0 && type <= 2) {
                            GameScreen.squadIds[type] = slot;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Map scale 11/65536: 65536 world units become 11 pixels. The marker is drawn centred (anchor
     * 3 = HCENTER | VCENTER); while shellInFlight is set it shows only when bit 6 of currentTime is set.
     */
    public static void drawMarker() {
        int viewX = (GameScreen.viewCenterX - GameScreen.viewHalfWidth) * 11 >> 16;
        int viewY = (GameScreen.viewCenterY - GameScreen.viewHalfHeight) * 11 >> 16;
        if (GameScreen.markerActive && (!GameScreen.shellInFlight || (GameScreen.currentTime & 64) != 0)) {
            int markerX = (GameScreen.markerX * 11 >> 16) - viewX;
            int markerY = (GameScreen.markerY * 11 >> 16) - viewY;
            drawSprite(GameScreen.markerSprite, markerX, markerY, 3, 0);
        }

    }

    public static void updateOverview(int elapsed) {
        if (Camera.takeCommandKeyPress()) {
            int targetX = GameScreen.markerX;
            int targetY = GameScreen.markerY;
            int height = (SpriteOps.getTileAt(targetX, targetY) & 3840) << 8;
            int targetZ = height;
            int screenY = targetY + height;
            int sourceX = GameScreen.viewCenterX - GameScreen.viewHalfWidth + (GameScreen.viewWidth >> 1);
            // Shots start 21 << 16 above the view centre and aim at the tile height under the
            // cursor.
            int sourceZ = 1376256;
            int sourceY = GameScreen.viewCenterY - GameScreen.viewHalfHeight + GameScreen.viewHeight + sourceZ;
            int dx = targetX - sourceX;
            int dy = screenY - sourceY;
            int dz = targetZ - sourceZ;
            int length;
            // length must be at least 256 so that length >> 8 is at least 1. The result is a 16.16
            // unit vector: dx equal to length gives 65536.
            if ((length = GameEngine.approxDistance(dx, GameEngine.approxDistance(dy, dz))) >= 256) {
                int dirX = (dx << 8) / (length >> 8);
                int dirY = (dy << 8) / (length >> 8);
                int dirZ = (dz << 8) / (length >> 8);
                GameScreen.shellInFlight = true;
                GameScreen.shellTargetZ = targetZ;
                GameEngine.spawnProjectile(2, -1, 2, sourceX, sourceY, sourceZ, dirX, dirY, dirZ, false);
            }

            if (GameScreen.shellCount > 0) {
                GameScreen.shellCount -= 1;
            }

            if (GameScreen.shellCount <= 0) {
                GameScreen.overviewMode = false;
                GameScreen.markerActive = false;
                selectLeader(0, false);
            }
        }

        GameScreen.bombY += elapsed << 1;
        if (GameScreen.overviewMode) {
            // overviewTransition moves by elapsed * 64 per call and stays between 0 and 65536, so a
            // full swing takes elapsed values totalling 1024.
            if (GameScreen.overviewTransition > 0 && (GameScreen.overviewTransition -= elapsed << 6) < 0) {
                GameScreen.overviewTransition = 0;
            }
        } else if (GameScreen.overviewTransition < 65536 && (GameScreen.overviewTransition += elapsed << 6) > 65536) {
            GameScreen.overviewTransition = 65536;
        }

        if (GameScreen.overviewTransition < 65536) {
            // Until overviewTransition is full, the view follows the cursor with a dead zone of 3 units
            // across and 2.5 units down (196608 and 163840).
            int offsetX = GameScreen.markerX - GameScreen.overviewCameraX;
            int offsetY = GameScreen.markerY - GameScreen.overviewCameraY;
            if (offsetX > 196608) {
                GameScreen.overviewCameraX += offsetX - 196608;
            }

            if (offsetX < -196608) {
                GameScreen.overviewCameraX += offsetX + 196608;
            }

            if (offsetY > 163840) {
                GameScreen.overviewCameraY += offsetY - 163840;
            }

            if (offsetY < -163840) {
                GameScreen.overviewCameraY += offsetY + 163840;
            }
        }

    }

    /**
     * Makes units[squadIds[slot]] the leader. With bit 27 of levelRecordFlags set, only slot 0 is allowed.
     * Choosing the current slot again only refreshes it, and a slot below 0 clears the leader. A
     * new leader must be alive and in mode 0. The old leader loses its low 8 moveDir bits, and with
     * keepMoveDir its saved moveDir is copied onto the new one.
     */
    public static int selectLeader(int slot, boolean keepMoveDir) {
        if ((GameScreen.levelRecordFlags >> 27 & 1) != 0) {
            if (slot == 0 && GameScreen.units[GameScreen.squadIds[slot]].hitPoints > 0) {
                GameScreen.leaderSquadSlot = slot;
                GameScreen.leaderId = GameScreen.squadIds[slot];
                return slot;
            } else {
                return -1;
            }
        } else if (slot == GameScreen.leaderSquadSlot && GameScreen.units[GameScreen.squadIds[slot]].hitPoints > 0) {
            GameScreen.leaderId = GameScreen.squadIds[slot];
            SpriteOps.cancelPath(GameScreen.units[GameScreen.leaderId]);
            ImageEncoder.onStateChange(GameScreen.units[GameScreen.leaderId]);
            return GameScreen.leaderId;
        } else {
            if (slot < 0) {
                GameScreen.leaderId = -1;
                return -1;
            } else if (GameScreen.squadIds[slot] != -1 && GameScreen.units[GameScreen.squadIds[slot]].hitPoints > 0 && GameScreen.units[GameScreen.squadIds[slot]].subtype == 0) {
                int savedMoveDir = 0;
                if (GameScreen.leaderId != -1) {
                    savedMoveDir = GameScreen.units[GameScreen.leaderId].moveDir;
                    GameScreen.units[GameScreen.leaderId].moveDir &= -256;
                }

                GameScreen.leaderSquadSlot = slot;
                GameScreen.leaderId = GameScreen.squadIds[slot];
                ImageEncoder.onStateChange(GameScreen.units[GameScreen.leaderId]);
                if (GameScreen.leaderSquadSlot != -1) {
                    SpriteOps.cancelPath(GameScreen.units[GameScreen.leaderId]);
                    if (keepMoveDir) {
                        GameScreen.units[GameScreen.leaderId].moveDir = savedMoveDir;
                    }
                }

                return GameScreen.leaderId;
            } else {
                return -1;
            }
        }
    }

    /**
     * Tries the four slots after leaderSquadSlot, wrapping at 4, so leaderSquadSlot 2 tries 3, 0, 1, 2. Slot 3
     * becomes the overview camera when that is allowed, bit 27 of levelRecordFlags is clear, shellCount is
     * positive and overviewTransition is full.
     */
    public static boolean selectNextLeader(boolean allowOverview, boolean keepMoveDir) {
        if (GameScreen.commandArmed) {
            Camera.cancelCommand();
        }

        for (int i = 0; i < 4; ++i) {
            int next = GameScreen.leaderSquadSlot + 1 + i & 3;
            if (allowOverview && (GameScreen.levelRecordFlags >> 27 & 1) == 0 && next == 3 && GameScreen.shellCount > 0 && GameScreen.overviewTransition >= 65536) {
                enterOverview();
                return true;
            }

            if (selectLeader(next, keepMoveDir) != -1) {
                if (GameScreen.overviewMode) {
                    GameScreen.overviewMode = false;
                    GameScreen.markerActive = false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Upper bounds are applied first, so when a lower bound exceeds the upper one the lower bound
     * wins.
     */
    public static void clampCamera() {
        if (GameScreen.viewCenterX > GameScreen.cameraMaxX) {
            GameScreen.viewCenterX = GameScreen.cameraMaxX;
        }

        if (GameScreen.viewCenterX < GameScreen.viewHalfWidth) {
            GameScreen.viewCenterX = GameScreen.viewHalfWidth;
        }

        if (GameScreen.viewCenterY > GameScreen.cameraMaxY) {
            GameScreen.viewCenterY = GameScreen.cameraMaxY;
        }

        if (GameScreen.viewCenterY < GameScreen.viewHalfHeight) {
            GameScreen.viewCenterY = GameScreen.viewHalfHeight;
        }

    }

    /**
     * Overview: drops the leader, locks the switch, and starts camera mode 0 on (cameraGoalX,
     * cameraGoalY) with a 10 << 16 square.
     */
    public static void enterOverview() {
        GameScreen.slowMotion = false;
        if (GameScreen.leaderId != -1) {
            GameScreen.units[GameScreen.leaderId].moveDir &= -256;
        }

        Camera.cancelCommand();
        int centerX = GameScreen.cameraGoalX;
        int centerY = GameScreen.cameraGoalY;
        GameScreen.overviewMode = true;
        GameScreen.overviewCameraX = centerX;
        GameScreen.overviewCameraY = centerY;
        Camera.startMarker(0, centerX, centerY, 655360, 655360);
        selectLeader(-1, false);
    }

    /**
     * Splits elapsed into steps of 70. When elapsed exceeds 70, the last part (1 to 70) goes to
     * pendingTime instead of being stepped. 150 gives two steps and carries 10, while exactly
     * 70 is stepped at once. The world is not updated while a dialog is open or before
     * levelStarted, but the meters always are.
     */
    public static void advanceTime(int elapsed) {
        if (elapsed > 70) {
            while (elapsed > 70) {
                if (!GameScreen.hintOpen && GameScreen.levelStarted) {
                    Camera.updateWorld(70);
                }

                Camera.updateSquadBars(70);
                elapsed -= 70;
            }

            GameScreen.pendingTime += elapsed;
        } else {
            if (!GameScreen.hintOpen && GameScreen.levelStarted) {
                Camera.updateWorld(elapsed);
            }

            Camera.updateSquadBars(elapsed);
        }

    }
}
