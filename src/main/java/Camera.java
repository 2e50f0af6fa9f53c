/*
 * Static helpers for a MIDP game's menu flow, its tree of UI nodes, text panes, packed sprites,
 * unit AI and per-update world step. They share state through the static fields of GameScreen and
 * the Sprite and Actor records it holds. Menu calls keep a screen stack whose top entry picks the
 * screen id passed to GameEngine.handleScreenEvent and handleSoftKey. UI nodes live in
 * screenObjects, are found by id through ImageEncoder.findSlot, are kept in rank order among
 * siblings by setRank and propagateUp, and take key input through dispatchKey. loadMap and
 * loadCompositeSprites fill level data from the resource stream, drawSprite and drawTextRuns draw
 * from it, updateWorld advances timers, units and projectiles once per update, and releaseLevel
 * drops that data again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Has no fields of its own; every method is static and works on GameScreen's shared state, so a
 * change made by one call is seen at once by every other.
 */
public class Camera {
    /**
     * Maps a sprite index to an image slot with MenuOps.findSpriteSlot (second argument 0) and
     * returns that image's height. The slot must hold a loaded image, because clearSpriteRange
     * leaves null in the slots of a cleared pack. drawSprite calls this in place of the width for
     * the transform codes picked by mask 202.
     */
    public static int getSpriteHeight(int idx) {
        int imageSlot = MenuOps.findSpriteSlot(idx, 0);
        return  GameScreen.sprites[imageSlot].getHeight();
    }

    private static void clearSpriteRange(int pack) {
        // Pack N spans [configTable[0x23 + N], configTable[0x24 + N]), so neighbouring packs share
        // a boundary. An end at or below the start clears nothing.
        int start = GameScreen.configTable[pack + 0x23];
        int end = GameScreen.configTable[pack + 0x23 + 1];
        for (int i = start; i < end; i++)  GameScreen.sprites[i] = null;
    }

    /**
     * Draws a w×h window of a sprite placed at (x, y) by anchor. The whole sprite is drawn shifted
     * up and left by (offsetX, offsetY), and a clip equal to the window, cut down to the current
     * clip, lets only that part show. Example: w 16 with offsetX 16 shows the sprite's second
     * 16-pixel column band.
     */
    public static void drawClipped(int sprite, int x, int y, int anchor, int w, int h, int offsetX, int offsetY) {
        // The anchor moves the window's top-left corner: anchor bit 1 with w 20 gives dx = x - 10.
        int dx = x - anchorOffsetX(anchor, w);
        int dy = y - MenuOps.anchorOffsetY(anchor, h);

        // Windows lying wholly outside the 128 by 160 area return here, before any clip is
        // changed.
        if (dx >= 128 || dy >= 160 || dx + w < 0 || dy + h < 0) return;

        // Intersect with the current clip rect
        int ax1 = dx;
        int ay1 = dy;
        int ax2 = dx + w;
        int ay2 = dy + h;
        int bx1 = GameScreen.clipX;
        int by1 = GameScreen.clipY;
        int bx2 = GameScreen.clipX + GameScreen.clipWidth;
        int by2 = GameScreen.clipY + GameScreen.clipHeight;

        // The intersection takes the larger left and top edges and the smaller right and bottom
        // edges. Example: a window spanning 100..140 across a clip spanning 0..128 gives 100..128,
        // width 28.
        int cx1 = (ax1 > bx1) ? ax1 : bx1;
        int cy1 = (ay1 > by1) ? ay1 : by1;
        int cx2 = (ax2 < bx2) ? ax2 : bx2;
        int cy2 = (ay2 < by2) ? ay2 : by2;

        // This clip is set only on currentGraphics; GameScreen.clipX..clipHeight still hold the
        // earlier clip when GameEngine.applyClip runs after the draw.
        GameScreen.currentGraphics.setClip(cx1, cy1, cx2 - cx1, cy2 - cy1);

        // Draw the full sprite; the clip restricts the output
        MenuOps.drawSprite(sprite, dx - offsetX, dy - offsetY, 0, 0);

        GameEngine.applyClip();
    }

    /**
     * Horizontal anchor shift using the MIDP Graphics bits: bit 1 (HCENTER) gives half the width
     * rounded down, bit 8 (RIGHT) the full width, and any other anchor 0. Bit 1 is tested first,
     * so it wins when both are set. Example: width 21 with anchor 1 gives 10.
     */
    public static int anchorOffsetX(int anchor, int width) {
        if ((anchor & 1) != 0) return width >> 1;
        if ((anchor & 8) != 0) return width;
        return 0;
    }
    /**
     * Stores optionsData under the record store name "ropt" through MenuOps.saveRecord; readRecord
     * takes a store name and reads a store back.
     */
    public static void saveOptions() {
        MenuOps.saveRecord("ropt", GameScreen.optionsData);
    }

    /**
     * Opens an existing store only, since createIfNecessary is false, and returns the bytes of
     * record 1. The result is null when the store is missing, record 1 is absent, or any step
     * throws, so callers must handle null.
     */
    public static byte[] readRecord(String storeName) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            data = rs.getRecord(1);
        } catch (Exception e) {}
        // Closing has its own try after the read, so a failure there neither loses data already
        // read nor leaves the method.
        try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        return data;
    }
    /**
     * Drops queued keys by zeroing keyQueueLength and clears keyHeld[0..109]; keyHeld must hold at
     * least 110 entries.
     */
    public static void resetFlags() {
        GameScreen.keyQueueLength = 0;
        for (int i = 0; i < 110; i++) GameScreen.keyHeld[i] = false;
    }
    /**
     * Runs one step of the front-end flow and returns true while it should stay on screen. On the
     * splash menu it does the first-entry setup once and asks for a repaint. Otherwise a pending
     * playRequested goes to the current screen and false is returned, and with neither it only
     * asks for a repaint.
     */
    public static boolean advanceState() {
        if (GameScreen.onSplash) {
            if (!GameScreen.confirmOpen && !GameScreen.splashDone) {
                // lastLevelReached starts at -1, so the check below can tell whether loadSavedProgress or
                // resetDefaults left a non-negative value. If not, currentLevel falls back to 0.
                GameScreen.lastLevelReached = -1;
                // Progress fields get defaults before loading; MenuOps.loadSavedProgress or
                // resetDefaults may overwrite them, and any field they leave alone keeps the value
                // set here.
                GameScreen.gameCompleted = 0;
                GameScreen.difficulty = 1;
                GameScreen.secondLevelUnlocked = 0;
                GameScreen.unlockedLevels = 1;
                if (!MenuOps.loadSavedProgress()) {
                    MenuOps.resetDefaults();
                }
                if (GameScreen.lastLevelReached >= 0) {
                    GameScreen.currentLevel = GameScreen.lastLevelReached;
                } else {
                    GameScreen.currentLevel = 0;
                }
                // Feeds the canvas's own keyPressed the key code configTable[0x11] minus 50, so
                // the normal key path runs once before splashDone is set.
                GameScreen.instance.keyPressed(GameScreen.configTable[0x11] - 50);

                // splashDone makes this setup run once per menu entry; later calls only request a
                // repaint.
                GameScreen.splashDone = true;
                // Places the point midway between a top band and a bottom band, each fontHeight +
                // 7 tall. For fontHeight 12: 19 + ((160 - 19 - 19) >> 1) = 19 + 61 = 80, stored in
                // both menuTop and drawnMenuBottom.
                GameScreen.menuTop = GameScreen.drawnMenuBottom = 2 + GameScreen.fontHeight + 5 + ((160 - (GameScreen.fontHeight + 2 + 5) - (2 + GameScreen.fontHeight + 5)) >> 1);
            }
            GameScreen.needsPaint = true;
            return true;
        }
        if (GameScreen.playRequested) {
            // The target screen is the top of menuStack, or 0 while the menu is not set up or
            // menuDepth is below 0; confirmAction, menuHasSoftKeys and handleKey choose it the
            // same way. Event 1 with argument 1 is sent, and false tells the caller the front end
            // is done for this call.
            GameEngine.handleScreenEvent(GameScreen.menuSetupDone && GameScreen.menuDepth >= 0 ? GameScreen.menuStack[GameScreen.menuDepth] : 0, 1, 1);
            return false;
        }
        GameScreen.needsPaint = true;
        return true;
    }

    /**
     * Opens a confirmation for item and returns false when it does. It returns true and changes
     * nothing when a confirmation is already open or the item's state is not 1.
     */
    public static boolean confirmAction(int item) {
        // Items use four-int records from configTable[489]: +1 is the state (only 1 can be
        // selected) and +3 is a message index.
        int state = GameScreen.configTable[489 + (item << 2) + 1];
        if (!GameScreen.confirmOpen && state == 1) {
            GameScreen.confirmOpen = true;
            GameScreen.confirmItem = item;
            GameScreen.savedInputMode = GameScreen.inputMode;

            // messages[2] is the template: its first "%1" is replaced by the item's message, and a
            // template with no "%1" is used as it is. Example: "Drop %1?" with the message "rope"
            // gives "Drop rope?".
            String s = GameScreen.messages[2];
            String replacement = GameScreen.messages[GameScreen.configTable[489 + (item << 2) + 3]];
            int open = s.indexOf("%" + 1);
            if (open != -1) {
                s = s.substring(0, open) + replacement + s.substring(open + ("%" + 1).length(), s.length());
            }
            GameScreen.confirmText = s;
            // The current screen gets event 2 with the item as its argument, after confirmText is
            // ready.
            GameEngine.handleScreenEvent(GameScreen.menuSetupDone && GameScreen.menuDepth >= 0 ? GameScreen.menuStack[GameScreen.menuDepth] : 0, 2, item);
            return false;
        }
        return true;
    }
    // Returns: whether the current menu's entry has its 0x8000 flag set
    public static boolean menuHasSoftKeys() {
        // Two lookups: configTable[0x1d2 + screen] gives an entry index, and bit 0x8000 of
        // configTable[0x163 + index] is the answer.
        int idx = GameScreen.configTable[0x1d2 + (GameScreen.menuSetupDone && GameScreen.menuDepth >= 0 ? GameScreen.menuStack[GameScreen.menuDepth] : 0)];
        if ((GameScreen.configTable[0x163 + idx] & 0x8000) != 0) return true;
        return false;
    }
    // True while the splash-mode menu is up, where soft-key cells rebuild the stack from menu 0.
    public static boolean isOnSplash() {
        return GameScreen.onSplash;
    }

    // Hook GameEngine.findHit runs on each container child before it descends; nothing reads its
    // effect.
    public static void markVisible(int id) {
    }

    /**
     * Makes screenId the new top of the menu stack. The screen being left gets event 1 with
     * argument 0 first, but only when the stack already holds an entry.
     */
    public static void pushScreen(int screenId) {
        if (GameScreen.menuDepth >= 0) {
            GameEngine.handleScreenEvent(GameScreen.menuSetupDone ? GameScreen.menuStack[GameScreen.menuDepth] : 0, 1, 0);
        }
        // The stack depth grows by one on each nonzero push, and screen 0 resets it to the root
        // slot. Callers must keep it within menuStack.
        GameScreen.menuDepth++;
        // Example: depth 2 and screen 7 give depth 3 with menuStack[3] = 7; screen 0 from any
        // depth gives depth 0 with menuStack[0] = 0.
        if (screenId == 0) GameScreen.menuDepth = 0;
        GameScreen.menuStack[GameScreen.menuDepth] = screenId;
        // Focus goes back to row 0 before MenuOps.setupMenu runs for the new top entry.
        GameScreen.focusedRow = 0;
        MenuOps.setupMenu();
    }
    /**
     * Stores a node's rank and reorders only when the rank grew, through propagateUp. A lowered
     * rank leaves the node in place even if later siblings now outrank it, because ordering only
     * ever moves nodes toward the front.
     */
    private static void setRank(int spriteId, int rank) {
        // Update rank in actor
        Sprite actor = GameScreen.screenObjects[ImageEncoder.findSlot(spriteId)];
        boolean grew = rank > actor.rank;
        actor.rank = rank;

        if (grew) {
            // Rank increased: move it forward among its siblings
            propagateUp(spriteId);
        }
    }

    /**
     * Keeps siblings in non-increasing rank order after a node's rank rose. The node moves left
     * past every sibling whose rank is less than or equal to its own, then its parent is placed
     * the same way among its own siblings, up to the root. Each node must be listed in its
     * parent's children.
     */
    public static void propagateUp(int spriteId) {
        while (true) {
            Sprite actor = GameScreen.screenObjects[ImageEncoder.findSlot(spriteId)];
            if (actor.parent == -1) break;

            Sprite parent = GameScreen.screenObjects[ImageEncoder.findSlot(actor.parent)];

            // Find our position in parent's children array
            int pos = -1;
            // Linear search by id; pos becomes the node's current index.
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == actor.id) { pos = i; break; }
            }

            // Move left until the left neighbour has a higher rank
            int newPos = -1;
            // Example: ranks [5, 2, 2, 3] with the node at index 3 stop at index 1, since only
            // rank 5 is higher, and the shift below gives [5, 3, 2, 2]. Index 0 always qualifies,
            // so newPos ends at 0 or above.
            for (int i = pos; i >= 0; i--) {
                if (i == 0 || GameScreen.screenObjects[ImageEncoder.findSlot(parent.children[i - 1])].rank > actor.rank) {
                    newPos = i;
                    break;
                }
            }
            // Moves each passed sibling one place right, over the node's old position, before the
            // node is written at newPos.
            for (int i = pos; i > newPos; i--) {
                parent.children[i] = parent.children[i - 1];
            }
            parent.children[newPos] = actor.id;

            // Ancestors are placed by their own unchanged rank, so an ancestor already in order
            // stays where it is.
            spriteId = actor.parent;
        }
    }
    // Allocates the transform block with its default values on first use
    public static void initDefaults(Sprite sprite) {
        if (sprite.props == null) {
            // Indices not assigned below (24 to 27, 30, 31 and 34 to 36) keep the 0 that new int[]
            // gives. An existing block is never touched, so these defaults apply only on a node's
            // first call.
            sprite.props = new int[37];
            sprite.props[0] = sprite.props[1] = 0;
            sprite.props[2] = sprite.props[3] = 0;
            sprite.props[4] = sprite.props[5] = 0;
            sprite.props[6] = sprite.props[7] = 0;
            sprite.props[9] = sprite.props[11] = Integer.MIN_VALUE;
            sprite.props[8] = sprite.props[10] = Integer.MAX_VALUE;
            sprite.props[29] = sprite.props[28] = Integer.MIN_VALUE;
            sprite.props[12] = sprite.props[13] = 1024;
            sprite.props[32] = sprite.props[33] = 0;
            sprite.props[14] = sprite.props[15] = 256;
            sprite.props[16] = sprite.props[17] = 256;
            sprite.props[18] = 256;
            sprite.props[19] = sprite.props[20] = 1024;
            sprite.props[21] = 0;
            sprite.props[22] = sprite.props[23] = 256;
        }
    }
    /**
     * Id -1 stands for no node and gives width 0; any other id must resolve through
     * ImageEncoder.findSlot.
     */
    public static int getWidth(int spriteId) {
        if (spriteId == -1) return 0;
        Sprite actor = GameScreen.screenObjects[ImageEncoder.findSlot(spriteId)];
        return actor.width;
    }
    /**
     * Walks from the node up to the root, adding each node's x and, for each node with a parent,
     * the value GameEngine.updateValue returns for the node's id and MenuOps.interpolatedX of that
     * parent. Example with zero adjustments: x 5 under a parent at x 20 under a root at x 0, with
     * value 3, gives 28. Id -1 returns value unchanged.
     */
    public static int sumChain(int spriteId, int value) {
        int id = spriteId;
        while (id != -1) {
            Sprite actor = GameScreen.screenObjects[ImageEncoder.findSlot(id)];

            // Adjustment supplied by the parent node
            int parentOffset = 0;
            if (actor.parent != -1) {
                parentOffset = GameEngine.updateValue(actor.id, MenuOps.interpolatedX(actor.parent));
            }

            // Accumulate: own offset + parent adjustment, then advance to parent
            value += actor.x + parentOffset;
            id = actor.parent;
        }
        return value;
    }
    /**
     * Records the preferred selection on every call, but moves the selection to it at once only in
     * selectionMode 1.
     */
    public static void setPreferredSelection(int spriteId) {
        GameScreen.preferredSelection = spriteId;

        // The selection is taken over when the preference is not -1 and either nothing is selected
        // or the selected node lacks flag 0x80; a selected node carrying 0x80 keeps it.
        if (GameScreen.selectionMode == 1 && (GameScreen.preferredSelection != -1) && ((GameScreen.selectedId == -1) || ((GameScreen.screenObjects[ImageEncoder.findSlot(GameScreen.selectedId)].flags & 0x80) == 0))) {
            GameEngine.setSelected(GameScreen.preferredSelection);
        }
    }

    /**
     * Shifts a node by (dx, dy) without touching its children; since sumChain adds every
     * ancestor's x, each descendant's summed x moves by the same dx.
     */
    public static void offsetNode(int spriteId, int dx, int dy) {
        Sprite actor = GameScreen.screenObjects[ImageEncoder.findSlot(spriteId)];
        actor.x += dx;
        actor.y += dy;
    }

    // Computes the bounding box of the node's children
    public static void computeChildBounds(int spriteId) {
        // With no children the four bounds fields keep these start values, leaving boundsMinX
        // above boundsMaxX. Example: children at (0, 0) sized 10×5 and at (20, 3) sized 4×4 give a
        // minimum of (0, 0) and a maximum of (24, 7).
        GameScreen.boundsMinX = Integer.MAX_VALUE;
        GameScreen.boundsMinY = Integer.MAX_VALUE;
        GameScreen.boundsMaxX = Integer.MIN_VALUE;
        GameScreen.boundsMaxY = Integer.MIN_VALUE;
        Sprite node = GameScreen.screenObjects[ImageEncoder.findSlot(spriteId)];
        for (int i = 0; i < node.childCount; i++) {
            // Child x and y are taken as stored, without sumChain, so no parent offsets are added.
            Sprite child = GameScreen.screenObjects[ImageEncoder.findSlot(node.children[i])];
            if (GameScreen.boundsMinX > child.x) {
                GameScreen.boundsMinX = child.x;
            }
            if (GameScreen.boundsMinY > child.y) {
                GameScreen.boundsMinY = child.y;
            }
            if (GameScreen.boundsMaxX < child.x + child.width) {
                GameScreen.boundsMaxX = child.x + child.width;
            }
            if (GameScreen.boundsMaxY < child.y + child.height) {
                GameScreen.boundsMaxY = child.y + child.height;
            }
        }
    }

    public static void drawRoot() {
        // Draws the tree starting from screenObjects[0] itself, without an id lookup through
        // ImageEncoder.findSlot.
        SpriteOps.renderNode(GameScreen.screenObjects[0]);
    }

    /**
     * Handles one key press or release for the UI tree. The selected node first gets event 1 for a
     * press or 2 for a release. For a press that starts in selection mode 1, every key binding
     * matching the key then fires in table order, or, if none matched, direction keys move the
     * selection. The result code and the old selection's flag 0x400 then decide the return value.
     */
    public static boolean dispatchKey(int key, boolean pressed) {
        int previousSelection = GameScreen.selectedId;
        // Captured before enableSelection(1), so the branch below depends on the state before this call.
        // Action 0 reads selectionMode after the change.
        int previousMode = GameScreen.selectionMode;
        MenuOps.enableSelection(1);

        // eventArgs[0] passes the key to whatever handles the event sent next.
        GameScreen.eventArgs[0] = key;
        SpriteOps.sendEvent(GameScreen.selectedId, pressed ? 1 : 2);

        int result = 0;

        // Each pass i applies the action of the i-th matching effect in table order, then the next
        // pass looks for the one after it. With n matches this runs n + 1 passes over keyBindingCount
        // entries, and every action fires once.
        if (previousMode == 1 && pressed) {
            // Walk the effects bound to key, handling one more match per pass
            int i = 0;
            int boundTarget = -1;
            int found = 0;
            do {
                boundTarget = -1;
                int matchIndex = 0;
                for (int j = 0; j < GameScreen.keyBindingCount; j++) {
                    // A binding counts when its key value matches, its target is still valid and
                    // currentTime is past its queuedTime.
                    if (GameEngine.containsValue(key, GameScreen.keyBindings[j].keyCode)
                            && SpriteOps.isValid(GameScreen.keyBindings[j].targetId)
                            && GameScreen.currentTime > GameScreen.keyBindings[j].queuedTime) {
                        if (matchIndex == i) {
                            boundTarget = GameScreen.keyBindings[j].targetId;
                            int action = GameScreen.keyBindings[j].action;
                            int target = boundTarget;

                            // A target on the high layer runs no action, yet boundTarget was
                            // already set and the match is still counted, so it still decides
                            // result and keeps the loop going.
                            if (!MenuOps.isHighLayer(target)) {
                                switch (action) {
                                    case 1: {
                                        int w = getWidth(target);
                                        // Event 64 gets the target's centre in eventArgs[2] and
                                        // [3]: a 30×11 node gives 15 and 5.
                                        GameScreen.eventArgs[2] = w >> 1;
                                        int h = GameEngine.getHeight(target);
                                        GameScreen.eventArgs[3] = h >> 1;
                                        SpriteOps.sendEvent(target, 64);
                                    }
                                    break;
                                    case 0: {
                                        // Reads selectionMode at this point, after
                                        // enableSelection(1) and the event above.
                                        if (GameScreen.selectionMode == 1) {
                                            GameEngine.setSelected(target);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        matchIndex++;
                    }
                }

                // result is rewritten on each pass that found a match, so the last matching
                // binding decides it: 2 if that target is still valid and lacks flag 0x400,
                // otherwise 3. The first pass with no i-th match leaves result alone and ends the
                // loop.
                if (boundTarget != -1) {
                    found = 1;
                    if (SpriteOps.isValid(boundTarget)
                            && (GameScreen.screenObjects[ImageEncoder.findSlot(boundTarget)].flags & 0x400) == 0) {
                        result = 2;
                    } else {
                        result = 3;
                    }
                }
                i++;
            } while (boundTarget != -1);

            if (found == 0) {
                // Nothing matched: move the pointer by direction keys
                boolean moved = false;
                int oldTarget = GameScreen.selectedId;

                // Four direction values move the selection by (0, 1), (0, -1), (-1, 0) or (1, 0);
                // the fifth value only sends event 64 to the selection and leaves moved false, so
                // result stays 0.
                if (GameEngine.containsValue(key, 131074)) { GameEngine.moveSelection(0, 1); moved = true; }
                else if (GameEngine.containsValue(key, 131072)) { GameEngine.moveSelection(0, -1); moved = true; }
                else if (GameEngine.containsValue(key, 131076)) { GameEngine.moveSelection(-1, 0); moved = true; }
                else if (GameEngine.containsValue(key, 131078)) { GameEngine.moveSelection(1, 0); moved = true; }
                else if (GameEngine.containsValue(key, 196616)) { SpriteOps.sendEvent(GameScreen.selectedId, 64); }

                // When the selection really changed, result is 3 if both the old and the new node
                // carry flag 0x400, otherwise 1; an unchanged selection leaves result at 0.
                if (moved && oldTarget != GameScreen.selectedId) {
                    boolean oldHas = (GameScreen.screenObjects[ImageEncoder.findSlot(oldTarget)].flags & 0x400) != 0;
                    boolean newHas = (GameScreen.screenObjects[ImageEncoder.findSlot(GameScreen.selectedId)].flags & 0x400) != 0;
                    result = (oldHas && newHas) ? 3 : 1;
                }
            }
        }

        boolean oldInBounds = false;

        // Tests the selection as it was before this call, captured before enableSelection and the
        // events could change it.
        if (previousSelection != -1 && SpriteOps.isValid(previousSelection)) {
            oldInBounds = (GameScreen.screenObjects[ImageEncoder.findSlot(previousSelection)].flags & 0x400) != 0;
        }

        // Expired entries are removed only after all the actions and checks above have used them.
        SpriteOps.removeExpired();

        // True when result is 1, or when result is not 3 and the old selection lacked flag 0x400.
        // Result 2 with such an old selection gives true, result 3 always gives false, and result
        // 0 with an old selection carrying 0x400 gives false.
        return result != 3 && !oldInBounds || result == 1;
    }

    /**
     * Adds to the pending scroll and zeroes scrollVelocity, so only the accumulated delta remains.
     */
    public static void scrollBy(int amount) {
        GameScreen.scrollDelta += amount;
        GameScreen.scrollVelocity = 0;
    }

    /**
     * Draws the laid-out text in textRuns at (originX, originY), scrolled by scrollY, inside a
     * clip band under the text box. Negative entries switch font or colour. Every other entry
     * starts a six-int record: text offset into dialogText, length, x offset, top y, one entry not
     * read here, and line height. The clip and colour in force before the call are put back at the
     * end.
     */
    public static void drawTextRuns(int baseFont, int originX, int originY, int scrollY) {
        // Nothing is drawn until textReady is set.
        if (!GameScreen.textReady) return;

        Graphics g = GameScreen.currentGraphics;
        int savedColor = g.getColor();

        int font = baseFont;
        int clipX = GameScreen.clipX;
        int clipY = GameScreen.clipY;
        int clipW = GameScreen.clipWidth;
        int clipH = GameScreen.clipHeight;

        // List-specific clip
        int top = originY - 1;
        // Shift binds looser than minus, so the pads subtract (padBottom - padTop) << 1. Example:
        // textBoxHeight 60, pads 8 and 3 → bottom = top + 60 - 10 + 2 = top + 52.
        int bottom = top + GameScreen.textBoxHeight - (GameScreen.textOriginY - GameScreen.textBoxY << 1) + 2;

        // Intersect list clip with screen clip
        int cx1 = Math.max(clipX, 0);
        // The band spans 0..128 across and top..bottom down, each cut to the current clip.
        int cy1 = Math.max(clipY, top);
        int cx2 = Math.min(clipX + clipW, 128);
        int cy2 = Math.min(clipY + clipH, bottom);
        SpriteOps.setClip(cx1, cy1, cx2 - cx1, cy2 - cy1);

        // Determine visible line range
        int bottomLimit = (GameScreen.textCursor >= 0) ? GameScreen.lineTops[GameScreen.textCursor] : GameScreen.pageHeight + 1;
        // Example: textHeight 200 and pageHeight 120 give 80, so scrollY 95 is drawn as 80.
        int maxScroll = GameScreen.textHeight - GameScreen.pageHeight;
        // scrollY is capped at maxScroll only when maxScroll is positive.
        int scroll = (maxScroll > 0 && scrollY > maxScroll) ? maxScroll : scrollY;

        int pos = 0;
        op:
        for (pos = 0; pos < GameScreen.textRunEnd; ) {
            int lineEntry = GameScreen.textRuns[pos];

            // Negative entries are one-slot commands with cmd = -entry - 1. For example, -1 gives
            // cmd 0 (base font) and -0x4000 gives cmd 0x3FFF (colour index 0, the saved colour).
            if (lineEntry < 0) {
                // Command / font change
                int cmd = -lineEntry - 1;
                if (cmd < 0x3FFF) {
                    // Command 0 goes back to baseFont; commands 1 to 0x3FFE take their font from
                    // GameEngine.getTagFont.
                    font = (cmd == 0) ? baseFont : GameEngine.getTagFont(cmd);
                } else {
                    int colorIdx = cmd - 0x3FFF;
                    int newColor;
                    // Colour index 0 restores the colour found on entry, 3 and 4 share one colour,
                    // and every index without a case, 1 and 2 included, uses 0xffffffff.
                    switch (colorIdx) {
                        case 0:
                            newColor = savedColor;
                            break;
                        case 3:
                        case 4:
                            newColor = 0xffffe400;
                            break;
                        case 5:
                            newColor = 0xff585858;
                            break;
                        default:
                            newColor = 0xffffffff;
                            break;
                    }
                    g.setColor(newColor);
                }
                pos++;
                continue op;
            } else {
                // lineY is the record's top, relative to the visible area after scrolling.
                int lineY = GameScreen.textRuns[pos + 3] - scroll;
                // Records must be in increasing y: the loop stops at the first record past
                // bottomLimit or below the visible range.
                if (lineY >= bottomLimit) break op;
                // A record is drawn if any part of it lies in 0..pageHeight: lineY must be greater
                // than minus its height. Example: height 12 is drawn at lineY -11 but not at -12.
                if (lineY > -GameScreen.textRuns[pos + 5] && lineY <= GameScreen.pageHeight) {
                    // The text offset passes through a short cast, so it must stay within
                    // 0..32767.
                    short textPtr = (short) lineEntry;
                    int textLength = GameScreen.textRuns[pos + 1];
                    int x = originX + GameScreen.textRuns[pos + 2];
                    int y = originY + lineY;
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the text's top-left
                    // corner.
                    SpriteOps.drawText(font, GameScreen.dialogText.substring(textPtr, textPtr + textLength), x, y, 20);
                } else if (lineY >= 0) {
                    // A skipped record above the top, with negative lineY, moves on to the next
                    // one; a skipped record below pageHeight ends the walk.
                    break op;
                }
                pos += 6;
            }
        }

        // Every exit from the loop, each break included, reaches these lines, so the caller gets
        // back its clip and colour.
        SpriteOps.setClip(clipX, clipY, clipW, clipH);
        g.setColor(savedColor);
    }
    /**
     * Moves the top line one step, forward for direction 2 and back for direction 4, and passes
     * 250 and the distance to ImageEncoder.startScroll. At lastTopLine or 0 it returns false
     * without scrolling. scrollPosition carries 10 fractional bits over lineTops values; any other
     * direction just aims again at the current top line.
     */
    public static boolean scrollOneLine(int direction) {
        // Applies only when moving back while scrollPosition sits between stops and no scroll is
        // running.
        if (direction == 4 && (GameScreen.scrollPosition & 0x3FF) != 0 && !SpriteOps.isScrolling()) {
            // Both timer calls pass the target position minus scrollPosition. Here the index is
            // unchanged, so an in-between position settles back onto the current stop. Example:
            // scrollPosition (5 << 10) + 300 at stop 5 gives -300.
            ImageEncoder.startScroll(250, -(GameScreen.scrollPosition - (GameScreen.lineTops[GameScreen.topLine] << 10)));
            return true;
        }

        if (direction == 2) {
            GameScreen.topLine++;
            // Going past the end clamps topLine and returns false, so no scroll starts and the
            // caller learns the list is at its end.
            if (GameScreen.topLine > GameScreen.lastTopLine) {
                GameScreen.topLine = GameScreen.lastTopLine;
                return false;
            }
        }

        if (direction == 4) {
            GameScreen.topLine--;
            if (GameScreen.topLine < 0) {
                GameScreen.topLine = 0;
                return false;
            }
        }

        // Example: topLine 3 with lineTops[3] = 36 and scrollPosition 30 << 10 passes (36 - 30) <<
        // 10 = 6144.
        ImageEncoder.startScroll(250, (GameScreen.lineTops[GameScreen.topLine] << 10) - GameScreen.scrollPosition);
        return true;
    }
    /**
     * Reads sprite table 0 from the resource "k0" into compositeSprites[0] on first use; later
     * calls return at once until releaseLevel nulls that entry.
     */
    public static void loadCompositeSprites(int level, int slice) {
        try {
            if (GameScreen.compositeSprites == null) GameScreen.compositeSprites = new short[1][];
            if (GameScreen.compositeSprites[0] != null) return;

            // The array is stored before reading, so an exception partway through leaves a partly
            // filled table that later calls keep.
            GameScreen.compositeSprites[0] = new short[13407];
            GameEngine.openResource("k" + 0, 0L);
            for (int i = 0; i < 13406; i++) {
                GameScreen.compositeSprites[0][i] = GameScreen.resourceStream.readShort();
            }
            SpriteOps.closeStream();
        } catch (Exception e) {}
    }

    public static void drawAnimFrame(int spriteIdx, int prevFrame, int nextFrame, int phase, int screenX, int screenY, int depth, int mirrorAxis) {
        // Phases below 32768 use prevFrame. Passing anchor 1024 makes drawSprite take its offsets from
        // the sprite header.
        int frame = phase < 32768 ? prevFrame : nextFrame;
        drawSprite(spriteIdx, frame, screenX, screenY, 1024, mirrorAxis);
    }

    /**
     * Draws one frame of a packed sprite from compositeSprites; frameOffset picks the per-frame value
     * for animated arguments, and mirrorAxis 4 flips it horizontally. An anchor other than 1024 takes
     * the anchor offsets from MenuOps instead of from the sprite header.
     */
    public static void drawSprite(int spriteIdx, int frameOffset, int screenX, int screenY, int anchor, int mirrorAxis) {
        // Sprite data: table index = spriteIdx >>> 15, header offset at (spriteIdx & 0x7FFF) + 1
        short[] sprites = GameScreen.compositeSprites[spriteIdx >>> 15];
        // Each sprite's header holds the frame count, then origin x, origin y, width and height; a
        // command list follows and ends at a 0 command.
        int off = sprites[(spriteIdx & 0x7FFF) + 1];

        short frameCount = sprites[off++];
        int left, top;
        if (anchor != 1024) {
            left = screenX - anchorOffsetX(anchor, MenuOps.getCompositeWidth(spriteIdx));
            // 4 plus the header offset lands on the height, the fourth entry after the frame
            // count.
            top = screenY - MenuOps.anchorOffsetY(anchor, sprites[4 + sprites[(spriteIdx & 0x7FFF) + 1]]);
        } else {
            // Mirrored drawing measures the origin from the right edge. Example: width 40 and
            // origin x 10 give left = screenX - 10 normally and screenX - 30 mirrored.
            left = screenX - (mirrorAxis != 4 ? sprites[off] : sprites[off + 2] - sprites[off]);
            top = screenY - sprites[off + 1];
        }
        // A sprite wholly outside the 128 by 160 area, judged by the header's width and height,
        // draws nothing.
        if (left >= 128 || top >= 160 || left + sprites[off + 2] <= 0 || top + sprites[off + 3] <= 0) return;

        off += 4;
        short cmd;
        while ((cmd = sprites[off++]) != 0) {
            // The low byte of cmd is the argument count. With more than one frame, a bit mask
            // follows; bit i set means argument i stores frameCount values, one per frame.
            short mask = frameCount > 1 ? sprites[off++] : (short) 0;
            int argCount = cmd & 0xff;
            int bits = mask;
            for (int i = 0; i < argCount; i++) {
                if ((bits & 1) == 0) {
                    // Each argument goes to both spriteArgs[i] and spriteArgs[256 + i]; the remapping
                    // below edits only the copy at 256 + i, so spriteArgs[2] keeps the raw value.
                    GameScreen.spriteArgs[256 + i] = GameScreen.spriteArgs[i] = sprites[off++];
                } else {
                    // Example: frameCount 3, mask 0b10 and frameOffset 2: argument 0 takes its
                    // single stored value, argument 1 takes the third of its three values, and off
                    // moves past all three.
                    GameScreen.spriteArgs[256 + i] = GameScreen.spriteArgs[i] = sprites[off + frameOffset];
                    off += frameCount;
                }
                bits >>= 1;
            }
            // Commands with bit 0x4000 have their arguments read and nothing drawn, which keeps
            // off aligned for the next command.
            if ((cmd & 0x4000) == 16384) continue;
            // Bit 0x8000 marks commands whose image may be remapped; the opcode is cmd & 0x3fff,
            // and only opcodes whose high byte is 0 draw below.
            int op = (cmd & 0x8000) == 32768 ? 1 : 0;
            int opc = cmd & 0x3fff;
            if (op != 0 && opc >> 8 == 0) {
                int[] args = GameScreen.spriteArgs;
                // args[258] packs an image kind above a 3-bit transform code in the low bits; each
                // remap rewrites it and keeps the code.
                int packed = args[258];
                int kind = packed >> 3;
                int rotation = packed & 7;
                if (kind >= 55 && kind <= 59 || kind == 0) {
                    GameScreen.anchorX = args[0];
                    GameScreen.anchorY = args[1];
                }
                // Each range test sees the kind as already shifted by the tests before it.
                // Example: chestX 1 turns kind 50 into 85, which the chestY and doorY ranges then
                // miss, while chestX 2 turns kind 45 into 115, which the exitOpen test below then
                // hides.
                if (GameScreen.chestX != 0 && kind >= 45 && kind <= 79) {
                    kind += 35 * GameScreen.chestX;
                    args[258] = kind << 3 | rotation;
                }
                if (GameScreen.chestY != 0 && kind >= 1 && kind <= 9) {
                    kind += 9 * GameScreen.chestY;
                    args[258] = kind << 3 | rotation;
                }
                if (GameScreen.doorY != 0 && kind >= 37 && kind <= 40) {
                    kind += 4 * GameScreen.doorY;
                    args[258] = kind << 3 | rotation;
                }
                if (GameScreen.exitOpen && kind >= 115 && kind < 146) {
                    // -1 marks the command as not drawn; both switches below test for it.
                    args[258] = -1;
                }
            }
            int px = GameScreen.spriteArgs[0];
            int py = GameScreen.spriteArgs[1];
            // Mirroring reflects image commands about the sprite origin and flips their transform
            // code, and then every command's x moves right by the composite width.
            if (mirrorAxis == 4) {
                switch (opc >> 8) {
                    case 0:
                        if (GameScreen.spriteArgs[258] == -1) continue;
                        int width = SpriteOps.getSpriteWidth(GameScreen.spriteArgs[258] >> 3);
                        // 202 has bits 1, 3, 6 and 7 set, so for those rotation codes the mirrored
                        // width comes from getSpriteHeight instead of getSpriteWidth.
                        if ((1 << (GameScreen.spriteArgs[258] & 7) & 202) != 0)
                            width = getSpriteHeight(GameScreen.spriteArgs[258] >> 3);
                        // Reflects x about the origin; an odd width (width & 1) moves it one further
                        // left.
                        px = -px - (width & 1);
                        // The new transform code is the old one XOR 7 when (code - 1) & 2 is 0,
                        // else XOR 4. Traced: 0 becomes 4, 1 becomes 6, 2 becomes 5 and 3 becomes
                        // 7.
                        GameScreen.spriteArgs[258] ^= ((GameScreen.spriteArgs[258] - 1 & 2) == 0 ? 7 : 4);
                        break;
                    default:
                        break;
                }
                px += MenuOps.getCompositeWidth(spriteIdx);
            }
            // Argument positions are relative to the left and top worked out before the loop.
            px += left;
            py += top;
            switch (opc >> 8) {
                default:
                    break;
                case 0:
                    if (GameScreen.spriteArgs[258] == -1) break;
                    MenuOps.drawSprite(GameScreen.spriteArgs[258] >> 3, px, py, 3, GameScreen.spriteArgs[258] & 7);
                    break;
            }
        }
    }
    /**
     * Integer.MIN_VALUE has no positive counterpart in int and comes back unchanged.
     */
    public static int abs(int a) {
        return (a < 0 ? -a : a);
    }
    /**
     * Animates the hint box's x each update while hintOpen is set. State 1 slides it from 128
     * toward hintBoxTargetX, 2 holds it there, 3 slides it out past the target until
     * MenuOps.closeHint runs, and 0 does nothing.
     */
    public static void updateHintSlide(int delta) {
        if (!GameScreen.hintOpen) return;

        switch (GameScreen.hintState) {
            case 0: return;

            case 1:
                // Progress rises by 240 per delta unit from 0 to 65536, for example by 24000 at
                // delta 100, so about three such updates finish the slide.
                GameScreen.hintSlideProgress += delta * 240;
                if (GameScreen.hintSlideProgress >= 65536) {
                    GameScreen.hintSlideProgress = 65536;
                    // Clamped at 65536 before x is computed, so the last frame of the slide reads
                    // the table entry for the end of the slide.
                    GameScreen.hintState = 2;
                }
                // hintSlideProgress << 7 >> 16 maps progress 0..65536 onto table index 0..128; 32768
                // gives 64. A table value of 4096 yields exactly hintBoxTargetX, and 0 yields 128.
                GameScreen.hintBoxX = GameScreen.hintBoxTargetX + ((4096 - GameScreen.sinWave[GameScreen.hintSlideProgress << 7 >> 16 & 0x1ff]) * (128 - GameScreen.hintBoxTargetX) >> 12);
                break;

            case 2:
                GameScreen.hintBoxX = GameScreen.hintBoxTargetX;
                break;

            case 3:
                GameScreen.hintSlideProgress -= delta * 240;
                // Reaching zero hands over to closeHint and leaves hintBoxX as it was.
                if (GameScreen.hintSlideProgress <= 0) {
                    MenuOps.closeHint();
                    return;
                }
                // Mirrors case 1 on the other side of hintBoxTargetX. Example: target 20 and a
                // table value of 2048 give 20 + 54 = 74 while sliding in and 20 - 54 = -34 while
                // sliding out.
                GameScreen.hintBoxX = GameScreen.hintBoxTargetX - ((4096 - GameScreen.sinWave[GameScreen.hintSlideProgress << 7 >> 16 & 0x1ff])
                        * (128 - GameScreen.hintBoxTargetX) >> 12);
                break;
        }
    }

    /**
     * Only a change of activeCellId reaches setPreferredSelection, so passing the same id again
     * cannot move the selection.
     */
    public static void setActiveCell(int val) {
        if (val != GameScreen.activeCellId) {
            GameScreen.activeCellId = val;
            setPreferredSelection(val);
        }
    }
    /**
     * Builds a modal message box in the menu panel: a framed object, the message wrapped between
     * messages[27] and messages[28], two arrow buttons at its top and bottom edges, and both soft
     * keys.
     */
    public static void showDialog(int panelTop, String message) {
        ImageEncoder.initPanel(panelTop, true, true, -1);

        int panelOffset = GameScreen.menuPanelTop;
        int panelWidth = GameScreen.menuPanelWidth;
        // topInPanel is in panel coordinates; adding panelOffset back gives a screen y.
        int topInPanel = 2 + GameScreen.fontHeight + 5 + 2 - panelOffset;
        // menuBottom is 160 - fontHeight - 11: 137 for fontHeight 12.
        GameScreen.menuBottom = 160 - (GameScreen.fontHeight + 4 + 2 + 5);
        // menuPanelTop cancels out, so dialogTop is fontHeight + 7: 19 for fontHeight 12.
        // dialogHeight is then 137 - 19 + 2 = 120.
        int dialogTop = topInPanel + panelOffset - 2;
        int dialogWidth = panelWidth - 16;
        int dialogHeight = GameScreen.menuBottom - dialogTop + 2;

        // Object kind 14 at x 10 inside menuPanel, with the y turned back into panel coordinates.
        int modal = ImageEncoder.createObject(14, GameScreen.menuPanel, 10, dialogTop - panelOffset, dialogWidth, dialogHeight, true);
        GameEngine.setFlags(modal, 128, false);
        ImageEncoder.layoutWrapped(0, GameScreen.messages[27] + message + GameScreen.messages[28], 10, dialogTop, dialogWidth, dialogHeight, 0, 0, 0, true);
        GameEngine.setInputMode(-1, true);

        // Create the two entries inside the dialog
        GameScreen.scrollArrowKinds[0] = 0;
        GameScreen.scrollArrowKinds[1] = 1;
        GameScreen.scrollArrowYs[0] = dialogTop - panelOffset;
        // The two entries sit at the dialog's top edge and 7 pixels up from its bottom edge,
        // relative to the panel.
        GameScreen.scrollArrowYs[1] = dialogTop + dialogHeight - panelOffset - 7;
        addScrollArrows(true, 122, GameScreen.scrollArrowYs, null, GameScreen.scrollArrowKinds);
        // The right label is stored in rightSoftKeyLabel before setSoftKeys builds the keys.
        GameScreen.rightSoftKeyLabel = MenuOps.getRightSoftKeyLabel();

        // Update soft keys
        setSoftKeys(GameEngine.getLeftSoftKeyLabel(), GameScreen.rightSoftKeyLabel);
    }
    /**
     * Builds the left and right soft-key labels along the bottom edge; a negative label index
     * skips that key. Both are fontHeight + 4 tall with their last row at 159: fontHeight 12 gives
     * y 143 and height 16. Each width is the text width plus 4.
     */
    public static void setSoftKeys(int leftLabel, int rightLabel) {
        // Create left soft key
        int leftWidth;
        if (leftLabel >= 0) {
            String leftText = GameScreen.messages[leftLabel];
            leftWidth = GameEngine.measureText(0, leftText) + 4;
            // Kinds 2 and 3 are used while a confirmation is open, 4 and 5 otherwise; the left key
            // sits at x 1.
            int btn = SpriteOps.createLabel(GameScreen.confirmOpen ? 2 : 4, 0, leftText, 1,
                    (160 - (GameScreen.fontHeight + 4)) - 1, leftWidth, GameScreen.fontHeight + 4);
            ImageEncoder.setParam(btn, 2, 7);
            if (GameScreen.confirmOpen) {
                // Only during a confirmation does the left key get a binding, with key value
                // 196616 and action 1.
                SpriteOps.addKeyBinding(btn, 196616, 1);
            }
            // No sibling's rank can exceed Integer.MAX_VALUE, so whenever setRank moves the key it
            // goes to index 0 of its parent's children.
            setRank(btn, Integer.MAX_VALUE);
            GameEngine.setFlags(btn, 128, false);
            GameScreen.leftSoftKey = btn;
        }

        // Create right soft key
        if (rightLabel >= 0) {
            String rightText = GameScreen.messages[rightLabel];
            int rightWidth = GameEngine.measureText(0, rightText) + 4;
            // Right-aligned at x = 127 - width: a text width of 30 gives width 34 and x 93.
            int btn = SpriteOps.createLabel(GameScreen.confirmOpen ? 3 : 5, 0, rightText,
                    127 - rightWidth, (160 - (GameScreen.fontHeight + 4)) - 1, rightWidth, GameScreen.fontHeight + 4);
            ImageEncoder.setParam(btn, 2, 7);
            setRank(btn, Integer.MAX_VALUE);
            GameEngine.setFlags(btn, 128, false);
            // The right key always gets a binding, with key value 43 and action 1.
            SpriteOps.addKeyBinding(btn, 43, 1);
            GameScreen.rightSoftKey = btn;
        }
    }

    /**
     * Creates two 6×5 buttons of kind 13 at x 122 in menuPanel, at ys[1] and then ys[0], each with
     * params 3 and 4 taken from GameEngine.getScrollArrowParam for its entry in arrowIds. Rank 2
     * moves a button forward among its siblings only if 2 is above the rank it was created with.
     */
    public static void addScrollArrows(boolean enabled, int x, int[] ys, int[] unused1, int[] arrowIds) {
        int i = 2;
        // Creates entry 1, then entry 0; ys and arrowIds need at least two elements.
        while (--i >= 0) {
            int btn = ImageEncoder.createObject(
                    13,
                    GameScreen.menuPanel,
                    122,
                    ys[i],
                    6,
                    5,
                    true);

            int arrowId = arrowIds[i];
            int imgUp = GameEngine.getScrollArrowParam(arrowId, true);
            ImageEncoder.setParam(btn, 3, imgUp);
            int imgDown = GameEngine.getScrollArrowParam(arrowId, false);
            ImageEncoder.setParam(btn, 4, imgDown);
            setRank(btn, 2);
            GameEngine.setFlags(btn, 128, false);
        }
    }

    /**
     * Passes the key along with the current screen id, chosen as in advanceState.
     */
    public static void handleKey(int key) {
        GameEngine.handleSoftKey(key, (GameScreen.menuSetupDone && GameScreen.menuDepth >= 0) ? GameScreen.menuStack[GameScreen.menuDepth] : 0);
    }
    /**
     * Scores how closely the direction from slot from to slot to matches heading. The offset,
     * shifted down by 4, is divided by its approximate length shifted down by 8, so each component
     * becomes 65536 times its share of that length. dx then pairs with sinWave[heading + 128] and
     * dy with sinWave[heading], and the sum is shifted down by 12. An offset whose shifted length
     * is 0 returns -1.
     */
    public static int headingCosine(short from, int heading, short to) {
        int dx = (GameScreen.posX[to] - GameScreen.posX[from]) >> 4;
        int dy = (GameScreen.posY[to] - GameScreen.posY[from]) >> 4;
        int dist = GameEngine.approxDistance(dx, dy) >> 8;
        if (dist > 0) {
            dx = (dx << 8) / dist;
            dy = (dy << 8) / dist;
            return (dx * GameScreen.sinWave[heading + 128 & 0x1ff] + dy * GameScreen.sinWave[heading & 0x1ff]) >> 12;
        } else {
            return -1;
        }
    }
    /**
     * Reads the level map from resourceStream, which must already be positioned at it: width and
     * height as shorts, an unsigned byte count of tile attribute shorts, one short read and
     * dropped, then run-length coded cells. mapReady and a 13 by 16 view are set and true is
     * returned even when reading throws partway.
     */
    public static boolean loadMap() {
        try {
            GameScreen.mapWidth = GameScreen.resourceStream.readShort();
            GameScreen.mapHeight = GameScreen.resourceStream.readShort();
            // The table holds mapWidth × mapHeight bytes, and releaseLevel frees it only while
            // mapReady is set.
            GameScreen.tileMap = new byte[GameScreen.mapCellCount = GameScreen.mapWidth * GameScreen.mapHeight];
            short count;
            GameScreen.tileAttributes = new short[count = (short) (GameScreen.resourceStream.readByte() & 0xff)];
            for (int i = 0; i < count; i++)
                GameScreen.tileAttributes[i] = GameScreen.resourceStream.readShort();
            GameScreen.resourceStream.readShort();
            int cell = 0, value;
            while (cell < GameScreen.mapCellCount) {
                // 254 introduces a run: length byte followed by value byte
                if ((value = GameScreen.resourceStream.readByte() & 0xff) == 254) {
                    // Example: bytes 7, 254, 3, 9 fill four cells with 7, 9, 9, 9. A run of 0
                    // writes nothing, and runs must end within mapCellCount cells.
                    int run = GameScreen.resourceStream.readByte() & 0xff;
                    value = GameScreen.resourceStream.readByte() & 0xff;
                    for (int l = 0; l < run; l++)
                        GameScreen.tileMap[cell++] = (byte) value;
                } else {
                    GameScreen.tileMap[cell++] = (byte) value;
                }
            }
        } catch (Exception e) {
        }
        GameScreen.mapReady = true;
        GameScreen.visibleCols = 13;
        GameScreen.visibleRows = 16;
        return true;
    }

    /**
     * Frees the position slot held in entry 3 of the 10-int projectile record at base, then marks
     * the record free.
     */
    public static void removeProjectile(int base) {
        GameEngine.clearSlot((short) GameScreen.projectiles[base + 3]);
        // Type 2 records own shellInFlight. -1 marks the record free, and updateWorld checks for it.
        if (GameScreen.projectiles[base] == 2) GameScreen.shellInFlight = false;
        GameScreen.projectiles[base] = -1;
    }
    /**
     * Gives up a unit's position slot. A temporary release of a unit whose type is above 2 also
     * frees its path walker; a permanent one marks the spawn entry -2 and leaves any walker as it
     * is.
     */
    public static void releaseSlot(Actor unit, boolean permanent) {
        if (unit.type > 2 && !permanent) releasePathWalker(unit);
        // -2 in objectStates stops updateWorld from later saving this unit's health there.
        if (permanent) GameScreen.objectStates[unit.spawnIndex] = -2;
        GameEngine.clearSlot(unit.slot);
        // slot -1 makes updateUnit return at once and makes updateWorld skip its despawn check for
        // this unit.
        unit.slot = -1;
    }

    /**
     * Moves the animation forward, or backward when reversed or in state 5, by delta times the
     * type's speed. prevFrame and nextFrame stay the two frames drawAnimFrame picks between by
     * phase.
     */
    public static void advanceAnim(Actor actor, int delta, int animation) {
        int idx;
        if (!actor.reversed && actor.state != 5) {
            // The phase is 16.16: each 65536 advances one frame. frameOffsets holds [first frame, frame
            // count] pairs at animation << 1. Example: delta 20 × speed 4000 = 80000 advances one
            // frame and leaves 14464.
            actor.animPhase += delta * GameScreen.unitAnimSpeeds[actor.type];
            idx = animation << 1;
            while (actor.animPhase >= 65536) {
                actor.animFrame++;
                // Wraps to frame 0 after the animation's last frame.
                if (actor.animFrame >= GameScreen.frameOffsets[idx + 1]) actor.animFrame = 0;
                actor.prevFrame = actor.nextFrame;
                actor.nextFrame = GameScreen.frameOffsets[idx] + actor.animFrame;
                actor.animPhase -= 65536;
            }
        } else {
            actor.animPhase -= delta * GameScreen.unitAnimSpeeds[actor.type];
            idx = animation << 1;
            while (actor.animPhase < 0) {
                // Backward steps wrap from frame 0 to count - 1: a count of 4 gives 3.
                actor.animFrame--;
                if (actor.animFrame < 0) actor.animFrame = GameScreen.frameOffsets[idx + 1] - 1;
                // Catches a frame left over from a longer animation: frame 7, after a switch to a
                // 4-frame animation, becomes 6 after the decrement and is reset to 0.
                if (actor.animFrame >= GameScreen.frameOffsets[idx + 1]) actor.animFrame = 0;
                // Going backward the pair shifts the other way: the old previous frame becomes the
                // next one.
                actor.nextFrame = actor.prevFrame;
                actor.prevFrame = GameScreen.frameOffsets[idx] + actor.animFrame;
                actor.animPhase += 65536;
            }
        }
    }
    /**
     * Pushes unit out of other's box along each axis where unit, at its previous position, was
     * already beyond the combined half-sizes, and records the contact in pushCount and bumpedSlot.
     * If neither axis qualifies, only those two fields change.
     */
    public static void bounceOff(Actor unit, Actor other) {
        int idx = other.type * 3, idx2 = unit.type * 3;
        // unitSizes holds three ints per type; the first two are halved into half extents.
        int hitW = GameScreen.unitSizes[idx] >> 1, hitH = GameScreen.unitSizes[idx + 1] >> 1;
        int hitW2 = GameScreen.unitSizes[idx2] >> 1, hitH2 = GameScreen.unitSizes[idx2 + 1] >> 1;
        // x compares unit's previous x with other's current x, with no half-width shift.
        int x = GameScreen.prevX[unit.slot] - GameScreen.posX[other.slot];
        // On both bodies, posY minus the half-height is the reference, and unit is measured from its
        // position before this step.
        int y = (GameScreen.prevY[unit.slot] - hitH2) - (GameScreen.posY[other.slot] - hitH);
        int w = hitW + hitW2;
        int h = hitH + hitH2;
        unit.pushCount++;
        unit.bumpedSlot = other.slot;
        // On an axis where the gap is at least the combined half-size, unit is placed just
        // outside it. Example: x 30 with w 20 → posX = other + 21. If both axes qualify, the y pass
        // decides blockedVertically and slideForward.
        if (abs(x) >= w) {
            unit.blockedVertically = false;
            if (x > 0)
                GameScreen.posX[unit.slot] = GameScreen.posX[other.slot] + w + 1;
            else
                GameScreen.posX[unit.slot] = GameScreen.posX[other.slot] - w - 1;
            unit.slideForward = y > 0;
        }
        // Example: y -25 with h 20 puts unit at other's posY - hitH - 21 + hitH2, one unit clear
        // of the combined half-height.
        if (abs(y) >= h) {
            unit.blockedVertically = true;
            if (y > 0)
                GameScreen.posY[unit.slot] = (GameScreen.posY[other.slot] - hitH) + h + 1 + hitH2;
            else
                GameScreen.posY[unit.slot] = (GameScreen.posY[other.slot] - hitH) - h - 1 + hitH2;
            unit.slideForward = x > 0;
        }
    }
    public static void collectShell(Actor unit) {
        // Only type 16 units react; any other type leaves every field unchanged.
        switch (unit.type) {
            case 16:
                // Arms at most once per unit (auxState 0 → 1) and only while shellCount is below 3.
                if (unit.auxState == 0 && GameScreen.shellCount < 3) {
                    unit.auxState = 1;
                    unit.auxIndex = 700;
                    GameScreen.shellCount++;
                }
                break;
            default:
                break;
        }
    }
    /**
     * Applies damage and returns true only on the hit that takes hit points to 0 or below. A unit
     * at exactly 4095 hit points, or a type 2 unit in aiMode 3, takes nothing and returns false.
     */
    public static boolean takeDamage(Actor unit, int damage, int cause, int eid) {
        if (unit.hitPoints == 4095) return false;
        if (unit.type == 2 && unit.aiMode == 3) return false;
        unit.hitPoints -= damage;
        if (unit.hitPoints <= 0) {
            // Overkill is clamped to 0, and the unit enters state 10 with stateTime restarted.
            unit.hitPoints = 0;
            boolean byBlast = cause == 1;
            unit.state = 10;
            unit.stateTime = 0;
            switch (unit.type) {
                case 6:
                case 17:
                    // When cause is 1 (a blast), types 6 and 17 wait 200 plus nextRandom() % 600
                    // before respawning; otherwise they wait 0.
                    unit.variant = (byBlast ? (200 + ImageEncoder.nextRandom() % 600) : 0);
                    break;
                case 7:
                    short slot = unit.slot;
                    // Type 7 adds an explosion flash at its own position with value 224 << 8,
                    // which is 57344.
                    GameEngine.addExplosionFlash(GameScreen.posX[slot], GameScreen.posY[slot], GameScreen.posZ[slot], 224 << 8);
                    break;
            }
            return true;
        } else {
            return false;
        }
    }
    public static void setAiMode(Actor unit, int mode) {
        // Reset only on a real change, but the combatPaused update below runs on every call.
        if (unit.aiMode != mode) {
            unit.targetSlot = -1;
            unit.aiMode = mode;
            // aiModeParams holds 8 ints per mode: +1 is the normal fireTimer, +2 the shotCountdown, +3 the
            // fireTimer used on expiry and +4 the pace. Mode 3 uses entries 25..28.
            unit.shotCountdown = GameScreen.aiModeParams[(mode << 3) + 2];
            unit.pace = GameScreen.aiModeParams[(mode << 3) + 4];
            unit.fireTimer = 0;
        }
        // Only type 2 units write combatPaused, so with several of them the last one to call
        // decides its value.
        if (unit.type == 2)
            GameScreen.combatPaused = mode == 3;
    }
    private static void updateTimer(Actor unit) {
        // A shotCountdown of 0 stays off. When it reaches 0 it reloads, and fireTimer takes
        // the +3 value for this call only.
        if (unit.shotCountdown > 0) {
            unit.shotCountdown--;
            if (unit.shotCountdown <= 0) {
                // Example with +1 = 1000, +2 = 3 and +3 = 4000: countdown 3 to 2 and 2 to 1 give
                // fireTimer 1000, and 1 to 0 reloads 3 and gives 4000, so every third shot waits
                // longer.
                unit.shotCountdown = GameScreen.aiModeParams[(unit.aiMode << 3) + 2];
                unit.fireTimer = GameScreen.aiModeParams[(unit.aiMode << 3) + 3];
                return;
            }
        }
        unit.fireTimer = GameScreen.aiModeParams[(unit.aiMode << 3) + 1];
    }

    /**
     * Turns the 2-bit direction in bits 16 and 17 of auxState by subtype: 0 adds a random 0 to 3,
     * 1 adds 1, 2 subtracts 1, 3 and 4 add 2, and other subtypes add 0, with the sum wrapping
     * inside the two bits. The low 9 bits then get a fresh random value and bits 9 to 15 are
     * cleared. Example: direction 3 with subtype 1 becomes 0.
     */
    public static void pickWanderDirection(Actor unit) {
        int delta = 0;
        switch (unit.subtype) {
            case 0: delta = ImageEncoder.nextRandom() & 0x30000; break;
            case 1: delta = 1 << 16; break;
            case 2: delta = -(1 << 16); break;
            case 3:
            case 4: delta = 2 << 16; break;
        }
        unit.auxState = (unit.auxState + delta) & 0x30000;
        unit.auxState |= (ImageEncoder.nextRandom() & 0x1ff);
    }
    /**
     * Detaches the unit from its path walker by setting the walker's owner and the unit's index to
     * -1; a unit with no walker is left alone.
     */
    public static void releasePathWalker(Actor unit) {
        if (unit.pathWalkerIndex != -1) {
            GameScreen.pathWalkers[unit.pathWalkerIndex].owner = -1;
            unit.pathWalkerIndex = -1;
        }
    }
    /**
     * Runs one AI step for a unit that holds a slot and is alive. Types 0 to 2 fight up close in
     * aiMode 3 and otherwise follow paths and fire, type 3 hunts a target, type 4 searches, closes
     * in and fires, type 7 only fires, and type 8 pairs with the nearest type-4 unit and fires
     * while that unit stays in phase 4. Other types do nothing.
     */
    private static void updateUnit(Actor unit, int delta) {
        if (unit.slot < 0 || unit.hitPoints <= 0) return;
        switch (unit.type) {
            case 0:
            case 1:
            case 2: {
                // These early returns also skip ImageEncoder.updatePath for this update.
                if (unit.subtype != 0 || unit.state == 5 || unit.state == 4) return;
                // In aiMode 3 a target that died or is more than 3 << 16 away is dropped and
                // onStateChange runs; touching it within 16384 starts state 8 with actionId 3 plus
                // nextRandom() % 3.
                if (unit.aiMode == 3) {
                    if (unit.state != 8) {
                        if (unit.targetSlot == -1) {
                            ImageEncoder.onStateChange(unit);
                        } else {
                            if (GameScreen.units[GameScreen.slotOwners[unit.targetSlot] & 0x7ff].hitPoints == 0
                                    || MenuOps.distanceBetween(unit.slot, (short) unit.targetSlot) > (3 << 16)) {
                                unit.targetSlot = -1;
                                ImageEncoder.onStateChange(unit);
                                return;
                            }
                            int t = GameScreen.slotOwners[unit.targetSlot] & 0x7ff;
                            if (SpriteOps.isColliding(unit, GameScreen.units[t], 16384)) {
                                unit.state = 8;
                                unit.actionId = 3 + (ImageEncoder.nextRandom() % 3);
                                unit.actionStep = 0;
                            }

                            // The unit matching leaderId does not approach on its own.
                            if (GameScreen.leaderId != unit.id)
                                MenuOps.approachTarget(unit, delta, 0);
                        }
                    }
                }
                if (unit.aiMode != 3) {
                    // A type 2 unit within 0x20000 of its target on the same posZ switches to
                    // aiMode 3. The rest of this block still runs in this update, since aiMode was
                    // tested only once above, and mode 3 handling starts with the next update.
                    if (unit.type == 2 && unit.targetSlot != -1) {
                        int dist = SpriteOps.distance((short) unit.targetSlot, unit.slot);
                        if (dist < 0x20000 && GameScreen.posZ[unit.targetSlot] == GameScreen.posZ[unit.slot]) {
                            setAiMode(unit, 3);
                            SpriteOps.cancelPath(unit);
                        }
                    }
                    if (GameScreen.leaderId != unit.id) {
                        // A follower whose path walker is idle (state 0) asks
                        // MenuOps.findFollowGoal for a goal in moveGoalX and moveGoalY, then moves
                        // there.
                        if (unit.pathWalkerIndex >= 0) {
                            if (GameScreen.pathWalkers[unit.pathWalkerIndex].state == 0) {
                                if (MenuOps.findFollowGoal(unit))
                                    ImageEncoder.moveTo(unit, GameScreen.moveGoalX, GameScreen.moveGoalY, true, false);
                            } else if (GameScreen.squadOrder == 1 && unit.targetSlot >= 0 && (GameScreen.slotOwners[unit.targetSlot] & 0xf800) == 0x800) {
                                int t = GameScreen.slotOwners[unit.targetSlot] & 0x7ff;
                                if ((GameScreen.units[t].flags & 1) != 0)
                                    if (SpriteOps.distance((short) unit.targetSlot, unit.slot) < 0x50000)
                                        SpriteOps.cancelPath(unit);
                            }
                        }
                    } else if (unit.pathWalkerIndex >= 0 && unit.state == 6) {
                        // The leader, on reaching walker state 6, ends its path and takes a
                        // follow-up by type: type 0 state 9 with action 2, type 1 state 7 with
                        // action 0, and type 2 state 0 plus, with a target on its floor, a pace-3
                        // move toward it.
                        SpriteOps.cancelPath(unit);
                        boolean tryMove = false;
                        switch (unit.type) {
                            case 0:
                                tryMove = false;
                                unit.state = 9;
                                unit.actionId = 2;
                                unit.actionStep = 0;
                                break;
                            case 2:
                                tryMove = false;
                                unit.state = 0;
                                if (unit.targetSlot != -1 && unit.floorZ == GameScreen.posZ[unit.targetSlot]) {
                                    unit.pace = 3;
                                    GameScreen.moveGoalX = GameScreen.posX[unit.targetSlot];
                                    GameScreen.moveGoalY = GameScreen.posY[unit.targetSlot];
                                    tryMove = true;
                                }
                                break;
                            case 1:
                                unit.state = 7;
                                unit.actionId = 0;
                                unit.actionStep = 0;
                                tryMove = false;
                                break;
                        }

                        if (tryMove)
                            ImageEncoder.moveTo(unit, GameScreen.moveGoalX, GameScreen.moveGoalY, true, false);
                    }

                    // Outside state 3 fireTimer counts down by delta and GameEngine.tryFire
                    // decides; a result of 2 sets a 120-long fire pose and reloads fireTimer
                    // through updateTimer.
                    if (unit.state != 3) {
                        unit.fireTimer -= delta;
                        int speed = MenuOps.getShotKind(unit);
                        boolean search = SpriteOps.updateTarget(unit, 0x60000);
                        SpriteOps.updateDirection(unit);
                        if (GameEngine.tryFire(unit, unit.fireTimer, speed, search) == 2) {
                            unit.firePoseTime = 120;
                            updateTimer(unit);
                        }
                    }
                } else aimAtTarget(unit);

                // Every path through this case that does not return early ends with this path
                // update.
                ImageEncoder.updatePath(unit, delta);
                return;
            }

            case 3: {
                // For type 3, state 8 means an attack is under way and nothing else runs.
                if (unit.state == 8) break;
                // A target that died or changed floor is dropped before the search.
                if (unit.targetSlot != -1 && (GameScreen.units[GameScreen.slotOwners[unit.targetSlot] & 0x7ff].hitPoints == 0
                        || GameScreen.posZ[unit.targetSlot] != GameScreen.posZ[unit.slot]))
                    unit.targetSlot = -1;
                int candidate = ImageEncoder.findTarget(unit, 0x60000, GameScreen.unitTeamBits[unit.type], true, unit.heading, 0, true);
                // A candidate on a floor other than floorZ, or one GameEngine.getValidIndex
                // rejects, is discarded; otherwise the value getValidIndex returns becomes the
                // candidate.
                if (candidate != -1 && (GameScreen.posZ[candidate] != unit.floorZ || (candidate = GameEngine.getValidIndex(candidate)) == -1)) candidate = -1;
                // Keeps the nearer of the current target and the candidate, the current one on a
                // tie. Example: a current target at distance 50000 and a candidate at 30000 switch
                // to the candidate.
                unit.targetSlot = (unit.targetSlot == -1 ? candidate : ((candidate == -1 || SpriteOps.distance(unit.slot, (short) candidate) >= SpriteOps.distance(unit.slot, (short) unit.targetSlot)) ? unit.targetSlot : candidate));
                // With no target the unit wanders, gives up any path walker and aims where it is
                // heading.
                if (unit.targetSlot == -1) {
                    releasePathWalker(unit);
                    GameEngine.updateWander(unit, delta);
                    unit.aimAngle = unit.goalAngle;
                    break;
                }
                aimAtTarget(unit);
                // Within 0x14000 the attack starts with state 8 and action 1; approachTarget still
                // runs in this update.
                if (SpriteOps.distance(unit.slot, (short) unit.targetSlot) < 0x14000) {
                    unit.state = 8;
                    unit.actionStep = 0;
                    unit.actionId = 1;
                }

                MenuOps.approachTarget(unit, delta, 0);
                return;
            }

            case 7: {
                // Type 7 only fires, with a wider search range of 0x90000 and a 200-long fire
                // pose.
                unit.fireTimer -= delta;
                int speed = MenuOps.getShotKind(unit);
                boolean search = SpriteOps.updateTarget(unit, 0x90000);
                SpriteOps.updateDirection(unit);
                if (GameEngine.tryFire(unit, unit.fireTimer, speed, search) == 2) {
                    unit.firePoseTime = 200;
                    updateTimer(unit);
                }
                return;
            }

            case 4:
                if (unit.state == 3) break;
                unit.fireTimer -= delta;
                // Phase 0 searches, phase 4 walks to the type-8 unit that picked it, and every
                // other phase closes in and fires.
                switch (unit.phase) {
                    case 0: {
                        SpriteOps.updateTarget(unit, 0x60000);
                        SpriteOps.updateDirection(unit);
                        if (unit.targetSlot == -1) {
                            releasePathWalker(unit);
                            GameEngine.updateWander(unit, delta);
                            return;
                        }
                        // A target found in phase 0 moves the unit to phase 1 from the next update
                        // on.
                        unit.phase = 1;
                        return;
                    }
                    case 4: {
                        if (unit.targetSlot == -1) {
                            unit.phase = 0;
                            return;
                        }
                        if (SpriteOps.isColliding(unit, GameScreen.units[GameScreen.slotOwners[unit.targetSlot] & 0x7ff], 32768)) {
                            if (unit.state != 1) {
                                SpriteOps.cancelPath(unit);
                                unit.moveDir = 0;
                                unit.goalAngle = MenuOps.computeAngle(GameScreen.posX[unit.targetSlot] - GameScreen.posX[unit.slot], GameScreen.posY[unit.targetSlot] - GameScreen.posY[unit.slot]);
                                unit.aimAngle = unit.goalAngle;
                                // The type-8 unit's auxIndex gets this unit's id, and case 8 reads
                                // auxIndex back as an index into units.
                                GameScreen.units[GameScreen.slotOwners[unit.targetSlot] & 0x7ff].auxIndex = unit.id;
                                unit.state = 1;
                                return;
                            }
                            // Once in state 1 while touching, nothing more happens in this update.
                            break;
                        }
                        MenuOps.approachTarget(unit, delta, 0);
                        return;
                    }
                    default: {
                        int speed = MenuOps.getShotKind(unit);
                        boolean search = SpriteOps.updateTarget(unit, 0x60000);
                        SpriteOps.updateDirection(unit);
                        if (GameEngine.tryFire(unit, unit.fireTimer, speed, search) == 2) {
                            // Firing clears the low four bits of moveDir, the same four bits
                            // handleKeyRelease clears one at a time.
                            unit.moveDir = unit.moveDir & 0xfffffff0;
                            unit.firePoseTime = 120;
                            updateTimer(unit);
                            break;
                        }
                        if (unit.targetSlot == -1) {
                            unit.phase = 0;
                            break;
                        }
                        // Phase 1 closes in until approachTarget reports being within 3 << 16
                        // (196608), then holds as phase 2. Phase 2 returns to phase 1, ending its
                        // path, only beyond 7 << 15 (229376), so the gap between the two limits
                        // stops the unit from flipping between phases on each update.
                        if (unit.phase == 1 && MenuOps.approachTarget(unit, delta, 3 << 16)) {
                            unit.phase = 2;
                        }
                        if (unit.phase == 2 && SpriteOps.distance(unit.slot, (short) unit.targetSlot) > (7 << 15)) {
                            SpriteOps.cancelPath(unit);
                            unit.phase = 1;
                        }
                        return;
                    }
                }
                break;

            case 8:
                // Type 8 does nothing once levelEnded is set, and a positive fireTimer only counts
                // down.
                if (!GameScreen.levelEnded) {
                    if (unit.fireTimer > 0) {
                        unit.fireTimer -= delta;
                        return;
                    }
                    // auxState -1 means the unit has no partner yet.
                    if (unit.auxState == -1) {
                        // Only the unit whose id equals searcherId searches. It walks targetQuery
                        // twice, once per direction flag, for the nearest living type-4 unit
                        // within 131072. Each walk stops at the first entry whose posY differs by
                        // more than range + height.
                        if (unit.id == GameScreen.searcherId) {
                            // Find the nearest living type-4 unit within range
                            int range = 131072;
                            short nearest = -1;
                            // bestDist starts at twice the range, but dist < range is also
                            // required, so only units nearer than 131072 are taken.
                            int bestDist = range << 1;
                            short self = unit.slot;
                            short found;
                            if (self >= 0) {
                                int height = GameScreen.posZ[self];
                                int y = GameScreen.posY[self];

                                SpriteOps.startWalk(GameScreen.targetQuery, 2048, self, false);
                                short other;
                                while ((other = ImageEncoder.findNext(GameScreen.targetQuery)) != -1
                                        && abs(y - GameScreen.posY[other]) <= range + height) {
                                    int dist;
                                    if (other != self && GameScreen.units[GameScreen.slotOwners[other] & 0x7ff].hitPoints > 0
                                            && GameScreen.units[GameScreen.slotOwners[other] & 0x7ff].type == 4
                                            && (dist = MenuOps.distanceBetween(other, self)) < bestDist && dist < range) {
                                        bestDist = dist;
                                        nearest = other;
                                    }
                                }
                                MenuOps.endWalk(GameScreen.targetQuery);

                                SpriteOps.startWalk(GameScreen.targetQuery, 2048, self, true);
                                while ((other = ImageEncoder.findNext(GameScreen.targetQuery)) != -1
                                        && abs(y - GameScreen.posY[other]) <= range + height) {
                                    int dist;
                                    if (other != self && GameScreen.units[GameScreen.slotOwners[other] & 0x7ff].hitPoints > 0
                                            && GameScreen.units[GameScreen.slotOwners[other] & 0x7ff].type == 4
                                            && (dist = MenuOps.distanceBetween(other, self)) < bestDist && dist < range) {
                                        bestDist = dist;
                                        nearest = other;
                                    }
                                }
                                MenuOps.endWalk(GameScreen.targetQuery);

                                found = nearest;
                            } else {
                                found = -1;
                            }

                            // The partner's slot goes into auxState and auxIndex stays -1 until
                            // the partner arrives; the partner gets phase 4 and this unit as its
                            // target.
                            if (found != -1) {
                                int index = GameScreen.slotOwners[found] & 0x7ff;
                                unit.auxState = found;
                                unit.auxIndex = -1;
                                GameScreen.units[index].phase = 4;
                                GameScreen.units[index].targetSlot = unit.slot;
                            }
                            return;
                        }
                        break;
                    }
                    if (unit.auxIndex != -1) {
                        // While the partner stays in phase 4, alive and out of state 3, a partner
                        // state above 3 is reset to 0, and this unit searches with range 393216
                        // and team bits 2 along direction (-subtype & 3) << 7; subtype 1 gives 384
                        // and subtype 3 gives 128. A hit fires at it and sets a 5000 wait.
                        if (GameScreen.units[unit.auxIndex].phase == 4 && GameScreen.units[unit.auxIndex].state != 3 && GameScreen.units[unit.auxIndex].hitPoints > 0) {
                            if (GameScreen.units[unit.auxIndex].state > 3) {
                                GameScreen.units[unit.auxIndex].state = 0;
                            }

                            int hit = ImageEncoder.findTarget(unit, 393216, 2, true, (-unit.subtype & 3) << 7, 46340, false);
                            if (hit != -1) {
                                SpriteOps.fireAtTarget(unit, GameScreen.posX[hit], GameScreen.posY[hit], GameScreen.posZ[hit], 3 << 13, false, 9);
                                unit.firePoseTime = 30;
                                unit.fireTimer = 5000;
                            }
                            return;
                        }
                        // A partner that left phase 4, died or entered state 3 is dropped, so the
                        // next update searches again.
                        unit.auxState = -1;
                        unit.auxIndex = -1;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Aims at the target with its y moved by the height difference and snaps the angle to the
     * nearest multiple of 32 within 0..0x1e0. Example: 47 gives 32 and 500 gives 0. A computeAngle
     * result of -1 leaves aimAngle as it was.
     */
    private static void aimAtTarget(Actor actor) {
        if (actor.targetSlot >= 0) {
            int heightDiff = (GameScreen.posZ[actor.targetSlot] - GameScreen.posZ[actor.slot]);
            int angle = MenuOps.computeAngle(GameScreen.posX[actor.targetSlot] - GameScreen.posX[actor.slot], (GameScreen.posY[actor.targetSlot] -heightDiff) - GameScreen.posY[actor.slot]);
            if (angle != -1) actor.aimAngle = angle + 16 & 0x1e0;
        }
    }
    /**
     * Empties all four squad slots, then MenuOps.spawnObjects runs over objects 0 to objectCount -
     * 1 with 32 and false.
     */
    public static void resetSelection(boolean force) {
        for (int i = 0; i < 4; i++) GameScreen.squadIds[i] = -1;
        MenuOps.spawnObjects(0, GameScreen.objectCount - 1, 32, false);
    }
    /**
     * Starts the map marker at (centerX, centerY) with its movement limits, or returns false and
     * changes nothing if a marker is already active. Modes 0 and 1 set markerSprite 226; any other
     * mode keeps the previous sprite.
     */
    public static boolean startMarker(int mode, int centerX, int centerY, int rangeX, int rangeY) {
        if (!GameScreen.markerActive) {
            GameScreen.markerActive = true;
            GameScreen.commandKeyPressed = false;
            GameScreen.shellInFlight = false;
            GameScreen.markerCenterX = centerX;
            GameScreen.markerCenterY = centerY;
            GameScreen.markerX = centerX;
            GameScreen.markerY = centerY;
            GameScreen.markerRangeX = rangeX;
            GameScreen.markerRangeY = rangeY;
            // heldKeys is cleared so bits held before the marker started cannot move it in
            // updateWorld.
            GameScreen.heldKeys = 0;
            switch (mode) {
                case 0:
                case 1: {
                    GameScreen.markerSprite = 226;
                }
                break;
            }
            return true;
        } else return false;
    }
    public static boolean takeCommandKeyPress() {
        // Reads and clears commandKeyPressed in one step.
        boolean was = GameScreen.commandKeyPressed;
        GameScreen.commandKeyPressed = false;
        return was;
    }
    /**
     * Only an armed command is cancelled; clearing slowMotion lets updateWorld ramp timeScale back
     * up to 4096.
     */
    public static void cancelCommand() {
        if (GameScreen.commandArmed) {
            GameScreen.commandArmed = false;
            GameScreen.slowMotion = false;
            GameScreen.highlightedOrder = -1;
            GameScreen.chosenOrder = -1;
            GameScreen.markerActive = false;
        }
    }
    /**
     * Resets the squad order and stops squad slots 1 and 2 only; slots 0 and 3 keep their paths
     * and targets.
     */
    public static void cancelOrders() {
        int second = GameScreen.squadIds[1];
        int third = GameScreen.squadIds[2];

        GameScreen.squadOrder = 0;

        if (second != -1) {
            SpriteOps.cancelPath(GameScreen.units[second]);
            GameScreen.units[second].targetSlot = -1;
        }
        if (third != -1) {
            SpriteOps.cancelPath(GameScreen.units[third]);
            GameScreen.units[third].targetSlot = -1;
        }
    }
    /**
     * Slides each of the four squad meters in or out: squadBarRise moves 100 per delta unit
     * between 0 and 65536. Example: delta 50 moves 5000 per call, so 14 calls fill an empty meter.
     */
    public static void updateSquadBars(int delta) {
        for (int i = 0; i < 4; i++) {
            int member = GameScreen.squadIds[i];
            // An empty slot counts as living here but fails the member >= 0 test below, while a
            // member with a nonzero subtype counts as dead.
            int life = (member >= 0 ? GameScreen.units[member].hitPoints : 1);
            if (member >= 0 && GameScreen.units[member].subtype != 0) life = 0;
            int shellBar = 0;
            // When bit 27 of levelRecordFlags is set, every meter except slot 0 empties. Otherwise slot 3
            // follows shellCount > 0 instead of a tracked unit.
            if (((GameScreen.levelRecordFlags >> 27) & 1) != 0 && i != 0) life = 0;
            else if (i == 3) shellBar = 1;
            // A meter shows only while no hint is open or the hint is in state 3 or above; in
            // every other case all meters retract.
            if (((life > 0 && member >= 0 && shellBar == 0) || (shellBar != 0 && (GameScreen.shellCount > 0)))
                    && (!GameScreen.hintOpen || GameScreen.hintState >= 3)) {
                // Rises only while at or below 65536, and the overshoot is clamped.
                if (GameScreen.squadBarRise[i] <= (1 << 16)) {
                    GameScreen.squadBarRise[i] += delta * 100;
                    if (GameScreen.squadBarRise[i] > (1 << 16)) GameScreen.squadBarRise[i] = (1 << 16);
                }
            } else if (GameScreen.squadBarRise[i] > 0) {
                GameScreen.squadBarRise[i] -= delta * 100;
                if (GameScreen.squadBarRise[i] < 0) GameScreen.squadBarRise[i] = 0;
            }
        }
    }

    public static void releaseTileset() {
        if (GameScreen.tilesetId != -1) {
            // -1 means nothing is held. Held ranges use pack tilesetId + 1, keeping pack 0 for
            // releaseLevel.
            clearSpriteRange(GameScreen.tilesetId + 1);
            GameScreen.tilesetId = -1;
        }
    }
    /**
     * Clears held-movement bits for a released key: through SpriteOps.clearKeyBits in overview
     * mode, or with an active marker while a command is armed (in neither case while a hint is
     * open), and otherwise in the leader's moveDir.
     */
    public static void handleKeyRelease(int key) {
        if (GameScreen.overviewMode) {
            if (!GameScreen.hintOpen) {
                SpriteOps.clearKeyBits(key);
            }
            return;
        } else if (GameScreen.commandArmed) {
            if (!GameScreen.hintOpen) {
                if (GameScreen.markerActive) SpriteOps.clearKeyBits(key);
            }
            return;
        } else if (GameScreen.leaderId >= 0) {
            int releasedBits = 0;
            // Four key values clear one bit each (1, 2, 4 and 8) and four more clear two bits at
            // once. Example: releasing the key matched by 99 clears bits 1 and 4, since 5 = 1 | 4.
            if (GameEngine.containsValue(key, 131076)) releasedBits = 1;
            if (GameEngine.containsValue(key, 131078)) releasedBits |= 2;
            if (GameEngine.containsValue(key, 131072)) releasedBits |= 4;
            if (GameEngine.containsValue(key, 131074)) releasedBits |= 8;
            if (GameEngine.containsValue(key, 99)) releasedBits |= 5;
            if (GameEngine.containsValue(key, 101)) releasedBits |= 6;
            if (GameEngine.containsValue(key, 105)) releasedBits |= 9;
            if (GameEngine.containsValue(key, 107)) releasedBits |= 10;
            GameScreen.units[GameScreen.leaderId].moveDir &= ~releasedBits;
        }
    }
    /**
     * Advances one game update: marker movement, the slow-motion time factor, timers, squad
     * checks, then each entity in entityQuery (units through updateUnit and updateActor,
     * projectiles inline), and finally hit checks, camera and level-end tests. Units, projectiles
     * and timers use scaledDelta, while the time-factor ramp, updateCamera and updateOrders get
     * the raw deltaTime.
     */
    public static void updateWorld(int deltaTime) {
        // 80 means unchanged this update. Any other value written to nextSearcherId during the update
        // becomes searcherId at the end, and updateUnit compares searcherId with type-8 unit ids.
        GameScreen.nextSearcherId = 80;

        int dt = deltaTime;

        if (GameScreen.markerActive) {
            // Held bits 1, 2, 4 and 8 move the marker by 500 per delta unit, so delta 40 moves it
            // 20000.
            if ((GameScreen.heldKeys & 0b1) != 0) {
                GameScreen.markerX -= (dt * 500);
            }

            if ((GameScreen.heldKeys & 0b10) != 0) {
                GameScreen.markerX += (dt * 500);
            }

            if ((GameScreen.heldKeys & 0b100) != 0) {
                GameScreen.markerY -= (dt * 500);
            }

            if ((GameScreen.heldKeys & 0b1000) != 0) {
                GameScreen.markerY += (dt * 500);
            }

            // The marker is kept inside its range box around the centre, then inside 0..mapWidth
            // << 16 and 0..mapHeight << 16.
            if (GameScreen.markerX > GameScreen.markerCenterX + GameScreen.markerRangeX) {
                GameScreen.markerX = GameScreen.markerCenterX + GameScreen.markerRangeX;
            }

            if (GameScreen.markerX < GameScreen.markerCenterX - GameScreen.markerRangeX) {
                GameScreen.markerX = GameScreen.markerCenterX - GameScreen.markerRangeX;
            }

            if (GameScreen.markerY > GameScreen.markerCenterY + GameScreen.markerRangeY) {
                GameScreen.markerY = GameScreen.markerCenterY + GameScreen.markerRangeY;
            }

            if (GameScreen.markerY < GameScreen.markerCenterY - GameScreen.markerRangeY) {
                GameScreen.markerY = GameScreen.markerCenterY - GameScreen.markerRangeY;
            }

            if (GameScreen.markerX < 0) {
                GameScreen.markerX = 0;
            }

            if (GameScreen.markerX > GameScreen.mapWidth << 16) {
                GameScreen.markerX =  GameScreen.mapWidth << 16;
            }

            if (GameScreen.markerY < 0) {
                GameScreen.markerY = 0;
            }

            if (GameScreen.markerY > GameScreen.mapHeight << 16) {
                GameScreen.markerY =  GameScreen.mapHeight << 16;
            }
        }
        // timeScale moves 3 per delta unit toward 1024 in slow motion and toward 4096 otherwise,
        // so a full swing takes 1024 units of delta.
        if (GameScreen.slowMotion) {
            if (GameScreen.timeScale > 1024) {
                GameScreen.timeScale -= (deltaTime * 3);
            }
            if (GameScreen.timeScale < 1024) {
                GameScreen.timeScale = 1024;
            }
        } else {
            if (GameScreen.timeScale < 4096) {
                GameScreen.timeScale += (deltaTime * 3);
            }
            if (GameScreen.timeScale > 4096) {
                GameScreen.timeScale = 4096;
            }
        }

        // Delta scaled by the current time factor (1024..4096 = 0.25x..1x)
        int scaledDelta = (deltaTime * GameScreen.timeScale) >> 12;
        // Example: deltaTime 40 at timeScale 2048 gives scaledDelta 20.
        GameScreen.scaledPlayTime += scaledDelta;
        int flashOffset = scaledDelta;

        for (int i = 0; i < 16; i++) {
            // Each of the 16 trigger timers counts down to 0 and stops there.
            if (GameScreen.triggerTimers[i] > 0) {
                GameScreen.triggerTimers[i] -= flashOffset;
                if (GameScreen.triggerTimers[i] <= 0) {
                    GameScreen.triggerTimers[i] = 0;
                }
            }
        }

        // markerCharge refills with scaled time up to 6000.
        if (GameScreen.markerCharge < 6000) {
            GameScreen.markerCharge += flashOffset;

            if (GameScreen.markerCharge > 6000) {
                GameScreen.markerCharge = 6000;
            }
        }

        // leaderChangeTimer may fall below 0; only positive values keep counting down.
        if (GameScreen.leaderChangeTimer > 0) {
            GameScreen.leaderChangeTimer -= scaledDelta;
        }

        // A leader change restarts leaderChangeTimer at 8000 after the countdown above, so the new
        // value is not reduced in this update.
        if (GameScreen.lastLeaderId != GameScreen.leaderId) {
            GameScreen.lastLeaderId = GameScreen.leaderId;
            GameScreen.leaderChangeTimer = 8000;
        }

        int timeOffset = scaledDelta * -1024;

        // explosionFlashes holds 16 records of 4 ints. Entry 0 counts down and entry 3 drifts by -1024
        // per scaled unit; records at 0 or below are left untouched.
        for (int i = 0, offset = 0; i < 16; offset += 4) {
            if (GameScreen.explosionFlashes[offset] > 0) {
                GameScreen.explosionFlashes[offset] -= scaledDelta;
                GameScreen.explosionFlashes[offset + 3] += timeOffset;
            }
            i++;
        }

        MenuOps.clearDrawLists();
        // recentShooterCount is cleared once every 8 updates.
        if ((++GameScreen.updateTick & 7) == 0) {
            GameScreen.recentShooterCount = 0;
        }

        // Squad check: counts living members with subtype 0, how many of them stand on floorZ 0
        // outside states 4 and 5, and their summed distance to the leader. If every living member
        // is ready and the sum is under 3 << 16 per member, zone history is cleared; three members
        // need a sum below 589824.
        int aliveCount = 0;
        int readyCount = 0;
        int totalDistance = 0;
        int first = GameScreen.squadIds[0];
        int second = GameScreen.squadIds[1];
        int third = GameScreen.squadIds[2];

        if (GameScreen.leaderId >= 0) {
            if (first >= 0 && GameScreen.units[first].hitPoints > 0 && GameScreen.units[first].subtype == 0) {
                aliveCount++;
                if (GameScreen.units[first].floorZ == 0 && (GameScreen.units[first].state < 4 || GameScreen.units[first].state > 5)) {
                    readyCount++;
                }
                if (GameScreen.leaderId != first) {
                    totalDistance += SpriteOps.distance(GameScreen.units[GameScreen.leaderId].slot, GameScreen.units[first].slot);
                }
            }

            if (second >= 0 && GameScreen.units[second].hitPoints > 0 && GameScreen.units[second].subtype == 0) {
                aliveCount++;
                if (GameScreen.units[second].floorZ == 0 && (GameScreen.units[second].state < 4 || GameScreen.units[second].state > 5)) {
                    readyCount++;
                }
                if (GameScreen.leaderId != second) {
                    totalDistance += SpriteOps.distance(GameScreen.units[GameScreen.leaderId].slot, GameScreen.units[second].slot);
                }
            }

            if (third >= 0 && GameScreen.units[third].hitPoints > 0 && GameScreen.units[third].subtype == 0) {
                aliveCount++;
                if (GameScreen.units[third].floorZ == 0 && (GameScreen.units[third].state < 4 || GameScreen.units[third].state > 5)) {
                    readyCount++;
                }
                if (GameScreen.leaderId != third) {
                    totalDistance += SpriteOps.distance(GameScreen.units[GameScreen.leaderId].slot, GameScreen.units[third].slot);
                }
            }

            if (aliveCount > 0 && totalDistance >= 0 && aliveCount == readyCount) {
                if (totalDistance < aliveCount * (3 << 16)) MenuOps.clearZoneHistory();
            }
        }

        // Walks every entity in entityQuery; mask 63488 is 0xf800, the kind bits of slotOwners.
        SpriteOps.startWalk(GameScreen.entityQuery, 63488, -1, false);

        short entry;
        Actor unit;
        while ((entry = ImageEncoder.findNext(GameScreen.entityQuery)) != -1) {
            int index = GameScreen.slotOwners[entry] & 0x7ff;

            // slotOwners packs a kind in the top five bits and an index in the low 11. 0x800
            // entries index enemies; 0x1000 entries index effect records of 10 ints at index * 10.
            switch (GameScreen.slotOwners[entry] & 0xf800) {
                case 2048:
                    // updateUnit runs first and GameEngine.updateActor second, both with
                    // scaledDelta.
                    updateUnit(GameScreen.units[index], scaledDelta);
                    GameEngine.updateActor(GameScreen.units[index], scaledDelta);

                    unit = GameScreen.units[index];
                    // Units with flag 0x20 are never despawned here.
                    if (unit.slot != -1 && (unit.flags & 0x20) == 0) {
                        short unitSlot = unit.slot;
                        boolean inBand = unitSlot >= 0 && GameScreen.posY[unitSlot] >= GameScreen.activeMinY && GameScreen.posY[unitSlot] <= GameScreen.activeMaxY;
                        int spawnIndex = unit.spawnIndex;

                        // A unit leaving both the posY band and the spawn range gives up its slot.
                        // Its health is kept in objectStates with 0x8000 set unless releaseSlot
                        // marked the entry -2, so health has to fit in 15 bits.
                        if (!inBand && (spawnIndex > GameScreen.lastActiveObject || spawnIndex < GameScreen.firstActiveObject)) {
                            if (GameScreen.objectStates[spawnIndex] != -2) {
                                GameScreen.objectStates[spawnIndex] = (short) (unit.hitPoints | 0x8000);
                            }
                            releaseSlot(unit, false);
                        }
                    }
                    break;

                case 4096:
                    // Projectile records hold 10 ints: [0] type (-1 when free), [3] position slot,
                    // [4..6] velocity, [7] last tile floor, [8] age and [9] remaining life.
                    int base = index * 10;
                    int step = scaledDelta;

                    if (GameScreen.projectiles[base] == -1) break;

                    entry = (short) GameScreen.projectiles[base + 3];

                    // Life below 0, the -1 set after an explosion included, removes the record one
                    // update after it expired.
                    if (GameScreen.projectiles[base + 9] < 0) {
                        removeProjectile(base);
                        break;
                    }

                    GameScreen.projectiles[base + 9] -= step;
                    // The low 4 bits are masked off, so the tile test below runs only after a move
                    // crosses a 16-unit step.
                    int oldX = GameScreen.posX[entry] & 0xfffffff0;
                    int oldY = GameScreen.posY[entry] & 0xfffffff0;
                    // Previous positions are kept so the shell's step-back below can measure the
                    // distance travelled this update.
                    GameScreen.prevX[entry] = GameScreen.posX[entry];
                    GameScreen.prevY[entry] = GameScreen.posY[entry];
                    GameScreen.prevZ[entry] = GameScreen.posZ[entry];
                    GameScreen.posX[entry] += GameScreen.projectiles[base + 4] * step;
                    GameScreen.posY[entry] += GameScreen.projectiles[base + 5] * step;
                    GameScreen.posZ[entry] += GameScreen.projectiles[base + 6] * step;

                    // Types 8 and above lose step from their vertical speed each update: step 20
                    // turns 100 into 80.
                    if (GameScreen.projectiles[base] >= 8) {
                        GameScreen.projectiles[base + 6] -= step;
                    }

                    // A type 2 shell flies on until posZ drops below shellTargetZ, then explodes
                    // once and is removed on the next update.
                    if (GameScreen.projectiles[base] == 2) {
                        if (GameScreen.posZ[entry] < GameScreen.shellTargetZ) {
                            int travelled = abs(GameScreen.posZ[entry] - GameScreen.prevZ[entry]);
                            int overshoot = abs(GameScreen.shellTargetZ - GameScreen.posZ[entry]);

                            if (travelled > 0) {
                                // Step back to the point where the threshold was crossed
                                int back = (overshoot << 8) / travelled;
                                back = (back * step) >> 8;
                                GameScreen.posX[entry] -= GameScreen.projectiles[base + 4] * back;
                                GameScreen.posY[entry] -= GameScreen.projectiles[base + 5] * back;
                                GameScreen.posZ[entry] -= GameScreen.projectiles[base + 6] * back;
                            }

                            ImageEncoder.reorderList();
                            SpriteOps.explodeShot(entry, GameScreen.projectiles[base]);
                            GameScreen.projectiles[base + 9] = -1;
                        }

                        // glowAlpha gains step and, once above 8, drops to its remainder modulo 8:
                        // 5 + 20 = 25 becomes 1, while exactly 8 stays 8.
                        if (GameScreen.glowRadius >= 0) {
                            if ((GameScreen.glowAlpha += step) > 8) {
                                int steps = GameScreen.glowAlpha / 8;
                                for (int n = 0; n < steps; n++) {
                                    GameScreen.glowAlpha -= 8;
                                }
                            }
                        }
                    } else {
                        // Other types: reaching a negative coordinate removes the projectile, and
                        // entering a new cell checks that cell's floor.
                        int newX = GameScreen.posX[entry] & 0xfffffff0;
                        int newY = GameScreen.posY[entry] & 0xfffffff0;

                        if (oldX != newX || oldY != newY) {
                            if (newX < 0 || newY < 0) {
                                removeProjectile(base);
                                break;
                            }

                            // Floor height is the tile's 0xf00 bits shifted up by 8: tile bits
                            // 0x300 give 0x30000.
                            int tileFloor = (SpriteOps.getTileAt(newX, newY) & 0xf00) << 8;
                            int floor = tileFloor;
                            // Tiles with bit 0x1000 take their floor from the tile at y - posZ,
                            // when that y is not negative.
                            if (newY - GameScreen.posZ[entry] >= 0 && (SpriteOps.getTileAt(newX, newY) & 0x1000) != 0) {
                                floor = (SpriteOps.getTileAt(newX, newY - GameScreen.posZ[entry]) & 0xf00) << 8;
                            }

                            // A floor above the projectile's height explodes it and marks it for
                            // removal on the next update; otherwise the floor is stored in entry
                            // 7.
                            if (floor > GameScreen.posZ[entry]) {
                                SpriteOps.sortList();
                                SpriteOps.explodeShot(entry, GameScreen.projectiles[base]);
                                GameScreen.projectiles[base + 9] = -1;

                                break;
                            } else {
                                GameScreen.projectiles[base + 7] = tileFloor;
                            }
                        }
                    }

                    GameScreen.projectiles[base + 8] += step;

                    // Only projectiles that SpriteOps.isOnScreen accepts join draw list 1.
                    if (SpriteOps.isOnScreen(base, entry)) {
                        MenuOps.addToDrawList(1, entry);
                    }
                    break;
                default:
                    break;
            }
        }

        MenuOps.endWalk(GameScreen.entityQuery);
        // 80 still in nextSearcherId resets searcherId to 0.
        if (GameScreen.nextSearcherId == 80) GameScreen.searcherId = 0;
        else GameScreen.searcherId = GameScreen.nextSearcherId;

        // Sentinels go in before the sort.
        MenuOps.addSentinels();
        SpriteOps.sortList();

        if (!GameScreen.levelEnded) {
            // Hit checks, camera, viewport and life regeneration run only until the level has
            // ended.
            GameEngine.updateProjectileHits();
            // updateCamera receives the raw deltaTime, not scaledDelta.
            GameEngine.updateCamera(deltaTime, GameScreen.leaderId);
            ImageEncoder.updateViewport();
            SpriteOps.regenerateLife(scaledDelta);

            // A pending overview request is entered once and then cleared here.
            if (GameScreen.overviewRequested) {
                MenuOps.enterOverview();
                // Clears bit 27 of levelRecordFlags, the bit that makes updateSquadBars empty every meter except
                // slot 0.
                GameScreen.levelRecordFlags = GameScreen.levelRecordFlags & 0xf7ffffff;
                GameScreen.overviewRequested = false;
            }

            int targetId;

            // The level ends once none of squadIds[0..2] is both alive and at behavior 0. The loop
            // leaves targetId at 1 when none qualified.
            if (GameScreen.overviewMode) {
                // Ends when none of the three squad members is still active
                targetId = 0;
                while (true) {
                    if (targetId >= 3) {
                        targetId = 1;
                        break;
                    }

                    int member;
                    if ((member = GameScreen.squadIds[targetId]) != -1 && GameScreen.units[member].hitPoints > 0 && GameScreen.units[member].subtype == 0) {
                        targetId = 0;
                        break;
                    }

                    targetId++;
                }

                if (targetId != 0) {
                    GameScreen.levelEnded = true;
                    GameScreen.levelLost = true;
                    // Setting slowMotion on the end of the level starts the time factor ramp
                    // toward 1024, a quarter speed.
                    GameScreen.slowMotion = true;
                }
            } else if ((GameScreen.leaderId == -1 || GameScreen.units[GameScreen.leaderId].hitPoints == 0) && !MenuOps.selectNextLeader(false, false)) {
                // Outside overview the level is lost when the leader is missing or dead and
                // MenuOps.selectNextLeader(false, false) finds no replacement.
                GameScreen.levelEnded = true;
                GameScreen.levelLost = true;
                GameScreen.slowMotion = true;
            }
        } else {
            // Once the level has ended, each later update sets levelEnding and leaves overview
            // mode if it is on.
            GameScreen.levelEnding = true;

            if (GameScreen.overviewMode) {
                SpriteOps.leaveOverview();
            }
        }

        // Orders and the overview update run whether or not the level has ended.
        ImageEncoder.updateOrders(deltaTime);
        MenuOps.updateOverview(scaledDelta);
    }

    public static void releaseLevel() {
        // Dereferences pathWalkers and enemies before nulling them, so it can run only once per
        // load. releaseTileset runs first, while tilesetId is still valid.
        if (GameScreen.keepLevel) return;
        // Every per-level array below is dropped by nulling its reference, so these fields must be
        // filled again before updateWorld or drawSprite next runs.
        GameScreen.levelStarted = false;
        releaseTileset();
        GameScreen.shotQuery = null;
        GameScreen.squadBarRise = null;
        GameScreen.targetQuery = null;
        GameScreen.directionAngles = null;
        for (int i = 0; i < 8; i++) {
            GameScreen.pathWalkers[i].waypoints = null;
            GameScreen.pathWalkers[i] = null;
        }
        GameScreen.pathWalkers = null;
        GameScreen.recentShooters = null;
        GameScreen.keyStates = null;
        GameScreen.squadIds = null;
        GameScreen.unitTypeCounts = null;
        // Exactly 80 unit entries are cleared, so units must hold at least 80.
        for (int i = 0; i < 80; i++)
            GameScreen.units[i] = null;
        GameScreen.units = null;
        GameScreen.neighborQuery = null;
        GameScreen.zoneHistoryCount = null;
        GameScreen.zoneHistory = null;
        GameScreen.unitMaxLife = null;
        GameScreen.unitMoveSpeeds = null;
        GameScreen.unitAnimSpeeds = null;
        GameScreen.unitShotMasks = null;
        GameScreen.unitTeamBits = null;
        GameScreen.unitSpriteIds = null;
        GameScreen.unitSizes = null;
        GameScreen.unitTypeFlags = null;
        // Only table 0 is dropped, the one loadCompositeSprites loads again on its next call.
        GameScreen.compositeSprites[0] = null;
        GameScreen.aiModeParams = null;
        GameScreen.triggerTimers = null;

        // Map arrays are dropped only while mapReady is set, and clearing the flag keeps a later
        // pass from touching them.
        if (GameScreen.mapReady) {
            GameScreen.tileMap = null;
            GameScreen.tileAttributes = null;
            GameScreen.mapReady = false;
        }

        GameScreen.tileColorIndex = null;
        GameScreen.tileColors = null;
        GameScreen.actionTimings = null;
        GameScreen.actionFrames = null;
        GameScreen.poseFrames = null;
        GameScreen.frameOffsets = null;
        GameScreen.spriteFrames = null;

        // Slot position and link arrays are guarded by coordsAllocated and cleared the same way.
        if (GameScreen.coordsAllocated) {
            GameScreen.prevX = null;
            GameScreen.prevY = null;
            GameScreen.prevZ = null;
            GameScreen.posX = null;
            GameScreen.posY = null;
            GameScreen.posZ = null;
            GameScreen.slotOwners = null;
            GameScreen.nextSlot = null;
            GameScreen.prevSlot = null;
            GameScreen.coordsAllocated = false;
        }

        if (GameScreen.objectCount > 0) {
            GameScreen.objectCount = 0;
            GameScreen.objectPositions = null;
            GameScreen.objectInfo = null;
            GameScreen.objectStates = null;
        }

        GameScreen.zoneRects = null;
        GameScreen.zoneInfo = null;
        GameScreen.lastSpawnSlot = 0;
        GameScreen.drawLists = null;
        GameScreen.drawListLengths = null;
        GameScreen.explosionFlashes = null;
        GameScreen.projectileSpread = null;
        GameScreen.projectileDamage = null;
        GameScreen.projectileSpeeds = null;
        GameScreen.projectileLifetimes = null;
        GameScreen.projectileStyles = null;
        GameScreen.projectiles = null;
        GameScreen.squadColors = null;
        GameScreen.entityQuery = null;
        GameScreen.levelInfo = null;
        GameScreen.zoneMessageIds = null;
        // Clears sprite pack 0 while configTable still gives its range.
        clearSpriteRange(0);
        SpriteOps.clearStrings(3);
    }
}
