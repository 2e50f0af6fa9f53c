/*
 * Static helpers shared by the menu layer and the in-game layer; they work only on static fields
 * of GameScreen and keep no state of their own. On the menu side, screenObjects form a tree.
 * sendEvent passes flag events up to the nearest ancestor whose mask takes them, setState turns
 * state changes into such events, and renderNode walks the tree with nested clip rectangles,
 * calling drawItemCell for cells whose kind is params[0]. On the game side, initGame allocates the
 * 320-slot coordinate arrays, the 80 actors, the walk queries and the tables that the unit, map
 * and command methods here index. Units sit in a posY-ordered doubly linked slot list, which
 * sortList keeps ordered and which startWalk and damageUnitsInBlast walk. Per-frame code then
 * turns, collides, targets, fires and draws them on a map of 11 pixels per tile.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SpriteOps {

	/**
	 * Writes v big-endian into chunkBuffer at offset..offset + 3. Example: 0x01020304 becomes 1, 2,
	 * 3, 4.
	 */
	public static void putInt(int offset, int v) {
		// v >> 24 is a signed shift, but the byte cast keeps only the low eight bits, so using >>
		// or >>> here gives the same byte.
		GameScreen.chunkBuffer[offset] = (byte) (v >> 24);
		GameScreen.chunkBuffer[offset + 1] = (byte) (v >>> 16);
		GameScreen.chunkBuffer[offset + 2] = (byte) (v >>> 8);
		GameScreen.chunkBuffer[offset + 3] = (byte) v;
	}

	/**
	 * The index is first mapped to a slot by MenuOps.findSpriteSlot with second argument 0, and
	 * the width of the image in that slot of GameScreen.sprites is returned.
	 */
	public static int getSpriteWidth(int index) {
		return GameScreen.sprites[MenuOps.findSpriteSlot(index, 0)].getWidth();
	}

	/**
	 * The low seven bits of fontIndex pick the font. Values below 3 go to Graphics.drawString with
	 * the given anchor; 3 and up go to MenuOps.drawText, which takes no anchor, so the anchor is
	 * first turned into a top-left offset here. Bit 1024 adds a black outline drawn at four
	 * one-pixel offsets before the text itself is drawn in the caller's current color.
	 */
	public static void drawText(int fontIndex, String text, int tx, int ty, int anchor) {
		if (text == null) {
			// Null becomes the empty string, so measuring and both drawing paths never see null.
			text = "";
		}
		// Only bitmap fonts get this shift; for system fonts the anchor is passed to drawString
		// unchanged below.
		if ((fontIndex & 0x7f) >= 3) {
			tx -= Camera.anchorOffsetX(anchor, GameEngine.measureText(fontIndex, text));
			ty -= MenuOps.anchorOffsetY(anchor, GameEngine.getFontHeight(fontIndex));
		}
		Graphics g = GameScreen.currentGraphics;
		// The mask strips flag bits such as 1024: fontIndex 1024 gives desired 0, the same font as
		// index 0.
		int desired = fontIndex & 0x7f;
		// setFont runs only when the Graphics object, GameScreen.frameCounter or the font changed since
		// the last call; the three cached fields must be updated together.
		if (GameScreen.graphicsCache != g || GameScreen.cachedFontFrame != GameScreen.frameCounter || GameScreen.cachedFontId != desired) {
			GameScreen.graphicsCache = g;
			GameScreen.cachedFontFrame = GameScreen.frameCounter;
			GameScreen.cachedFontId = desired;
			g.setFont(getFont(desired));
		}
		// The caller's color is saved before black is set for the outline and restored before the
		// main draw, so the text keeps the color chosen by the caller. The black is set even
		// without the 1024 flag, but it is replaced again before anything is drawn.
		int savedColor = g.getColor();
		g.setColor(0);
		// flag 1024 draws a black outline around the text
		if ((fontIndex & 1024) != 0) {
			// Each of the four outline passes picks the bitmap or system path the same way as the
			// final draw, so outline and text always use the same renderer.
			if ((fontIndex & 0x7f) >= 3) {
				MenuOps.drawText(fontIndex & 0x7f, text, tx - 1, ty);
			} else {
				GameScreen.currentGraphics.drawString(text, tx - 1, ty, anchor);
			}
			if ((fontIndex & 0x7f) >= 3) {
				MenuOps.drawText(fontIndex & 0x7f, text, tx, ty - 1);
			} else {
				GameScreen.currentGraphics.drawString(text, tx, ty - 1, anchor);
			}
			if ((fontIndex & 0x7f) >= 3) {
				MenuOps.drawText(fontIndex & 0x7f, text, tx + 1, ty);
			} else {
				GameScreen.currentGraphics.drawString(text, tx + 1, ty, anchor);
			}
			if ((fontIndex & 0x7f) >= 3) {
				MenuOps.drawText(fontIndex & 0x7f, text, tx, ty + 1);
			} else {
				GameScreen.currentGraphics.drawString(text, tx, ty + 1, anchor);
			}
		}
		GameScreen.currentGraphics.setColor(savedColor);
		if ((fontIndex & 0x7f) >= 3) {
			MenuOps.drawText(fontIndex & 0x7f, text, tx, ty);
		} else {
			GameScreen.currentGraphics.drawString(text, tx, ty, anchor);
		}
	}

	/**
	 * Only 0, 1, 2 and 0x10 map to a preloaded font, after masking with 0x7f; e.g. 1024 masks to 0
	 * and gives largeFont. Every other value, including the bitmap indices 3 and up, returns null.
	 * MIDP's setFont treats null as the default font.
	 */
	public static Font getFont(int fontIndex) {
		switch (fontIndex & 0x7f) {
		case 0:
			return GameScreen.largeFont;
		case 1:
			return GameScreen.smallFont;
		case 2:
			return GameScreen.mediumFont;
		case 0x10:
			return GameScreen.systemFont;
		}
		return null;
	}

	/**
	 * The rectangle is stored in GameScreen's clip fields before GameEngine.applyClip runs.
	 * renderNode reads these fields back to save and intersect the clip, so the fields must stay
	 * in step with what is applied.
	 */
	public static void setClip(int x, int y, int width, int height) {
		GameScreen.clipX = x;
		GameScreen.clipY = y;
		GameScreen.clipWidth = width;
		GameScreen.clipHeight = height;
		GameEngine.applyClip();
	}

	/**
	 * A failing close is swallowed and the field is still set to null, so a second call does
	 * nothing.
	 */
	public static void closeStream() {
		if (GameScreen.resourceStream != null) {
			try {
				GameScreen.resourceStream.close();
			} catch (Exception exception) {
			}
			GameScreen.resourceStream = null;
		}
	}

	/**
	 * configTable[30 + g] holds the first message index of group g, and the next group's entry
	 * ends it, exclusive.
	 */
	public static void clearStrings(int group) {
		for (int i = GameScreen.configTable[group + 30]; i < GameScreen.configTable[30 + (group + 1)]; i++) {
			// Only the references in messages are cleared. An empty range, where both table
			// entries are equal, clears nothing; e.g. entries 10 and 14 clear messages 10 to 13.
			GameScreen.messages[i] = null;
		}
	}

	/**
	 * Returns a new array twice as long, with the old values at the front and zeros after; e.g.
	 * length 8 gives 16, with entries 8 to 15 zero. Null gives a fresh array of 8. A non-null
	 * empty array stays at length 0, since 0 << 1 is 0. The argument array is left as it was, so
	 * callers must keep the returned one.
	 */
	public static int[] growArray(int[] a) {
		int[] newArray;
		if (a != null) {
			newArray = new int[a.length << 1];
			for (int i = 0; i < a.length; i++) {
				newArray[i] = a[i];
			}
		} else {
			newArray = new int[8];
		}
		return newArray;
	}

	/**
	 * Finds an object relative to srcId and leaves it in GameScreen.hitTarget as well as
	 * returning it. Mode 0 delegates to GameEngine.findHit, mode 1 scans here, and any other mode
	 * returns -1.
	 */
	public static int findInDirection(int srcId, int offsetX, int offsetY, int dirX, int dirY, int mask, int mode) {
		GameScreen.hitTarget = -1;
		switch (mode) {
		case 0:
			GameEngine.findHit(srcId, offsetX, offsetY, dirX, dirY, mask, Integer.MIN_VALUE);
			break;
		case 1: {
			// nearest object carrying the mask, searched along the dominant direction
			int bestScore = Integer.MAX_VALUE;
			int bestId = -1;
			// The reference point is the source's absolute position from the x and y chain sums,
			// moved by offsetX and offsetY.
			int srcX = Camera.sumChain(srcId, 0);
			int srcY = sumChainOffsets(srcId, 0);
			int cx = srcX + offsetX;
			int cy = srcY + offsetY;
			// Ties go to the vertical branch; e.g. dirX 1 and dirY -1 search vertically. With dirX
			// and dirY both 0 the vertical branch runs with no side filter, so the nearest object
			// in y on either side wins.
			boolean horizontal = (dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY);
			int j = 0;
			// j counts slots 0 to 249, and oid is read ahead from slot j % 250, so the read after
			// the last slot stays in range. The removed test uses the slot index j, while the mask
			// test looks the object up again through findSlot(oid).
			int oid = GameScreen.screenObjects[0].id;
			while (j < 250) {
				if (!GameScreen.screenObjects[j].removed && oid != srcId
						&& (GameScreen.screenObjects[ImageEncoder.findSlot(oid)].flags & mask) == mask) {
					if (horizontal) {
						int ocx = Camera.sumChain(oid, 0) + (Camera.getWidth(oid) >> 1);
						// A candidate must lie strictly on the side dirX points to. The score is
						// the distance along that axis only, and the strict < keeps the first
						// object found on a tie. Example: cx 50 and dirX 1; an object at 70 scores
						// 20, one at 60 then wins with 10, and one at 40 is rejected.
						if ((dirX <= 0 || ocx > cx) && (dirX >= 0 || ocx < cx)
								&& (cx - ocx < 0 ? -(cx - ocx) : cx - ocx) < bestScore) {
							bestScore = cx - ocx < 0 ? -(cx - ocx) : cx - ocx;
							bestId = oid;
						}
					} else {
						// The vertical test uses the object's centre in y, its chained y plus half
						// its height, compared with cy the same way as the horizontal branch.
						int ocy = sumChainOffsets(oid, 0) + (GameEngine.getHeight(oid) >> 1);
						if ((dirY <= 0 || ocy > cy) && (dirY >= 0 || ocy < cy)
								&& (cy - ocy < 0 ? -(cy - ocy) : cy - ocy) < bestScore) {
							bestScore = cy - ocy < 0 ? -(cy - ocy) : cy - ocy;
							bestId = oid;
						}
					}
				}
				j++;
				oid = GameScreen.screenObjects[j % 250].id;
			}
			GameScreen.hitTarget = bestId;
			break;
		}
		default:
			break;
		}
		return GameScreen.hitTarget;
	}

	/**
	 * The 131072 purge in sendEvent matches on targetId. action starts at 1 and queuedTime at the
	 * current GameScreen.currentTime.
	 */
	public static void addKeyBinding(int targetId, int keyCode, int extra) {
		// The entry at keyBindingCount must already exist: only its fields are overwritten and no
		// new object is stored.
		GameScreen.keyBindings[GameScreen.keyBindingCount].keyCode = keyCode;
		GameScreen.keyBindings[GameScreen.keyBindingCount].targetId = targetId;
		GameScreen.keyBindings[GameScreen.keyBindingCount].action = 1;
		GameScreen.keyBindings[GameScreen.keyBindingCount].queuedTime = GameScreen.currentTime;
		GameScreen.keyBindingCount++;
	}

	/**
	 * Changes the object's state and turns the change into events through sendEvent. A sprite
	 * already in state 4 ignores every call, so 4 is final, and setting the current state again
	 * does nothing. Entering 4 sends 2048, entering 5 sends 524288 and leaving 5 sends 262144.
	 * From 0, 1 or 2 to anything but 3, the pairs 0→1, 0→2, 1→0, 1→2 and 2→0 send 4, 16, 8, 16 and
	 * 32. Every real change ends with 1048576.
	 */
	public static void setState(int myId, int newState) {
		if (myId == -1) {
			return;
		}
		// myId must resolve to a slot here; only the last event checks isValid.
		Sprite sp = GameScreen.screenObjects[ImageEncoder.findSlot(myId)];
		if (sp.state == 4) {
			return;
		}
		if (sp.state != newState) {
			// oldState is captured before any event is sent, because the 1048576 event reports it
			// after sp.state has been overwritten.
			int oldState = sp.state;
			if (newState == 4) {
				sendEvent(myId, 2048);
			}
			if (newState == 5) {
				sendEvent(myId, 524288);
			} else if (sp.state == 5) {
				sendEvent(myId, 262144);
			}
			// Entering state 3 resets defaults through Camera.initDefaults and skips the
			// transition events below, as does leaving state 3.
			if (newState == 3) {
				int spriteId = sp.id;
				Camera.initDefaults(GameScreen.screenObjects[ImageEncoder.findSlot(spriteId)]);
				// When props[21] is non-zero, props[36] is derived from props[27]. Mode 1 copies
				// it; modes 2 and 3 divide it by props[24] >> 8, so props[24] must be at least 256
				// or the divisor is 0; other modes store 0. Example: props[27] 1000 and props[24]
				// 512 give 1000 / 2 = 500. stats and target are both reached from sp's own id.
				if (GameScreen.screenObjects[ImageEncoder.findSlot(spriteId)].props[21] != 0) {
					int[] stats = sp.props;
					Sprite target = GameScreen.screenObjects[ImageEncoder.findSlot(sp.id)];
					int targetStat = target.props[27];
					int value;
					switch (target.props[21]) {
					case 1:
						value = targetStat;
						break;
					case 2:
					case 3:
						value = targetStat / (target.props[24] >> 8);
						break;
					default:
						value = 0;
						break;
					}
					stats[36] = value;
				}
			} else if (sp.state != 3) {
				if (sp.state == 2) {
					if (newState == 0) {
						sendEvent(myId, 32);
					}
				} else if (sp.state == 0) {
					if (newState == 1) {
						sendEvent(myId, 4);
					} else if (newState == 2) {
						sendEvent(myId, 16);
					}
				} else if (sp.state == 1) {
					if (newState == 0) {
						sendEvent(myId, 8);
					} else if (newState == 2) {
						sendEvent(myId, 16);
					}
				}
			}
			if (newState == 2) {
				// Entering state 2 also makes this object the preferred selection, after the
				// transition events have been sent.
				Camera.setPreferredSelection(sp.id);
			}
			// The state is stored before the 1048576 event, and eventArgs[0] and [1] carry the old
			// and new state with it. The event is skipped once myId no longer resolves to a slot.
			sp.state = newState;
			if (isValid(myId)) {
				GameScreen.eventArgs[0] = oldState;
				GameScreen.eventArgs[1] = newState;
				sendEvent(myId, 1048576);
			}
		}
	}

	/**
	 * An id of -1 returns 0, not -1, so callers cannot tell "no object" from parent 0 by the
	 * result.
	 */
	public static int getParent(int id) {
		if (id == -1) {
			return 0;
		}
		return GameScreen.screenObjects[ImageEncoder.findSlot(id)].parent;
	}

	/**
	 * Asks the object's handler, through dispatchEvent event 1 with no arguments, for a
	 * replacement value. Example: a handler returning 12 gives 12, whatever initialValue was.
	 */
	public static int resolveOverride(int id, int initialValue) {
		int chained;
		// Integer.MIN_VALUE from dispatchEvent means no override.
		if ((chained = ImageEncoder.dispatchEvent(id, 1, null)) != Integer.MIN_VALUE) {
			initialValue = chained;
		}
		return initialValue;
	}

	// sums the vertical offsets of an object and all of its parents
	public static int sumChainOffsets(int id, int y) {
		while (id != -1) {
			Sprite sp = GameScreen.screenObjects[ImageEncoder.findSlot(id)];
			int v = 0;
			if (sp.parent != -1) {
				// Only nodes with a parent add an offset, taken from the parent's interpolated y
				// and open to override by the child's handler. Example: child y 10 with offset 5
				// under a root at y 20 gives 0 + 10 + 5 + 20 = 35.
				v = resolveOverride(sp.id, ImageEncoder.interpolatedY(sp.parent));
			}
			y = y + sp.y + v;
			id = sp.parent;
		}
		return y;
	}

	/**
	 * Nodes without flag bit 1 are skipped together with their whole subtree. Flag 0x40 nodes call
	 * drawItemCell with pass 0 before their children and pass 1 after them. The children draw
	 * under the node's rectangle intersected with the current clip, and the saved clip is restored
	 * before pass 1, so pass 1 sees the parent's clip again.
	 */
	public static void renderNode(Sprite node) {
		if ((node.flags & 1) != 0) {
			int savedClipX = GameScreen.clipX;
			int savedClipY = GameScreen.clipY;
			int savedClipWidth = GameScreen.clipWidth;
			int savedClipHeight = GameScreen.clipHeight;
			int nodeX = Camera.sumChain(node.id, 0);
			int nodeY = sumChainOffsets(node.id, 0);
			if ((node.flags & 0x40) != 0) {
				drawItemCell(node.id, node.params, 0, nodeX, nodeY, node.width, node.height);
			}
			// intersect the node's rectangle with the current clip
			int left = GameScreen.clipX;
			int top = GameScreen.clipY;
			int right = left + GameScreen.clipWidth;
			int bottom = top + GameScreen.clipHeight;
			int x0 = nodeX;
			int y0 = nodeY;
			// The rectangle extends one pixel past width and height; e.g. a node at x 10 with
			// width 20 clips x to 10 up to 31, exclusive.
			int x1 = nodeX + (node.width + 1);
			int y1 = nodeY + (node.height + 1);
			if (nodeX < left) {
				x0 = left;
			}
			if (x1 > right) {
				x1 = right;
			}
			if (nodeY < top) {
				y0 = top;
			}
			if (y1 > bottom) {
				y1 = bottom;
			}
			setClip(x0, y0, x1 - x0, y1 - y0);
			// Children run from last to first, so child 0 is drawn last and ends up on top.
			for (int child = node.childCount - 1; child >= 0; child--) {
				renderNode(GameScreen.screenObjects[ImageEncoder.getChildSlot(node, child)]);
			}
			setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
			if ((node.flags & 0x40) != 0) {
				drawItemCell(node.id, node.params, 1, nodeX, nodeY, node.width, node.height);
			}
		}
	}

	/**
	 * Removes at most one object per call: the first in slot order whose deadline is -2 or has been
	 * reached; -1 means no deadline. Comparing currentTime - deadline with 0 stays correct across int
	 * wraparound.
	 */
	public static void removeExpired() {
		int slot = 0;
		int id = GameScreen.screenObjects[0].id;
		while (slot < 250) {
			Sprite node;
			// The removed test uses the slot index, while the deadline is read through findSlot of
			// the id stored in that slot. Example: currentTime 1000 and deadline 990 give 10,
			// which is 0 or more, so the object is removed; deadline 1010 gives -10 and it stays.
			if (!GameScreen.screenObjects[slot].removed && (node = GameScreen.screenObjects[ImageEncoder.findSlot(id)]).deadline != -1
					&& (GameScreen.currentTime - node.deadline >= 0 || node.deadline == -2)) {
				ImageEncoder.removeItem(node.id, false);
				// Returning right after removeItem means the scan never goes on over a table that
				// has just changed; any other expired objects wait for later calls.
				return;
			}
			slot++;
			id = GameScreen.screenObjects[slot % 250].id;
		}
	}

	/**
	 * The new object is named with label and given flag 128 before its id is returned.
	 */
	public static int createLabel(int type, int parent, String label, int x, int y, int w, int h) {
		int id;
		GameEngine.setName(id = ImageEncoder.createObject(type, parent, x, y, w, h, true), label);
		ImageEncoder.addFlags(id, 128);
		return id;
	}

	/**
	 * The only false case is findSlot returning -1.
	 */
	public static boolean isValid(int id) {
		if (ImageEncoder.findSlot(id) != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Values are stored << 8. props[9] above 0 replaces x outright, and the result is then
	 * capped at props[8]. Example: x 3, props[9] 0 and props[8] 5 give 768 in props[0] and
	 * props[2].
	 */
	public static void snapTo(int myId, int x, int y) {
		Sprite sp = GameScreen.screenObjects[ImageEncoder.findSlot(myId)];
		int clampedX;
		if (0 < sp.props[9]) {
			clampedX = sp.props[9];
		} else {
			clampedX = x;
		}
		if (clampedX > sp.props[8]) {
			clampedX = sp.props[8];
		}
		int newX = clampedX << 8;
		sp.props[0] = newX;
		sp.props[2] = newX;
		// props[28] is reset to Integer.MIN_VALUE together with the x values, as props[29] is with
		// the y values below. There is no lower bound on x, only the props[9] replacement and the
		// props[8] cap.
		sp.props[28] = Integer.MIN_VALUE;
		// Integer.MIN_VALUE for y leaves the y values alone. Otherwise y is clamped to
		// props[11]..props[10], the upper bound winning if they cross.
		if (y != Integer.MIN_VALUE) {
			// Example: y 2 with props[11] 4 and props[10] 10 clamps to 4 and stores 1024 in
			// props[1] and props[3].
			int clampedY;
			if (y < sp.props[11]) {
				clampedY = sp.props[11];
			} else {
				clampedY = y;
			}
			if (clampedY > sp.props[10]) {
				clampedY = sp.props[10];
			}
			int newY = clampedY << 8;
			sp.props[1] = newY;
			sp.props[3] = newY;
			sp.props[29] = Integer.MIN_VALUE;
		}
	}

	/**
	 * If the object's mask has none of the flag bits, the event goes to the nearest ancestor whose
	 * mask has one, and it is dropped when the parent chain reaches -1. The object that takes it
	 * stamps its timestamps, and then a few exact flag values have side effects: 128 and 4096
	 * record the interpolated x or y, 131072 purges queued bindings, 1 sets focusSearchMode, 64
	 * activates the cell by its kind and 16 scrolls from a kind 13 cell.
	 */
	public static void sendEvent(int myId, int flags) {
		if (myId == -1) {
			return;
		}
		Sprite sp = GameScreen.screenObjects[ImageEncoder.findSlot(myId)];
		// flags the object doesn't listen to go to its parent
		if ((flags & sp.mask) == 0) {
			sendEvent(sp.parent, flags);
			return;
		}
		int bits = flags;
		// Bit i of flags stamps timestamps[i] with the current GameScreen.currentTime, for the low 24
		// bits only.
		for (int i = 0; i < 24; i++) {
			if ((bits & 0x1) == 1) {
				sp.timestamps[i] = GameScreen.currentTime;
			}
			bits >>= 1;
		}
		// These tests need an exact match: 128 | 4096 stamps both timestamps but runs neither
		// branch.
		if (flags == 128) {
			sp.props[30] = MenuOps.interpolatedX(myId);
		}
		if (flags == 4096) {
			sp.props[31] = ImageEncoder.interpolatedY(myId);
		}
		if (flags == 131072) {
			// drop every queued event owned by this object
			for (int i = 0; i < GameScreen.keyBindingCount; i++) {
				if (GameScreen.keyBindings[i].targetId == myId) {
					// The tail is shifted down over the removed entry and i is stepped back so
					// the entry moved into this place is checked too; the order of the rest is
					// kept.
					GameScreen.keyBindingCount--;
					for (int j = i; j < GameScreen.keyBindingCount; j++) {
						int next = j + 1;
						GameScreen.keyBindings[j].keyCode = GameScreen.keyBindings[next].keyCode;
						GameScreen.keyBindings[j].targetId = GameScreen.keyBindings[next].targetId;
						GameScreen.keyBindings[j].action = GameScreen.keyBindings[next].action;
						GameScreen.keyBindings[j].queuedTime = GameScreen.keyBindings[next].queuedTime;
					}
					i--;
				}
			}
		}
		// params[0] is the cell kind, the same value drawItemCell draws by; params[1] is the
		// action for kinds 6, 8, 9, 11 and 15.
		int[] data = sp.params;
		int cellKind = data[0];
		if (flags == 1) {
			GameScreen.focusSearchMode = 1;
		}
		if (flags == 64) {
			switch (cellKind) {
			// Kinds 2 and 3 answer the confirm prompt, with yes through action 9 and no through
			// action 10.
			case 2:
				GameScreen.confirmAccepted = true;
				MenuOps.handleAction(9, 1);
				break;
			case 3:
				GameScreen.confirmAccepted = false;
				MenuOps.handleAction(10, 1);
				break;
			case 4:
				// On the splash screen with menuDepth above 0 only action 0 runs. At depth 0 or
				// below, the screen stack is rebuilt as screen 0 followed by the current menu
				// before action 0 runs.
				if (Camera.isOnSplash()) {
					if (GameScreen.menuDepth > 0) {
						MenuOps.performAction(0);
					} else {
						// The menu id is read before menuDepth is reset to -1, since the lookup
						// depends on it.
						int screenId = GameScreen.menuSetupDone && GameScreen.menuDepth >= 0 ? GameScreen.menuStack[GameScreen.menuDepth] : 0;
						GameScreen.menuDepth = -1;
						Camera.pushScreen(0);
						Camera.pushScreen(screenId);
						MenuOps.performAction(0);
					}
				} else if (GameScreen.confirmOpen) {
					GameScreen.confirmAccepted = true;
					MenuOps.handleAction(9, 1);
				}
				break;
			case 5:
				// Kind 5 goes back the same way; at depth 0 or below it also resets menuDepth and
				// pushes screen 0.
				if (Camera.isOnSplash()) {
					if (GameScreen.menuDepth > 0) {
						MenuOps.goBack();
					} else {
						MenuOps.goBack();
						GameScreen.menuDepth = -1;
						Camera.pushScreen(0);
					}
				} else if (GameScreen.confirmOpen) {
					GameScreen.confirmAccepted = false;
					MenuOps.handleAction(10, 1);
				} else {
					// Outside splash and confirm, the right soft key label chooses what kind 5
					// does: 6 runs handleAction(5, 1), 53 runs action 39, and anything else goes
					// back.
					int rightKeyLabel = GameScreen.rightSoftKeyLabel;
					if (rightKeyLabel == 6) {
						MenuOps.handleAction(5, 1);
					} else if (rightKeyLabel == 53) {
						MenuOps.performAction(39);
					} else {
						MenuOps.goBack();
					}
				}
				break;
			case 6:
				MenuOps.performAction(data[1]);
				break;
			case 15:
			case 11:
				MenuOps.performAction(data[1]);
				break;
			case 9:
				MenuOps.performAction(data[1]);
				break;
			case 8:
				// Kind 8 acts only with bit 1 of params[2], the same bit drawItemCell reads as
				// enabled, so a disabled cell ignores the press.
				if ((data[2] & 1) > 0) {
					MenuOps.performAction(data[1]);
				}
				break;
			}
		} else if (flags == 16) {
			if (cellKind == 13) {
				// scroll arrow button: low 16 bits of data[3] say which arrow
				int arrowSpec = data[3];
				// A negative arrowSpec means the cell has no arrow, and the press does nothing.
				if (arrowSpec >= 0) {
					int arrow = arrowSpec & 0xffff;
					// While confirm is open screenId is -1, which no list screen case matches, so
					// the press scrolls the text through the default branch. drawItemCell case 13
					// picks the branch the same way, so the arrows shown match what a press does.
					int screenId = !GameScreen.confirmOpen ? GameScreen.menuSetupDone && GameScreen.menuDepth >= 0
							? GameScreen.menuStack[GameScreen.menuDepth]
							: 0 : -1;
					switch (screenId) {
					case 0:
					case 1:
					case 2:
					case 6:
					case 11:
					case 12:
					case 14:
					case 15:
						// With listScrolls false, arrows on these list screens do nothing.
						if (GameScreen.listScrolls) {
							if (arrow == 32752) {
								// A 32752 press moves the scrollPanel content by one row (fontHeight +
								// 4) while the firstListItem entry plus a quarter row still starts above
								// scrollPanelTop; a 32754 press mirrors this against the bottom edge scrollPanelTop
								// + scrollPanelHeight.
								if (sumChainOffsets(GameScreen.firstListItem, 0) + (GameScreen.fontHeight + 4 >> 2) < GameScreen.scrollPanelTop) {
									GameEngine.setScrollOffset(GameScreen.scrollPanel, MenuOps.interpolatedX(GameScreen.scrollPanel),
											ImageEncoder.interpolatedY(GameScreen.scrollPanel) + (GameScreen.fontHeight + 4));
								}
							} else if (arrow == 32754) {
								if (sumChainOffsets(GameScreen.lastListItem, 0)
										+ (GameScreen.fontHeight + 4 - (GameScreen.fontHeight + 4 >> 2)) > GameScreen.scrollPanelTop + GameScreen.scrollPanelHeight) {
									GameEngine.setScrollOffset(GameScreen.scrollPanel, MenuOps.interpolatedX(GameScreen.scrollPanel),
											ImageEncoder.interpolatedY(GameScreen.scrollPanel) - (GameScreen.fontHeight + 4));
								}
							}
						}
						break;
					default:
						if (arrow == 32752) {
							// scrollPosition carries 10 fraction bits, so the 32752 arrow is live
							// only above 0, the same limit clampScroll keeps.
							if (GameScreen.scrollPosition > 0) {
								Camera.scrollOneLine(4);
							}
						} else if (arrow == 32754) {
							// lineTops is indexed by scrollLineCount - 1, so scrollLineCount must be at
							// least 1 here. The bound is the width << 10, e.g. width 100 gives
							// 102400.
							if (GameScreen.scrollPosition < GameScreen.lineTops[GameScreen.scrollLineCount - 1] << 10) {
								Camera.scrollOneLine(2);
							}
						}
						break;
					}
				}
			}
		}
		if (Camera.isOnSplash()) {
			// Subtraction binds tighter than >>, so with fontHeight 10 this is 17 + ((160 - 17 -
			// 17) >> 1) = 17 + 63 = 80 for both fields.
			GameScreen.menuTopTarget = GameScreen.menuBottom = 2 + GameScreen.fontHeight + 5 + (160 - (GameScreen.fontHeight + 2 + 5)
					- (2 + GameScreen.fontHeight + 5) >> 1);
		}
	}

	/**
	 * True while GameScreen.currentTime is still below scrollStartTime + scrollDuration.
	 */
	public static boolean isScrolling() {
		// Example: start 1000 with duration 300 stays true up to 1299 and turns false at 1300.
		if (GameScreen.scrollStartTime + GameScreen.scrollDuration > GameScreen.currentTime) {
			return true;
		}
		return false;
	}

	/**
	 * scrollPosition is kept in 0..lineTops[scrollLineCount - 1] << 10; the upper bound is skipped while
	 * scrollLineCount is 0 or less.
	 */
	public static void clampScroll() {
		// A negative position returns at once, so only one bound is applied per call. Example:
		// lineTops[scrollLineCount - 1] 50 gives a ceiling of 51200, and 60000 is cut to it.
		if (GameScreen.scrollPosition < 0) {
			GameScreen.scrollPosition = 0;
			return;
		}
		if (GameScreen.scrollLineCount > 0) {
			if (GameScreen.scrollPosition > GameScreen.lineTops[GameScreen.scrollLineCount - 1] << 10) {
				GameScreen.scrollPosition = GameScreen.lineTops[GameScreen.scrollLineCount - 1] << 10;
			}
		}
	}

	/**
	 * The list of font f runs from bitmapFontData[f] to bitmapFontData[f + 1], exclusive, and
	 * entry i sits at bitmapFontData[4 + bitmapFontData[f] + i]. An unknown character
	 * returns 0, the same as the first entry.
	 */
	public static int indexOfChar(int font, char c) {
		// Example: bitmapFontData[f] 10 and bitmapFontData[f + 1] 14 give four entries, at 14 to
		// 17. The search is linear, so the first of any duplicate characters wins.
		for (int i = 0; i < GameScreen.bitmapFontData[font + 1] - GameScreen.bitmapFontData[font]; i++) {
			if (GameScreen.bitmapFontData[4 + (GameScreen.bitmapFontData[font] + i)] == c) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Drawn only while hintOpen.
	 */
	public static void drawHintBox() {
		if (!GameScreen.hintOpen) {
			return;
		}
		int panelX = GameScreen.hintBoxX;
		int panelY = GameScreen.hintBoxY;
		int panelW = GameScreen.hintBoxWidth;
		int panelH = GameScreen.hintBoxHeight;
		// drawRect covers one pixel more than fillRect in each direction, so the outline frames
		// the fill on its right and bottom edges.
		GameScreen.currentGraphics.setColor(-9215403);
		GameScreen.currentGraphics.fillRect(panelX, panelY, panelW, panelH);
		GameScreen.currentGraphics.setColor(-6912144);
		GameScreen.currentGraphics.drawRect(panelX, panelY, panelW, panelH);
		int textX = panelX + 6;
		int textY = panelY + 10;
		// The move of the text origin since the last frame is added to textBoxX and textBoxY, so
		// they shift together with the panel.
		int moveX = textX - GameScreen.textOriginX;
		int moveY = textY - GameScreen.textOriginY;
		GameScreen.textOriginX = textX;
		GameScreen.textOriginY = textY;
		GameScreen.textBoxX += moveX;
		GameScreen.textBoxY += moveY;
		GameScreen.currentGraphics.setColor(-1);
		// scrollPosition has 10 fraction bits; >> 10 passes the whole part, e.g. 5120 gives 5.
		Camera.drawTextRuns(GameScreen.textFont, GameScreen.textOriginX, GameScreen.textOriginY, GameScreen.scrollPosition >> 10);
		// The arrows use the same scroll limits as sendEvent and drawItemCell case 13;
		// scrollLineCount must be at least 1.
		if (GameScreen.scrollPosition > 0) {
			int arrowX = panelX + GameScreen.hintArrowX;
			int arrowY = panelY + GameScreen.hintArrowTop;
			GameScreen.currentGraphics.setColor(-7168);
			// Each arrow is two lines from a tip at arrowY + 2 (or arrowY - 2 for the second
			// arrow) to points 3 pixels to either side at the other y. These are the same shapes
			// drawItemCell draws for arrows 32752 and 32754.
			MenuOps.drawLine(arrowX, arrowY + 2, arrowX + 3, arrowY - 2);
			MenuOps.drawLine(arrowX, arrowY + 2, arrowX - 3, arrowY - 2);
		}
		if (GameScreen.scrollPosition < GameScreen.lineTops[GameScreen.scrollLineCount - 1] << 10) {
			int arrowX = panelX + GameScreen.hintArrowX;
			int arrowY = panelY + panelH - GameScreen.hintArrowBottom;
			GameScreen.currentGraphics.setColor(-7168);
			MenuOps.drawLine(arrowX, arrowY - 2, arrowX + 3, arrowY + 2);
			MenuOps.drawLine(arrowX, arrowY - 2, arrowX - 3, arrowY + 2);
		}
	}

	/**
	 * isWin builds a two-line box from messages 44 and 45 and returns; otherwise a text area
	 * above a list with one label per child of menuId.
	 */
	public static void buildLevelEndScreen(int menuId, int panelTop, boolean isWin) {
		ImageEncoder.initPanel(panelTop, true, true, menuId);
		int panelTopY = GameScreen.menuPanelTop;
		int panelWidth = GameScreen.menuPanelWidth;
		// statusY is the first content line measured from the panel top, since created children
		// are placed in panel coordinates.
		int statusY = 2 + GameScreen.fontHeight + 5 - panelTopY;
		GameScreen.menuTopTarget = 2 + GameScreen.fontHeight + 5;
		if (isWin) {
			// With fontHeight 10 this is statusY + 63 - 20 + 2 = statusY + 45, and the two labels
			// then sit 12 pixels apart.
			int labelY = statusY + ((160 - (GameScreen.fontHeight + 2 + 5) - (2 + GameScreen.fontHeight + 5) >> 1)
					- (GameScreen.fontHeight << 1) + 2);
			// The banner starts at the full 128 by 160 and is shrunk below to the bounds of its
			// two labels.
			int banner = ImageEncoder.createObject(1, GameScreen.menuPanel, 0, 0, 128, 160, false);
			int firstLabel = 0;
			int secondLabel = 0;
			for (int i = 0; i < 2; i++) {
				String text;
				if (i == 0) {
					text = GameScreen.messages[44];
				} else {
					text = GameScreen.messages[45];
				}
				// measureText with 1024 sizes the outlined font; each label is centered within
				// width panelWidth.
				int labelWidth = GameEngine.measureText(1024, text);
				int label;
				ImageEncoder.setParam(label = createLabel(7, banner, text, panelWidth - labelWidth >> 1, labelY, labelWidth,
						GameScreen.fontHeight), 2, 8);
				GameEngine.setFlags(label, 128, false);
				if (i == 0) {
					firstLabel = label;
				} else {
					secondLabel = label;
				}
				labelY += GameScreen.fontHeight + 2;
			}
			// After the banner takes the bounds' origin, each label is shifted by the negative of
			// that origin, so its on-screen position is unchanged.
			Camera.computeChildBounds(banner);
			Sprite target = GameScreen.screenObjects[ImageEncoder.findSlot(banner)];
			target.x = GameScreen.boundsMinX;
			target.y = GameScreen.boundsMinY;
			target.width = GameScreen.boundsMaxX - GameScreen.boundsMinX;
			target.height = GameScreen.boundsMaxY - GameScreen.boundsMinY;
			Camera.offsetNode(firstLabel, -GameScreen.boundsMinX, -GameScreen.boundsMinY);
			Camera.offsetNode(secondLabel, -GameScreen.boundsMinX, -GameScreen.boundsMinY);
			return;
		}
		int itemCount = GameEngine.countChildren(menuId);
		// Each item is fontHeight + 4 tall with a 2-pixel gap, minus the gap after the last; e.g.
		// fontHeight 10 and 3 items give 16 * 3 - 2 = 46.
		int listHeight = (GameScreen.fontHeight + 4 + 2) * itemCount - 2;
		int textTop = statusY + panelTopY;
		int textWidth = panelWidth - 16;
		// The text area takes the room between the status line and the list, less 2-pixel gaps; a
		// tall list can leave it small or negative.
		int textHeight = GameScreen.menuBottom - textTop - 2 - listHeight;
		ImageEncoder.createObject(14, GameScreen.menuPanel, 10, textTop - panelTopY, textWidth, textHeight - 2, true);
		// The body is messages 27, 69 and 28 joined in that order, wrapped at the same position
		// and size as the type 14 object created above.
		ImageEncoder.layoutWrapped(0, new StringBuffer().append(GameScreen.messages[27])
				.append(GameScreen.messages[69]).append(GameScreen.messages[28]).toString(), 10, textTop, textWidth, textHeight - 2, 0, 0, 0, true);
		GameEngine.setInputMode(-1, true);
		GameScreen.scrollArrowKinds[0] = 0;
		GameScreen.scrollArrowKinds[1] = 1;
		GameScreen.scrollArrowYs[0] = textTop - panelTopY;
		// The second arrow sits 5 pixels above the bottom of the text area, both in panel
		// coordinates.
		GameScreen.scrollArrowYs[1] = textTop + textHeight - panelTopY - 5;
		Camera.addScrollArrows(true, 122, GameScreen.scrollArrowYs, null, GameScreen.scrollArrowKinds);
		// The list is aligned to the bottom: it ends 2 pixels above menuBottom.
		int itemY = GameScreen.menuBottom - panelTopY - listHeight - 2;
		for (int i = 0; i < itemCount; i++) {
			int itemId = GameEngine.getChildAt(menuId, i);
			int label;
			// configTable holds four ints per item from 489, and entry 3 is the label's message
			// index. Each label is 114 wide and centred, 57 either side of the panel's middle.
			ImageEncoder.setParam(label = createLabel(6, GameScreen.menuPanel,
					GameScreen.messages[GameScreen.configTable[489 + ((itemId << 2) + 3)]], (panelWidth >> 1) - 57, itemY, 114,
					GameScreen.fontHeight + 4), 1, itemId);
			ImageEncoder.setParam(label, 2, 1);
			GameEngine.setFlags(label, 128, true);
			if (i == 0) {
				// Only the first item becomes the preferred selection.
				Camera.setPreferredSelection(label);
			}
			itemY += GameScreen.fontHeight + 4 + 2;
		}
	}

	/**
	 * Draws one menu cell whose kind is ext[0]; all drawing happens in pass 0 and pass 1 draws
	 * nothing. Active means getLeftSoftKeyLabel 1 or 2; active cells use the outlined font and become the
	 * cursor.
	 */
	private static void drawItemCell(int id, int[] ext, int pass, int x, int y, int w, int h) {
		int kind = ext[0];
		int userState = ImageEncoder.getSpriteState(id);
		boolean withToggle = false;
		if (pass == 0) {
			switch (kind) {
			case 1:
				// Kind 1 draws nothing at all.
				return;
			case 2:
			case 3:
			case 5:
			case 6:
			case 9:
			case 15:
				break;
			case 4:
				// Kind 4 is hidden while levelLocked is set.
				if (!GameScreen.levelLocked) {
					break;
				}
				return;
			case 7: {
				int styleBits = ext[2];
				// Drawn only once menuTopTarget has reached menuTop, or always with ext[2] bit 8. Bit
				// 1 fills a background and centers the text.
				if (GameScreen.menuTopTarget == GameScreen.menuTop || (styleBits & 8) > 0) {
					int textX = x;
					int textY = y;
					int anchor = 20;
					// Anchors are MIDP bit sets: 20 is TOP | LEFT and 17 is TOP | HCENTER.
					// Example: h 20 and fontHeight 10 put the text 5 pixels below y.
					if ((styleBits & 0x1) > 0) {
						GameScreen.currentGraphics.setColor(-13752542);
						GameScreen.currentGraphics.fillRect(x, y, w, h);
						textX = x + (w >> 1);
						textY = y + (h - GameScreen.fontHeight >> 1);
						anchor = 17;
					}
					GameScreen.currentGraphics.setColor(-1);
					drawText(1024, GameEngine.getName(id), textX, textY, anchor);
				}
				return;
			}
			case 8: {
				// An active cell gets the outlined font and the 1024 color even when disabled;
				// only an inactive cell shows the enabled state, through its color.
				boolean enabled = (ext[2] & 1) > 0;
				boolean active = userState == 2 || userState == 1;
				int font;
				if (enabled) {
					if (active) {
						font = 1024;
						GameScreen.currentGraphics.setColor(-7168);
					} else {
						font = 0;
						GameScreen.currentGraphics.setColor(-1);
					}
				} else if (active) {
					font = 1024;
					GameScreen.currentGraphics.setColor(-7168);
				} else {
					font = 0;
					GameScreen.currentGraphics.setColor(-10987432);
				}
				drawText(font, GameEngine.getName(id), x + (w >> 1), y + (h - GameScreen.fontHeight >> 1), 17);
				if (active) {
					Camera.setActiveCell(id);
				}
				return;
			}
			case 13: {
				// scroll arrow, drawn only while scrolling that way is possible
				int arrowSpec = ext[3];
				if (arrowSpec >= 0) {
					int arrow = arrowSpec & 0xffff;
					// screenId and the limits below follow sendEvent's kind 13 handling, so an
					// arrow shows exactly when pressing it would scroll.
					int screenId = !GameScreen.confirmOpen ? GameScreen.menuSetupDone && GameScreen.menuDepth >= 0
							? GameScreen.menuStack[GameScreen.menuDepth] : 0 : -1;
					boolean canScroll = true;
					switch (screenId) {
					case 0:
					case 1:
					case 2:
					case 6:
					case 11:
					case 12:
					case 14:
					case 15: {
						if (arrow == 32752) {
							canScroll = GameScreen.listScrolls && sumChainOffsets(GameScreen.firstListItem, 0) + (GameScreen.fontHeight + 4 >> 2) < GameScreen.scrollPanelTop;
						} else if (arrow == 32754) {
							canScroll = GameScreen.listScrolls && sumChainOffsets(GameScreen.lastListItem, 0)
									+ (GameScreen.fontHeight + 4 - (GameScreen.fontHeight + 4 >> 2)) > GameScreen.scrollPanelTop + GameScreen.scrollPanelHeight;
						}
						break;
					}
					default: {
						if (arrow == 32752) {
							canScroll = GameScreen.scrollPosition > 0;
						} else if (arrow == 32754) {
							canScroll = GameScreen.scrollPosition < GameScreen.lineTops[GameScreen.scrollLineCount - 1] << 10;
						}
						break;
					}
					}
					if (canScroll) {
						GameScreen.currentGraphics.setColor(-7168);
						int centerX = x + (w >> 1);
						int centerY = y + (h >> 1);
						// ext[4] packs the arrow size, with width in the low 16 bits and height in
						// the high 16; e.g. 0x00060008 gives halves 4 and 3.
						int halfWidth = (ext[4] & 0xffff) >> 1;
						int halfHeight = ext[4] >> 16 >> 1;
						// 32752 and 32754 are V shapes tipped at the bottom and top of the box;
						// 32756 and 32758 are chevrons tipped at the right and left edge.
						switch (arrow) {
						case 32752:
							MenuOps.drawLine(centerX, centerY + halfHeight, centerX - halfWidth, centerY - halfHeight);
							MenuOps.drawLine(centerX, centerY + halfHeight, centerX + halfWidth, centerY - halfHeight);
							return;
						case 32754:
							MenuOps.drawLine(centerX, centerY - halfHeight, centerX - halfWidth, centerY + halfHeight);
							MenuOps.drawLine(centerX, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
							return;
						case 32756:
							MenuOps.drawLine(centerX + halfWidth, centerY, centerX - halfWidth, centerY - halfHeight);
							MenuOps.drawLine(centerX + halfWidth, centerY, centerX - halfWidth, centerY + halfHeight);
							return;
						case 32758:
							MenuOps.drawLine(centerX - halfWidth, centerY, centerX + halfWidth, centerY - halfHeight);
							MenuOps.drawLine(centerX - halfWidth, centerY, centerX + halfWidth, centerY + halfHeight);
							break;
						default:
							break;
						}
					}
				}
				return;
			}
			case 14: {
				GameScreen.currentGraphics.setColor(-1);
				Camera.drawTextRuns(GameScreen.textFont, GameScreen.textOriginX, GameScreen.textOriginY, GameScreen.scrollPosition >> 10);
				return;
			}
			default:
				return;
			}
			// Kinds 2, 3, 4, 5, 6, 9 and 15 reach this shared button drawing; kind 9 also shows
			// its on or off suffix.
			if (kind == 9) {
				withToggle = true;
			}
			boolean framed = (ext[2] & 2) > 0;
			boolean iconOnly = (ext[2] & 4) > 0;
			boolean act = userState == 2 || userState == 1;
			// An icon-only cell without the framed bit draws a sprite instead of text: the low 16
			// bits of ext[3] give the normal icon and the high 16 the active one. It sits 1 pixel
			// in from the bottom-left when x is below 64, otherwise from the bottom-right; e.g. x
			// 70, w 40 and icon width 10 give x 99.
			if (!framed && iconOnly) {
				int icons = ext[3];
				if (icons >= 0) {
					int iconWidth = ext[4] & 0xffff;
					MenuOps.drawSprite(act ? icons >> 16 : icons & 0xffff,
							x < 64 ? x + 1 : x + w - (iconWidth + 1), y + h - ((ext[4] >> 16) + 1), 20, 0);
				}
				return;
			}
			String text = GameEngine.getName(id);
			if (text == null) {
				text = "";
			}
			if (withToggle) {
				int index = ext[1];
				// The toggle reads the optionsData entry chosen by item record field 1
				// (configTable[489 + index * 4 + 1]) and appends messages[8] when it is non-zero
				// and messages[9] when it is 0.
				if (GameScreen.optionsData[GameScreen.configTable[489 + ((index << 2) + 1)]] != 0) {
					text = new StringBuffer().append(text).append(GameScreen.messages[8]).toString();
				} else {
					text = new StringBuffer().append(text).append(GameScreen.messages[9]).toString();
				}
			}
			int font;
			if (act) {
				font = 1024;
				GameScreen.currentGraphics.setColor(-7168);
			} else {
				font = 0;
				GameScreen.currentGraphics.setColor(-1);
			}
			drawText(font, text, x + (w >> 1), y + (h - GameScreen.fontHeight >> 1), 17);
			if (act) {
				Camera.setActiveCell(id);
				return;
			}
		}
	}

	/**
	 * Only menu ids 0, 2, 11, 12 and 14 are stored; others are ignored.
	 */
	public static void setRememberedItem(int menuId, int value) {
		switch (menuId) {
		case 0:
			GameScreen.menu0Focus = value;
			return;
		case 2:
			GameScreen.menu2Focus = value;
			return;
		case 11:
			GameScreen.menu11Focus = value;
			return;
		case 12:
			GameScreen.menu12Focus = value;
			return;
		case 14:
			GameScreen.menu14Focus = value;
			return;
		default:
			return;
		}
	}

	// one bubble pass over the linked draw list, ordered by posY
	public static void sortList() {
		// After a swap, nextSlot[node] already points past next, so the loop compares node with
		// its new successor. Example: posY 5, 3, 1 in list order A, B, C become B, A, C and then
		// B, C, A in one pass, leaving 3, 1, 5.
		for (short node = GameScreen.slotListHead; node >= 0; node = GameScreen.nextSlot[node]) {
			short next = GameScreen.nextSlot[node];
			short prev = GameScreen.prevSlot[node];
			if (next == -1) {
				break;
			}
			if (GameScreen.posY[next] < GameScreen.posY[node]) {
				short after = GameScreen.nextSlot[next];
				GameScreen.nextSlot[node] = after;
				GameScreen.prevSlot[node] = next;
				GameScreen.nextSlot[next] = node;
				GameScreen.prevSlot[next] = prev;
				// The head and tail fields are patched whenever the swapped pair is at either end
				// of the list.
				if (prev != -1) {
					GameScreen.nextSlot[prev] = next;
				} else {
					GameScreen.slotListHead = next;
				}
				if (after != -1) {
					GameScreen.prevSlot[after] = node;
				} else {
					GameScreen.slotListTail = node;
				}
			}
		}
	}

	/**
	 * Starts a list walk only while the query is idle (cursor is -1); a busy query is left
	 * untouched and false is returned. With startSlot -1 the walk starts at the tail (slotListTail)
	 * when reverse is true and at the head (slotListHead) otherwise. An empty list leaves cursor at
	 * -1 and also returns false.
	 */
	public static boolean startWalk(Query query, int mask, int startSlot, boolean reverse) {
		if (query.cursor == -1) {
			// A given startSlot is cast to short and used as is, so the walk starts there in
			// either direction.
			query.cursor = (short) (startSlot == -1
					? reverse ? GameScreen.slotListTail : GameScreen.slotListHead : startSlot);
			query.reverse = reverse;
			query.mask = (short) mask;
			if (query.cursor == -1) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Equal slots give 0 without calling approxDistance; posZ plays no part in the distance.
	 */
	public static int distance(short first, short second) {
		if (first == second) {
			return 0;
		}
		return GameEngine.approxDistance(GameScreen.posX[second] - GameScreen.posX[first], GameScreen.posY[second] - GameScreen.posY[first]);
	}

	/**
	 * Coordinates are 16.16, so x >> 16 is the column; mapWidth is the row length and mapHeight
	 * the row count. Outside the map it returns 0. Example: x 0x38000 is column 3. Only bits 8..14
	 * of the tile entry are returned.
	 */
	public static short getTileAt(int x, int y) {
		int col = x >> 16;
		int row = y >> 16;
		if (col < GameScreen.mapWidth && row < GameScreen.mapHeight && col >= 0 && row >= 0) {
			// tileMap entries are read as unsigned 0 to 255 before indexing tileAttributes.
			int tile = GameScreen.tileMap[row * GameScreen.mapWidth + col] & 0xff;
			return (short) (GameScreen.tileAttributes[tile] & 0x7f00);
		}
		return 0;
	}

	/**
	 * Both indices must be 0 or more. The y test uses posY - posZ, so height moves an object up
	 * the screen, and the top margin grows with the height above projectiles[shotBase + 7], never below
	 * 8192.
	 */
	public static boolean isOnScreen(int shotBase, int slot) {
		if (slot >= 0 && shotBase >= 0) {
			// Example: posZ 20000 over projectiles[shotBase + 7] 4000 gives a top margin of 8192 +
			// 16000 = 24192.
			int topMargin = 8192 + (GameScreen.posZ[slot] - GameScreen.projectiles[shotBase + 7]);
			if (topMargin < 8192) {
				topMargin = 8192;
			}
			// The 4096 added to x and the 8192 added to the width let an object up to 4096 units
			// past either side still count as on screen.
			int relX = GameScreen.posX[slot] + 4096;
			int relY = GameScreen.posY[slot] - GameScreen.posZ[slot];
			relX -= GameScreen.viewCenterX - GameScreen.viewHalfWidth;
			relY -= GameScreen.viewCenterY - GameScreen.viewHalfHeight;
			if (relX >= 0 && relX <= GameScreen.viewWidth + 8192 && relY >= -topMargin && relY <= GameScreen.viewHeight) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only shot types 2, 8 and 9 add an explosion flash and damage nearby units, each with its own
	 * range, damage and danger category.
	 */
	public static void explodeShot(short slot, int shotType) {
		switch (shotType) {
		case 0:
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7: {
			return;
		}
		case 2: {
			GameEngine.addExplosionFlash(GameScreen.posX[slot], GameScreen.posY[slot], GameScreen.posZ[slot],
					196608);
			// The arguments are radius, damage, soundSet and dangerCat; radius 458752 is 7 << 16
			// in the 16.16 units of posX and posY.
			damageUnitsInBlast(slot, 458752, 500, 15, 1);
			return;
		}
		case 8: {
			GameEngine.addExplosionFlash(GameScreen.posX[slot], GameScreen.posY[slot], GameScreen.posZ[slot],
					57344);
			damageUnitsInBlast(slot, 262144, 300, 15, 0);
			return;
		}
		case 9: {
			GameEngine.addExplosionFlash(GameScreen.posX[slot], GameScreen.posY[slot], GameScreen.posZ[slot],
					81920);
			damageUnitsInBlast(slot, 360448, 100, 15, 3);
			break;
		}
		default:
			break;
		}
	}

	public static void readZones() {
		try {
			// Each zone takes four bytes in zoneInfo and four ints in zoneRects; e.g. zoneCount 3
			// gives 12 of each.
			GameScreen.zoneInfo = new byte[(GameScreen.zoneCount = GameScreen.resourceStream.readShort()) << 2];
			GameScreen.zoneRects = new int[GameScreen.zoneCount << 2];
			int typePos = 0;
			int boundPos = 0;
			for (int i = 0; i < GameScreen.zoneCount; i++) {
				GameScreen.zoneInfo[typePos++] = GameScreen.resourceStream.readByte();
				GameScreen.zoneInfo[typePos++] = GameScreen.resourceStream.readByte();
				GameScreen.zoneInfo[typePos++] = GameScreen.resourceStream.readByte();
				GameScreen.zoneInfo[typePos++] = GameScreen.resourceStream.readByte();
				GameScreen.zoneRects[boundPos++] = GameScreen.resourceStream.readInt();
				GameScreen.zoneRects[boundPos++] = GameScreen.resourceStream.readInt();
				GameScreen.zoneRects[boundPos++] = GameScreen.resourceStream.readInt();
				GameScreen.zoneRects[boundPos++] = GameScreen.resourceStream.readInt();
			}
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Returns false with unit.slot at -1 and the other fields untouched when allocateSlot finds no
	 * slot of kind 2048. Otherwise the per-life fields are reset, life is set from the difficulty
	 * table, the type-specific AI mode and aux values are set, and only then is the position
	 * placed.
	 */
	public static boolean initUnit(Actor unit, int spawnIndex, int type, int subtype, int subKind, int x, int y) {
		unit.slot = ImageEncoder.allocateSlot(2048, unit.id, y);
		if (unit.slot != -1) {
			unit.type = (byte) type;
			unit.flags = GameScreen.unitTypeFlags[type];
			unit.subtype = subtype;
			unit.subKind = subKind;
			unit.spawnIndex = spawnIndex;
			unit.firePoseTime = 0;
			unit.state = 0;
			unit.stateTime = 0;
			unit.subTimer = 0;
			unit.delay = 0;
			unit.auxState = 0;
			unit.auxIndex = 0;
			unit.poseFrame = 0;
			unit.pathTick = 0;
			unit.moveDir = 0;
			unit.moveCount = 0;
			unit.moveTotal = 0;
			unit.restTicks = 0;
			unit.reversed = false;
			unit.goalAngle = 0;
			unit.targetSlot = -1;
			unit.pathWalkerIndex = -1;
			unit.variant = 0;
			// unitMaxLife has three entries per type, one per difficulty; e.g. type 2 at
			// difficulty 1 reads index 7.
			unit.hitPoints = GameScreen.unitMaxLife[type * 3 + GameScreen.levelDifficulty];
			unit.bumpedSlot = -1;
			switch (type) {
			case 0:
				// Three bits of levelRecordFlags per type, from bits 16, 20 and 24, give one of eight start
				// angles in steps of 64. Example: 2 in bits 16..18 gives 128.
				unit.goalAngle = (GameScreen.levelRecordFlags >> 16 & 0x7) << 6;
				Camera.setAiMode(unit, 0);
				break;
			case 1:
				unit.goalAngle = (GameScreen.levelRecordFlags >> 20 & 0x7) << 6;
				Camera.setAiMode(unit, 1);
				break;
			case 2:
				unit.goalAngle = (GameScreen.levelRecordFlags >> 24 & 0x7) << 6;
				Camera.setAiMode(unit, 2);
				GameScreen.textScroll = false;
				break;
			case 3:
				Camera.setAiMode(unit, 8);
				break;
			case 4:
				switch (unit.subKind) {
				case 1:
					Camera.setAiMode(unit, 9);
					break;
				case 2:
					Camera.setAiMode(unit, 10);
					break;
				default:
					Camera.setAiMode(unit, 6);
					break;
				}
				// For type 4, subtype 4 starts with auxState 65536 and other subtypes with 0.
				if (unit.subtype == 4) {
					unit.auxState = 65536;
				} else {
					unit.auxState = 0;
				}
				break;
			case 7:
				Camera.setAiMode(unit, 7);
				unit.auxState = -1;
				unit.auxIndex = -1;
				unit.poseFrame = -1;
				break;
			case 8:
				unit.auxState = -1;
				unit.auxIndex = -1;
				break;
			case 9:
				unit.auxState = -1;
				break;
			case 13:
			case 14:
				// Types 13 and 14 start with auxState 65536 when their trigger timer is already
				// running; activateTrigger sets those timers.
				if (GameScreen.triggerTimers[unit.subtype] != 0) {
					unit.auxState = 65536;
				} else {
					unit.auxState = 0;
				}
				break;
			default:
				break;
			}
			// Heading, aim and facing all start at goalAngle, which stays 0 for types with no
			// start angle.
			unit.heading = unit.goalAngle;
			unit.aimAngle = unit.goalAngle;
			unit.facing = unit.goalAngle;
			ImageEncoder.setPosition(unit, x, y);
			return true;
		}
		return false;
	}

	// tile collision after a move: pushes the unit back out of blocked tiles
	public static boolean resolveWallCollision(Actor unit) {
		// Positions are 16.16 fixed point, one tile per 65536. posX/posY hold the new position and
		// prevX/prevY the previous one; rightward, leftward and purely vertical moves are
		// handled in three separate branches.
		if (GameScreen.posX[unit.slot] > GameScreen.prevX[unit.slot]) {
			int size = GameScreen.unitSizes[unit.type * 3];
			int half = size >> 1;
			int newX = GameScreen.posX[unit.slot];
			// A rightward move tests the right edge, newX + half, for a tile change.
			int tileX = newX + half >> 16;
			int prevTileX = GameScreen.prevX[unit.slot] + half >> 16;
			int tileY = GameScreen.posY[unit.slot] >> 16;
			int prevTileY = GameScreen.prevY[unit.slot] >> 16;
			if (prevTileX != tileX || prevTileY != tileY) {
				int left = newX - half;
				int blockCount = 0;
				// A row counts as free when the summed (tile & 0x1f00) << 8 over every column the
				// box spans equals unit.floorZ per column; any other sum means blocked.
				// Example: a box from 1.5 to 3.25 tiles spans columns 1..3, so cells is 3 and the
				// sum must be 3 * floorZ.
				int cells = (left + size >> 16) + 1 - (left >> 16);
				int floorSum = 0;
				for (int k = 0; k < cells; k++) {
					// (tile & 0x1f00) << 8 turns tile bits 8 to 12 into a 16.16 height; e.g.
					// 0x0300 gives 0x30000, three tiles. Only the row at the unit's centre y is
					// tested.
					floorSum += (getTileAt(left + (k << 16), GameScreen.posY[unit.slot]) & 0x1f00) << 8;
				}
				if (prevTileX != tileX && floorSum != unit.floorZ * cells) {
					// The unit is pushed back until its right edge is on the last unit of the
					// previous tile; e.g. prevTileX 2 and half 8192 give 131072 + 65535 - 8192 =
					// 188415, so the right edge ends at 196607.
					GameScreen.posX[unit.slot] = (prevTileX << 16) + 65535 - half;
					int start = GameScreen.posX[unit.slot] - half;
					int startTile = start >> 16;
					// The sum is redone at the corrected x, so the y test below checks the row
					// where the unit now stands.
					cells = (start + size >> 16) + 1 - startTile;
					floorSum = 0;
					for (int k = 0; k < cells; k++) {
						floorSum += (getTileAt(start + (k << 16), GameScreen.posY[unit.slot]) & 0x1f00) << 8;
					}
					blockCount++;
				}
				if (prevTileY != tileY && floorSum != unit.floorZ * cells) {
					if (tileY > prevTileY) {
						// Moving down clamps to the last unit of the previous row and moving up to
						// its first unit.
						GameScreen.posY[unit.slot] = (prevTileY + 1 << 16) - 1;
					} else {
						GameScreen.posY[unit.slot] = prevTileY << 16;
					}
					blockCount++;
				}
				// When both axes blocked, the row at the original x is tested again at the
				// corrected y; if it is free there, the x move is given back.
				if (blockCount >= 2) {
					int start = newX - half;
					int startTile = start >> 16;
					int count = (start + size >> 16) + 1 - startTile;
					int retryFloorSum = 0;
					for (int k = 0; k < count; k++) {
						retryFloorSum += (getTileAt(start + (k << 16), GameScreen.posY[unit.slot]) & 0x1f00) << 8;
					}
					if (retryFloorSum != unit.floorZ * count) {
						GameScreen.posX[unit.slot] = (prevTileX << 16) + 65535 - half;
					} else {
						GameScreen.posX[unit.slot] = newX;
					}
				}
				if (blockCount != 0) {
					return true;
				}
			}
			return false;
		}
		if (GameScreen.posX[unit.slot] < GameScreen.prevX[unit.slot]) {
			int size = GameScreen.unitSizes[unit.type * 3];
			int half = size >> 1;
			int newX = GameScreen.posX[unit.slot];
			// A leftward move tests the left edge, newX - half.
			int tileX = newX - half >> 16;
			int prevTileX = GameScreen.prevX[unit.slot] - half >> 16;
			int tileY = GameScreen.posY[unit.slot] >> 16;
			int prevTileY = GameScreen.prevY[unit.slot] >> 16;
			if (prevTileX != tileX || prevTileY != tileY) {
				int left = newX - half;
				int blockCount = 0;
				int cells = (left + size >> 16) + 1 - tileX;
				int floorSum = 0;
				for (int k = 0; k < cells; k++) {
					floorSum += (getTileAt(left + (k << 16), GameScreen.posY[unit.slot]) & 0x1f00) << 8;
				}
				if (prevTileX != tileX && floorSum != unit.floorZ * cells) {
					// Here the left edge is placed on the first unit of the previous tile.
					GameScreen.posX[unit.slot] = (prevTileX << 16) + half;
					int start = GameScreen.posX[unit.slot] - half;
					int startTile = start >> 16;
					cells = (start + size >> 16) + 1 - startTile;
					floorSum = 0;
					for (int k = 0; k < cells; k++) {
						floorSum += (getTileAt(start + (k << 16), GameScreen.posY[unit.slot]) & 0x1f00) << 8;
					}
					blockCount++;
				}
				if (prevTileY != tileY && floorSum != unit.floorZ * cells) {
					if (tileY > prevTileY) {
						GameScreen.posY[unit.slot] = (prevTileY + 1 << 16) - 1;
					} else {
						GameScreen.posY[unit.slot] = prevTileY << 16;
					}
					blockCount++;
				}
				if (blockCount >= 2) {
					int start = newX - half;
					int count = (start + size >> 16) + 1 - tileX;
					int retryFloorSum = 0;
					for (int k = 0; k < count; k++) {
						retryFloorSum += (getTileAt(start + (k << 16), GameScreen.posY[unit.slot]) & 0x1f00) << 8;
					}
					if (retryFloorSum != unit.floorZ * count) {
						GameScreen.posX[unit.slot] = (prevTileX << 16) + half;
					} else {
						GameScreen.posX[unit.slot] = newX;
					}
				}
				if (blockCount != 0) {
					return true;
				}
			}
			return false;
		}
		// A purely vertical move only checks a change of row, over the columns the box spans.
		int tileY = GameScreen.posY[unit.slot] >> 16;
		int prevTileY;
		if ((prevTileY = GameScreen.prevY[unit.slot] >> 16) == tileY) {
			return false;
		}
		int size = GameScreen.unitSizes[unit.type * 3];
		int half = size >> 1;
		int start = GameScreen.posX[unit.slot] - half;
		int startTile = start >> 16;
		int count = (start + size >> 16) + 1 - startTile;
		int floorSum = 0;
		for (int k = 0; k < count; k++) {
			floorSum += (getTileAt(start + (k << 16), GameScreen.posY[unit.slot]) & 0x1f00) << 8;
		}
		if (floorSum != unit.floorZ * count) {
			if (tileY > prevTileY) {
				GameScreen.posY[unit.slot] = (prevTileY + 1 << 16) - 1;
			} else {
				GameScreen.posY[unit.slot] = prevTileY << 16;
			}
			return true;
		}
		return false;
	}

	public static void updateTurn(Actor unit, int dt) {
		// The movement is scaled by 256 before computeAngle, so a small step still gives an angle.
		int dx = GameScreen.posX[unit.slot] - GameScreen.prevX[unit.slot] << 8;
		int dy = GameScreen.posY[unit.slot] - GameScreen.prevY[unit.slot] << 8;
		int angle;
		// A heading is taken from the movement only while one of the four direction bits (moveDir
		// & 0xf) is set; computeAngle returning -1 leaves goalAngle unchanged.
		if ((angle = (unit.moveDir & 0xf) != 0 ? MenuOps.computeAngle(dx, dy) : -1) != -1) {
			if (unit.targetSlot != -1) {
				short from = unit.slot;
				short to = (short) unit.targetSlot;
				int dx2 = GameScreen.posX[to] - GameScreen.posX[from] >> 4;
				int dy2 = GameScreen.posY[to] - GameScreen.posY[from] >> 4;
				// The offset to the target is projected on the movement direction: sinWave[angle +
				// 128] is the quarter-turn-shifted value of a 512-step circle. A negative result
				// means the unit moves away from its target.
				int dot = dx2 * GameScreen.sinWave[angle + 128 & 0x1ff] + dy2 * GameScreen.sinWave[angle & 0x1ff] >> 12;
				// walking away from the target: face it and move backwards
				if (dot < 0) {
					unit.reversed = true;
					// Adding 256, half of the 512 steps, turns the angle around.
					angle = angle + 256 & 0x1ff;
				} else {
					unit.reversed = false;
				}
			} else {
				unit.reversed = false;
			}
			unit.goalAngle = angle;
		} else if (unit.targetSlot != -1 && unit.aimAngle != -1) {
			unit.goalAngle = unit.aimAngle;
		}
		if (unit.heading != unit.goalAngle) {
			int angleDiff = unit.goalAngle - unit.heading;
			// The heading takes the shorter way round: 0 to 256 ahead, or -256 and below, turn
			// forward; otherwise it turns back. Example: heading 500 and goal 10 give -490, so it
			// turns forward and wraps through 511 to 0.
			boolean reverse = !(angleDiff <= 256 && (angleDiff >= 0 || angleDiff <= -256));
			int rate;
			// The shift is 9 instead of 8 from state 10 on, halving the turn speed; a result of 0
			// becomes 1 so the heading always moves. Example: dt 32 gives 32 * 400 >> 8 =
			// 50, or 25 from state 10.
			if ((rate = dt * 400 >> 8 + (unit.state >= 10 ? 1 : 0)) == 0) {
				rate = 1;
			}
			// Once the remaining difference is below one step, the heading snaps to the goal
			// instead of overshooting.
			if (Camera.abs(angleDiff) < rate) {
				unit.heading = unit.goalAngle;
			} else {
				unit.heading += reverse ? -rate : rate;
			}
			unit.heading &= 0x1ff;
		}
	}

	/**
	 * Box overlap per axis with margin added to each test; y compares centers half a height above
	 * posY, z half a depth above posZ. An actor without a slot never collides.
	 */
	public static boolean isColliding(Actor a, Actor b, int margin) {
		if (a.slot != -1 && b.slot != -1) {
			// unitSizes holds three ints per type: width, height and depth, each halved below.
			int aIdx = a.type * 3;
			int bIdx = b.type * 3;
			int hw1 = GameScreen.unitSizes[aIdx] >> 1;
			int hh1 = GameScreen.unitSizes[aIdx + 1] >> 1;
			int hd1 = GameScreen.unitSizes[aIdx + 2] >> 1;
			int hw2 = GameScreen.unitSizes[bIdx] >> 1;
			int hh2 = GameScreen.unitSizes[bIdx + 1] >> 1;
			int hd2 = GameScreen.unitSizes[bIdx + 2] >> 1;
			int dx = GameScreen.posX[b.slot] - GameScreen.posX[a.slot];
			// Example: two units with height 4096 at posY 10000 and 12000 compare centres 7952 and
			// 9952, a difference of 2000 against 4096 plus the margin.
			int dy = GameScreen.posY[b.slot] - hh2 - (GameScreen.posY[a.slot] - hh1);
			int dz = GameScreen.posZ[b.slot] + hd2 - (GameScreen.posZ[a.slot] + hd1);
			if (Camera.abs(dx) <= hw1 + hw2 + margin
					&& Camera.abs(dy) <= hh1 + hh2 + margin
					&& Camera.abs(dz) <= hd1 + hd2 + margin) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only type 15 acts: subKind 0 sets the trigger timer to 10000, any other subKind to subKind *
	 * 1000, e.g. 3 gives 3000. initUnit for types 13 and 14 and drawSprite for type 15 read these
	 * timers.
	 */
	public static void activateTrigger(Actor actor) {
		switch (actor.type) {
		case 15:
			GameScreen.triggerTimers[actor.subtype] = actor.subKind == 0 ? 10000 : actor.subKind * 1000;
			break;
		default:
			break;
		}
	}

	// damages every unit within radius above and below the blast in the draw list
	public static void damageUnitsInBlast(short blastSlot, int radius, int damage, int soundSet, int dangerCat) {
		// The forward walk stops at the first slot more than 2 * radius beyond the blast in posY,
		// and the backward walk at the first one more than 2 * radius before it. Both rely on the
		// list order sortList keeps; the actual falloff is left to applyBlastDamage with the real
		// distance.
		startWalk(GameScreen.neighborQuery, 2048, blastSlot, false);
		short slotAfter;
		while ((slotAfter = ImageEncoder.findNext(GameScreen.neighborQuery)) != -1
				&& GameScreen.posY[blastSlot] - GameScreen.posY[slotAfter] >= -(radius << 1)) {
			if (slotAfter != blastSlot) {
				// The low 11 bits of slotOwners index the units table.
				int unitIndex = GameScreen.slotOwners[slotAfter] & 0x7ff;
				int distance = GameEngine.distanceBetween(slotAfter, blastSlot);
				// Units whose type has none of the low four team bits set are not damaged.
				if ((GameScreen.unitTeamBits[GameScreen.units[unitIndex].type] & 0xf) != 0) {
					MenuOps.applyBlastDamage(GameScreen.units[unitIndex], distance, radius, damage, dangerCat);
				}
			}
		}
		// startWalk ignores a query whose cursor is not -1, so the first walk has to be ended
		// before the second one can start.
		MenuOps.endWalk(GameScreen.neighborQuery);
		startWalk(GameScreen.neighborQuery, 2048, blastSlot, true);
		short slotBefore;
		while ((slotBefore = ImageEncoder.findNext(GameScreen.neighborQuery)) != -1
				&& GameScreen.posY[blastSlot] - GameScreen.posY[slotBefore] <= radius << 1) {
			if (slotBefore != blastSlot) {
				int unitIndex = GameScreen.slotOwners[slotBefore] & 0x7ff;
				int distance = GameEngine.distanceBetween(slotBefore, blastSlot);
				if ((GameScreen.unitTeamBits[GameScreen.units[unitIndex].type] & 0xf) != 0) {
					MenuOps.applyBlastDamage(GameScreen.units[unitIndex], distance, radius, damage, dangerCat);
				}
			}
		}
		MenuOps.endWalk(GameScreen.neighborQuery);
	}

	/**
	 * Only the unit whose id equals searcherId works this call; any other unit returns false with
	 * targetSlot unchanged. A valid current target is kept; otherwise findTarget is asked, and
	 * when it finds none the nearest recent shooter of the other side is taken. The result is
	 * passed through getValidIndex and stored. True means the target was kept or the fallback ran,
	 * even if the fallback found nothing; a fresh target from findTarget returns false.
	 */
	public static boolean updateTarget(Actor unit, int maxRange) {
		int target = unit.targetSlot;
		boolean acquired = false;
		// Types 0 to 2 count as one side and every other type as the other, here and in the
		// fallback.
		boolean allied = unit.type >= 0 && unit.type <= 2;
		if (unit.id != GameScreen.searcherId) {
			return false;
		}
		if (target != -1) {
			// A target is kept while it is a unit (kind bits 2048) not in state 11, and either
			// within maxRange * 2 or, during squadOrder 1, the seeker is of types 0..2.
			if ((GameScreen.slotOwners[target] & 0xf800) == 2048
					&& GameScreen.units[GameScreen.slotOwners[target] & 0x7ff].state != 11
					&& (allied && GameScreen.squadOrder == 1
							|| GameEngine.distanceBetween(unit.slot, (short) target) <= maxRange << 1)) {
				acquired = true;
			} else {
				target = -1;
			}
		}
		if (target == -1 && (target = ImageEncoder.findTarget(unit, maxRange, GameScreen.unitTeamBits[unit.type],
				(unit.flags & 0x40) != 0 && (unit.flags & 4) == 0, unit.heading, 0, false)) == -1) {
			// fall back to the nearest unit of the other side
			short from = unit.slot;
			int newTarget = -1;
			if (from >= 0 && (GameScreen.slotOwners[from] & 0xf800) == 2048) {
				int bestDistance = Integer.MAX_VALUE;
				int index = GameScreen.slotOwners[from] & 0x7ff;
				byte unitType = GameScreen.units[index].type;
				boolean allied2 = unitType >= 0 && unitType <= 2;
				for (int i = 0; i < GameScreen.recentShooterCount; i++) {
					if (GameScreen.recentShooters[i] >= 0 && (GameScreen.slotOwners[GameScreen.recentShooters[i]] & 0xf800) == 2048) {
						int index2 = GameScreen.slotOwners[GameScreen.recentShooters[i]] & 0x7ff;
						byte unitType2 = GameScreen.units[index2].type;
						int distance;
						if (allied2 != (unitType2 >= 0 && unitType2 <= 2)
								&& (distance = GameEngine.distanceBetween(from, (short) GameScreen.recentShooters[i])) < bestDistance
								&& distance < 1048576) {
							bestDistance = distance;
							newTarget = GameScreen.recentShooters[i];
						}
					}
				}
			}
			target = newTarget;
			acquired = true;
		}
		if (target != -1) {
			target = GameEngine.getValidIndex(target);
		}
		unit.targetSlot = target;
		return acquired;
	}

	public static void fireAtTarget(Actor shooter, int targetX, int targetY, int targetZ, int launchHeight, boolean usesAmmo, int projectile) {
		if (!GameScreen.levelEnded) {
			short slot = shooter.slot;
			int dx = targetX - GameScreen.posX[slot];
			int dy = targetY - GameScreen.posY[slot];
			int dist;
			int length;
			// Below 256 no shot is fired, which also keeps dist >> 8 from being 0. aimDirX and aimDirY
			// form a direction scaled to 65536: (dx << 8) / (dist >> 8), so dx equal to dist gives
			// 65536.
			if ((dist = GameEngine.approxDistance(dx, dy)) >= 256) {
				// Example: dx 65536, dy 0 and dist 65536 give (65536 << 8) / 256 = 65536.
				GameScreen.aimDirX = (dx << 8) / (dist >> 8);
				GameScreen.aimDirY = (dy << 8) / (dist >> 8);
				length = dist;
			} else {
				length = -1;
			}
			if (length > 0) {
				int startX = GameScreen.posX[shooter.slot];
				int startY = GameScreen.posY[shooter.slot];
				int startZ = GameScreen.posZ[shooter.slot];
				int speed = GameScreen.projectileSpeeds[projectile];
				int rise = startZ + launchHeight - targetZ;
				// A target closer than speed is reached in one step. aimDirZ is
				// ((steps - rise / steps) << 16) / (speed * 2).
				int steps = length < speed ? 1 : length / speed;
				// Example: rise 0, speed 4096 and length 40960 give 10 steps and aimDirZ (10 <<
				// 16) / 8192 = 80.
				GameScreen.aimDirZ = (steps - rise / steps << 16) / (speed << 1);
				byte mask = GameScreen.unitShotMasks[shooter.type];
				GameEngine.spawnProjectile(projectile, shooter.slot, mask, startX, startY, startZ + launchHeight, GameScreen.aimDirX,
						GameScreen.aimDirY, GameScreen.aimDirZ, shooter.state == 1);
			}
		}
	}

	public static void updateDirection(Actor actor) {
		if (actor.targetSlot != -1) {
			int angle;
			// Aim is rounded to the nearest multiple of 32, sixteen directions: 47 gives 32, 48
			// gives 64. Screen height uses posY - posZ.
			if ((angle = MenuOps.computeAngle(
					GameScreen.posX[actor.targetSlot] - GameScreen.posX[actor.slot],
					GameScreen.posY[actor.targetSlot] - GameScreen.posY[actor.slot]
							- (GameScreen.posZ[actor.targetSlot] - GameScreen.posZ[actor.slot]))) != -1) {
				// The mask also wraps the circle: 505 + 16 = 521, and 521 & 0x1e0 is 0.
				actor.aimAngle = angle + 16 & 0x1e0;
			}
			return;
		}
		// Without a target, aim simply follows goalAngle.
		actor.aimAngle = actor.goalAngle;
	}

	/**
	 * moveDir is cleared only if the path walker was still active.
	 */
	public static void cancelPath(Actor unit) {
		if (unit.pathWalkerIndex != -1) {
			if (GameScreen.pathWalkers[unit.pathWalkerIndex].state != 0) {
				unit.moveDir = 0;
			}
			// The walker stays assigned to the unit; only its state and ticks are cleared.
			GameScreen.pathWalkers[unit.pathWalkerIndex].state = 0;
			GameScreen.pathWalkers[unit.pathWalkerIndex].ticks = 0;
		}
	}

	/**
	 * ticks is cleared on every call; the walker goes inactive once waypointIndex drops below 0.
	 */
	public static void advanceWaypoint(Node walker) {
		walker.ticks = 0;
		walker.waypointIndex--;
		// Example: waypointIndex 0 becomes -1 and the walker turns inactive.
		if (walker.waypointIndex < 0) {
			walker.state = 0;
		}
	}

	/**
	 * objectPositions holds pairs whose odd entries are thresholds. The first pair whose threshold
	 * exceeds y wins, else the last of objectCount pairs, so objectCount must be at least 1.
	 */
	public static void resetActiveWindow(int y) {
		// The window always collapses to a single object, with first, last, min and max all the
		// same. Example: thresholds 100, 200, 300 and y 150 pick index 1 with 200; y 300 finds
		// none above it and keeps the last, index 2.
		GameScreen.lastActiveObject = GameScreen.objectCount - 1;
		GameScreen.firstActiveObject = GameScreen.objectCount - 1;
		GameScreen.activeMinY = GameScreen.objectPositions[(GameScreen.lastActiveObject << 1) + 1];
		GameScreen.activeMaxY = GameScreen.objectPositions[(GameScreen.firstActiveObject << 1) + 1];
		for (int index = 0; index < GameScreen.objectCount; index++) {
			if (GameScreen.objectPositions[(index << 1) + 1] > y) {
				GameScreen.lastActiveObject = index;
				GameScreen.firstActiveObject = index;
				GameScreen.activeMinY = GameScreen.objectPositions[(index << 1) + 1];
				GameScreen.activeMaxY = GameScreen.objectPositions[(index << 1) + 1];
				break;
			}
		}
		ImageEncoder.updateViewport();
	}

	/**
	 * Must mirror handleInput: each key code clears the heldKeys bits that handleInput sets in
	 * moveDir, the diagonal codes two at once, e.g. -6 clears bits 0 and 2, value 5.
	 */
	public static void clearKeyBits(int key) {
		// Each mask is a bitwise NOT: -2 is ~1, -3 is ~2, -5 is ~4 and -9 is ~8, while -6, -7, -10
		// and -11 clear two bits.
		if (GameEngine.containsValue(key, 131076)) {
			GameScreen.heldKeys &= -2;
		}
		if (GameEngine.containsValue(key, 131078)) {
			GameScreen.heldKeys &= -3;
		}
		if (GameEngine.containsValue(key, 131072)) {
			GameScreen.heldKeys &= -5;
		}
		if (GameEngine.containsValue(key, 131074)) {
			GameScreen.heldKeys &= -9;
		}
		if (GameEngine.containsValue(key, 99)) {
			GameScreen.heldKeys &= -6;
		}
		if (GameEngine.containsValue(key, 101)) {
			GameScreen.heldKeys &= -7;
		}
		if (GameEngine.containsValue(key, 105)) {
			GameScreen.heldKeys &= -10;
		}
		if (GameEngine.containsValue(key, 107)) {
			GameScreen.heldKeys &= -11;
		}
	}

	/**
	 * Runs once per armed command, since commandArmed is cleared first. In mode 0 chosenOrder is always
	 * reset to -1.
	 */
	public static void carryOutCommand() {
		if (!GameScreen.commandArmed) {
			return;
		}
		GameScreen.commandArmed = false;
		GameScreen.slowMotion = false;
		GameScreen.markerActive = false;
		switch (GameScreen.commandMode) {
		case 0: {
			int commander;
			// squadIds[0] gives the commander; with no commander or no chosen order nothing moves,
			// but chosenOrder is still reset below.
			if ((commander = GameScreen.squadIds[0]) != -1 && GameScreen.chosenOrder != -1) {
				GameScreen.orderStartTime = GameScreen.currentTime;
				int firstFollower = GameScreen.squadIds[1];
				int secondFollower = GameScreen.squadIds[2];
				switch (GameScreen.chosenOrder) {
				case 0: {
					GameScreen.squadOrder = 1;
					int originX = GameScreen.markerX;
					int originY = GameScreen.markerY;
					// first unit just ahead of the marker that is not of kind 1
					startWalk(GameScreen.targetQuery, 2048, -1, false);
					short next;
					while ((next = ImageEncoder.findNext(GameScreen.targetQuery)) != -1) {
						int nx = GameScreen.posX[next];
						int ny = GameScreen.posY[next] - GameScreen.posZ[next];
						// Within two tiles sideways and up to two tiles beyond the marker in y
						// only, using posY - posZ as screen y; units whose type has unitTeamBits 1 are
						// skipped. No match leaves orderTargetSlot at -1.
						if (Camera.abs(nx - originX) < 131072 && ny - originY < 131072 && ny > originY
								&& GameScreen.unitTeamBits[GameScreen.units[GameScreen.slotOwners[next] & 0x7ff].type] != 1) {
							break;
						}
					}
					MenuOps.endWalk(GameScreen.targetQuery);
					GameScreen.orderTargetSlot = next;
					if (firstFollower != -1) {
						GameScreen.units[firstFollower].targetSlot = GameScreen.orderTargetSlot;
						ImageEncoder.moveTo(GameScreen.units[firstFollower], GameScreen.orderTargetX, GameScreen.orderTargetY, false, false);
					}
					if (secondFollower != -1) {
						GameScreen.units[secondFollower].targetSlot = GameScreen.orderTargetSlot;
						ImageEncoder.moveTo(GameScreen.units[secondFollower], GameScreen.orderTargetX, GameScreen.orderTargetY, false, false);
					}
					break;
				}
				case 1:
					if (firstFollower != -1) {
						// Order 1 drops both followers' targets and sends them half a tile (32768)
						// apart: the first to the right of the point and the second above it.
						GameScreen.units[firstFollower].targetSlot = -1;
						ImageEncoder.moveTo(GameScreen.units[firstFollower], GameScreen.orderTargetX + 32768, GameScreen.orderTargetY, false, false);
					}
					if (secondFollower != -1) {
						GameScreen.units[secondFollower].targetSlot = -1;
						ImageEncoder.moveTo(GameScreen.units[secondFollower], GameScreen.orderTargetX, GameScreen.orderTargetY - 32768, false, false);
					}
					GameScreen.squadOrder = 2;
					break;
				case 2:
					Camera.cancelOrders();
					break;
				default:
					break;
				}
				// After any order, including order 2, the commander faces angle 128 and goes to
				// state 6.
				GameScreen.units[commander].goalAngle = 128;
				GameScreen.units[commander].aimAngle = 128;
				GameScreen.units[commander].state = 6;
			}
			GameScreen.chosenOrder = -1;
			return;
		}
		case 1: {
			int secondMember;
			if (GameScreen.markerPlaced && (secondMember = GameScreen.squadIds[1]) != -1) {
				// orderTargetY moves by the tile's bits 8..11, shifted into 16.16.
				GameScreen.orderTargetY += (getTileAt(GameScreen.orderTargetX, GameScreen.orderTargetY) & 0xf00) << 8;
				int angle;
				// If computeAngle returns -1 nothing changes, and markerCharge keeps its value.
				if ((angle = MenuOps.computeAngle(GameScreen.orderTargetX - GameScreen.posX[GameScreen.units[secondMember].slot],
						GameScreen.orderTargetY - GameScreen.posY[GameScreen.units[secondMember].slot])) != -1) {
					GameScreen.units[secondMember].goalAngle = angle;
					GameScreen.units[secondMember].state = 6;
					GameScreen.units[secondMember].targetSlot = GameScreen.orderTargetSlot;
					GameScreen.markerCharge = 0;
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Leaving the overview also hides the marker.
	 */
	public static void leaveOverview() {
		GameScreen.overviewMode = false;
		GameScreen.markerActive = false;
	}

	public static void drawSquadBars() {
		int barX = 0;
		// Four bars, 11 pixels wide from x 0, with their tops at y 149 before the slide offset.
		for (int i = 0; i < 4; i++) {
			int npcSlot = GameScreen.squadIds[i];
			int life = npcSlot >= 0 ? GameScreen.units[npcSlot].hitPoints : 0;
			int slideAngle = 65536 - GameScreen.squadBarRise[i] >> 9;
			// squadBarRise[i] slides each bar vertically by 11 * (4096 - sinWave[...]) >> 12 pixels;
			// squadBarRise 65536 reads sinWave index 128, squadBarRise 0 index 256.
			int slideOffset = 11 * (4096 - GameScreen.sinWave[slideAngle + 128 & 0x1ff]) >> 12;
			// Subtype 1 members are drawn as an empty bar whatever their life.
			boolean emptyBar = npcSlot >= 0 && GameScreen.units[npcSlot].subtype == 1;
			// Example: life 50 of 100 fills 5 of 11 rows. An empty squad entry divides 0 by 1 and
			// gets the empty fill.
			int fillHeight = life * 11
					/ (npcSlot >= 0 ? GameScreen.unitMaxLife[GameScreen.units[npcSlot].type * 3 + GameScreen.levelDifficulty] : 1);
			if (i == 3) {
				// The fourth bar is always drawn full.
				fillHeight = 11;
			}
			if (fillHeight > 0 && !emptyBar) {
				GameScreen.currentGraphics.setColor(GameScreen.squadColors[i]);
				GameScreen.currentGraphics.fillRect(barX, slideOffset + 160 - 11, 11, fillHeight);
				if (fillHeight != 11) {
					GameScreen.currentGraphics.setColor(4128768);
					GameScreen.currentGraphics.fillRect(barX, slideOffset + 160 - 11 + fillHeight, 11, 11 - fillHeight);
				}
				// Bar 3 is framed in overview mode, and outside it the leader's own bar is framed.
				boolean highlighted = i == 3 && GameScreen.overviewMode || !GameScreen.overviewMode && GameScreen.squadIds[i] == GameScreen.leaderId;
				if (highlighted) {
					GameScreen.currentGraphics.setColor(16777215);
					GameScreen.currentGraphics.drawRect(barX, slideOffset + 160 - 11, 10, 10);
				}
				// The single dot on bar 1 shows while markerCharge is at 6000 and levelRecordFlags
				// bit 2 is set, the condition handleInput needs for a kind 1 command.
				if (i == 1 && GameScreen.markerCharge == 6000 && (GameScreen.levelRecordFlags & 4) != 0) {
					GameScreen.currentGraphics.setColor(16777215);
					GameScreen.currentGraphics.fillRect(barX + 2, slideOffset + 158, 1, 1);
				}
				if (i == 3) {
					// One dot per shellCount, two pixels apart.
					int dotX = barX + 2;
					GameScreen.currentGraphics.setColor(16777215);
					for (int j = 0; j < GameScreen.shellCount; j++) {
						GameScreen.currentGraphics.fillRect(dotX, slideOffset + 158, 1, 1);
						dotX += 2;
					}
				}
			} else {
				GameScreen.currentGraphics.setColor(4128768);
				GameScreen.currentGraphics.fillRect(barX, slideOffset + 160 - 11, 11, 11);
			}
			barX += 11;
		}
		MenuOps.drawSprite(227, 116, 147, 20, 0);
	}

	/**
	 * Key 44 switches to the next squad member (or the overview) or, with a command armed, cancels
	 * it. Otherwise keys go to the overview cursor, then the command chooser, then the selected
	 * unit, in that priority.
	 */
	public static void handleInput(int key) {
		// While a hint is open, key 44 falls through like any other key.
		if (GameEngine.containsValue(key, 44) && !GameScreen.hintOpen) {
			if (!GameScreen.commandArmed) {
				MenuOps.selectNextLeader(true, true);
				return;
			}
			Camera.cancelCommand();
			return;
		}
		// In overview mode with a hint open, the key is ignored.
		if (GameScreen.overviewMode) {
			if (!GameScreen.hintOpen) {
				GameEngine.updateKeyFlags(key);
				return;
			}
		} else if (GameScreen.commandArmed) {
			if (!GameScreen.hintOpen) {
				switch (GameScreen.commandMode) {
				case 0:
					if (!GameScreen.orderChosen) {
						if (GameEngine.containsValue(key, 131072)) {
							// highlightedOrder stays in 0 to 1; from -1 the first 131072 press
							// picks 1 and the first 131074 press picks 0.
							if (GameScreen.highlightedOrder == -1) {
								GameScreen.highlightedOrder = 1;
							} else if (--GameScreen.highlightedOrder < 0) {
								GameScreen.highlightedOrder = 0;
							}
						}
						if (GameEngine.containsValue(key, 131074)) {
							if (GameScreen.highlightedOrder == -1) {
								GameScreen.highlightedOrder = 0;
							} else if (++GameScreen.highlightedOrder > 1) {
								GameScreen.highlightedOrder = 1;
							}
						}
						// 131083 fixes the choice only once an option is highlighted, and
						// orderChosen then blocks further changes.
						if (GameEngine.containsValue(key, 131083) && GameScreen.highlightedOrder != -1) {
							GameScreen.chosenOrder = GameScreen.highlightedOrder;
							GameScreen.orderChosen = true;
						}
					}
					break;
				default:
					break;
				}
				if (GameScreen.markerActive) {
					GameEngine.updateKeyFlags(key);
				}
				return;
			}
		} else if (GameScreen.leaderId >= 0) {
			// This else catches every key except 131083 with the hint closed, so direction keys
			// still set moveDir while a hint is open.
			if (!GameScreen.hintOpen && GameEngine.containsValue(key, 131083)) {
				// Kind 1 commands need markerCharge at 6000; other kinds go at once.
				if (GameScreen.leaderSquadSlot != 1 || GameScreen.markerCharge == 6000) {
					// -16 is ~15 and clears the four direction bits, so the leader stops walking
					// when a command is tried.
					GameScreen.units[GameScreen.leaderId].moveDir &= -16;
					int squadSlot = GameScreen.leaderSquadSlot;
					int leaderX = GameScreen.posX[GameScreen.units[GameScreen.leaderId].slot];
					int leaderY = GameScreen.posY[GameScreen.units[GameScreen.leaderId].slot];
					int leaderZ = GameScreen.posZ[GameScreen.units[GameScreen.leaderId].slot];
					// Commands need levelRecordFlags bit 2 and no command already armed.
					if ((GameScreen.levelRecordFlags & 4) != 0 && !GameScreen.commandArmed) {
						int leaderScreenY = leaderY - leaderZ;
						switch (squadSlot) {
						case 0: {
							int firstFollower = GameScreen.squadIds[1];
							int secondFollower = GameScreen.squadIds[2];
							// either of the two squad members still alive is enough
							GameScreen.commandArmed = firstFollower >= 0 && GameScreen.units[firstFollower].hitPoints > 0
									|| secondFollower >= 0 && GameScreen.units[secondFollower].hitPoints > 0;
							break;
						}
						case 1: {
							Camera.startMarker(1, leaderX, leaderScreenY, 393216, 655360);
							GameScreen.commandArmed = true;
							break;
						}
						default:
							break;
						}
						// Arming saves the mode, the leader's screen position as origin, and
						// clears any earlier choice or target, and slows the game.
						if (GameScreen.commandArmed) {
							GameScreen.commandMode = squadSlot;
							GameScreen.chosenOrder = -1;
							GameScreen.orderChosen = false;
							GameScreen.orderTargetSlot = -1;
							GameScreen.markerPlaced = false;
							GameScreen.commandOriginX = leaderX;
							GameScreen.commandOriginY = leaderScreenY;
							GameScreen.slowMotion = true;
						}
					}
					return;
				}
			} else {
				// The diagonal codes set two bits, 5, 6, 9 or 10, matching what clearKeyBits
				// removes. Bits are only added here; clearKeyBits clears them.
				int dirBits = 0;
				if (GameEngine.containsValue(key, 131076)) {
					dirBits = 1;
				}
				if (GameEngine.containsValue(key, 131078)) {
					dirBits |= 2;
				}
				if (GameEngine.containsValue(key, 131072)) {
					dirBits |= 4;
				}
				if (GameEngine.containsValue(key, 131074)) {
					dirBits |= 8;
				}
				if (GameEngine.containsValue(key, 99)) {
					dirBits |= 5;
				}
				if (GameEngine.containsValue(key, 101)) {
					dirBits |= 6;
				}
				if (GameEngine.containsValue(key, 105)) {
					dirBits |= 9;
				}
				if (GameEngine.containsValue(key, 107)) {
					dirBits |= 10;
				}
				GameScreen.units[GameScreen.leaderId].moveDir |= dirBits;
			}
		}
	}

	public static void drawMap() {
		// World 16.16 units map to 11 pixels per tile; e.g. a view left of 3.5 tiles (229376)
		// gives 229376 * 11 >> 16 = 38.
		int camX = (GameScreen.viewCenterX - GameScreen.viewHalfWidth) * 11 >> 16;
		int camY = (GameScreen.viewCenterY - GameScreen.viewHalfHeight) * 11 >> 16;
		setClip(0, 0, 128, 160);
		int viewX = GameScreen.viewCenterX - GameScreen.viewHalfWidth;
		int viewY = GameScreen.viewCenterY - GameScreen.viewHalfHeight;
		// mapDirty is set here and cleared below, so the tile layer is redrawn on every call once
		// mapReady is set.
		GameScreen.mapDirty = true;
		// Example: pixel 38 gives offset 38 % 11 = 5, so the first column starts 5 pixels left of
		// the screen.
		GameScreen.tileOffsetX = (viewX * 11 >> 16) % 11;
		GameScreen.tileOffsetY = (viewY * 11 >> 16) % 11;
		GameScreen.rowCellIndex = (viewY >> 16) * GameScreen.mapWidth + (viewX >> 16);
		if (GameScreen.mapReady) {
			GameScreen.currentGraphics.setColor(GameScreen.tileColors[0]);
			GameScreen.currentGraphics.fillRect(0, 0, 128, 160);
			int rowY = -GameScreen.tileOffsetY;
			// rowCellIndex moves by mapWidth per row and stops the loop once it passes the last
			// map cell.
			for (int row = 0; row < GameScreen.visibleRows && GameScreen.rowCellIndex < GameScreen.mapCellCount; row++) {
				// consecutive tiles of one plain color are filled as a single run
				byte runColor = -1;
				int runX = 0;
				int runY = 0;
				int cellX = -GameScreen.tileOffsetX;
				for (int col = 0; col < GameScreen.visibleCols; col++) {
					int cell;
					if ((cell = GameScreen.rowCellIndex + col) >= 0 && cell < GameScreen.mapCellCount) {
						int tile = GameScreen.tileMap[cell] & 0xff;
						int frame;
						// The low byte of the attributes is a frame number plus one; 0 means no
						// frame, and such cells are filled with the color 16711935.
						if ((frame = GameScreen.tileAttributes[tile] & 0xff) > 0) {
							frame--;
							byte color;
							if ((color = GameScreen.tileColorIndex[frame]) != runColor) {
								// Runs of color 0 are never filled, since index 0 is the
								// background color already filled above. tileColorIndex -1 means the
								// frame is drawn from its tile graphic.
								if (runColor > 0) {
									GameScreen.currentGraphics.setColor(GameScreen.tileColors[runColor]);
									GameScreen.currentGraphics.fillRect(runX, runY, cellX - runX, 11);
								}
								runColor = color;
								if (color != -1) {
									runX = cellX;
									runY = rowY;
								}
							}
							if (color == -1) {
								// The tile sheet holds 16 frames per row of 11-pixel cells; e.g.
								// frame 20 is column 4, row 1, at source 44, 11.
								Camera.drawClipped(GameScreen.tileSheetSprite, cellX, rowY, 20, 11, 11,
										(frame & 0xf) * 11, (frame >> 4) * 11);
							}
						} else {
							GameScreen.currentGraphics.setColor(16711935);
							GameScreen.currentGraphics.fillRect(cellX, rowY, 11, 11);
						}
					}
					cellX += 11;
				}
				// The run still open at the end of a row is flushed here, since no later color
				// change closes it.
				if (runColor > 0) {
					GameScreen.currentGraphics.setColor(GameScreen.tileColors[runColor]);
					GameScreen.currentGraphics.fillRect(runX, runY, cellX - runX, 11);
				}
				GameScreen.rowCellIndex += GameScreen.mapWidth;
				rowY += 11;
			}
		}
		GameScreen.mapDirty = false;
		// Layers 0 and 1 are drawn over the tiles with the same camera offset.
		ImageEncoder.drawLayer(0, 0, 512, camX, camY);
		ImageEncoder.drawLayer(1, 0, 512, camX, camY);
		GameScreen.currentGraphics.setColor(16774617);
		int flash = 0;
		int offset = 0;
		while (flash < 16) {
			// explosionFlashes holds 16 lights of 4 ints: active, x, y and diameter, in world units.
			if (GameScreen.explosionFlashes[offset] > 0) {
				int diameter = GameScreen.explosionFlashes[offset + 3];
				// Example: a flash at x 196608 with diameter 65536 gives a left edge of 131072 *
				// 11 >> 16 = 22 pixels before camX, and a size of 11 pixels.
				int flashX = ((GameScreen.explosionFlashes[offset + 1] - (diameter >> 1)) * 11 >> 16) - camX;
				int flashY = ((GameScreen.explosionFlashes[offset + 2] - (diameter >> 1)) * 11 >> 16) - camY;
				int flashSize = diameter * 11 >> 16;
				GameScreen.currentGraphics.fillArc(flashX, flashY, flashSize, flashSize, 0, 360);
			}
			flash++;
			offset += 4;
		}
		if (GameScreen.commandArmed || GameScreen.orderMenuSlide > 0) {
			if (GameScreen.orderMenuSlide > 0) {
				// The two options start at y 80 and are spaced by orderRowSpacing.
				int optionY = 80;
				for (int option = 0; option < 2; option++) {
					if (GameScreen.chosenOrder == option && GameScreen.orderMenuSlide < 65536) {
						// the chosen option blinks
						if ((GameScreen.orderMenuSlide & 0x2000) == 0) {
							GameScreen.currentGraphics.setColor(-7168);
							drawText(1024, GameScreen.messages[option + 70], 64, optionY + 2, 17);
						}
					} else {
						// Unchosen options slide in from opposite sides as orderMenuSlide rises: (256
						// - (timer >> 8))^2 << 7 >> 16, from 128 pixels at 0 to 0 at 65536.
						int slide = 256 - (GameScreen.orderMenuSlide >> 8);
						int slideSquared = slide * slide;
						// Example: orderMenuSlide 32768 gives slide 128 and an x shift of 16384 <<
						// 7 >> 16 = 32 pixels, to the right for option 0 and to the left for
						// option 1.
						int slideX = (option & 1) == 0 ? slideSquared << 7 >> 16 : -(slideSquared << 7 >> 16);
						boolean highlighted = GameScreen.orderMenuSlide == 65536 && GameScreen.highlightedOrder == option;
						if (highlighted) {
							GameScreen.currentGraphics.setColor(-7168);
						} else {
							GameScreen.currentGraphics.setColor(-1);
						}
						drawText(highlighted ? 1024 : 0, GameScreen.messages[option + 70], slideX + 64, optionY + 2, 17);
					}
					// orderRowSpacing is the row spacing, set in initGame to font height + 4.
					optionY += GameScreen.orderRowSpacing;
				}
			}
			if (GameScreen.markerActive) {
				MenuOps.drawMarker();
			}
		}
		// The marker is also drawn whenever overviewTransition is below 65536, even with no
		// command armed.
		if (GameScreen.overviewTransition < 65536) {
			MenuOps.drawMarker();
		}
	}

	/**
	 * The top 5 bits of slotOwners give the entry kind (0 none, 2048 unit, 4096 effect) and the low 11
	 * bits the index in its table.
	 */
	public static void drawSprite(int index, int layer, int camX, int camY) {
		if (index >= 0) {
			draw: switch (GameScreen.slotOwners[index] & 0xf800) {
			case 0:
				return;
			case 2048: {
				Actor unit = GameScreen.units[GameScreen.slotOwners[index] & 0x7ff];
				// Units without a slot, and type 9, are not drawn.
				if (unit.slot != -1 && unit.type != 9) {
					int screenX = (GameScreen.posX[unit.slot] * 11 >> 16) - camX;
					int screenY = (GameScreen.posY[unit.slot] * 11 >> 16) - camY;
					int lift = GameScreen.posZ[unit.slot] * 11 >> 16;
					int sink = 0;
					// State 5 rises from 22 pixels down to 0 as stateTime goes from 0 to 500, and
					// state 4 sinks from 0 to 22; e.g. stateTime 250 gives 11.
					if (unit.state == 5) {
						sink = 22 * (500 - unit.stateTime) / 500;
					} else if (unit.state == 4) {
						sink = 22 * unit.stateTime / 500;
					}
					if ((unit.flags & 8) != 0) {
						switch (unit.type) {
						case 5:
						case 6:
						case 17:
							// These types show their next frame once hitPoints is 0 or less.
							MenuOps.drawSprite(GameScreen.unitSpriteIds[unit.type] + (unit.hitPoints > 0 ? 0 : 1), screenX, screenY - lift, 33,
									0);
							break draw;
						case 8: {
							int variant = unit.subtype & 3;
							MenuOps.drawSprite(GameScreen.unitSpriteIds[unit.type] + variant, screenX, screenY - lift, 33, 0);
							break draw;
						}
						case 10:
							// Type 10 bobs up by sinWave of animPhase / 2 times the sprite height
							// >> 15.
							MenuOps.drawSprite(GameScreen.unitSpriteIds[unit.type], screenX,
									screenY - lift - (GameScreen.sinWave[unit.animPhase >> 1 & 0x1ff]
											* Camera.getSpriteHeight(GameScreen.unitSpriteIds[unit.type]) >> 15), 33, 0);
							break draw;
						case 13: {
							if (layer == 0) {
								MenuOps.drawSprite(GameScreen.unitSpriteIds[unit.type], screenX, screenY + 5 - lift, 33, 0);
								break draw;
							}
							int closedAmount = unit.auxState;
							// Example: auxState 32768 and a sprite 20 high draw the top 10 rows of
							// the second frame.
							int clipHeight = Camera.getSpriteHeight(GameScreen.unitSpriteIds[unit.type] + 1) * closedAmount >> 16;
							Camera.drawClipped(GameScreen.unitSpriteIds[unit.type] + 1, screenX, screenY - lift, 33,
									getSpriteWidth(GameScreen.unitSpriteIds[unit.type] + 1), clipHeight, 0, 0);
							break draw;
						}
						case 14:
							if (layer == 0) {
								MenuOps.drawSprite(GameScreen.unitSpriteIds[unit.type], screenX, screenY - lift, 33, 0);
							}
							// The second frame is drawn once, on layer 1 while auxState is above 0
							// and on layer 0 when it is 0, never shorter than 7 rows.
							if (layer == 1 && unit.auxState > 0 || layer == 0 && unit.auxState == 0) {
								int closedAmount = unit.auxState;
								int clipHeight = (Camera.getSpriteHeight(GameScreen.unitSpriteIds[unit.type] + 1) - 7) * closedAmount >> 16;
								Camera.drawClipped(GameScreen.unitSpriteIds[unit.type] + 1, screenX, screenY - lift, 33,
										getSpriteWidth(GameScreen.unitSpriteIds[unit.type] + 1), clipHeight + 7, 0, 0);
								break draw;
							}
							break;
						case 15:
							MenuOps.drawSprite(GameScreen.unitSpriteIds[unit.type] + (GameScreen.triggerTimers[unit.subtype] != 0 ? 1 : 0),
									screenX, screenY - lift, 33, 0);
							break draw;
						case 16:
							// Type 16 is hidden while auxState is non-zero and the low seven bits
							// of auxIndex are 64 or less.
							if (unit.auxState != 0 && (unit.auxIndex & 0x7f) <= 64) {
								break;
							}
							MenuOps.drawSprite(GameScreen.unitSpriteIds[unit.type], screenX, screenY - lift, 33, 0);
							break draw;
						default:
							MenuOps.drawSprite(GameScreen.unitSpriteIds[unit.type], screenX, screenY - lift, 33, 0);
							break draw;
						}
					} else if ((unit.flags & 0x10) != 0) {
						if (GameScreen.unitSpriteIds[unit.type] != 0) {
							if (unit.type == 7) {
								// The facing picks one of eight even direction indices, and
								// indices 9 and up are mirrored. Example: facing 0 gives 4 and
								// frame 8; facing 320 gives 10, mirrored to 6.
								int direction = (-unit.facing >> 5) + 4 & 0xe;
								boolean mirrored = direction >= 9;
								if (mirrored) {
									direction = 8 - (direction & 7);
								}
								if (unit.state < 10) {
									int frame = direction << 1;
									int blend;
									// Example: firePoseTime 100 blends halfway, 32768, between the
									// frame and the next; negative values clamp to 0.
									if ((blend = (unit.firePoseTime << 16) / 200) < 0) {
										blend = 0;
									}
									Camera.drawAnimFrame(GameScreen.unitSpriteIds[unit.type], frame, frame + 1, blend, screenX,
											screenY - lift + sink, 1024, mirrored ? 4 : 0);
								} else {
									Camera.drawAnimFrame(GameScreen.unitSpriteIds[unit.type], 18, 18, 0, screenX, screenY - lift + sink, 1024, 0);
								}
							}
						} else {
							if (sink > 0) {
								// sinking units are clipped at the bottom of their zone
								int clipBottom = ((GameScreen.zoneRects[(unit.auxIndex << 2) + 1] + (GameScreen.zoneRects[(unit.auxIndex << 2) + 3] >> 1)
										- unit.floorZ + 65535 & ~0xffff) * 11 >> 16) - camY;
								if (clipBottom - GameScreen.sinkClipMargin <= 0) {
									return;
								}
								setClip(0, 0, 128, clipBottom - GameScreen.sinkClipMargin);
							}
							GameEngine.setSpriteVariants(unit.type, unit.subKind);
							// From state 10 on, the body is drawn only on steps where animPhase is
							// below 1000 and its bit 0x40 is set.
							if (unit.state < 10 || unit.animPhase < 1000 && (unit.animPhase & 0x40) != 0) {
								int frameBase = unit.frameIndex * 3;
								int spriteId = GameScreen.spriteFrames[frameBase];
								boolean mirrored = GameScreen.spriteFrames[frameBase + 1] != 0;
								// animPhase is clamped in place, so the unit keeps the clamped value.
								if (unit.animPhase > 65536) {
									unit.animPhase = 65536;
								} else if (unit.animPhase < 0) {
									unit.animPhase = 0;
								}
								Camera.drawAnimFrame(spriteId, unit.prevFrame, unit.nextFrame, unit.animPhase, screenX, screenY - lift + sink, 1024,
										mirrored ? 4 : 0);
								if ((unit.flags & 0x1000) != 0) {
									// The top bits of spriteId, above bit 15, pick the
									// compositeSprites table and the low 15 bits the entry; the
									// overlay is then placed by anchorX and anchorY.
									int table = spriteId >>> 15;
									int anchorDx = GameScreen.anchorX - GameScreen.compositeSprites[table][1 + GameScreen.compositeSprites[table][(spriteId & 0x7fff)
											+ 1]];
									int overlayX = screenX + (mirrored ? -anchorDx : anchorDx);
									int overlayY = screenY - lift + sink
											- GameScreen.compositeSprites[table][2 + GameScreen.compositeSprites[table][(spriteId & 0x7fff) + 1]]
											+ GameScreen.anchorY;
									if (unit.state >= 7 && unit.state <= 9) {
										// actionFrames holds pairs of start frame and mirror flag,
										// eight facings per action and 16 ints per actionId.
										int actionIndex = ((-unit.facing >> 6 & 7) << 1) + 16 * unit.actionId;
										int timingBase = unit.actionId * 3;
										int step = unit.actionStep >> 16;
										int nextStep = step + 1;
										int blend = unit.actionStep & 0xffff;
										// The step stops on the last frame given by actionTimings,
										// with no blending past it.
										if (step >= GameScreen.actionTimings[timingBase] - 1) {
											nextStep = step = GameScreen.actionTimings[timingBase] - 1;
										}
										Camera.drawAnimFrame(1, GameScreen.actionFrames[actionIndex] + step, GameScreen.actionFrames[actionIndex] + nextStep,
												blend, overlayX, overlayY, 1024, GameScreen.actionFrames[actionIndex + 1] != 0 ? 4 : 0);
									} else if (unit.state == 3 && unit.variant != 3) {
										int poseIndex = (-unit.facing >> 6 & 7) + 32 + (unit.variant << 3) << 1;
										Camera.drawSprite(1, GameScreen.poseFrames[poseIndex] + unit.poseFrame, overlayX, overlayY, 1024,
												GameScreen.poseFrames[poseIndex + 1] != 0 ? 4 : 0);
									} else if (unit.variant < 3) {
										if (unit.facing == unit.heading && unit.targetSlot == -1) {
											int frameA = unit.animFrame >> 2;
											int frameB = frameA + 1 & 1;
											int blend = unit.state != 2 && unit.state != 5 && unit.state != 4 ? 0
													: ((unit.animFrame & 3) << 14) + (unit.animPhase >> 2);
											int poseIndex = (-unit.facing >> 6 & 7) + (unit.variant << 3) << 1;
											Camera.drawAnimFrame(1, GameScreen.poseFrames[poseIndex] + frameA, GameScreen.poseFrames[poseIndex]
													+ frameB, blend, overlayX, overlayY, 1024,
													GameScreen.poseFrames[poseIndex + 1] != 0 ? 4 : 0);
										} else {
											int poseIndex = (-unit.facing >> 5 & 0xf) + 56 + (unit.variant << 4) << 1;
											Camera.drawSprite(1, GameScreen.poseFrames[poseIndex] + (unit.firePoseTime > 60 ? 1 : 0), overlayX, overlayY,
													1024, GameScreen.poseFrames[poseIndex + 1] != 0 ? 4 : 0);
										}
									} else {
										int frameA = unit.animFrame;
										int frameB = frameA + 1 & 7;
										int blend = unit.state == 2 ? unit.animPhase : 0;
										int poseIndex = ((-unit.facing >> 6) + (unit.state == 3 ? 1 : 0) & 7) + 24 << 1;
										Camera.drawAnimFrame(1, GameScreen.poseFrames[poseIndex] + frameA, GameScreen.poseFrames[poseIndex] + frameB,
												blend, overlayX, overlayY, 1024, GameScreen.poseFrames[poseIndex + 1] != 0 ? 4 : 0);
									}
								}
							}
						}
						if (sink > 0) {
							// The full-screen clip is restored after any sink clip.
							setClip(0, 0, 128, 160);
							break;
						}
					} else {
						// Units with neither flag 8 nor 0x10 are drawn as a 32 by 64 block colored
						// by type.
						GameScreen.currentGraphics.setColor(16711680 + 16191 * unit.type);
						GameScreen.currentGraphics.fillRect(screenX - 16, screenY - lift + sink - 64, 32, 64);
					}
					return;
				}
				break;
			}
			case 4096:
				// Entries of kind 4096 are drawn by drawProjectile with the entry's low 11 bits.
				GameEngine.drawProjectile(GameScreen.slotOwners[index] & 0x7ff, camX, camY);
				break;
			default:
				break;
			}
		}
	}

	// slowly regenerates the life of the squad members
	public static void regenerateLife(int dt) {
		// regenTimer counts down by dt; once below 0 it restarts at 400 and each living squad
		// member below its maximum gains one life point. Members at 0 life are not healed.
		// initGame sets the timer to 0, so the first call with a positive dt heals at once.
		if ((GameScreen.regenTimer -= dt) < 0) {
			GameScreen.regenTimer = 400;
			for (int i = 0; i < 4; i++) {
				int member;
				int life;
				if ((member = GameScreen.squadIds[i]) != -1 && (life = GameScreen.units[member].hitPoints) > 0
						&& life < GameScreen.unitMaxLife[GameScreen.units[member].type * 3 + GameScreen.levelDifficulty]) {
					GameScreen.units[member].hitPoints = life + 1;
				}
			}
		}
	}

	public static void initGame() {
		GameScreen.levelEnding = false;
		MenuOps.loadStrings(3);
		GameEngine.loadSpritePack(0);
		// levelDifficulty offsets every type * 3 lookup into unitMaxLife.
		GameScreen.levelDifficulty = GameScreen.difficulty;
		// All coordinate and list arrays share the same 320 slots, and slotOwners holds each
		// slot's kind and index.
		GameScreen.nextSlot = new short[320];
		GameScreen.prevSlot = new short[320];
		GameScreen.slotOwners = new short[320];
		GameScreen.posX = new int[320];
		GameScreen.posY = new int[320];
		GameScreen.posZ = new int[320];
		GameScreen.prevX = new int[320];
		GameScreen.prevY = new int[320];
		GameScreen.prevZ = new int[320];
		GameScreen.slotListHead = -1;
		GameScreen.slotListTail = -1;
		GameScreen.lastAllocatedSlot = 319;
		GameScreen.coordsAllocated = true;
		GameScreen.mapReady = false;
		GameScreen.mapDirty = false;
		// Frames with a tileColorIndex entry are drawn as a flat tileColors color on the map; frames left at
		// -1 use their graphic.
		GameScreen.tileColorIndex = new byte[48];
		for (int i = 0; i < 48; i++) {
			GameScreen.tileColorIndex[i] = -1;
		}
		GameScreen.tileColorIndex[0] = 0;
		GameScreen.tileColorIndex[4] = 1;
		GameScreen.tileColorIndex[6] = 2;
		GameScreen.tileColorIndex[9] = 3;
		GameScreen.tileColorIndex[22] = 4;
		GameScreen.tileColorIndex[41] = 5;
		GameScreen.tileColorIndex[47] = 6;
		(GameScreen.tileColors = new int[7])[0] = 13474898;
		GameScreen.tileColors[1] = 10786688;
		GameScreen.tileColors[2] = 15130285;
		GameScreen.tileColors[3] = 15657162;
		GameScreen.tileColors[4] = 15383877;
		GameScreen.tileColors[5] = 15720118;
		GameScreen.tileColors[6] = 11242323;
		// Tables below come from resource blocks by block number, offset and byte length; the
		// targets are sized to match what later code indexes.
		Camera.loadCompositeSprites(0, 13406);
		GameScreen.spriteFrames = MenuOps.bytesToInts(1, 0, 96, null);
		GameScreen.frameOffsets = MenuOps.bytesToInts(1, 96, 32, null);
		GameScreen.poseFrames = MenuOps.bytesToInts(1, 128, 832, null);
		GameScreen.actionFrames = MenuOps.bytesToInts(1, 960, 384, null);
		GameScreen.actionTimings = MenuOps.bytesToInts(1, 1344, 72, null);
		GameScreen.triggerTimers = new int[16];
		GameScreen.markerCharge = 6000;
		GameScreen.scaledPlayTime = 0;
		for (int i = 0; i < 16; i++) {
			GameScreen.triggerTimers[i] = 0;
		}
		GameScreen.squadSpawnX = -1;
		GameScreen.squadSpawnY = -1;
		GameScreen.aiModeParams = MenuOps.bytesToInts(8, 1236, 352, null);
		// big-endian shorts
		short[] typeFlags = new short[21];
		byte[] bytes = GameEngine.loadBlock(8, 124, 42, null);
		// Example: bytes 0x01 and 0x02 give 258.
		for (int i = 0; i < 42; i += 2) {
			typeFlags[i >> 1] = (short) (((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff));
		}
		GameScreen.unitTypeFlags = typeFlags;
		GameScreen.unitSizes = MenuOps.bytesToInts(8, 166, 252, null);
		GameScreen.unitSpriteIds = MenuOps.bytesToInts(8, 418, 84, null);
		GameScreen.unitTeamBits = GameEngine.loadBlock(8, 502, 21, null);
		GameScreen.unitShotMasks = GameEngine.loadBlock(8, 523, 21, null);
		GameScreen.unitAnimSpeeds = MenuOps.bytesToInts(8, 544, 84, null);
		GameScreen.unitMoveSpeeds = MenuOps.bytesToInts(8, 628, 72, null);
		GameScreen.unitMaxLife = MenuOps.bytesToInts(8, 700, 216, null);
		GameScreen.zoneHistoryCount = new int[3];
		GameScreen.zoneHistory = new int[9];
		MenuOps.clearZoneHistory();
		(GameScreen.neighborQuery = new Query()).cursor = -1;
		GameScreen.units = new Actor[80];
		// Actor ids are 0 to 79 and match their index in units; slot -1 marks an actor not placed,
		// which isColliding and drawSprite check.
		for (int i = 0; i < 80; i++) {
			Actor unit;
			(unit = new Actor()).id = (short) i;
			unit.slot = -1;
			unit.aiMode = -1;
			unit.animPhase = 0;
			unit.animFrame = 0;
			unit.prevFrame = 0;
			unit.nextFrame = 0;
			unit.state = 0;
			unit.stateTime = 0;
			GameScreen.units[i] = unit;
		}
		GameScreen.lastSpawnSlot = 0;
		Camera.loadCompositeSprites(0, 13406);
		(GameScreen.directionAngles = new int[16])[0] = -1;
		GameScreen.directionAngles[1] = 256;
		GameScreen.directionAngles[2] = 0;
		GameScreen.directionAngles[3] = -1;
		GameScreen.directionAngles[4] = 384;
		GameScreen.directionAngles[5] = 320;
		GameScreen.directionAngles[6] = 448;
		GameScreen.directionAngles[7] = -1;
		GameScreen.directionAngles[8] = 128;
		GameScreen.directionAngles[9] = 192;
		GameScreen.directionAngles[10] = 64;
		GameScreen.directionAngles[11] = -1;
		GameScreen.directionAngles[12] = -1;
		GameScreen.directionAngles[13] = -1;
		GameScreen.directionAngles[14] = -1;
		GameScreen.directionAngles[15] = -1;
		GameScreen.squadIds = new int[4];
		GameScreen.unitTypeCounts = new int[18];
		GameScreen.keyStates = new int[8];
		for (int i = 0; i < 8; i++) {
			GameScreen.keyStates[i] = -1;
		}
		GameScreen.recentShooters = new int[16];
		GameScreen.recentShooterCount = 0;
		GameScreen.pathWalkers = new Node[8];
		for (int i = 0; i < 8; i++) {
			Node walker;
			(walker = new Node()).owner = -1;
			walker.index = (short) i;
			walker.flipped = false;
			walker.waypoints = new int[4];
			GameScreen.pathWalkers[i] = walker;
		}
		(GameScreen.targetQuery = new Query()).cursor = -1;
		GameScreen.commandArmed = false;
		GameScreen.orderMenuSlide = 0;
		GameScreen.chosenOrder = -1;
		GameScreen.orderChosen = false;
		GameScreen.highlightedOrder = -1;
		GameScreen.orderRowSpacing = GameEngine.getFontHeight(0) + 4;
		GameScreen.markerActive = false;
		GameScreen.commandKeyPressed = false;
		GameScreen.shellInFlight = false;
		GameScreen.bombY = 0;
		GameScreen.overviewTransition = 65536;
		GameScreen.overviewMode = false;
		GameScreen.drawLists = new int[1024];
		GameScreen.drawListLengths = new int[2];
		MenuOps.clearDrawLists();
		MenuOps.addSentinels();
		GameScreen.projectiles = new int[320];
		// projectiles holds 32 records of 10 ints, and -1 in a record's first int marks it free.
		for (int i = 0; i < 32; i++) {
			GameScreen.projectiles[i * 10] = -1;
		}
		GameScreen.projectileSpread = MenuOps.bytesToInts(8, 916, 40, null);
		GameScreen.projectileDamage = MenuOps.bytesToInts(8, 956, 40, null);
		GameScreen.projectileSpeeds = MenuOps.bytesToInts(8, 996, 40, null);
		GameScreen.projectileLifetimes = MenuOps.bytesToInts(8, 1036, 40, null);
		GameScreen.projectileStyles = MenuOps.bytesToInts(8, 1076, 160, null);
		GameScreen.glowRadius = -1;
		GameScreen.explosionFlashes = new int[64];
		// Only each flash's active field is cleared, which is the field drawMap tests.
		for (int i = 0; i < 16; i++) {
			GameScreen.explosionFlashes[i << 2] = 0;
		}
		GameScreen.squadBarRise = new int[4];
		for (int i = 0; i < 4; i++) {
			GameScreen.squadBarRise[i] = 0;
		}
		(GameScreen.squadColors = new int[4])[0] = 16711680;
		GameScreen.squadColors[1] = 65280;
		GameScreen.squadColors[2] = 255;
		GameScreen.squadColors[3] = 16711935;
		GameScreen.levelEnded = false;
		GameScreen.combatPaused = false;
		(GameScreen.shotQuery = new Query()).cursor = -1;
		(GameScreen.entityQuery = new Query()).cursor = -1;
		GameScreen.levelInfo = MenuOps.bytesToInts(8, 0, 48, null);
		GameScreen.zoneMessageIds = MenuOps.bytesToInts(8, 48, 76, null);
		GameScreen.regenTimer = 0;
		GameScreen.viewCenterX = 0;
		GameScreen.viewCenterY = 0;
		GameScreen.cameraGoalX = 0;
		GameScreen.cameraGoalY = 0;
		GameScreen.levelStarted = false;
		GameScreen.leaderId = -1;
		GameScreen.lastLeaderId = -1;
		GameScreen.leaderSquadSlot = -1;
		GameScreen.leaderChangeTimer = 0;
		// levelInfo holds two ints per level: the map id, then the level flags.
		GameScreen.levelFlags = GameScreen.levelInfo[(GameScreen.currentLevel << 1) + 1];
		int mapId = GameScreen.levelInfo[GameScreen.currentLevel << 1];
		GameEngine.openResource(new StringBuffer().append("b").append(GameScreen.configTable[mapId + 324]).toString(),
				GameScreen.resourceOffsets[mapId + 114]);
		try {
			// One int and four shorts are skipped before levelRecordFlags. levelRecordFlags is read elsewhere as bits:
			// bit 2 gates commands, bit 3 gives three bombs, bits 16..26 hold start angles.
			GameScreen.resourceStream.readInt();
			GameScreen.resourceStream.readShort();
			GameScreen.resourceStream.readShort();
			GameScreen.resourceStream.readShort();
			GameScreen.resourceStream.readShort();
			GameScreen.levelRecordFlags = GameScreen.resourceStream.readInt();
		} catch (Exception exception) {
		}
		Camera.loadMap();
		ImageEncoder.loadObjects();
		// readZones reads from resourceStream, and the stream is closed only after it.
		readZones();
		closeStream();
		int tileset;
		// The tile pack is reloaded only when the tileset changes; only tileset 0 sets
		// tileSheetSprite and sinkClipMargin here.
		if ((tileset = GameScreen.levelFlags & 0xf) != GameScreen.tilesetId) {
			Camera.releaseTileset();
			GameScreen.tilesetId = tileset;
			GameEngine.loadSpritePack(1 + GameScreen.tilesetId);
			switch (tileset) {
			case 0:
				GameScreen.tileSheetSprite = 230;
				GameScreen.sinkClipMargin = 4;
				break;
			default:
				break;
			}
		}
		// The view sizes are the 128 by 160 screen in 16.16 world units at 11 pixels per tile: 128
		// * 65536 / 11 is about 762600, and 160 * 65536 / 11 about 953250.
		GameScreen.viewWidth = 762600;
		GameScreen.viewHeight = 953250;
		GameScreen.viewHalfWidth = 381300;
		GameScreen.viewHalfHeight = 476625;
		// The camera centre may go at most half a view short of the map's far edges.
		GameScreen.cameraMaxX = (GameScreen.mapWidth << 16) - GameScreen.viewHalfWidth;
		GameScreen.cameraMaxY = (GameScreen.mapHeight << 16) - GameScreen.viewHalfHeight;
		GameScreen.slowMotion = false;
		GameScreen.cameraScale = 4096;
		GameScreen.overviewRequested = false;
		Camera.resetSelection(true);
		// center the camera on the first squad member present
		int squadSlot = 0;
		// The loop breaks after the first squad entry that is not -1; with an empty squad the view
		// stays at 0, 0 and resetActiveWindow is not called.
		while (squadSlot < 4) {
			int npcSlot;
			if ((npcSlot = GameScreen.squadIds[squadSlot]) == -1) {
				squadSlot++;
				continue;
			}
			short slot = GameScreen.units[npcSlot].slot;
			MenuOps.selectLeader(squadSlot, false);
			int startX = GameScreen.posX[slot];
			int startY = GameScreen.posY[slot];
			GameScreen.viewCenterX = startX;
			GameScreen.viewCenterY = startY;
			GameScreen.cameraGoalX = startX;
			GameScreen.cameraGoalY = startY;
			MenuOps.clampCamera();
			resetActiveWindow(GameScreen.posY[slot]);
			break;
		}
		Camera.cancelOrders();
		// levelRecordFlags bit 3 gives three shells, and drawSquadBars draws one dot per shell.
		GameScreen.shellCount = (GameScreen.levelRecordFlags & 8) != 0 ? 3 : 0;
		GameScreen.hintId = -1;
		GameScreen.hintTime = GameScreen.currentTime;
		GameScreen.hintDelay = 10;
		MenuOps.startLevel();
		GameScreen.levelRunning = true;
		GameScreen.levelLost = false;
	}

}
