#!/usr/bin/env python3
"""Writes the game's placeholder data files into src/main/resources (run from the repo root:
python3 tools/make_data.py). Content is placeholder only: plain one-colour rectangles, every
string is its own id as text, silent sounds.

Record scheme of /ResInfo.bin (486 records of 10 bytes: type, slot, key, control word (BE),
group, entry (BE)); a record loads when expression `key` of /ConditionExpr.bin is positive.
Keys: 0 never (or marked by the code: 157 + worldIndex, 163 + chapter, prepareLevel's links),
1 always, 2 never (processCellRecord skips it), 3 level loads (exprValues[0] == 5); 4-50 are 0.
  record    type  slots           group/entry
  0         5     sine table      /4 entries 0, 1
  1         22    save            -
  2         16    level table     /45 entries 0-25 (read by the code itself)
  3         1     sprite 1        /5 entry 1 (the code loads record 3 when sprites[1] is null)
  4         18    font palette    /1 entry 3
  5         0     tile buffers    -            key 3
  6, 8, 10  4     string tables 0, 1, 2        /2 entries 0, 1, 2
  7         23    flat strings /0 and the 35 sound slots
  9, 12, 11 2     fonts 0, 1, 2   /1 entries 0, 1, 2
  13-45     3     layouts 0-32    /3 entry = slot
  46        24    filler (no-op)
  47-81     21    sounds 0-34     /6 entry = slot (48-52 are the level music 1-5, looped: control 0x10)
  82-212    1     sprites 0-130   /5 entry = slot (the code names sprite s as record 82 + s: 85 is the
                  rider, whose load runs buildTileMap; 156 logo, 157 + worldIndex, 163 + chapter)
  213-225   17    tiles 0-12      /7 entry = slot, key 3 (before the tile layers that draw them)
  226-251   6     level scripts 0-25   /45 entry = stage
  252-459   8     tile layers, 8 per stage (slot stage * 8 + k)   /10 entries 0-7, one track for all
  460-485   12    cut-scene scripts 0-25   /9 entry = stage
Sprite keys: 1 for the menus' sprites, 3 for the level's sprites that no code marks, 0 for those
the code marks (the bike's, the level objects' sheets). /0 is the flat string list of record 7
(count 0), not a packed file.
"""
import math
import os
import struct

OUT = os.path.join('src', 'main', 'resources')


def u8(v): return struct.pack('<B', v & 0xFF)
def u16(v): return struct.pack('<H', v & 0xFFFF)
def u32(v): return struct.pack('<I', v & 0xFFFFFFFF)


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def packed(entries):
    """openStream/seekEntry: u16 count, count u32 LE offsets (the last one is the end), then
    each entry as a type byte and its data. entries: list of (type, bytes)."""
    n = len(entries) + 1
    pos = 2 + 4 * n
    offsets, body = [], b''
    for t, data in entries:
        offsets.append(pos + len(body))
        body += u8(t) + data
    offsets.append(pos + len(body))
    return u16(n) + b''.join(u32(o) for o in offsets) + body


def sheet(modules, frames, anims, palettes, font=None):
    """SpriteFont.loadFrom. modules: (w, h, colour); frames: [(module, x, y[, flags])]; anims:
    [(frame, ms, offset x, offset y, flags)]; palettes: lists of ARGB; font: (line height, line
    gap, [(char, frame, advance)])."""
    b = u16(len(modules))
    for w, h, c in modules:
        b += u8(0) + u16(w) + u16(h) + u8(c)
    b += u16(len(frames))
    for f in frames:
        b += u16(len(f)) + b''.join(u16(p[0]) + u16(p[1]) + u16(p[2]) + u8(p[3] if len(p) > 3 else 0) for p in f)
    b += u16(len(anims))
    for a in anims:
        b += u16(len(a)) + b''.join(u16(fr) + u16(ms) + u16(ox) + u16(oy) + u8(fl) for fr, ms, ox, oy, fl in a)
    b += u8(len(palettes)) + u16(len(palettes[0]))
    for p in palettes:
        b += b''.join(u32(c) for c in p)
    lh, gap, glyphs = font or (0, 0, [])
    b += u8(lh) + u8(gap) + u16(len(glyphs))
    for ch, fr, adv in glyphs:
        b += u16(ord(ch)) + u16(fr) + u8(adv)
    return b


def rects(sizes, colours, npal=32):
    """A sheet of anims i -> frame i -> module i, a rectangle (w, h, x, y, colour index)."""
    mods = [(w, h, c) for w, h, x, y, c in sizes]
    frames = [[(i, x, y)] for i, (w, h, x, y, c) in enumerate(sizes)]
    return sheet(mods, frames, [[(i, 100, 0, 0, 0)] for i in range(len(sizes))], [colours] * npal)


# ---- fonts: seven-segment digits and the punctuation the number formatting adds ----

SEGMENTS = {'0': 'abcdef', '1': 'bc', '2': 'abged', '3': 'abgcd', '4': 'fgbc', '5': 'afgcd',
            '6': 'afgedc', '7': 'abc', '8': 'abcdefg', '9': 'abfgcd', '-': 'g'}
FONT_COLOURS = [0xFFFFFFFF, 0xFFFFE040, 0xFFA0A0A0, 0xFFFF9020, 0xFF60E0FF, 0xFF60FF60,
                0xFFFF6060, 0xFFC080FF] * 2          # one colour per palette (style) 0-15


def font(w, h, t):
    hh = h // 2
    mods = [(w, t, 0), (t, hh, 0), (t, h - hh, 0), (t, t, 0)]    # bar, upper, lower, dot
    seg = {'a': (0, 0, 0), 'g': (0, 0, (h - t) // 2), 'd': (0, 0, h - t), 'f': (1, 0, 0),
           'b': (1, w - t, 0), 'e': (2, 0, hh), 'c': (2, w - t, hh)}
    mid = (w - t) // 2
    glyphs = dict((ch, [seg[s] for s in segs]) for ch, segs in SEGMENTS.items())
    glyphs[':'] = [(3, mid, h // 3), (3, mid, 2 * h // 3)]
    glyphs['.'] = [(3, mid, h - t)]
    glyphs[','] = [(3, mid, h - t), (3, mid - t, h)]
    glyphs['%'] = [(3, 0, 0), (3, w - t, h - t)] + [(3, (w - t) * (4 - k) // 4, (h - t) * k // 4)
                                                    for k in range(5)]
    chars = sorted(glyphs)
    frames = [glyphs[ch] for ch in chars]
    table = [(ch, i, w + t + 1) for i, ch in enumerate(chars)] + [(' ', 0xFFFF, w)]
    return sheet(mods, frames, [], [[c] for c in FONT_COLOURS], (h, 2, table))


def palette():
    """Type 18 object: the fonts' colours as (high, low) short pairs, palette 0 first."""
    shorts = []
    for c in FONT_COLOURS:
        shorts += [c >> 16, c & 0xFFFF]
    return obj_shorts(shorts)


# ---- readObject arrays: header (element size << 4 | kind), u8 count, LE values ----

def obj_ints(values):
    return u8(0x22) + u8(len(values)) + b''.join(u32(v) for v in values)


def obj_shorts(values):
    return u8(0x11) + u8(len(values)) + b''.join(u16(v) for v in values)


def sine():
    """sin(0) == 256: the first quadrant, angle90 = 64 of 256 steps, as 256 * cos."""
    return [obj_ints([int(round(256 * math.cos(a * math.pi / 128))) for a in range(65)]),
            obj_ints([])]


# ---- string tables: u8 table, u32 count, count u32 end offsets, the text ----

# Strings the code fills: setDefaultParam(0, v) then substituteParams (9517) or the next drawTextAt,
# which replaces "$0" by v. Each keeps its id and gets " $0".
VALUE_MARKS = (
    [28, 29, 30,         # setLabel after a price (3310, 4837, 5745)
     124,                # unlock count, group 9 row 1 (8056)
     125,                # MIDlet-Version (2992)
     222, 223,           # stars a chapter / a level needs (drawDialog 3588, 6350)
     1078,               # mode-3 targets of the level card (2406)
     1131, 1133, 1146,   # GameUtil.formatNumberWith: money and numbers, negatives, tally parts
     1144,               # in-level ticker, $0 = string 1116 + 2n (6595)
     2064]               # time bonus popup (12145)
    + list(range(2078, 2088)))   # popups 2078 + slot (0-7), 2086, 2087: $0 = count (12085)


def string_text(t, e):
    tid = (t << 10) + e
    return (str(tid) + (' $0' if tid in VALUE_MARKS else '')).encode()


def string_table(t, count=256):
    texts = [string_text(t, e) for e in range(count)]
    ends, n = [], 0
    for s in texts:
        n += len(s)
        ends.append(n)
    return u8(t) + u32(count) + b''.join(u32(e) for e in ends) + b''.join(texts)


# ---- sounds: a short silent WAV clip ----

def silent_wav(samples=80):
    fmt = struct.pack('<4sIHHIIHH', b'fmt ', 16, 1, 1, 8000, 8000, 1, 8)
    data = b'data' + struct.pack('<I', samples) + b'\x80' * samples
    return b'RIFF' + struct.pack('<I', 4 + len(fmt) + len(data)) + b'WAVE' + fmt + data


# ---- layouts: rows of 17 big-endian shorts (type, 0, x, y, shown, then runCommand's fields) ----

BG, PANEL, BTN, SEL = 0xFF202830, 0xFF304860, 0xFF406080, 0xFF80A0C0


def row(kind, x, y, show, *fields):
    r = [kind, 0, x, y, show] + list(fields)
    return r + [0] * (17 - len(r))


def rect(x, y, w, h, argb, fill=1, show=0):          # type 1: [5] w, [6] h, [7-10] ARGB, [11] fill
    return row(1, x, y, show, w, h, argb >> 24 & 255, argb >> 16 & 255, argb >> 8 & 255, argb & 255, fill)


def text(x, y, w, h, tid, style=0x10, align=3, mode=0, show=0):   # type 5: [7] style, [8] id
    return row(5, x, y, show, w, h, style, tid, align, mode)


def spr(x, y, sprite, anim, show=0):                 # type 6: [5] sprite, [6] palette, [7] anim
    return row(6, x, y, show, sprite, 0, anim, 0, 0)


def keys(left=0, right=0, show=0):                   # type 7: soft keys 67-72 by [8] and [10]
    return row(7, 0, 0, show, 400, 235, 0, left, 0, right, 0x10, -1)


def num(kind, x, y, w, h, show=1):                   # types 9 (money), 10 (score), 11 (bike name)
    return row(kind, x, y, show, w, h, 0x10, 3)


def pos(x, y, *fields):                              # a position (and size) the code reads
    return row(0, x, y, 0, *fields)


def button(rows, sel, unsel, sel_label, unsel_label, x, y, w, h, tid):
    """drawButton's selected/unselected background and label rows for one touch element."""
    rows[sel], rows[unsel] = rect(x, y, w, h, SEL), rect(x, y, w, h, BTN)
    rows[sel_label] = rows[unsel_label] = text(x, y, w, h, tid)


def icon_button(rows, sel, unsel, x, y, tid):
    """A 52x52 menu icon: its outline, and the id drawn inside by a row of its own."""
    rows[sel], rows[unsel] = rect(x, y, 52, 52, SEL, 0), rect(x, y, 52, 52, BTN, 0)
    rows.append(text(x, y, 52, 52, tid, show=1))


def layout(n, content=None):
    rows = [pos(0, 0) for _ in range(n)]
    if content:
        content(rows)
    return rows


def dialog(r):        # 0: Yes/No box (screens 1, 15, 18, 19; drawConfirmBox swaps the 126 row's id)
    r[0] = rect(0, 0, 400, 240, 0x80000000, show=1)
    r[1] = rect(60, 45, 280, 145, PANEL, show=1)
    r[2] = text(60, 55, 280, 50, 126, show=1)
    r[3] = text(92, 172, 88, 16, 1026, show=1)       # under element 61 (114, 125)
    r[4] = text(221, 172, 88, 16, 1027, show=1)      # under element 62 (243, 125)


def controls(r):      # 3: controls screen 16, buttons 55 (rows 5/4, labels 11/10) and 56 (7/6, 9/8)
    r[0], r[1] = rect(0, 0, 400, 240, BG, show=1), keys(-1, 0, show=1)
    r[5], r[4] = rect(2, 150, 195, 40, SEL), rect(2, 150, 195, 40, BTN)
    r[7], r[6] = rect(203, 150, 195, 40, SEL), rect(203, 150, 195, 40, BTN)


def game_options(r):  # 4: in-game options 21, buttons 52-54
    r[0], r[1] = rect(0, 0, 400, 240, BG, show=1), keys(-1, 0, show=1)
    button(r, 2, 3, 4, 5, 102, 50, 195, 30, 1047)
    button(r, 6, 7, 9, 8, 102, 100, 195, 30, 1049)
    button(r, 10, 11, 13, 12, 102, 150, 195, 30, 1055)


def main_menu(r):     # 11: main menu 3; elements 0, 1, 5, 6 (195x40) and 2, 3, 4, 7 (52x52)
    r[0] = rect(0, 0, 400, 240, BG, show=1)
    button(r, 10, 11, 12, 13, 20, 60, 195, 40, 10)
    button(r, 14, 15, 16, 17, 20, 110, 195, 40, 11)
    button(r, 18, 19, 20, 21, 20, 160, 195, 40, 12)
    button(r, 22, 23, 24, 25, 20, 200, 195, 40, 129)
    icon_button(r, 30, 31, 240, 60, 1062)
    icon_button(r, 28, 29, 300, 60, 1053)
    icon_button(r, 26, 27, 240, 120, 1054)
    icon_button(r, 32, 33, 300, 120, 13)
    r[34] = text(160, 110, 50, 40, 0)                # "n%" beside element 1


def about(r):         # 12: about 6; row 0 is redrawn each frame under the scrolling text
    r[0] = rect(0, 46, 400, 193, BG, show=1)
    r[1] = rect(0, 0, 400, 46, PANEL, show=1)
    r[2] = keys(-1, 0, show=1)


def career(r):        # 13: career hub 8, elements 8-12 (191x40)
    r[0], r[1], r[2] = rect(0, 0, 400, 240, BG, show=1), num(9, 220, 10, 170, 20), keys(-1, 0, show=1)
    button(r, 13, 14, 15, 16, 20, 20, 191, 40, 14)
    button(r, 17, 18, 19, 20, 20, 64, 191, 40, 15)
    button(r, 21, 24, 22, 23, 20, 108, 191, 40, 16)
    button(r, 25, 26, 28, 27, 20, 152, 191, 40, 17)
    button(r, 29, 30, 31, 32, 20, 196, 191, 40, 18)


def outfits(r):       # 14: outfit shop 12
    r[0], r[1], r[3] = rect(0, 0, 400, 240, BG, show=1), num(9, 220, 10, 170, 20), keys(-1, 0)  # slot list: back only
    for i in range(5):
        x = 40 + 60 * i
        r[5 + i] = pos(340, 170, 58)                 # preview of sprite 58 at [5]
        r[11 + i] = rect(x - 30, 40, 60, 60, SEL, 0)
        r[16 + i] = rect(x - 30, 40, 60, 60, BTN, 0)
        r[21 + i] = spr(x, 70, 1, 0)                 # element 20 + i centred here
    r[31] = rect(3, 110, 200, 24, PANEL)
    r[32] = text(3, 110, 200, 24, 1079)
    r[34] = rect(110, 190, 50, 20, 0x80FFFFFF)
    for i in range(4):
        r[35 + i] = text(110 + 50 * i, 190, 50, 20, 56)
        r[39 + i] = text(110 + 50 * i, 212, 50, 16, 0)
    r[47], r[48] = rect(60, 180, 44, 44, BTN), rect(60, 180, 44, 44, SEL)
    r[49], r[50] = rect(305, 180, 44, 44, BTN), rect(305, 180, 44, 44, SEL)


def bikes(r):         # 15: bike select 9
    r[0], r[1], r[2] = rect(0, 0, 400, 240, BG, show=1), num(9, 220, 10, 170, 20), num(11, 20, 10, 190, 20)
    r[7] = spr(178, 100, 87, 27)                     # shown on a locked bike
    r[8], r[10] = pos(10, 120), pos(346, 120)        # elements 65, 66
    for i in range(6):
        r[12 + i] = spr(150 + 30 * i, 50, 1, 0)
    for i in range(4):
        r[27 + i] = pos(280, 60 + 12 * i, 104, 6)    # stat bars: x, y, [5] width, [6] height
    r[32] = keys()


def help_hub(r):      # 16: help hub 5 (elements 13, 14) and help text 17
    r[0], r[1] = rect(0, 0, 400, 240, BG, show=1), keys(-1, 0, show=1)
    button(r, 13, 12, 15, 14, 102, 60, 195, 40, 1060)
    button(r, 17, 16, 18, 19, 102, 120, 195, 40, 1061)


def levels(r):        # 17: level select 14, elements 25-29 (45x45)
    r[0] = rect(0, 0, 400, 240, BG, show=1)
    for i in range(5):
        x = 40 + 60 * i
        r[3 + i] = rect(x, 30, 45, 45, BTN, 0)
        r[8 + i] = rect(x, 30, 45, 45, SEL)
        r[13 + i] = spr(x, 30, 87, 0)
        r[18 + i] = rect(x + 35, 30, 10, 10, 0xFFFFE040)
        r[24 + i] = spr(x + 22, 90, 1, 0)
    r[33] = row(17, 113, 190, 0, 192, 20, 0x10, 0, 3, 0)
    r[37] = rect(100, 100, 210, 70, PANEL)
    r[42] = keys()


def chapters(r):      # 18: chapter select 13
    r[0] = rect(0, 0, 400, 240, BG, show=1)
    for i in range(5):
        r[4 + i] = spr(60 + 60 * i, 60, 87, 30)
    r[13], r[15], r[17] = keys(), pos(5, 100), pos(351, 100)


def options(r):       # 19: options 4, elements 48-51 (195x30)
    r[0], r[3] = rect(0, 0, 400, 240, BG, show=1), keys(-1, 0)
    r[4] = text(102, 180, 195, 30, 1058, show=1)
    button(r, 5, 6, 7, 8, 102, 20, 195, 30, 1047)
    button(r, 9, 10, 12, 11, 102, 60, 195, 30, 1049)
    button(r, 13, 14, 16, 15, 102, 100, 195, 30, 1055)
    button(r, 17, 18, 19, 20, 102, 140, 195, 30, 1057)


def upgrades(r):      # 20: upgrade shop 10, elements 15-19 (60x60, centred) and 57, 58
    r[0], r[1], r[3] = rect(0, 0, 400, 240, BG, show=1), num(9, 220, 10, 170, 20), keys(-1, 0)  # slot list: back only
    r[2] = row(12, 340, 170, 1)                      # the bike's sprite set
    for i in range(4):
        r[9 + i] = pos(140, 110 + 12 * i, 104, 6)
    for i in range(5):
        x = 40 + 60 * i
        r[14 + i] = rect(x - 30, 40, 60, 60, SEL, 0)
        r[19 + i] = rect(x - 30, 40, 60, 60, BTN, 0)
        r[24 + i] = spr(x, 70, 1, 9)                 # element 15 + i centred here
        r[29 + i] = rect(x + 20, 40, 10, 10, 0xFFFFE040)
    r[34] = rect(3, 165, 122, 23, PANEL)
    r[37] = rect(110, 190, 50, 20, 0x80FFFFFF)
    r[38] = spr(135, 200, 1, 0)
    for i in range(4):
        r[39 + i] = text(110 + 50 * i, 190, 50, 20, 32)
        r[43 + i] = text(110 + 50 * i, 212, 50, 16, 0)
    r[51], r[52] = rect(60, 180, 44, 44, BTN), rect(60, 180, 44, 44, SEL)
    r[53], r[54] = rect(305, 180, 44, 44, BTN), rect(305, 180, 44, 44, SEL)


def title(r):         # 21: title 2
    r[0], r[1] = rect(0, 0, 400, 240, BG, show=1), spr(200, 110, 74, 0, show=1)


def menu_panel(r):    # 29: message panel of screens 9 and 10 (row 1 shrinks in y and [6])
    r[1] = rect(60, 80, 280, 80, PANEL)
    r[9] = text(60, 80, 280, 80, 0, mode=1)


def awards(r):        # 30: awards 11; rows 3-5 are also touch areas 45-47 ([2], [3], [5], [6])
    r[0] = rect(0, 0, 400, 240, BG, show=1)
    for i in range(3):
        y = 30 + 60 * i
        r[3 + i] = rect(60, y, 280, 55, 0x80406080)
        r[10 + i] = spr(66, y + 5, 87, 36)
        r[13 + i] = text(120, y, 210, 55, 0)
    r[19], r[21], r[23] = pos(5, 100), pos(351, 100), keys()


# ---- in-level layouts (groups 1, 2, 5-10); no group has a generic drawer: each screen walks its
# own group. A row with [4] (shown) != 0 is run by drawAnimFrame, one with [4] == 0 only where the
# code picks it by index (group 5 is never walked). Rows drawn through drawStringCommand take a type
# 5 row's box, [7] style, [9] align and [10] mode; their [8] only names the string for the reader.

AMBER, GREEN = 0xFFFFA020, 0xFF60C060


def blink(x, y, w, h, tid, style=1, show=0):       # type 19: drawn as type 5 on 5 frames of 10
    r = text(x, y, w, h, tid, style, show=show)
    r[0] = 19
    return r


def rank_text(x, y, w, h, slot, align=6, show=0):   # type 18: [7] style, [8] align, [9] slot
    return row(18, x, y, show, w, h, 0x10, align, slot)


def hud(r):           # 5: HUD of 27 and 39 (drawHud 6621), prompts of 28 and 41, touch 30-34
    r[4] = rect(300, 4, 48, 22, PANEL)               # pickups (coinsTaken), isHudVisible(1)
    r[5] = rect(303, 9, 12, 12, AMBER)
    r[6] = text(318, 4, 30, 22, 0, align=6)          # padLeft(coinsTaken, 3)
    r[9], r[10] = rect(68, 4, 102, 22, PANEL), text(68, 4, 102, 22, 0)      # mode 1: elapsed time
    r[11], r[12] = rect(68, 4, 102, 22, PANEL), text(68, 4, 102, 22, 0)     # mode 2: elapsed time
    r[13], r[14] = rect(68, 4, 102, 22, PANEL), text(68, 4, 102, 22, 1131)  # mode 3: score, [7] 19 blinks
    r[15] = spr(180, 15, 54, 6)                      # rank badge: the code sets [7] = rank + 6
    r[16] = rank_text(190, 4, 106, 22, 0)            # rankLabel (row run as is in mode 3)
    r[21] = text(0, 40, 400, 36, 2068, style=0x20)   # 28/41: the code sets [8] 2068 / 2070
    r[23] = rect(0, 0, 64, 50, PANEL)                # gauge back; bar clip (28, 4..50), needle (15, 19)
    r[25] = spr(0, 0, 54, 12)                        # gauge: the code sets [7] 10-14, 16 and [8]
    r[27] = rect(0, 50, 400, 18, 0xA0000000)         # ticker band; 1144 runs at y 59 in font 1
    # touch 30-34 (60x60, laid out centred on [2], [3]; drawButton 13323-13437): three looks each,
    # selected / normal / another element selected (gameplayState makes the highest visible of
    # 30-34, i.e. 34, the selected one, so 30-33 show the third look), as sprite 1's centred marks
    for (a, b, c), x, y in (((29, 30, 31), 35, 208),     # element 30 (31 with controlScheme 1)
                            ((32, 33, 34), 100, 208),    # element 31 (30 with controlScheme 1)
                            ((35, 36, 37), 200, 208),    # element 34
                            ((38, 39, 40), 300, 208),    # element 33
                            ((41, 42, 43), 365, 208)):   # element 32
        r[a], r[b], r[c] = spr(x, y, 1, 1), spr(x, y, 1, 0), spr(x, y, 1, 0)


def result_slide(r):  # 6: slide-in 29 (updateResultScreen 6876)
    r[2] = rect(0, 30, 400, 46, PANEL)               # fade in: [7] (alpha) ramps over 10 ticks
    r[3] = rect(0, 140, 400, 70, PANEL)
    r[4] = text(0, 30, 400, 46, 1064, style=0x20)    # title 1064 / 1065, slides in from the right
    r[5] = text(0, 30, 400, 46, 1064, style=0x20)    # gets the title id too; [4] 0: not drawn
    r[8] = rect(0, 110, 110, 20, SEL)                # x replaced by titleX (-110 to 578)
    r[10] = blink(0, 212, 400, 26, 1035)             # after 20 ticks, when 73 / key 5 go on


def pause(r):         # 2: pause 30 (pauseMenuState 7154); buttons 37-44 = menuItems in order
    r[0] = rect(0, 0, 400, 240, BG, show=1)
    r[3] = rect(105, 9, 189, 25, PANEL)              # under ticker 0 (107, 11, 185, 21): 2077 + ": " + 1029..
    r[5] = rect(48, 107, 72, 21, PANEL)              # under ticker 1 (50, 109, 68, 17): level title
    r[7] = keys(0, 0, show=1)                        # 67 runs the keyboard entry, 68 resumes
    for k, tid in enumerate((2071, 2072, 2073, 2074, 2076)):   # 37-41, 195x30, laid out at [2], [3]
        y = 40 + 33 * k
        r[12 + 4 * k], r[13 + 4 * k] = rect(125, y, 195, 30, SEL), rect(125, y, 195, 30, BTN)
        r[14 + 4 * k] = r[15 + 4 * k] = text(125, y, 195, 30, tid)   # 40's id is set by the code
    icon_button(r, 32, 33, 336, 33, 1063)            # 42 (quit, confirm 1059)
    icon_button(r, 34, 35, 336, 86, 1053)            # 43 (pushes 23)
    icon_button(r, 36, 37, 336, 139, 1062)           # 44 (pushes 21)


def panel(r):         # 7: failed 33 (retryState 7572) and cleared 34 (messageState 7686), drawPanel 7616
    r[0] = rect(0, 0, 400, 240, BG, show=1)
    r[2] = text(0, 12, 400, 40, 1065, style=0x20, show=1)      # the code sets [8] 1065 / 1064
    r[3] = rect(121, 62, 200, 90, PANEL)             # 3-7 slide in from the right
    r[4] = rect(24, 106, 82, 32, PANEL)              # under ticker 0 (29, 114, 72, 16)
    r[8] = pos(131, 69, 180, 75)                     # the text box is drawn there by the code
    r[12] = keys(6, 5)                               # 33: 69 retry, 72 leave (labels 6, 5)
    r[13] = blink(0, 200, 400, 30, 1035)             # 34: after 20 ticks, 73 / select go on


def tally(r):         # 1: score tally 35 (resultsState 7723)
    r[0] = rect(0, 0, 400, 240, BG, show=1)          # rows 0-4 must all be shown, else the stars
    r[1] = rect(80, 52, 240, 140, PANEL, show=1)     # skip their pop-in (7817-7858)
    for i in (2, 3, 4):
        r[i] = row(0, 0, 0, 1)
    r[5] = pos(200, 70)                              # stars: sprite 63 anim 0 at (176..224, 70)
    r[8] = rect(164, 58, 72, 24, BTN, 0)             # no stars
    for p in range(7):                               # parts 0-6: rows 10 + 2p (shown, no label id
        y = 84 + 12 * p                              # in the code) and 11 + 2p, the number
        r[10 + 2 * p] = row(0, 90, y, 1)
        r[11 + 2 * p] = text(210, y, 100, 12, 1146, style=0, align=10)
    r[24] = text(210, 172, 100, 18, 1146, align=10)  # part 7, the total
    r[28] = keys(8, 9)                               # done: 70 next level, 71 career (labels 8, 9)
    r[29] = blink(0, 205, 400, 30, 1035)             # counting, or unlocks / awards to come


def unlocks(r):       # 9: unlocks 36 (newLevelsState 7987); finishLevel (7059-7094) fills 7-row
    r[0] = rect(0, 0, 400, 240, BG, show=1)          # blocks from row 4, one per unlock (<= 4)
    r[1] = text(0, 4, 400, 24, 124)                  # $0 = count; the code sets [8] 124 for 2+
    r[2] = keys(8, 9)                                # no awards pending: 70 next level, 71 career
    r[3] = blink(0, 205, 400, 30, 1035)              # awards pending: 73 / fire go on
    for k in range(4):
        y, b = 32 + 38 * k, 4 + 7 * k
        r[b] = rect(20, y, 360, 36, PANEL)
        r[b + 1] = pos(20, y)
        r[b + 2] = spr(24, y, 87, 25)                # [7] 25 / 21 / 23 by the entry's mode
        r[b + 3] = pos(20, y)
        r[b + 4] = text(72, y, 110, 18, 1037)        # [8] 1037 + world
        r[b + 5] = text(72, y + 18, 110, 18, 1043)   # ticker k + count: [8] 1042 + mode
        r[b + 6] = text(190, y, 186, 36, 80)         # ticker k: [8] 80 + entry


def briefing(r):      # 8: briefing 37 over 31 / 39 (briefingState 8108, via openBriefing)
    r[0] = rect(0, 50, 400, 140, PANEL, show=1)      # closes on its middle: [3] and [6] shrink
    r[1] = rect(0, 50, 400, 2, SEL, show=1)          # top edge, moves down with it
    r[2] = rect(0, 188, 400, 2, SEL, show=1)         # bottom edge, moves up
    r[3] = row(16, 0, 56, 1, 400, 22, 0x10, 0, 3)
    r[4] = row(17, 0, 78, 1, 400, 20, 0x10, 0, 3)
    for k, slot in enumerate((3, 2, 1)):
        r[5 + k] = spr(150, 112 + 24 * k, 63, 0, show=1)
        r[8 + k] = rank_text(170, 102 + 24 * k, 150, 20, slot, show=1)
    r[14] = blink(0, 200, 400, 30, 1035)             # after 3 ticks, when 73 / fire close it


def level_card(r):    # 10: loading 0; rows 0-17 and 22 only for a level load (action 5, 2480-2530)
    r[0] = rect(0, 0, 400, 240, BG, show=1)
    r[1] = rect(20, 50, 360, 160, PANEL, show=1)
    r[3] = text(0, 8, 400, 36, 1036, style=0x20, show=1)   # [8] 1036 or 1037 + chapter
    r[6] = row(16, 28, 56, 0, 0, 20, 0x10, 0, 6)     # x + 172 - width: ends at x 200
    r[9] = row(17, 208, 56, 0, 150, 20, 0x10, 0, 6)  # 9-17 only when levelMode != 0
    for k, slot in enumerate((3, 2, 1)):
        r[10 + k] = spr(150, 100 + 30 * k, 63, 0)
        r[13 + k] = rank_text(170, 90 + 30 * k, 150, 20, slot)
    r[18] = rect(0, 228, 0, 12, GREEN)               # progress bar (any load); [5] set by the code
    r[22] = rect(0, 227, 400, 13, SEL, 0)            # over the bar, level loads only



# group -> (rows, content)
LAYOUTS = {0: (5, dialog), 1: (30, tally), 2: (38, pause), 3: (12, controls), 4: (14, game_options),
           5: (44, hud), 6: (11, result_slide), 7: (14, panel), 8: (15, briefing), 9: (32, unlocks),
           10: (23, level_card), 11: (37, main_menu), 12: (3, about), 13: (33, career),
           14: (51, outfits), 15: (35, bikes), 16: (20, help_hub), 17: (43, levels),
           18: (18, chapters), 19: (21, options), 20: (55, upgrades), 21: (2, title),
           29: (10, menu_panel), 30: (24, awards)}


def anim_table(rows):
    """loadAnimation: per row four shorts, a count byte, count shorts (all big-endian)."""
    return b''.join(struct.pack('>4h', *r[:4]) + u8(len(r) - 4) + struct.pack('>%dh' % (len(r) - 4), *r[4:])
                    for r in rows)


# ---- sprites (placeholder sheets; ids the menus draw) ----

SPRITE_COLOURS = [0xFF5070A0, 0xFFA0C0E0, 0xFF70A050, 0xFFC0E090, 0xFFA05050, 0xFFE0A0A0,
                  0xFFA09040, 0xFFE0D080]


def bike_set(k):
    """67-72: frame 8 the body, frames 0-3, 4-7, 9-12, 13-16 one block per upgrade option."""
    sizes = []
    for f in range(17):
        if f == 8:
            sizes.append((120, 45, -60, -60, k % 8))
        else:
            layer, opt = [(0, f), (1, f - 4), (2, f - 9), (3, f - 13)][(f >= 4) + (f >= 9) + (f >= 13)]
            sizes.append((30, 15, -60 + 30 * layer, -15, opt * 2 + 1))
    return rects(sizes, SPRITE_COLOURS)


SPRITES = {
    1: rects([(24, 24, -12, -12, i % 8) for i in range(20)], SPRITE_COLOURS),      # centred marks, slot icons
    58: rects([(20, 20, -50 + 20 * (f // 4), -20, f % 4 * 2) for f in range(20)], SPRITE_COLOURS),
    74: rects([(200, 60, -100, -30, 1)], SPRITE_COLOURS),                          # logo
    87: rects([(195 if i in (2, 3) else 44, 44, 0, 0, i % 8) for i in range(44)], SPRITE_COLOURS),
}
SPRITES.update((67 + k, bike_set(k)) for k in range(6))


# ---- level sprites: placeholder sheets for what a level draws ----
#
# Conventions read from GameObject: direction d (heading, 0..35) is d * 10 degrees
# counter-clockwise on screen; the bike's "along" axis is (cos, -sin) and its "up" axis (-sin,
# -cos). A wheel point is the wheel's centre (the wheels are 20 x 20), so the visible ground lies
# 10 px below the collision plane. The rider point is the wheel-line midpoint at rest.


class Sheet:
    """Builds SpriteFont.loadFrom bytes. Modules (w, h, colour) and frames are de-duplicated;
    anims are lists of (frame, duration ms[, offset x, offset y, flags])."""

    def __init__(self):
        self.mods, self.frames, self.anims = [], [], []
        self._mi, self._fi = {}, {}

    def mod(self, w, h, c):
        key = (w, h, c)
        if key not in self._mi:
            self._mi[key] = len(self.mods)
            self.mods.append(key)
        return self._mi[key]

    def raw_mod(self, w, h, c):
        """A module at the next index, never shared (sheet 3 needs fixed module ids)."""
        self.mods.append((w, h, c))
        return len(self.mods) - 1

    def frame(self, parts, share=True):
        """parts: (module, x, y) or (module, x, y, flags); share=False always adds a frame."""
        key = tuple(tuple(p) + (0,) * (4 - len(p)) for p in parts)
        if not share:
            self.frames.append(key)
            return len(self.frames) - 1
        if key not in self._fi:
            self._fi[key] = len(self.frames)
            self.frames.append(key)
        return self._fi[key]

    def rect(self, w, h, x, y, c):
        """A frame part: a w x h rectangle of colour c with its top left at (x, y)."""
        return (self.mod(w, h, c), x, y)

    def box(self, w, h, cx, cy, c):
        """A frame part centred on (cx, cy)."""
        return (self.mod(w, h, c), int(round(cx - w / 2.0)), int(round(cy - h / 2.0)))

    def rframe(self, *rects):
        return self.frame([self.rect(*r) for r in rects])

    def anim(self, entries, index=None):
        e = [tuple(x) + (100, 0, 0, 0)[len(x) - 1:] for x in entries]
        for x in e:
            assert x[1] > 0, 'durations must be > 0 (drawWeightedFrame folds time by the total)'
        if index is None:
            self.anims.append(e)
        else:
            while len(self.anims) <= index:
                self.anims.append(None)
            self.anims[index] = e

    def bytes(self, palettes):
        assert all(a for a in self.anims), 'every animation needs at least one frame'
        assert all(w > 0 and h > 0 and c < len(palettes[0]) for w, h, c in self.mods)
        assert all(fr < len(self.frames) for a in self.anims for fr, d, ox, oy, fl in a)
        return sheet(self.mods, self.frames, self.anims, palettes)


def rot(along, up, deg):
    """Bike-local (along, up) turned deg counter-clockwise, as a screen offset (x right, y down)."""
    a = math.radians(deg)
    return (along * math.cos(a) - up * math.sin(a), -along * math.sin(a) - up * math.cos(a))


# ------------------------------------------------------------------------------------------------
# Sheet 3: the rider. 504 modules: 0-125 the parts (GameObject.outfitRanges ranges 0-8, 9-53, 54-71,
# 72-107, 108-125, one per outfit slot 0-4), 126-503 their outfit copies (buildTileMap: layer L of
# range (a, n, dst) maps a + j to dst + (L - 1) * n + j). Colour index = range * 4 + outfit layer.
# Part animations (drawn by drawComposite as anim id / 9, frame (id % 9 + dir) % 36): 0 head,
# 1 torso, 6 arm, 12 leg, 36 frames each turned 10 degrees a frame; 2-5, 7, 13 one small block
# (36 entries). Poses never use module ids 72-107 (anims 8-11), so 8-11 can be short tricks.
# ------------------------------------------------------------------------------------------------

LEVEL_TABLE = [(0, 9, 126), (9, 45, 153), (54, 18, 288), (72, 36, 342), (108, 18, 450)]
RIDER_COLOURS = [
    0xFFE8E8E8, 0xFFD04040, 0xFF4070D0, 0xFFE0C040,      # range 0 helmet
    0xFF3050A0, 0xFFA03030, 0xFF309040, 0xFF282828,      # range 1 jacket
    0xFF303030, 0xFFC0C0C0, 0xFFC08020, 0xFF8040A0,      # range 2 gloves / arms
    0xFF6080D0, 0xFFD08080, 0xFF80C080, 0xFF606060,      # range 3 chest
    0xFF404040, 0xFF5060A0, 0xFF806040, 0xFFA0A0A0,      # range 4 legs / boots
]
BIKE_PALETTES = 4          # partConfig[1][1] = option 0-3 of upgrade slot 1 (the body's palette)


def part_range(m):
    for r, (a, n, _) in enumerate(LEVEL_TABLE):
        if a <= m < a + n:
            return r
    raise ValueError(m)


def part_size(m):
    if m < 9:
        return 10, 10           # head
    if m < 18 or 72 <= m < 81:
        return 10, 10           # torso halves (9: lower, 72: upper)
    if 54 <= m < 72:
        return 6, 6             # arm
    return 8, 8                 # legs (108 upper, 117 lower) and the rest


def rider():
    s = Sheet()
    sizes = [None] * 504
    for m in range(126):
        w, h = part_size(m)
        sizes[m] = (w, h, part_range(m) * 4)
    for r, (a, n, dst) in enumerate(LEVEL_TABLE):
        for L in (1, 2, 3):
            for j in range(n):
                t = dst + (L - 1) * n + j
                assert sizes[t] is None
                w, h, _ = sizes[a + j]
                sizes[t] = (w, h, r * 4 + L)
    assert None not in sizes
    for w, h, c in sizes:
        s.raw_mod(w, h, c)

    def chain(mods, spacing, base, k):
        """Part frame k: squares along direction base + 10k degrees, centred on the origin."""
        parts = []
        n = len(mods)
        for i, m in enumerate(mods):
            t = (i - (n - 1) / 2.0) * spacing
            x, y = rot(t, 0, base + 10 * k)
            w, h, _ = sizes[m]
            parts.append((m, int(round(x - w / 2.0)), int(round(y - h / 2.0))))
        return s.frame(parts)

    head = s.frame([(0, -5, -5)])
    torso = [chain([9, 72], 10, 75, k) for k in range(36)]        # lower, upper
    arm = [chain([54, 63, 54], 6, -40, k) for k in range(36)]
    leg = [chain([117, 108], 8, 110, k) for k in range(36)]       # lower (peg end), upper (hip)
    for a in range(14):
        if a == 0:
            s.anim([(head, 100)] * 36, 0)
        elif a == 1:
            s.anim([(f, 100) for f in torso], 1)
        elif a == 6:
            s.anim([(f, 100) for f in arm], 6)
        elif a == 12:
            s.anim([(f, 100) for f in leg], 12)
        elif a not in (8, 9, 10, 11):
            s.anim([(s.frame([(9 * a, -4, -4)]), 100)] * 36, a)

    def pose(parts):
        """parts: (selector module, centre along, centre up[, flags]); drawn leg, torso, head, arm."""
        out = []
        for p in parts:
            m, al, up = p[:3]
            fl = p[3] if len(p) > 3 else 0
            w, h, _ = sizes[m]
            out.append((m, int(round(al - w / 2.0)), int(round(-up - h / 2.0)), fl))
        return s.frame(out)

    # Resting poses, anim 20 frame = leanFrame 0..10 (5 = upright); positions relative to the
    # driver point (5 px above the wheel line, 2 px forward).
    rest = []
    for st in range(11):
        l = (st - 5) * 0.8
        rest.append(pose([(108, -4, 12), (9, -6 + l, 27), (0, -3 + 2 * l, 43), (54, 6 + l, 25)]))
    r5 = rest[5]
    # Tricks: columns turn a part (flags 0: +c, 7: +8+c, 4: +26+c, in 10-degree steps).
    tricks = [
        pose([(108, -4, 12), (9, -6, 27), (0, -3, 43), (54 + 8, -8, 44)]),           # arm up (+80)
        pose([(108 + 6, -16, 16), (9, -6, 27), (0, -3, 43), (54, 6, 25)]),           # leg back (+60)
        pose([(108 + 7, -22, 22), (9 + 1, -14, 26, 7), (0, -27, 29), (54, 6, 25)]),  # body flat
        pose([(108 + 1, 12, 22, 4), (9, -6, 27), (0, -3, 43), (54, 6, 25)]),         # legs forward
    ]
    # Crash: painted directly at the ghost point (the body point), module rectangles as they are.
    def ragdoll(deg, dy=0):
        parts = []
        for m, up in ((0, 17), (72, 7), (9, -3), (108, -12), (117, -20)):
            x, y = rot(0, up, deg)
            w, h, _ = sizes[m]
            parts.append((m, int(round(x - w / 2.0)), int(round(y - h / 2.0 + dy))))
        return s.frame(parts)
    tumble = [ragdoll(90 * k) for k in range(4)]
    lying = ragdoll(90, dy=5)

    s.anim([(r5, 100)], 14)
    s.anim([(r5, 100)], 15)
    for a, k in ((8, 0), (9, 1), (10, 2), (11, 3), (16, 1), (17, 2), (18, 3), (19, 0)):
        s.anim([(tricks[k], 300)], a)                 # short: a trick must end in the air
    s.anim([(f, 100) for f in rest], 20)
    for a in (21, 22, 23, 24):
        s.anim([(r5, 100)], a)
    for a in (25, 27, 29, 31):                        # played once, then a + 1 loops
        order = tumble if a in (25, 27) else tumble[::-1]
        s.anim([(f, 120) for f in order], a)
        s.anim([(lying, 1000)], a + 1)
    assert len(s.anims) == 33 and len(s.mods) == 504
    return s.bytes([RIDER_COLOURS] * BIKE_PALETTES)


# ------------------------------------------------------------------------------------------------
# Bike sheets (all anim 0 of 36 frames, frame = heading; palettes 0-3)
# ------------------------------------------------------------------------------------------------

BODY_COLOURS = [0xFFC03020, 0xFF2060C0, 0xFF20A040, 0xFFE0A020, 0xFF8030A0, 0xFF20A0A0]
OPTION_COLOURS = [0xFFC0C0C0, 0xFFE05050, 0xFF5080E0, 0xFFE0C040]
DARK, CHROME, TYRE = 0xFF303030, 0xFFB0B0B8, 0xFF181818


def tint(c, k):
    """Colour c made lighter (k > 0) or darker (k < 0) in steps of 32."""
    ch = [(c >> s) & 255 for s in (16, 8, 0)]
    ch = [max(0, min(255, v + 32 * k)) for v in ch]
    return 0xFF000000 | ch[0] << 16 | ch[1] << 8 | ch[2]


def rotated_sheet(parts, palettes, step=1):
    """parts: (w, h, colour, along, up) in the sheet's own frame (origin = draw point); anim 0
    frame d has every part centred on its position turned by d * 10 degrees (rounded down to
    `step` directions, so step 3 keeps 12 distinct frames)."""
    s = Sheet()
    fr = []
    for d in range(36):
        ps = []
        for w, h, c, al, up in parts:
            x, y = rot(al, up, 10 * (d - d % step))
            ps.append(s.box(w, h, x, y, c))
        fr.append(s.frame(ps))
    s.anim([(f, 100) for f in fr])
    return s.bytes(palettes)


def body(k):
    """93 + bikeSet (tireSprite): drawn 3 px up and 2 px forward of the wheel-line midpoint.
    Positions below are from the midpoint (wheels at along +-25, radius 10)."""
    parts = [(6, 6, 1, -15, 5), (10, 8, 1, 0, 5),                          # swingarm, engine
             (10, 10, 0, -4, 15), (10, 10, 0, 6, 16), (8, 8, 0, 15, 17),    # tank / body
             (4, 4, 2, 22, 6), (4, 4, 2, 19, 13), (4, 4, 2, 16, 20),         # fork
             (8, 4, 1, 15, 25)]                                             # bars
    parts = [(w, h, c, al - 2, up - 3) for w, h, c, al, up in parts]
    pals = [[tint(BODY_COLOURS[k], p - 1) if p else BODY_COLOURS[k], DARK, CHROME]
            for p in range(BIKE_PALETTES)]
    pals[1] = [tint(BODY_COLOURS[k], 2), DARK, CHROME]
    pals[2] = [tint(BODY_COLOURS[k], -2), DARK, CHROME]
    pals[3] = [0xFF202020, BODY_COLOURS[k], CHROME]
    return rotated_sheet(parts, pals)


def wheel_rim(k):
    """107 (front / right wheel) and 108 (rear / left): hub and a mark that turns with the bike,
    drawn over the 99 + k tyre."""
    return rotated_sheet([(10, 10, 0, 0, 0), (4, 4, 1, 0, 6)],
                         [[CHROME, 0xFFE0E0E0 if k else 0xFF909090]] * BIKE_PALETTES)


def plate(k):
    """109 + k (upgrade slot 0 option k), drawn 14 up / 13 back of the midpoint: a seat block."""
    s = Sheet()
    f = s.rframe((14, 5, -7, -3, 0))
    s.anim([(f, 100)] * 36)
    return s.bytes([[OPTION_COLOURS[k % 4]]] * BIKE_PALETTES)


def flag(k):
    """113 + k (k = bikeSet * 3 + option - 1): a pennant on a pole at the back of the bike."""
    parts = [(2, 2, 1, -22, 12), (2, 2, 1, -24, 18), (2, 2, 1, -26, 24), (2, 2, 1, -28, 30),
             (9, 6, 0, -23, 33)]
    parts = [(w, h, c, al - 2, up - 3) for w, h, c, al, up in parts]
    return rotated_sheet(parts, [[OPTION_COLOURS[1 + k % 3], DARK]] * BIKE_PALETTES, step=3)


def tyre(k):
    """99 + k (wheel / shadow sprite, Display2 anims 0 slow and 1 fast): the 20x20 tyre on the
    wheel point, with a tread mark that alternates so the wheel seems to turn."""
    s = Sheet()
    a = s.frame([s.rect(20, 20, -10, -10, 0), s.rect(4, 4, -2, -10, 1)])
    b = s.frame([s.rect(20, 20, -10, -10, 0), s.rect(4, 4, -2, 6, 1)])
    s.anim([(a, 150), (b, 150)])
    s.anim([(a, 50), (b, 50)])
    return s.bytes([[tint(TYRE, k % 4), 0xFF707070]] * BIKE_PALETTES)


# ------------------------------------------------------------------------------------------------
# Level effects and HUD sheets
# ------------------------------------------------------------------------------------------------

FX = [0xFFFFFFFF, 0xFFFFE040, 0xFFFF8020, 0xFFE03020, 0xFF60C0FF, 0xFF60E060, 0xFF808080,
      0xFF604020]
WHITE, YELLOW, ORANGE, RED, BLUE, GREEN, GREY, BROWN = range(8)


def pulse(s, size, c, n=2, ms=100, grow=8):
    """An effect: n centred squares growing by `grow` px, ms each."""
    return [(s.rframe((size + grow * i, size + grow * i, -(size + grow * i) // 2,
                       -(size + grow * i) // 2, c)), ms) for i in range(n)]


def skid():
    """12: drawBike shows anims 2-12 by heading, 10 px below the rear wheel point; 21 anims."""
    s = Sheet()
    a = s.rframe((8, 5, -16, -5, GREY))
    b = s.rframe((12, 7, -22, -7, GREY), (5, 4, -12, -4, WHITE))
    for i in range(21):
        s.anim([(a, 80), (b, 80)])
    return s.bytes([FX])


def boost():
    """16: the boost flame, anim 0, drawn turned by the heading 16 up / 23 back of the bike."""
    s = Sheet()
    s.anim([(s.rframe((16, 8, -16, -4, ORANGE), (8, 4, -8, -2, YELLOW)), 60),
            (s.rframe((12, 6, -12, -3, ORANGE), (6, 4, -6, -2, YELLOW)), 60)])
    return s.bytes([FX])


def arrows():
    """9: guide arrows, drawFrame(36 - direction): frames 0-36, frame f points at (36 - f) * 10
    degrees; a block and a head 9 px out."""
    s = Sheet()
    for f in range(37):
        x, y = rot(9, 0, 10 * (36 - f))
        assert s.frame([s.box(12, 12, 0, 0, YELLOW), s.box(6, 6, x, y, RED)], share=False) == f
    s.anim([(0, 100)])
    return s.bytes([FX])


def bomb_sheet():
    """14: anim 0 the 202 explosion (spawnEffect(.., 14, 0)); anim 1 a bomb for a 202 that
    names sheet 14 itself."""
    s = Sheet()
    s.anim(pulse(s, 20, ORANGE, 3, 100, 20))
    s.anim([(s.rframe((16, 16, -8, -8, GREY)), 300), (s.rframe((16, 16, -8, -8, RED)), 300)])
    return s.bytes([FX])


def blood():
    """15: the crash effect (spawnEffect(.., 15, 0)), once."""
    s = Sheet()
    s.anim([(s.rframe((4, 4, -2, -2, RED), (3, 3, 4, -5, RED)), 100),
            (s.rframe((3, 3, -7, 2, RED), (4, 4, 6, 3, RED), (3, 3, 0, -9, RED)), 100)])
    return s.bytes([FX])


def breakables():
    """37: effects of 237-239 (anim = object anim + 1) and the objects themselves, so a 237-239
    that names sheet 37 gets matching numbers: 0 crate (237), 1 its debris; 3 hanging rock (238),
    4 falling (also its effect when hit before falling), 5 rock smash; 6 ledge (239), 7 crumbling
    (played once), 8 ledge debris."""
    s = Sheet()
    debris = [(s.rframe((6, 6, -12, -30, BROWN), (6, 6, 4, -24, BROWN), (6, 6, -4, -12, BROWN)), 100),
              (s.rframe((5, 5, -18, -20, BROWN), (5, 5, 10, -14, BROWN), (5, 5, -6, -4, BROWN)), 100),
              (s.rframe((4, 4, -22, -8, BROWN), (4, 4, 14, -4, BROWN)), 100)]
    crate = s.rframe((20, 60, -10, -60, BROWN), (16, 4, -8, -32, ORANGE))
    rock = s.rframe((24, 24, -12, -24, GREY))
    ledge = s.rframe((80, 15, -40, 5, BROWN))
    s.anim([(crate, 100)])                                         # 0
    s.anim(debris)                                                 # 1
    s.anim(debris)                                                 # 2
    s.anim([(rock, 100)])                                          # 3
    s.anim([(rock, 100)])                                          # 4
    s.anim(pulse(s, 20, GREY, 3, 100, 8))                          # 5
    s.anim([(ledge, 100)])                                         # 6
    s.anim([(s.rframe((36, 15, -40, 5, BROWN), (36, 15, 4, 5, BROWN)), 150),
            (s.rframe((30, 15, -40, 9, BROWN), (30, 15, 10, 9, BROWN)), 150),
            (s.rframe((24, 12, -40, 14, BROWN), (24, 12, 16, 14, BROWN)), 150)])   # 7
    s.anim([(s.rframe((10, 8, -30, 16, BROWN), (10, 8, 20, 18, BROWN)), 100),
            (s.rframe((8, 6, -32, 26, BROWN), (8, 6, 24, 28, BROWN)), 100)])        # 8
    return s.bytes([FX])


LAUNCH_TICKS = 8


def launcher():
    """7: the 205 launcher, drawn from this sheet: anim base + 0 start cap, + 1 middle piece (its
    width = piece width), + 2 end cap, + 3 post; base 0 at rest, 4 while launching. Frame =
    animTick, which runs 1..frames(7) - 1 and launches at frames(7) / 2, so every anim has
    LAUNCH_TICKS frames. The top is 20 px above the object's y (the bike's wheel centres are held
    30 px above it)."""
    s = Sheet()
    cap_l = s.rframe((10, 8, -20, -20, GREY))
    mid = s.rframe((20, 8, -10, -20, ORANGE), (20, 2, -10, -20, YELLOW))
    cap_r = s.rframe((10, 8, 10, -20, GREY))
    post = s.rframe((4, 12, -2, -12, GREY))
    for f in (cap_l, mid, cap_r, post):
        s.anim([(f, 100)] * LAUNCH_TICKS)
    for f in (cap_l, mid, cap_r):
        s.anim([(f, 100, 0, -3 * min(k, LAUNCH_TICKS - k)) for k in range(LAUNCH_TICKS)])
    s.anim([(post, 100)] * LAUNCH_TICKS)
    return s.bytes([FX])


def conveyor():
    """48: the 241 conveyor, drawn from this sheet: anims base, base + 1, base + 2 (start cap,
    middle, end cap; frame = frameCount % frames(base)), drawn from their left edge, top 5 px
    below the object's y (wheel centres are held 5 px above it). Base 0 moves right (params[6]
    0), base 3 left (params[6] 1)."""
    s = Sheet()
    cap = s.rframe((10, 15, 0, 5, GREY))
    mids = [s.rframe((20, 15, 0, 5, GREY), (4, 3, x, 5, YELLOW)) for x in (0, 8, 16)]
    for order in (mids, mids[::-1]):
        s.anim([(cap, 80)] * 3)
        s.anim([(m, 80) for m in order])
        s.anim([(cap, 80)] * 3)
    return s.bytes([FX])


# Sheets a layout row may draw (54, 62, 63, 75-79, 80) get 32 palettes like the menus'
# sheets, since a type-6 row sets its [6] as the palette.
HUD = [0xFF202830, 0xFF304860, 0xFF60C060, 0xFFE0E040, 0xFFE04040, 0xFFFFFFFF, 0xFF80A0C0,
       0xFFFFA020]


def gauge():
    """54: 17 anims; GameCanvas draws 10 (frame), 11 (low), 12 (back), 13 (bar), 14 (low bar) and,
    at full nitro, 16 (totalDuration(sprites[54], 16) is read); row 15 draws rank + 6. All from the
    top left; the bar anims are 35 x 46 (the code clips the bar to x 28.., y 4..50)."""
    s = Sheet()
    for a in range(10):
        s.anim([(s.rframe((20, 20, 0, 0, 5 if a % 2 else 6)), 100)])
    s.anim([(s.rframe((35, 2, 0, 0, 5), (35, 2, 0, 44, 5), (2, 46, 0, 0, 5), (2, 46, 33, 0, 5)), 100)])
    s.anim([(s.rframe((35, 2, 0, 0, 4), (35, 2, 0, 44, 4), (2, 46, 0, 0, 4), (2, 46, 33, 0, 4)), 100)])
    s.anim([(s.rframe((35, 46, 0, 0, 0)), 100)])
    s.anim([(s.rframe((35, 46, 0, 0, 2)), 100)])
    s.anim([(s.rframe((35, 46, 0, 0, 4)), 100)])
    s.anim([(s.rframe((20, 20, 0, 0, 6)), 100)])
    s.anim([(s.rframe((35, 46, 0, 0, 3)), 100), (s.rframe((35, 46, 0, 0, 7)), 100)])
    assert len(s.anims) == 17
    return s.bytes([HUD] * 32)


def band():
    """62: anim 2 is the text band's background, drawn at (200, centre) inside a clip."""
    s = Sheet()
    f = s.rframe((40, 40, -20, -20, 1))
    s.anim([(f, 100)])
    s.anim([(f, 100)])
    s.anim([(s.rframe((400, 240, -200, -120, 1)), 100)])
    return s.bytes([HUD] * 32)


def world_strip(w):
    """75 + w: anim 0 the world's 40 x 40 block (from the top left); anim 2 the band's lower
    edge, drawn at (0, bottom)."""
    s = Sheet()
    f = s.rframe((40, 40, 0, 0, 0))
    s.anim([(f, 100)])
    s.anim([(f, 100)])
    s.anim([(s.rframe((400, 3, 0, -3, 1)), 100)])
    colours = [0xFF5070A0, 0xFFA0C0E0, 0xFF70A050, 0xFFC0E090, 0xFFA05050, 0xFFE0A0A0,
               0xFFA09040, 0xFFE0D080]
    return s.bytes([[colours[(75 + w) % 8], 0xFFFFFFFF]] * 32)


def star():
    """63: anim 0 a star, centred (the result screen scales it about (x, 70))."""
    s = Sheet()
    s.anim([(s.rframe((20, 20, -10, -10, 3), (8, 8, -4, -4, 5)), 100)])
    return s.bytes([HUD] * 32)


def countdown_digits():
    """80: anims 0-3, drawn at (x, 95): 2 = first beep, 1, 0, then 3 = go."""
    s = Sheet()
    for n in (1, 2, 3):
        parts = [(10, 40, int(20 * (i - (n - 1) / 2.0)) - 5, -20, 3) for i in range(n)]
        s.anim([(s.rframe(*parts), 100)])
    s.anim([(s.rframe((70, 40, -35, -20, 2)), 100)])
    return s.bytes([HUD] * 32)


# ------------------------------------------------------------------------------------------------
# Object sheets the level scripts name (byte [4]; signed, so < 128)
# ------------------------------------------------------------------------------------------------

OBJ_COLOURS = [0xFFFFD030, 0xFFFFFFFF, 0xFF40C0FF, 0xFFE04040, 0xFF60E060, 0xFF8060C0, 0xFF909090,
       0xFF806040, 0xFF305080, 0xFFE08020]
GOLD, OWHITE, CYAN, ORED, OGREEN, PURPLE, OGREY, OBROWN, NAVY, AMBER = range(10)

OBJECTS, NITRO_HAZARD, CHECKPOINTS = 20, 21, 22


def objects():
    """20: 203 coin 0 (effect 1) / special 3 (effect 4); 230 decorations 5, 6, 15; 233 bar 7
    (3 frames: cap, middle, cap, centred, 10 px thick) and round 14 (3 frames, 40 x 40 from the
    top left); 235 carrier 8 (moving 9); 240 hazard 10 (rest), 11 (rising, once), 12 (active),
    13 (lowering, once)."""
    s = Sheet()
    coin = [(s.rframe((16, 16, -8, -8, GOLD)), 150), (s.rframe((10, 16, -5, -8, GOLD)), 150)]
    special = s.rframe((22, 22, -11, -11, PURPLE), (10, 10, -5, -5, OWHITE))
    bar = s.rframe((20, 10, -10, -5, OGREY))
    rise = [s.rframe((40, 12, -20, -12, ORED)), s.rframe((40, 20, -20, -20, ORED))]
    s.anim(coin)                                                       # 0
    s.anim(pulse(s, 18, GOLD, 2, 100))                                 # 1
    s.anim(coin)                                                       # 2
    s.anim([(special, 100)])                                           # 3
    s.anim(pulse(s, 24, PURPLE, 3, 100))                               # 4
    s.anim([(s.rframe((30, 16, -15, -16, OGREEN)), 100)])              # 5
    s.anim([(s.rframe((8, 40, -4, -40, OBROWN), (30, 24, -15, -60, OGREEN)), 100)])   # 6
    s.anim([(s.rframe((20, 10, -10, -5, OBROWN)), 100), (bar, 100),
            (s.rframe((20, 10, -10, -5, OBROWN)), 100)])               # 7
    s.anim([(s.rframe((80, 12, -40, -20, NAVY)), 100)])                # 8
    s.anim([(s.rframe((80, 12, -40, -20, NAVY), (8, 4, -4, -18, AMBER)), 150),
            (s.rframe((80, 12, -40, -20, NAVY)), 150)])                # 9
    s.anim([(s.rframe((40, 6, -20, -6, OGREY)), 100)])                 # 10
    s.anim([(f, 100) for f in rise])                                   # 11
    s.anim([(s.rframe((40, 30, -20, -30, ORED)), 100)])                # 12
    s.anim([(f, 100) for f in rise[::-1]])                             # 13
    s.anim([(s.rframe((40, 40, 0, 0, OGREY)), 100)] * 3)               # 14
    s.anim([(s.rframe((20, 20, -10, -10, CYAN)), 100)])                # 15
    return s.bytes([OBJ_COLOURS])


def nitro_hazard():
    """21: 204 nitro 0 (its reset always shows 0; effect 1); 201 hazard 2 (effect 3: a touched
    201 spawns anim 3 of its own sheet)."""
    s = Sheet()
    s.anim([(s.rframe((14, 20, -7, -10, CYAN), (14, 4, -7, -10, OWHITE)), 100)])     # 0
    s.anim(pulse(s, 18, CYAN, 2, 100))                                               # 1
    s.anim([(s.rframe((40, 6, -20, -6, OGREY), (6, 8, -18, -14, ORED), (6, 8, -3, -14, ORED),
                      (6, 8, 12, -14, ORED)), 100)])                                  # 2
    s.anim(pulse(s, 30, ORED, 2, 100))                                               # 3
    return s.bytes([OBJ_COLOURS])


def checkpoints():
    """22: 207, drawn from the top left of its box (script h 80, w 20, dx 0, dy 0): 0 checkpoint,
    1 touched (once), 2 passed; a start line with [9] = 6 shows 4 / 5 while the countdown is on
    steps 0 / 1 and 6 otherwise."""
    s = Sheet()
    pole = (4, 80, 0, 0, OGREY)
    s.anim([(s.rframe(pole, (16, 12, 4, 0, ORED)), 100)])                            # 0
    s.anim([(s.rframe(pole, (16, 12, 4, 8 * k, AMBER if k else ORED)), 100)
            for k in (2, 1, 0)])                                                      # 1
    s.anim([(s.rframe(pole, (16, 12, 4, 0, OGREEN)), 100)])                          # 2
    s.anim([(s.rframe(pole, (16, 12, 4, 0, OGREY)), 100)])                           # 3
    for c in (ORED, AMBER, OGREEN):                                                   # 4, 5, 6
        s.anim([(s.rframe(pole, (12, 36, 4, 0, OGREY), (8, 8, 6, 2, c if c == ORED else OGREY),
                          (8, 8, 6, 14, c if c == AMBER else OGREY),
                          (8, 8, 6, 26, c if c == OGREEN else OGREY)), 100)])
    return s.bytes([OBJ_COLOURS])


# What the level scripts should name (byte [4] = sheet, then the anim byte of each opcode):
#   201 hazard        sheet 21, [9] = 2            (touch effect: anim 3 of sheet 21)
#   202 bomb          sheet 14, [9] = 1            (explosion: sheet 14 anim 0, fixed)
#   203 pickup        sheet 20, [9] = 0 coin / 3 special   (effects 1 / 4)
#   204 nitro         sheet 21, [9] = 0            (reset always shows 0; effect 1)
#   205 launcher      sheet 7,  [5] = 0            (drawn from sheet 7 anims 0-7; box dx = -w/2,
#                                                   dy = -20, h = 20; top 20 px above y)
#                                                   [11] 330 launches up and forward: the code's
#                                                   sin is 256 at 0°, its cos -256 at 270°
#   207 checkpoint    sheet 22, [9] = 0; start line [9] = 6, [10] = 1  (box dx 0, dy 0, w 20, h 80)
#   230 decoration    sheet 20, [5] = 5 (bush), 6 (tree), 15 (block)
#   233 bar           sheet 20, [5] = 7 (modes 0-2; [9] length < 400), 14 (mode 3, [9] = 40)
#   235 carrier       sheet 20, [5] = 8            (moving: 9; box dx -40, dy -20, w 80, h 12)
#   237 breakable     sheet 37, [5] = 0            (box dx -10, dy -60, w 20, h 60; effect 37/1)
#   238 falling rock  sheet 37, [5] = 3            (falls as 4; effects 37/4, 37/5)
#   239 ledge         sheet 37, [5] = 6            (crumbles as 7; effect 37/8; box dx -40, dy 5,
#                                                   w 80, h 15)
#   240 timed hazard  sheet 20, [5] = 10           (uses 10-13; box dx -20, dy -30, w 40, h 30)
#                                                   w[11] rest, w[12] up, in seconds (read * 1000)
#   241 conveyor      sheet 48, [5] = 0 ([6] = 0, right) or 3 ([6] = 1, left)
# ------------------------------------------------------------------------------------------------

LEVEL_SPRITES = {3: rider()}
LEVEL_SPRITES.update((93 + k, body(k)) for k in range(6))
LEVEL_SPRITES.update((99 + k, tyre(k)) for k in range(8))
LEVEL_SPRITES[107] = wheel_rim(1)
LEVEL_SPRITES[108] = wheel_rim(0)
LEVEL_SPRITES.update((109 + k, plate(k)) for k in range(4))
LEVEL_SPRITES.update((113 + k, flag(k)) for k in range(18))
LEVEL_SPRITES.update({
    7: launcher(), 9: arrows(), 12: skid(), 14: bomb_sheet(), 15: blood(), 16: boost(),
    37: breakables(), 48: conveyor(), 54: gauge(), 62: band(), 63: star(), 80: countdown_digits(),
    OBJECTS: objects(), NITRO_HAZARD: nitro_hazard(), CHECKPOINTS: checkpoints(),
})
LEVEL_SPRITES.update((75 + w, world_strip(w)) for w in range(5))

# ResInfo key per slot (sprite slot s is record 82 + s). 0: loaded only when the code marks it
# (loadBikeSprites, prepareLevel's object bytes, 157 + worldIndex); 1: always; 3: level loads.
RECORD_KEYS = {s: 0 for s in LEVEL_SPRITES}
RECORD_KEYS.update({s: 3 for s in (7, 9, 12, 14, 15, 16, 37, 48, 54, 80)})
RECORD_KEYS.update({s: 1 for s in (62, 63)})


# ---- levels: /45 entry k is level k's script: its tag 228 row of the level table, then objects ----

FLOOR = 200           # the collision plane: top of the ground rows 10-11 (the bike's wheel line)
TRACK = 40            # cells across (20 px each); the finish stands at x 500 (760 on score levels),
                      # before a rider who only accelerates has reared up too far


def rec(op, oid, x, y, body=b''):
    """readRecordHeader: u8 opcode, s16 LE id, x, y, then the opcode's body."""
    return u8(op) + u16(oid) + u16(x) + u16(y) + body


def words(*values): return b''.join(u16(v) for v in values)      # s16 LE


def level_row(mode, stars, goal, needed, scene=-1):
    """Tag 228: cols 0-7, one skipped, 9-15, 18, 20-23 (gravity 400, drive 958 and col 14 130 are
    the values the code uses by default; col 15 0 keeps the camera on the bike)."""
    return rec(228, 0, 0, 0, words(mode, *stars) + words(goal, 0, 0, needed, 0, 400, 958, 0, 0, 0, 130, 0,
                                                         scene, 0, 0, 0, 0))


def pickup(oid, x, anim):          # 203: b[4] sheet, w[5-8], b[9] anim (0 coin, 3 special)
    return rec(203, oid, x, FLOOR - 20, u8(OBJECTS) + words(0, 0, 0, 0) + u8(anim))


def post(oid, x, anim, start):     # 207: b[4] sheet, w[5] h [6] w [7] dx [8] dy, b[9] anim, b[10] start line
    return rec(207, oid, x, FLOOR - 80, u8(CHECKPOINTS) + words(80, 20, 0, 0) + u8(anim) + u8(start))


def trigger(oid, x, w, h, target, commands):
    """234: w[4] w, w[5] h, w[6] target/text id, b[7] active, b[8] mode, b[9] count, b[10] n, then n
    commands (u8 command and its GameListener.SCRIPT_ARG_SIZES bytes)."""
    return rec(234, oid, x, FLOOR - h, words(w, h, target) + u8(1) + u8(0) + u8(1) + u8(len(commands)) +
               b''.join(commands))


def extras(x):
    """One object type a level, where the rider meets it: at x (after the checkpoint at x 380)."""
    return {
        1: rec(201, 20, x, FLOOR, u8(NITRO_HAZARD) + words(20, 40, -20, -20) + u8(2) + words(0)),
        2: rec(202, 20, x, FLOOR, u8(14) + words(20, 20, -10, -20) + u8(1) + words(0)),
        3: rec(205, 20, x, FLOOR, u8(7) + u8(0) + u8(1) + words(-20, -20, 40, 20, 330, 100, 40)),
        4: rec(230, 20, x, FLOOR, u8(0) + u8(OBJECTS) + u8(5)),
        5: rec(233, 20, x, FLOOR - 40, u8(OBJECTS) + u8(7) + u8(0) + u8(0) + u8(0) + words(40, 90) + u8(0) +
               words(10, 0, 0, 0)),
        6: rec(235, 20, x, FLOOR, u8(OBJECTS) + u8(8) + words(-40, -20, 80, 12, 0, 21)) +
           rec(236, 21, x + 40, FLOOR, words(0)),
        7: rec(237, 20, x, FLOOR, u8(37) + u8(0) + words(-10, -60, 20, 60)),
        8: rec(238, 20, x, FLOOR - 100, u8(37) + u8(3) + u8(0)),
        9: rec(239, 20, x, FLOOR, u8(37) + u8(6) + words(-40, 5, 80, 15)),
        10: rec(240, 20, x, FLOOR, u8(OBJECTS) + u8(10) + u8(0) + words(-20, -30, 40, 30, 3, 2) + u8(0) + u8(0)),
        11: rec(241, 20, x, FLOOR, u8(48) + u8(0) + u8(0) + words(60)),
    }


MODES = [1, 2, 3]     # level k has mode MODES[k % 3]; the tutorial, 25, has mode 0
# Score levels (mode 3) jump after the checkpoint: a launcher at x 440 gives about 1.3 s in the air
# (room for tricks, a flip and the air-time bonus). Their extra lies under the jump, at x 520, but
# level 8's rock, which hangs where the bike climbs, lies past the landing, at x 720; the finish
# stands at x 760. Level 1 jumps its hazard the same way (a rider who does not lean lands on his
# back); level 10's timed hazard is up 2 s and down 3 s, so a rider who waits for it passes.
SCORE_LAUNCHER = rec(205, 30, 440, FLOOR, u8(7) + u8(0) + u8(1) + words(-20, -20, 40, 20, 300, 160, 40))


def level_script(k):
    mode = 0 if k == 25 else MODES[k % 3]
    stars = {2: [15, 20, 30], 3: [240, 160, 80]}.get(mode, [30, 45, 60])   # 3: three, two, one trick
    goal = 80 if mode == 3 else 0         # mode 3: the pass score; mode 2's deadline is col 3 + 10 s
    b = level_row(mode, stars, goal, 0 if k == 25 else k, INTRO_SCENE if k == INTRO_LEVEL else -1)
    b += rec(232, 1, 100, FLOOR - 1, b'\0\0\0')
    b += post(2, 150, 6, 1)                                       # the start line
    b += b''.join(pickup(3 + i, 200 + 30 * i, 0) for i in range(3)) + pickup(6, 290, 3)
    b += rec(204, 7, 320, FLOOR - 20, u8(NITRO_HAZARD) + words(0, 0, 0, 0) + u8(0) + words(0, 0))
    b += post(8, 380, 0, 0)                                       # the checkpoint
    if k == 25:
        b += trigger(9, 180, 20, 80, 2097, [u8(105) + u16(2097)])
    jump = mode == 3 or k == 1
    b += extras(440 if not jump else 720 if k == 8 else 520).get(k, b'')
    if jump:
        b += SCORE_LAUNCHER
    b += rec(209, 10, 760 if jump else 500, FLOOR - 140, words(140, 40))
    return b


def layers():
    """Type 8 entries 0-7: layer 1 map and flags, unused, layer 3 (collision) map, unused, layer 0
    map and flags. Ground tiles fill rows 10-11, background tiles all of layer 0; collision id 24
    is a flat top."""
    def grid(cols, rows, cell):
        return u16(cols) + u16(rows) + bytes(cell(c, r) for r in range(rows) for c in range(cols))
    flags = bytes(TRACK * 12)
    ground = grid(TRACK, 12, lambda c, r: 2 if r == 10 else 0 if r == 11 else 255)
    solid = grid(TRACK, 12, lambda c, r: 24 if r >= 10 else 0)
    back = grid(TRACK, 12, lambda c, r: 1)
    return packed([(0, ground), (0, flags), (0, b''), (0, solid), (0, flags), (0, back), (0, flags)])


# ---- records and expressions ----

def records():
    rec = [None] * 486

    def put(i, kind, slot, key, group, entry, control=0):
        rec[i] = (kind, slot, key, control, group, entry)

    put(0, 5, 0, 1, 4, 0)
    put(1, 22, 0, 1, 255, 0)
    put(2, 16, 0, 1, 255, 0)
    put(3, 1, 1, 1, 5, 1)
    put(4, 18, 0, 1, 1, 3)
    put(5, 0, 0, 3, 255, 0)
    for i, t in ((6, 0), (8, 1), (10, 2)):
        put(i, 4, t, 1, 2, t)
    put(7, 23, 0, 1, 255, 0)
    for i, f in ((9, 0), (12, 1), (11, 2)):
        put(i, 2, f, 1, 1, f)
    for g in range(33):
        put(13 + g, 3, g, 1, 3, g)
    put(46, 24, 0, 0, 255, 0)
    for s in range(35):
        put(47 + s, 21, s, 1 if s in MENU_SOUNDS else 3, 6, s, 0x10 if 1 <= s <= 5 else 0)
    for s in range(131):
        put(82 + s, 1, s, RECORD_KEYS.get(s, 1 if s in SPRITES else 0), 5, s)
    for s in range(13):
        put(213 + s, 17, s, 3, 7, s)
    for stage in range(26):
        put(226 + stage, 6, stage, 0, 45, stage)
        for k in range(8):
            put(252 + stage * 8 + k, 8, stage * 8 + k, 0, 10, k)
        put(460 + stage, 12, stage, 0, 9, stage)
    assert None not in rec
    return b''.join(struct.pack('>BBBIBH', *r) for r in rec)


def expressions():
    """51 expressions, each a BE length and stack code (2 push int, 4 push exprValues[i], 14 ==)."""
    const = lambda v: u8(2) + u32(v)
    code = [const(0), const(1), const(0), u8(4) + u32(0) + const(5) + u8(14)] + [const(0)] * 47
    return struct.pack('>i', 51) + b''.join(struct.pack('>i', len(c)) + c for c in code)


MENU_SOUNDS = {0, 10, 11, 12, 26, 28}
INTRO_LEVEL, INTRO_SCENE = 25, 0


def cutscenes(k):
    """Type 12, stage k's scenes: u8 count; a scene: s16 id, u8 tracks, 2 skipped; a track: u8 kind
    (1 camera), u8, s16 key frames; a key frame: s16 frame (ticks), u8 op count, the ops. The intro
    centres the view (op 12) on the finish, pans to the bike by frame 48, shows text 2105 + level
    (105), and 125 hands over to countdown 31 when it ends."""
    if k != INTRO_LEVEL:
        return u8(0)
    key = lambda frame, ops: words(frame) + u8(len(ops)) + b''.join(ops)
    camera = u8(1) + u8(0) + words(2) + key(0, [u8(12) + words(500, 130)]) + \
        key(48, [u8(12) + words(100, FLOOR - 1), u8(105) + words(2105 + k), u8(125)])
    return u8(1) + words(INTRO_SCENE) + u8(1) + words(0) + camera




def tiles(k):
    """Type 17 tile sheet k, from the top left: frame 0 the ground, 1 the background, 2 the ground's
    top row (its upper 10 px empty: the wheels, 20 x 20, stand on the collision plane)."""
    return rects([(20, 20, 0, 0, k % 8), (20, 20, 0, 0, (k + 3) % 8), (20, 10, 0, 10, k % 8)], SPRITE_COLOURS)


def main():
    write('/ResInfo.bin', records())
    write('/ConditionExpr.bin', expressions())
    write('/0', u8(0))
    write('/1', packed([(0, font(5, 9, 1)), (0, font(7, 13, 2)), (0, font(10, 18, 3)), (0, palette())]))
    write('/2', packed([(0, string_table(t)) for t in range(3)]))
    write('/3', packed([(0, anim_table(layout(*LAYOUTS.get(g, (1, None))))) for g in range(33)]))
    write('/4', packed([(0, o) for o in sine()]))
    write('/5', packed([(0, LEVEL_SPRITES.get(s, SPRITES.get(s, b''))) for s in range(131)]))
    write('/6', packed([(0, silent_wav()) for s in range(35)]))
    write('/7', packed([(0, tiles(k)) for k in range(13)]))
    write('/9', packed([(0, cutscenes(k)) for k in range(26)]))
    write('/10', layers())
    write('/45', packed([(0, level_script(k)) for k in range(26)]))


if __name__ == '__main__':
    main()
