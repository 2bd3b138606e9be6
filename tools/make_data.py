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
  46, 85    24    fillers (no-op; 85 is kept off sprite/tile types: loadImageSlot runs buildTileMap on it)
  47-81     21    sounds 0-34     /6 entry = slot (48-52 are the level music 1-5)
  82-84, 86-155  1  sprites 0, 2-73   /5 entry = slot
  156-167   1     sprites 74-85   /5 (156 logo, 157 + worldIndex, 163 + chapter)
  168-180   17    tiles 0-12      /7 entry = slot
  181-225   1     sprites 86-130  /5
  226-251   6     level scripts 0-25   /45 entry = stage
  252-459   8     tile layers, 8 per stage (slot stage * 8 + k)   /(10 + stage) entries 0-7
  460-485   12    cut-scene scripts 0-25   /9 entry = stage
The level records (6, 8, 12, 17, music, level sprites) have no data yet; /0 is the flat string
list of record 7 (count 0), not a packed file.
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
    """SpriteFont.loadFrom. modules: (w, h, colour); frames: [(module, x, y)]; anims: [frame];
    palettes: lists of ARGB; font: (line height, line gap, [(char, frame, advance)])."""
    b = u16(len(modules))
    for w, h, c in modules:
        b += u8(0) + u16(w) + u16(h) + u8(c)
    b += u16(len(frames))
    for f in frames:
        b += u16(len(f)) + b''.join(u16(m) + u16(x) + u16(y) + u8(0) for m, x, y in f)
    b += u16(len(anims))
    for fr in anims:
        b += u16(1) + u16(fr) + u16(100) + u16(0) + u16(0) + u8(0)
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
    return sheet(mods, frames, range(len(sizes)), [colours] * npal)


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

def string_table(t, count=256):
    texts = [str((t << 10) + e).encode() for e in range(count)]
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


def loading(r):       # 10: loading screen 0; row 18 the progress bar (width set by the code)
    r[3] = text(0, 20, 400, 30, 1036, style=0x20, show=1)
    r[6] = row(16, 100, 60, 0, 200, 20, 0x10, 0, 3, 0)
    r[18] = rect(0, 228, 0, 12, 0xFF60C060)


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
    r[0], r[1], r[3] = rect(0, 0, 400, 240, BG, show=1), num(9, 220, 10, 170, 20), keys()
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
    r[0], r[1], r[3] = rect(0, 0, 400, 240, BG, show=1), num(9, 220, 10, 170, 20), keys()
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


# group -> (rows, content); groups without content (the level screens) only have their rows yet
LAYOUTS = {0: (5, dialog), 1: (30, None), 2: (38, None), 3: (12, controls), 4: (14, game_options),
           5: (44, None), 6: (11, None), 7: (14, None), 8: (15, None), 9: (16, None),
           10: (23, loading), 11: (37, main_menu), 12: (3, about), 13: (33, career),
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
SPRITES.update((s, rects([(40, 40, 0, 0, s % 8)], SPRITE_COLOURS)) for s in range(75, 80))


# ---- levels: /45 entries 0-25, each only its tag 228 header (levelTable[k][0] = mode 1) ----

def level_header():
    values = [0] * 21
    values[0] = 1
    return u8(228) + u16(0) * 3 + b''.join(u16(v) for v in values)


# ---- records and expressions ----

def records():
    rec = [None] * 486

    def put(i, kind, slot, key, group, entry):
        rec[i] = (kind, slot, key, 0, group, entry)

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
    put(85, 24, 1, 0, 255, 0)
    for s in range(35):
        put(47 + s, 21, s, 1 if s in (0, 10, 11, 12) else 0, 6, s)
    free = [i for i in range(82, 156) if rec[i] is None]
    for s, i in zip([0] + list(range(2, 74)), free):
        put(i, 1, s, 1 if s in SPRITES else 0, 5, s)
    for s in range(74, 86):
        put(82 + s, 1, s, 1 if s == 74 else 0, 5, s)
    for s in range(13):
        put(168 + s, 17, s, 0, 7, s)
    for s in range(86, 131):
        put(95 + s, 1, s, 1 if s in SPRITES else 0, 5, s)
    for stage in range(26):
        put(226 + stage, 6, stage, 0, 45, stage)
        for k in range(8):
            put(252 + stage * 8 + k, 8, stage * 8 + k, 0, 10 + stage, k)
        put(460 + stage, 12, stage, 0, 9, stage)
    assert None not in rec
    return b''.join(struct.pack('>BBBIBH', *r) for r in rec)


def expressions():
    """51 expressions, each a BE length and stack code (2 push int, 4 push exprValues[i], 14 ==)."""
    const = lambda v: u8(2) + u32(v)
    code = [const(0), const(1), const(0), u8(4) + u32(0) + const(5) + u8(14)] + [const(0)] * 47
    return struct.pack('>i', 51) + b''.join(struct.pack('>i', len(c)) + c for c in code)


def main():
    write('/ResInfo.bin', records())
    write('/ConditionExpr.bin', expressions())
    write('/0', u8(0))
    write('/1', packed([(0, font(5, 9, 1)), (0, font(7, 13, 2)), (0, font(10, 18, 3)), (0, palette())]))
    write('/2', packed([(0, string_table(t)) for t in range(3)]))
    write('/3', packed([(0, anim_table(layout(*LAYOUTS.get(g, (1, None))))) for g in range(33)]))
    write('/4', packed([(0, o) for o in sine()]))
    write('/5', packed([(0, SPRITES.get(s, b'')) for s in range(131)]))
    write('/6', packed([(0, silent_wav()) for s in range(35)]))
    write('/45', packed([(0, level_header()) for k in range(26)]))


if __name__ == '__main__':
    main()
