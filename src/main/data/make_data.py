#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in the formats their readers take.

Run from anywhere: python3 src/main/data/make_data.py. The art and the sounds are blank
placeholders: flat one-colour images and short plain MIDI tunes.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


def u8(v): return struct.pack('>B', v & 0xFF)
def s8(v): return struct.pack('>b', v)
def u16(v): return struct.pack('>H', v & 0xFFFF)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>I', v & 0xFFFFFFFF)


def utf(s):
    """DataOutputStream.writeUTF."""
    b = s.encode('utf-8')
    return u16(len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images

def png(w, h, rgb, alpha=None):
    """A flat one-colour PNG; with alpha it has that opacity."""
    px = bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255] + ([] if alpha is None else [alpha]))
    raw = b''.join(b'\x00' + px * w for _ in range(h))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF)
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 2 if alpha is None else 6, 0, 0, 0)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def entry(image):
    """An image entry as Audio.readImage reads it; None is an empty entry."""
    if image is None:
        return u8(0x80)
    return u8(0) + s16(len(image)) + image


# Slot -> (width, height, colour[, alpha]). Slot k comes from entry k + 1 (entries 4-6 fill 3-5).
SLOTS = {
    3: (16, 16, 0xF0D020), 4: (16, 16, 0xF09020), 5: (16, 16, 0xF05020),    # loading icon
    9: (120, 16, 0xF0B030),                                                  # selected row
    10: (9, 10, 0xFFFFFF), 11: (9, 10, 0x303030),                            # scroll arrows
    12: (24, 10, 0x40C040), 13: (24, 10, 0xC04040), 14: (24, 10, 0x4080C0),  # soft keys
    15: (24, 10, 0xC0C040), 16: (24, 10, 0x40C0C0),
    17: (12, 41, 0xE0E0E0), 18: (12, 41, 0xE0E0E0),                          # message box
    19: (8, 23, 0x604020), 20: (8, 23, 0x704830), 21: (8, 23, 0x604020),     # toolbar
    22: (15, 15, 0x806040), 23: (15, 15, 0xC09060), 24: (15, 15, 0x404040),
    25: (15, 15, 0x608040), 27: (17, 17, 0xFFFFFF, 96), 28: (17, 17, 0xFFFF00, 96),
    29: (11, 11, 0x20A0A0), 30: (11, 11, 0xE02020), 31: (11, 11, 0x20C020),
    32: (11, 11, 0x2020E0), 33: (11, 11, 0xE0E020), 34: (11, 11, 0xE020E0),
    35: (6, 10, 0xFFFFFF), 36: (6, 10, 0xFFFFFF),
    78: (7, 7, 0xFFFFFF), 79: (7, 7, 0xFFFFFF), 80: (7, 7, 0xFFFFFF), 81: (7, 7, 0xFFFFFF),
    82: (9, 9, 0xFFFF00, 128), 83: (7, 7, 0xFF2020), 84: (7, 7, 0xFF6060), 85: (7, 7, 0xFFA0A0),
    86: (6, 6, 0x000000), 87: (24, 10, 0xE08020), 88: (9, 9, 0xFF0000, 160),
    89: (3, 7, 0xFFFFFF), 90: (3, 7, 0xFFFFFF), 91: (4, 7, 0x30C030), 92: (3, 7, 0xFFFFFF),
    93: (4, 7, 0x303030), 94: (5, 5, 0x000000),
    129: (10, 10, 0x2090F0), 130: (10, 10, 0x20F090), 131: (10, 10, 0xF04040),
    139: (12, 12, 0x2060C0), 140: (12, 12, 0xC06020),
    153: (20, 8, 0xE02020), 154: (20, 8, 0x602020),
    156: (12, 12, 0xFFFFFF, 200), 157: (12, 12, 0xFFFF80, 160), 158: (12, 12, 0xFFD040, 120),
    159: (12, 12, 0xFF8000, 80),
}
for kind, colour in {0: 0x3060C0, 1: 0xB07030, 2: 0x606060, 3: 0x909090, 6: 0x303030, 10: 0x2060E0,
                     11: 0x808040, 12: 0x40A040, 13: 0x40A040, 17: 0xD03030, 18: 0x505050,
                     22: 0x905020, 37: 0xF0D000, 38: 0xF0D000, 39: 0xF0D000, 40: 0xE02020}.items():
    SLOTS[37 + kind] = (11, 11, colour)
TILE_COLOURS = {0: 0xA08050, 9: 0x7A5A3A}
for t in range(22):
    SLOTS[95 + t] = (16, 16, TILE_COLOURS.get(t, 0x6A6A6A))


def image_pack():
    def slot(k):
        return png(*SLOTS[k]) if k in SLOTS else None
    entries = [png(96, 48, 0x3060C0), png(96, 48, 0xC06030), None, None]
    entries += [slot(3), slot(4), slot(5)]
    entries += [slot(k) for k in range(6, 163)]
    assert len(entries) == 164
    return b''.join(entry(e) for e in entries)


# ---------------------------------------------------------------- strings

ENGLISH = {
    0: 'English', 1: 'New game', 2: 'Continue', 3: 'Settings', 4: 'About', 5: 'Version', 6: 'Exit',
    7: 'Enable sound?', 11: 'Resume', 15: 'Quit to the main menu?', 16: 'Sound', 17: 'Music',
    18: 'Language', 20: 'On', 21: 'Off', 22: 'Levels', 23: 'More games', 28: 'Main menu',
    29: 'Paused. Press fire to go on.', 31: 'Loading...', 34: 'Restart', 35: 'Replay',
    36: 'You did better before. Try again!', 37: 'Restart this level?', 38: 'Exit the game?',
    39: 'GOOD!', 40: 'HEAD FIRST!', 41: 'CORE HIT!', 42: 'SUPER!', 43: 'MEGA!', 45: 'Free play',
    47: 'Level info', 48: 'Watch the dummy fall!', 49: 'Next level', 50: 'Restart',
    51: 'Biggest hit', 52: 'Pickups', 54: 'Core hits', 55: 'Distance',
    56: 'Touch the target to pass this level.', 57: 'Total', 58: 'Score', 59: 'Score', 60: 'Level',
    61: 'Failed. Try again!', 62: 'Incredible score!', 63: 'Level passed!',
    65: 'All levels played! Your progress starts over.', 68: 'New best score!',
    69: 'Start a new game? Your progress will be lost.', 70: 'Platform unlocked for free play!',
    71: 'Bumpers unlocked for free play!', 73: 'Spikes unlocked for free play!',
    74: 'Ball unlocked for free play!',
}
GERMAN = {
    0: 'Deutsch', 1: 'Neues Spiel', 2: 'Weiter', 3: 'Einstellungen', 4: 'Info', 5: 'Version',
    6: 'Beenden', 7: 'Ton einschalten?', 11: 'Fortsetzen', 15: 'Zum Hauptmen\u00fc?', 16: 'Ton',
    17: 'Musik', 18: 'Sprache', 20: 'An', 21: 'Aus', 22: 'Level', 23: 'Mehr Spiele',
    28: 'Hauptmen\u00fc', 29: 'Pause. Feuer dr\u00fccken zum Weitermachen.', 31: 'L\u00e4dt...',
    34: 'Neustart', 35: 'Wiederholung', 36: 'Vorher war es besser. Nochmal!',
    37: 'Level neu starten?', 38: 'Spiel beenden?', 39: 'GUT!', 40: 'KOPF VORAN!',
    41: 'KERNTREFFER!', 42: 'SUPER!', 43: 'MEGA!', 45: 'Freies Spiel', 47: 'Level-Info',
    48: 'Sieh die Puppe fallen!', 49: 'N\u00e4chstes Level', 50: 'Neustart',
    51: 'Gr\u00f6\u00dfter Treffer', 52: 'M\u00fcnzen', 54: 'Kerntreffer', 55: 'Weite',
    56: 'Ber\u00fchre das Ziel, um das Level zu schaffen.', 57: 'Gesamt', 58: 'Punkte',
    59: 'Punkte', 60: 'Level', 61: 'Nicht geschafft. Nochmal!', 62: 'Unglaubliche Punktzahl!',
    63: 'Level geschafft!', 65: 'Alle Level gespielt! Der Fortschritt beginnt von vorn.',
    68: 'Neuer Rekord!', 69: 'Neues Spiel? Der Fortschritt geht verloren.',
    70: 'Plattform freigeschaltet!', 71: 'Puffer freigeschaltet!', 73: 'Stacheln freigeschaltet!',
    74: 'Ball freigeschaltet!',
}
LEVEL_NAMES = {
    'en': ['First drop', 'Bounce', 'Barrel roll', 'Slingshot', 'Platform', 'Bumpers', 'The target',
           'On the rails', 'Crates', 'Heavy', 'Spikes', 'Long way', 'Pinball', 'Coins', 'Finale'],
    'de': ['Erster Fall', 'Aufprall', 'Fass', 'Schleuder', 'Plattform', 'Puffer', 'Das Ziel',
           'Auf Schienen', 'Kisten', 'Schwer', 'Stacheln', 'Weiter Weg', 'Flipper', 'M\u00fcnzen',
           'Finale'],
}
# The notices of each level's script, by level id; the table order is fixed by Audio.
TABLE_IDS = [0, 1, 2, 3, 5, 14, 4, 6, 8, 7, 9, 13]
TABLES = {
    'en': {
        0: ['Meet the dummy!', 'Down it goes...'],
        1: ['Left and right move the hook.', 'Up and down change the rope.',
            'Press fire to drop the dummy!', '', '', 'Hard hits score more.'],
        2: ['Pickups add to your score.'],
        3: ['Knock the barrel over.', 'Well done! The toolbar is yours.',
            'In setup, the right soft key places objects.'],
        5: ['Fire lets the stone fly.'], 14: ['Fire drops the weight.'], 4: ['Bumpers turn when hit.'],
        6: ['Touch the target!'], 8: ['Crates everywhere.'], 7: ['Heavy barrels.'],
        9: ['Mind the spikes.'], 13: ['Collect the coins.'],
    },
    'de': {
        0: ['Das ist die Puppe!', 'Und runter...'],
        1: ['Links und rechts bewegen den Haken.', 'Hoch und runter \u00e4ndern das Seil.',
            'Feuer l\u00e4sst die Puppe fallen!', '', '', 'Harte Treffer z\u00e4hlen mehr.'],
        2: ['M\u00fcnzen bringen Punkte.'],
        3: ['Wirf das Fass um.', 'Gut gemacht! Die Werkzeugleiste ist frei.',
            'Im Aufbau setzt die rechte Taste Objekte.'],
        5: ['Feuer l\u00e4sst den Stein fliegen.'], 14: ['Feuer l\u00e4sst das Gewicht fallen.'],
        4: ['Puffer drehen sich.'], 6: ['Triff das Ziel!'], 8: ['\u00dcberall Kisten.'],
        7: ['Schwere F\u00e4sser.'], 9: ['Vorsicht, Stacheln.'], 13: ['Sammle die M\u00fcnzen.'],
    },
}
ABOUT = {
    'en': 'Drop the dummy and watch it tumble through the level. Every hard hit on the ground, '
          'the walls or the objects scores, and the head scores most.||In setup, move the hook '
          'with left and right and change the rope with up and down, then press fire to drop '
          'the dummy. While it flies, fire sets off the stone or the weight nearest to it.||'
          'Pass the third level to get the toolbar: place crates, balls and barrels where they '
          'hurt most.||Left soft key: menu. Right soft key: toolbar, back, skip.',
    'de': 'Lass die Puppe fallen und sieh zu, wie sie durch das Level purzelt. Jeder harte '
          'Treffer auf Boden, W\u00e4nde oder Objekte z\u00e4hlt, der Kopf am meisten.||Im Aufbau '
          'bewegen links und rechts den Haken, hoch und runter \u00e4ndern das Seil, Feuer l\u00e4sst '
          'die Puppe fallen. W\u00e4hrend sie fliegt, l\u00f6st Feuer den n\u00e4chsten Stein oder das '
          'Gewicht aus.||Nach dem dritten Level gibt es die Werkzeugleiste: setze Kisten, '
          'B\u00e4lle und F\u00e4sser dorthin, wo es am meisten weh tut.||Linke Taste: Men\u00fc. '
          'Rechte Taste: Werkzeugleiste, zur\u00fcck, \u00fcberspringen.',
}


def string_array(strings):
    """Audio.readStringArray: count, strings, 16-bit sum of the first chars of non-empty ones."""
    check = sum(ord(s[0]) for s in strings if s) & 0xFFFF
    return s16(len(strings)) + b''.join(utf(s) for s in strings) + u16(check)


def language(lang, strings):
    data = utf('Version') + utf(ABOUT[lang])
    data += string_array([strings.get(i, '') for i in range(75)])
    data += string_array(LEVEL_NAMES[lang])
    for table in TABLE_IDS:
        data += string_array(TABLES[lang][table])
    return data


# ---------------------------------------------------------------- shapes ("/vo")

def fan(colour, points):
    """Shape type 0: a closed fan about (0, 0), half pixels."""
    return u8(0) + u8(len(points)) + s8(0) + s8(0) + b''.join(s8(x) + s8(y) + s32(colour) for x, y in points)


def arc(colour, radius):
    """Shape type 1: a filled circle about (0, 0)."""
    return u8(1) + s32(colour) + s8(0) + s8(0) + s8(radius) + s16(0) + s16(360)


def line(colour, x1, y1, x2, y2):
    return u8(4) + s32(colour) + s8(x1) + s8(y1) + s8(x2) + s8(y2)


def sprite(x, y):
    return u8(3) + s8(0) + s8(x) + s8(y)


def defs(*items):
    return u8(0) + u8(len(items)) + b''.join(items)


def points(pts):
    return u8(0) + u8(len(pts)) + b''.join(s8(x) + s8(y) for x, y in pts)


def box(w, h):
    return [(-w, -h), (w, -h), (w, h), (-w, h)]


def octagon(r):
    a = r * 2 // 5
    return [(-a, -r), (a, -r), (r, -a), (r, a), (a, r), (-a, r), (-r, a), (-r, -a)]


def shapes():
    blue, dark, skin = 0xFF3060C0, 0xFF203080, 0xFFF0C090
    data = b''
    # Unit kinds 6, 7, 9, 12: drawing, hull, joint anchors (the torso's: neck, shoulder, hip).
    data += defs(fan(blue, box(8, 12))) + points(box(8, 12)) + points([(0, -12), (0, -9), (0, 11), (0, 11)])
    data += defs(arc(skin, 9), line(0xFF000000, 2, -2, 5, -2)) + points(octagon(9)) + points([(0, 9)])
    data += defs(fan(skin, box(3, 11))) + points(box(3, 11)) + points([(0, -9)])
    data += defs(fan(dark, box(4, 13)), sprite(0, 11)) + points(box(4, 13)) + points([(0, -11)])
    # Actor kinds 3, 12, 13, 17, 18: drawing, hull.
    grey, green, red = 0xFF909090, 0xFF40A040, 0xFFD03030
    wedge = [(-12, -4), (12, -10), (12, 10), (-12, 4)]
    data += defs(fan(grey, octagon(8))) + points(octagon(8))
    data += defs(fan(green, wedge)) + points(wedge)
    data += defs(fan(green, [(-x, y) for x, y in reversed(wedge)])) + points([(-x, y) for x, y in reversed(wedge)])
    data += defs(fan(red, octagon(12)), line(0xFF000000, -12, 0, 12, 0)) + points(octagon(12))
    data += defs(fan(0xFF505050, box(12, 10)), line(0xFF202020, -6, -10, 6, -10)) + points(box(12, 10))
    return data


# ---------------------------------------------------------------- scripts ("/sc")

def notice(text, start=1, wait=0):
    return bytes([0, wait, text, start])


def camera(tx, ty, wait=5):
    return bytes([1, wait, tx, ty])


def play(wait=0):
    return bytes([4, wait])


def scripts():
    s = {0: notice(0) + camera(6, 12) + notice(1, 0) + camera(3, 13) + play(),
         1: camera(4, 1) + notice(0) + notice(1, 0) + notice(2),
         3: camera(10, 15) + notice(0),
         16: notice(1) + notice(2, 0)}
    for level in TABLE_IDS:
        s.setdefault(level, camera(8, 12) + notice(0))
    for level in range(16):
        s.setdefault(level, camera(8, 6) + camera(4, 4))
    data = s16(17)
    for i in range(17):
        code = s[i] + b'\xff'    # the last byte is never run
        data += u8(1) + u8(0) + u16(len(code)) + code
    return data


# ---------------------------------------------------------------- sounds ("/s")

def midi(notes, tick=96):
    track = b'\x00\xff\x51\x03\x07\xa1\x20'    # 120 bpm
    for note in notes:
        track += b'\x00\x90' + bytes([note, 90]) + bytes([tick >> 7 | 0x80, tick & 0x7F]) + b'\x80' + bytes([note, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def sounds():
    tunes = [midi([60, 64, 67, 72, 67, 64, 60, 55]), midi([72], 48)]
    return u8(len(tunes)) + b''.join(u8(0) + u16(len(t)) + t for t in tunes)


# ---------------------------------------------------------------- levels ("/l", "/m0".."/m15")

COLS, ROWS, GROUND = 16, 18, 256
READY, FIXED, PINNED = 'ready', 'fixed', 'pinned'

# By level id: the hook (x, y) the dummy hangs from, or a path of markers it rides; the objects
# (kind, x, y, how); a stone on a spring (anchor marker, stone marker); the toolbar stock
# (kind, count); one-way ledges (first col, last col, row); the requirements.
LEVELS = {
    0: dict(hook=(40, 168), objects=[(1, 90, GROUND, FIXED)]),
    1: dict(hook=(80, 24), objects=[(1, 130, GROUND, FIXED), (1, 190, GROUND, FIXED)], score=1000),
    2: dict(hook=(80, 24), objects=[(10, 150, GROUND, FIXED), (37, 96, 206, FIXED), (37, 120, 186, FIXED)],
            score=1500),
    3: dict(hook=(80, 24), objects=[(22, 170, GROUND, FIXED), (38, 120, 206, FIXED)], score=2000),
    5: dict(hook=(80, 24), stone=((200, 48), (150, 72)), stock=[(1, 2)], hits=2, score=1000),
    14: dict(hook=(80, 24), objects=[(11, 130, 208, PINNED), (18, 110, 48, READY), (18, 150, 48, READY)],
             stock=[(10, 1)], score=2000),
    4: dict(hook=(128, 24), objects=[(12, 96, 232, READY), (13, 168, 232, READY), (39, 128, 196, FIXED)],
            stock=[(1, 1)], score=2000, mirror=True),
    6: dict(hook=(80, 24), objects=[(40, 200, GROUND, FIXED), (17, 130, 216, READY)], stock=[(22, 1)],
            score=500),
    10: dict(path=[(40, 100), (130, 100), (220, 100)], objects=[(18, 130, 40, READY)], stock=[(1, 1)],
             hits=1),
    8: dict(hook=(80, 24), objects=[(1, 120, GROUND, READY), (1, 150, GROUND, READY), (1, 180, GROUND, READY)],
            stock=[(1, 2)], score=3000),
    7: dict(hook=(80, 24), objects=[(22, 130, GROUND, READY), (22, 170, GROUND, READY)], stock=[(22, 1)],
            ledges=[(9, 13, 13)], score=3000, time=10),
    9: dict(hook=(80, 24), objects=[(17, 110, 226, READY), (17, 180, 226, READY)], stock=[(10, 1)],
            score=3000, lives=500),
    11: dict(hook=(60, 24), objects=[(12, 120, 236, READY), (37, 160, 216, FIXED), (38, 200, 216, FIXED)],
             stock=[(1, 1)], ledges=[(6, 9, 12)], jumps=1, gems=8, score=2000),
    13: dict(hook=(80, 24), objects=[(37, 120, 196, FIXED), (38, 121, 220, FIXED), (39, 119, 242, FIXED)],
             stock=[(10, 1)], coins=2),
    15: dict(path=[(40, 110), (220, 110)], objects=[(18, 150, 50, READY), (37, 120, 136, FIXED)], stock=[(1, 1)],
             hits=1),
    12: dict(hook=(80, 24), objects=[(40, 210, GROUND, FIXED), (17, 140, 216, READY), (39, 110, 206, FIXED)],
             stock=[(1, 2), (22, 1)], score=3000),
}


def level_map(spec):
    tiles = [[255] * COLS for _ in range(ROWS)]
    for c in range(COLS):
        tiles[0][c] = tiles[ROWS - 2][c] = tiles[ROWS - 1][c] = 9
    for r in range(ROWS):
        tiles[r][0] = tiles[r][COLS - 1] = 9
    for c0, c1, r in spec.get('ledges', []):
        for c in range(c0, c1 + 1):
            tiles[r][c] = 0
    if 'hook' in spec:
        hx, hy = spec['hook']
        markers = [(40, hy), (216, hy), (40, hy), (216, hy)]
    else:
        markers = [(24, 24), (232, 250), (24, 24), (232, 250)]
    spawns = []
    if 'hook' in spec:
        spawns.append((6, 1, hx, hy, 0, 1))
        player = (hx + 2, hy + 58)
    else:
        spec['path_markers'] = list(range(len(markers), len(markers) + len(spec['path'])))
        markers += spec['path']
        player = spec['path'][0]
    spawns.insert(0, (0, 0, player[0], player[1], 3 if spec.get('mirror') else 0, 0))
    for kind, x, y, how in spec.get('objects', []):
        spawns.append((kind, 0 if how == READY else 1, x, y, 0, 2 if how == PINNED else 0))
    if 'stone' in spec:
        spec['stone_markers'] = (len(markers), len(markers) + 1)
        markers += list(spec['stone'])
    data = u8(COLS) + u8(ROWS) + u8(22) + bytes(t + 1 for t in range(22)) + s8(0)
    data += bytes(tiles[r][c] for r in range(ROWS) for c in range(COLS))
    data += u8(len(markers)) + b''.join(s16(x) + s16(y) for x, y in markers)
    data += u8(len(spawns)) + b''.join(u8(k) + u8(d) + s16(x) + s16(y) + u8(st) + u8(f) for k, d, x, y, st, f in spawns)
    return data


def level_record(level_id, spec):
    body = bytes([0, 1, 2, 3]) + b'\x00\x00' + u8(0)
    for name in ('time', 'jumps', 'hits'):
        body += s32(spec.get(name, 0))
    for name in ('lives', 'coins', 'bonuses', 'ammo', 'gems'):
        body += u8(min(spec.get(name, 0), 255))
    body += s32(spec.get('score', 0)) + s8(level_id)
    stock = spec.get('stock', [])
    body += u16(len(stock)) + b''.join(u8(k) + u8(n) + u8(0) for k, n in stock)
    pairs = []
    if 'stone' in spec:
        anchor, stone = spec['stone_markers']
        pairs.append((0, anchor, 3, stone, 0, 0))
    body += u16(len(pairs)) + b''.join(bytes(p) for p in pairs)
    if 'path' in spec:
        body += u16(1) + s8(0) + s16(0) + u16(len(spec['path_markers'])) + bytes(spec['path_markers'])
    else:
        body += u16(0)
    return u16(len(body)) + body


def main():
    li = u8(2) + u8(0) + u8(0) + entry(png(100, 14, 0x2050C0)) + entry(png(100, 14, 0xC03020))
    write('li', li)
    write('l0', language('en', ENGLISH))
    write('l1', language('de', GERMAN))
    write('i', image_pack())
    write('vo', shapes())
    write('sc', scripts())
    write('s', sounds())
    records = b''
    for level_id in range(16):
        spec = LEVELS[level_id]
        write('m%d' % level_id, level_map(spec))
        records += level_record(level_id, spec)
    write('l', records)


if __name__ == '__main__':
    main()
