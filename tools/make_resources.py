#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources from the tables below.

    python3 tools/make_resources.py

Layouts (big-endian, as GameScreen, GameEngine, MenuOps, SpriteOps, Camera and ImageEncoder read
them): "i" settings, key lists, menus and actions; "l" strings; "p" palettes; "g0"/"g1" sprite
packs; "k0" composite sprites; "b1" animation tables; "b8" unit tables followed by the six levels.
The art is a blank placeholder: one small box reused for every sprite id."""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ---------------------------------------------------------------- strings ("l")
# Group 0 (ids 0..79) is loaded at start, group 3 (ids 80..90) with each level; groups 1 and 2
# are empty. Inline codes: \n new line, \u0016 centre.
MESSAGES = {
    0: "Yes", 1: "No", 2: "%1?", 3: "Select", 4: "Back", 6: "Exit", 7: "Back",
    8: ": on", 9: ": off", 17: "Loading", 21: "SQUAD", 25: "Erase all progress?",
    27: "\u0016\u00a0\n", 28: "\n\u00a0", 44: "Mission", 45: "complete!", 46: "Start",
    49: "Keys: arrows or 2/4/6/8 move, 1/3/7/9 move diagonally, fire or 5 gives an order, "
        "left soft key switches the squad member, right soft key pauses.",
    53: "Menu", 69: "Mission failed.\nThe squad is down.", 70: "Attack", 71: "Move there",
    # action labels
    30: "Sound", 31: "Options", 32: "Help", 33: "About", 34: "Exit", 35: "Resume",
    36: "Quit level", 37: "More games", 38: "Reset progress", 39: "New game", 40: "Difficulty",
    41: "Easy", 42: "Normal", 43: "Hard", 47: "Play", 48: "Select level", 50: "Story",
    51: "Replay", 52: "Credits",
    54: "Harbor", 55: "Bridge", 56: "Forest", 57: "Bunker", 58: "Village", 59: "Base",
    # text screens
    60: "Lead your squad of three through six missions. Reach the goal zone with the squad "
        "leader to win. Watch the hints on the way.",
    61: "SQUAD\nA squad tactics game for phones.\nVersion 1.0",
    62: "Enemy patrols hold the coast. Your squad lands at night and must reach the radio post.",
    63: "Credits\nDesign, code and art: the Squad team.",
    64: "Pause", 65: "Tips",
    66: "The squad fires on its own. Keep the leader out of sight and let the others clear the way.",
    # group 3: hints of the levels
    80: "Walk into the marked zone ahead to reach the goal.",
    81: "Enemies shoot on sight. Let your squad fire back, or go around them.",
    82: "Stand on a hatch to go down and come up at the other one.",
    83: "Press fire to give an order. Up and down choose it, fire confirms.",
    84: "The left soft key switches between your three men.",
    85: "This is the last mission. Good luck.",
}
GROUPS = [0, 80, 80, 80, 91]          # first id of groups 0..3, then the end

# ---------------------------------------------------------------- actions and menus ("i")
# action id: (type, arg, visibility, label id). Type 1 opens menu arg, 2 is built in, 3 runs
# MenuOps.handleCommand(id), 4 flips option byte arg. For types 2 and 3, arg 1 asks first.
# Visibility 2 hides the item; GameEngine.showMenu rewrites it for 2, 11-14, 24, 26 and 27, so the
# submenus 12 and 14 use their own copies (25, 28) of "Select level" and "New game".
ACTIONS = {
    1: (4, 0, 0, 30),   2: (1, 1, 0, 31),   3: (1, 3, 0, 32),   4: (1, 7, 0, 33),
    5: (2, 1, 0, 34),   6: (2, 0, 0, 35),   7: (3, 1, 0, 36),   8: (2, 0, 0, 4),
    9: (2, 0, 0, 0),    10: (2, 0, 0, 1),   11: (0, 0, 0, 37),  12: (3, 1, 0, 38),
    13: (1, 6, 0, 39),  14: (1, 6, 0, 40),  15: (3, 0, 0, 41),  16: (3, 0, 0, 42),
    17: (3, 0, 0, 43),  18: (1, 8, 0, 50),  19: (1, 9, 0, 65),  20: (1, 10, 0, 52),
    24: (3, 0, 0, 48),  25: (1, 15, 0, 48), 26: (1, 14, 0, 47), 27: (1, 12, 0, 47),
    28: (1, 6, 0, 39),
    29: (3, 0, 0, 54),  30: (3, 0, 0, 55),  31: (3, 0, 0, 56),  32: (3, 0, 0, 57),
    33: (3, 0, 0, 58),  34: (3, 0, 0, 59),  36: (3, 0, 0, 51),  39: (1, 0, 0, 53),
}
# menu id: (kind, title, items) for lists; (1, title, message) for text screens. Menu 0 keeps
# 24 before a unique item and a spare -1 at the end for the "more games" item (action 11).
LIST, TEXT = 0, 1
MENUS = {
    0: (LIST, 21, [13, 24, 26, 27, 2, 3, 19, 18, 4, 20, 5, -1]),
    1: (LIST, 31, [1, 14, 12]),
    2: (LIST, 64, [6, 2, 3, 7]),
    3: (TEXT, 32, 60), 7: (TEXT, 33, 61), 8: (TEXT, 50, 62), 9: (TEXT, 65, 66), 10: (TEXT, 52, 63),
    6: (LIST, 40, [15, 16, 17]),
    12: (LIST, 47, [25, 28]),
    14: (LIST, 47, [36, 25, 28]),
    15: (LIST, 48, [29, 30, 31, 32, 33, 34]),
    16: (LIST, 21, []),
    22: (LIST, 69, [36, 39]),
}
SAME_RECORD = {4: 3, 5: 3, 11: 12, 13: 16, 17: 16, 18: 16, 19: 16, 20: 16, 21: 16}

# Key lists: internal code = MIDP key code + 50 (up -1, down -2, left -3, right -4, fire -5,
# left soft -6, right soft -7, '0'..'9' 48..57, '*' 42, '#' 35).
UP, DOWN, LEFT, RIGHT, FIRE, SOFT_L = 49, 48, 47, 46, 45, 44
def num(n): return 98 + n
KEYS = [UP, num(2), DOWN, num(8), LEFT, num(4), RIGHT, num(6),   # up 2@0 down 2@2 left 2@4 right 2@6
        FIRE, num(5), SOFT_L,                                    # fire 3@8
        FIRE, num(5),                                            # command 2@11
        UP, num(2), DOWN, num(8),                                # scroll back 2@13, forward 2@15
        35 + 50, 42 + 50, num(0)]                                # exit reader 3@17 (also splash key)

SPRITE_SLOTS = 8          # one placeholder record and its 7 transformed variants
TILE_SHEET = 230          # map tile sheet, in pack 1


def build_i(level_offsets):
    st = [0] * 649
    st[0:20] = KEYS
    st[30:35] = GROUPS
    st[35:38] = [0, SPRITE_SLOTS, 2 * SPRITE_SLOTS]
    for sid in range(286):
        st[38 + sid] = SPRITE_SLOTS if sid == TILE_SHEET else 0
    for m in range(31):
        st[324 + m] = 8
    records, offsets = [], {}
    for mid, (kind, title, body) in sorted(MENUS.items()):
        offsets[mid] = len(records)
        records += [kind, title] + ([len(body)] + body if kind == LIST else [1, body])
    for mid, same in SAME_RECORD.items():
        offsets[mid] = offsets[same]
    assert len(records) <= 111
    st[355:355 + len(records)] = records
    for mid in range(23):
        st[466 + mid] = offsets[mid]
    for aid in range(40):
        st[489 + 4 * aid:493 + 4 * aid] = ACTIONS.get(aid, (0, 0, 2, 0))
    ints = [0] * 145
    ints[0:4] = group_offsets
    for m in range(31):
        ints[114 + m] = level_offsets[min(m, len(level_offsets) - 1)]
    return bytes(60) + struct.pack(">649h", *st) + struct.pack(">145i", *ints)


def build_l():
    global group_offsets
    data, group_offsets = b"", []
    for g in range(4):
        group_offsets.append(len(data))
        for i in range(GROUPS[g], GROUPS[g + 1]):
            text = MESSAGES.get(i, "").encode("utf-8")
            data += struct.pack(">H", len(text)) + text
    return data

# ---------------------------------------------------------------- art ("p", "g0", "g1", "k0")
def rgb565(c):
    return ((c >> 19 & 31) << 11) | ((c >> 10 & 63) << 5) | (c >> 3 & 31)

PALETTE = [0x30A040, 0x102010, 0xE0E0E0]     # indices 1..3; index 0 is transparent


def build_p():
    return struct.pack(">BB", 1, len(PALETTE) + 1) + b"".join(struct.pack(">H", rgb565(c)) for c in PALETTE)


def box(w, h):
    """The placeholder sprite: a filled box with a dark border, and its 7 transforms."""
    pixels = bytes(2 if x in (0, w - 1) or y in (0, h - 1) else 1 for y in range(h) for x in range(w))
    return struct.pack(">HHB", w, h, 0) + pixels + bytes([7, 1, 2, 3, 4, 5, 6, 7])


def build_k0():
    # composite 0: one frame, anchor at the feet of an 8x12 box, one part: sprite 0 at its centre
    k = [0, 2, 1, 4, 12, 8, 12, 3, 4, 6, 0 << 3, 0]
    return struct.pack(">%dh" % len(k), *k)

# ---------------------------------------------------------------- unit tables ("b1", "b8")
def ints(values): return struct.pack(">%di" % len(values), *values)

def build_b1():
    sprite_frames = [0, 0, 0] * 8              # 8 headings: {composite id, mirrored, -}
    frame_offsets = [0, 1] * 4                 # 4 animations: {first frame, frame count}
    actions = [4, 2, 200] * 6                  # 6 actions: {frames, trigger frame, speed}
    data = ints(sprite_frames) + ints(frame_offsets) + ints([0] * 208) + ints([0] * 96) + ints(actions)
    assert len(data) == 1416
    return data

SQUAD_FLAGS = 0x02 | 0x10 | 0x20 | 0x40 | 0x200 | 0x400
ENEMY_FLAGS = 0x02 | 0x10 | 0x20 | 0x40 | 0x100 | 0x400 | 0x2000
# unit types 0-2 are the squad, 4 is the enemy soldier
UNIT_FLAGS = {0: SQUAD_FLAGS, 1: SQUAD_FLAGS, 2: SQUAD_FLAGS, 4: ENEMY_FLAGS}
SIDE = {0: 1, 1: 1, 2: 1, 4: 2}              # mapFlags: 1 squad, 2 enemies
TARGETS = {0: 2, 1: 2, 2: 2, 4: 1}           # mapCells: the side each type shoots and is hit by
# life on Easy, Normal and Hard; on Hard, Base's six soldiers bring down a squad that stands in their fire
LIFE = {0: (100, 100, 100), 1: (100, 100, 100), 2: (100, 100, 100), 4: (20, 60, 180)}
SPEED = {0: 160, 1: 160, 2: 160, 4: 90}      # world units per ms at full speed
# AI modes 0-10: {shot kind, reload ms, burst, pause, pace, launch height, crouched, muzzle}; the
# squad (modes 0-2) fires kind 0, the soldiers (mode 6) kind 1; both deal the same damage.
AI_MODES = [[0, 700, 0, 0, 0, 65536, 40000, 20000]] * 6 + [[1, 700, 0, 0, 0, 65536, 40000, 20000]] * 5
# per shot kind 0-9: spread, damage, speed (world units per ms) and life (ms)
SHOT = {"jitter": [0] * 10, "damage": [20] * 10, "speed": [500] * 10, "life": [1500] * 10}


def build_b8(levels):
    level_info = []
    for n in range(6):
        level_info += [n, 0]                   # map n, tileset 0
    hint_ids = [80, 81, 82, 83, 84, 85] + [80] * 13
    flags = [UNIT_FLAGS.get(t, 0) for t in range(21)]
    sizes = []
    for t in range(21):
        sizes += [32768, 32768, 78643]         # box width, depth and height
    data = ints(level_info) + ints(hint_ids) + struct.pack(">21h", *flags) + ints(sizes)
    data += ints([0] * 21)                                        # 418 sprite id per type
    data += bytes(TARGETS.get(t, 0) for t in range(21))          # 502 mapCells
    data += bytes(SIDE.get(t, 0) for t in range(21))             # 523 mapFlags
    data += ints([100] * 21)                                      # 544 animation speed
    data += ints([SPEED.get(t, 0) for t in range(18)])            # 628 move speed
    data += ints([LIFE.get(t // 3, (1, 1, 1))[t % 3] for t in range(54)])  # 700 max life
    for key in ("jitter", "damage", "speed", "life"):             # 916, 956, 996, 1036
        data += ints(SHOT[key])
    data += ints([0xFFFF40, 0, 16384, 16384] * 10)                # 1076 shot look
    data += ints(sum(AI_MODES, []))                               # 1236 AI modes
    assert len(data) == 1588
    offsets = []
    for level in levels:
        offsets.append(len(data))
        data += level
    return data, offsets

# ---------------------------------------------------------------- levels
FLOOR, WALL = 0x0005, 0x0300 | 0x000A          # frame 4 floor; frame 9, three units high
TILE = 65536
# Each level: name (the level list takes its label from ACTIONS), level flags (bit 2 orders,
# bit 3 three shells) and its map, a list of rows: '#' wall, '.' floor; 'S' squad start (type 0 there,
# 1 to its right, 2 to its left), 'E' enemy soldier, 'G' goal zone, 'H' hint zone (message 80 + level),
# 'T' teleport hatch (the two of a map are a pair).
LEVELS = [
    ("Harbor", 0x0C, [
        "############",
        "#...GGGG...#",
        "#...GGGG...#",
        "#..........#",
        "#..........#",
        "#####..#####",
        "#..........#",
        "#..........#",
        "#..........#",
        "#....E.....#",
        "#..........#",
        "#..........#",
        "#...HHHH...#",
        "#..........#",
        "#....S.....#",
        "############"]),
    ("Bridge", 0x0C, [
        "############",
        "#...GGGG...#",
        "#...GGGG...#",
        "#..........#",
        "###......###",
        "###......###",
        "###......###",
        "#..E....E..#",
        "#..........#",
        "#...HHHH...#",
        "#..........#",
        "#....S.....#",
        "############"]),
    ("Forest", 0x0C, [
        "############",
        "#...GGGG...#",
        "#...GGGG...#",
        "#.........T#",
        "#..........#",
        "############",
        "#..........#",
        "#....E.....#",
        "#..........#",
        "#...HHHH...#",
        "#..........#",
        "#T...S.....#",
        "############"]),
    ("Bunker", 0x0C, [
        "############",
        "#...GGGG...#",
        "#...GGGG...#",
        "#..........#",
        "#.E......E.#",
        "#..........#",
        "####....####",
        "#..........#",
        "#...HHHH...#",
        "#..........#",
        "#....S.....#",
        "############"]),
    ("Village", 0x0C, [
        "############",
        "#...GGGG...#",
        "#...GGGG...#",
        "#..........#",
        "#..E...E...#",
        "#..........#",
        "#..##..##..#",
        "#..........#",
        "#...HHHH...#",
        "#..........#",
        "#....S.....#",
        "############"]),
    ("Base", 0x0C, [
        "############",
        "#...GGGG...#",
        "#...GGGG...#",
        "#...HHHH...#",
        "#..E....E..#",
        "#.E..E.E..E#",
        "#..........#",
        "#..........#",
        "#....S.....#",
        "############"]),
]


def build_level(rows, hint, flags):
    h, w = len(rows), len(rows[0])
    cells = bytes(1 if c == "#" else 0 for row in rows for c in row)
    rle = b"".join(bytes([254, 1, c]) if c == 254 else bytes([c]) for c in cells)
    data = struct.pack(">ihhhhi", 0, 0, 0, 0, 0, flags)
    data += struct.pack(">hhB", w, h, 2) + struct.pack(">hh", FLOOR, WALL) + struct.pack(">h", 0) + rle
    objects = []
    def centre(x, y): return x * TILE + TILE // 2, y * TILE + TILE // 2
    for y, row in enumerate(rows):
        for x, c in enumerate(row):
            if c == "S":
                for t, dx in ((0, 0), (1, 1), (2, -1)):
                    objects.append((0, t, 0, 0) + centre(x + dx, y))
            elif c == "E":
                objects.append((0, 4, 0, 0) + centre(x, y))
    objects.sort(key=lambda o: -o[5])          # sorted by y, largest first
    data += struct.pack(">h", len(objects))
    for o in objects:
        data += struct.pack(">bbbbii", *o)
    zones = []
    for kind, ch, f1 in ((0, "G", 0), (2, "H", hint), (1, "T", 1)):
        found = [(x, y) for y, row in enumerate(rows) for x, c in enumerate(row) if c == ch]
        if not found:
            continue
        if ch == "T":
            for (x, y) in found:
                zones.append((kind, f1, 0, 0, x * TILE, y * TILE, TILE - 1, TILE - 1))
            assert len(found) in (0, 2)
            continue
        xs, ys = [p[0] for p in found], [p[1] for p in found]
        zones.append((kind, f1, 0, 0, min(xs) * TILE, min(ys) * TILE,
                      (max(xs) - min(xs) + 1) * TILE - 1, (max(ys) - min(ys) + 1) * TILE - 1))
    data += struct.pack(">h", len(zones))
    for z in zones:
        data += struct.pack(">bbbbiiii", *z)
    return data


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"l": build_l(), "p": build_p(), "g0": box(8, 12), "g1": box(8, 12), "k0": build_k0(),
             "b1": build_b1()}
    levels = [build_level(rows, n, flags) for n, (name, flags, rows) in enumerate(LEVELS)]
    files["b8"], level_offsets = build_b8(levels)
    files["i"] = build_i(level_offsets)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-3s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
