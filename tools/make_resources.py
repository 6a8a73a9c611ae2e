#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (placeholder art, minimal content).

Byte layouts follow the loaders in GameCanvas.java and SpriteFrame.java: sprite fields are
little-endian, everything read straight from a DataInputStream (readInt, readShort, readUTF)
is big-endian. Run from anywhere: python3 tools/make_resources.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def le(fmt, *v): return struct.pack('<' + fmt, *v)
def be(fmt, *v): return struct.pack('>' + fmt, *v)


def utf(s):
    b = s.encode('utf-8')          # plain ASCII here, so this equals Java's modified UTF-8
    return be('H', len(b)) + b


def blob(b): return be('i', len(b)) + b    # int length + bytes, as read by readInt/read


# ---------------------------------------------------------------- sprites (SpriteFrame.read)

def sprite(modules, frames, aframes, anims, flags=0):
    """modules: (kind, colour, w, h) with kind 0xFE filled, 0xFF outline, 0 empty image module.
    frames: (parts, box, boxes): parts [(module, dx, dy)], box (x, y, w, h), boxes = extra
    rectangles (flag 0x8000: body box, then hit box). aframes: (frame, ticks).
    anims: (count, first aframe)."""
    out = le('hi', 0, flags) + le('H', len(modules))
    for kind, colour, w, h in modules:
        out += bytes([kind]) + (le('i', colour) if kind in (0xFE, 0xFF) else b'')
        if kind not in (0xFE, 0xFF) and flags & 4:
            out += b'\0'                                   # colour-set index of image modules
        out += le('hh', w, h)
    parts = [p for f in frames for p in f[0]]
    out += le('H', len(parts)) + b''.join(le('Bbbb', m, dx, dy, 0) for m, dx, dy in parts)
    if flags & 0x8000:
        boxes = [b for f in frames for b in f[2]]
        out += le('H', len(boxes)) + b''.join(le('bbBB', *b) for b in boxes)
    out += le('H', len(frames))
    first = 0
    for f in frames:
        out += le('BBh', len(f[0]), 0, first) + (le('B', len(f[2])) if flags & 0x8000 else b'')
        first += len(f[0])
    out += b''.join(le('bbBB', *f[1]) for f in frames)
    out += le('H', len(aframes)) + b''.join(le('BBbbB', fr, t, 0, 0, 0) for fr, t in aframes)
    out += le('H', len(anims)) + b''.join(le('BBh', n, 0, a) for n, a in anims)
    return out


def box_sprite(colour, w, h, nanims=256, flags=0, hit=False):
    """One frame: a filled box standing on the actor's position (or nothing if colour is None).
    Every animation plays the same 4 aframes (frame 0, 2 ticks each)."""
    mods = [(0xFE, colour, w, h)] if colour is not None else []
    parts = [(0, -(w // 2), -h)] if colour is not None else []
    boxes = [(-6, -14, 12, 14), (-20, -24, 40, 32)] if hit else []
    frame = (parts, (-(w // 2), -h, w, h), boxes)
    return sprite(mods, [frame], [(0, 2)] * 4, [(4, 0)] * nanims, flags | (0x8000 if hit else 0))


def font(colour):
    """256 glyph frames, box 6 x 9 (pen advance 6 + charSpacingAdjust -1 = 5 px); frames 0-93
    ('!'..'~' as char - 33) show a 4 x 7 box, the rest are blank."""
    frames = [([(0, 0, 1)] if i < 94 else [], (0, 0, 6, 9), []) for i in range(256)]
    return sprite([(0xFE, colour, 4, 7)], frames, [], [])


def ui_sprite():
    """sprites[24]: menu plates (anims 55, 70), HUD bars (94-96), loading bar (82, 83); 40
    modules and 40 frames so index 39 exists for drawModule(.., 39, ..); 100 anims."""
    mods = [(0xFE, 0x404858, 100, 14), (0xFE, 0x3050A0, 100, 14), (0xFE, 0xD02020, 30, 4),
            (0xFE, 0x2040D0, 30, 4), (0xFE, 0xE0C020, 4, 23), (0xFE, 0x30A040, 70, 6),
            (0xFF, 0x909090, 70, 6)] + [(0, 0, 0, 0)] * 33
    parts = [[], [(0, -50, -7)], [(1, -50, -7)], [(2, 0, 0)], [(3, 0, 0)], [(4, 0, 0)],
             [(5, -35, -3)], [(6, -35, -3)]] + [[]] * 32
    frames = [(p, (0, 0, 0, 0), []) for p in parts]
    anims = [(1, 0)] * 100
    for anim, af in ((55, 1), (70, 2), (94, 3), (95, 4), (96, 5), (83, 6), (82, 7)):
        anims[anim] = (1, af)
    return sprite(mods, frames, [(f, 0) for f in range(8)], anims)


def single(colour, w, h, dx, dy):
    return sprite([(0xFE, colour, w, h)], [([(0, dx, dy)], (dx, dy, w, h), [])], [(0, 0)], [(1, 0)])


# ---------------------------------------------------------------- strings

LABELS = {
    1000: 'Main menu', 1001: 'Retry', 1002: 'Exit', 1003: 'Yes', 1004: 'No', 1005: 'Paused',
    1006: 'Resume', 1007: 'Music', 1008: 'Sound', 1009: 'Off', 1010: 'On',
    1011: 'Enable sound?', 1012: 'HP', 1013: 'MP', 1014: 'XP', 1018: 'gold',
    1023: 'Press a key', 1024: 'Learn this skill?', 1026: 'Continue', 1027: 'New game',
    1028: 'More games', 1030: 'About', 1033: 'Choose a class', 1034: 'Enter your name',
    1035: 'Name already used', 1037: 'Blocked', 1038: 'Help', 1039: 'Controls',
    1040: 'Combat', 1041: 'Items', 1042: 'Skills', 1043: 'Quests', 1045: 'Level up',
    1053: 'Version X.X.X', 1056: 'Game over', 1059: 'Start a new game?',
    1060: 'Quit to main menu?', 1061: 'Hero', 1063: 'Exit the game?', 1065: 'Exit the game?',
    1066: 'Loading', 1067: 'Goodbye', 1103: 'Press a key', 1143: 'gold', 1144: 'Level',
    1145: 'Points', 1146: 'Options', 1147: 'Delete saves', 1148: 'Empty',
    1186: 'Warrior', 1187: 'Rogue', 1188: 'Archer', 1189: 'Knight', 1190: 'Assassin',
    1191: 'Ranger', 1202: 'Details', 1203: 'Back', 1204: 'Buy', 1205: 'Sell', 1207: 'Cost',
    1211: 'Sell', 1218: 'Delete all saves?', 1219: 'Play', 1223: 'Price', 1265: 'for',
    1269: 'NPC', 1270: 'Thanks for playing', 1275: 'Cannot learn yet', 1277: 'Slot',
    1278: 'More games', 1280: 'Area 1', 1281: 'Area 2', 1282: 'Area 3', 1283: 'Area 4',
    1284: 'Area 5', 1286: 'The end', 1078: 'Beat 5 guards of the village.', 1161: 'Guards',
    1220: 'New quest', 1221: 'Quest done',
}
LABELS[1212] = ('2 4 6 8 or arrows: move\n5 or fire: attack, talk\n*: first skill\n0: second skill\n'
                '#: use a potion\nLeft soft key: game menu\nRight soft key: character menu\n'
                'In menus:\n2 and 8: choose\n5: confirm\nRight soft key: back\n'
                'Talk to people for quests.\nOpen chests for items.\nReach the exit to end a level.')
for _i in range(1232, 1259):                   # item names (GameCanvas.itemTable column 2)
    LABELS[_i] = 'Item %d' % (_i - 1231)


def string_table(strings):                     # readStringTable: s16 LE count, then readUTF each
    return le('h', len(strings)) + b''.join(utf(s) for s in strings)


# ---------------------------------------------------------------- /config

def s16s(values): return b''.join(be('h', v) for v in values)


def table(rows):                               # s16 rows, s16 cols, rows x cols s16 (BE)
    return be('hh', len(rows), len(rows[0]) if rows else 0) + s16s(v for r in rows for v in r)


def records(*recs):                            # a command list: count, then [len][opcode][args]
    out = [len(recs)]
    for r in recs:
        out += [len(r)] + list(r)
    return out


WHITE, NAVY = (0x00FF, -1), (0x0010, 0x2050)   # opcode 1 args: (hi << 16) | (lo & 0xFFFF)
LISTS = {
    # two-choice prompt: 1 title (arg1 set by the code), 6/7 option y markers (arg5),
    # 8 cursor plate (arg5 copied from 6 or 7), then the option labels
    53: records((1,) + WHITE, (6, 1011, 64, 50, 17, 0, 0), (0, 0, 0, 0, 0, 0), (0, 0, 0, 0, 0, 0),
                (0, 0, 0, 0, 0, 0), (0, 0, 0, 0, 0, 0), (0, 0, 0, 0, 0, 84), (0, 0, 0, 0, 0, 104),
                (7, 24, 70, 0, 64, 84, 0, 0), (1,) + WHITE, (6, 1003, 64, 80, 17, 0, 0),
                (6, 1004, 64, 100, 17, 0, 0)),
    # slot list: records 0-3 carry the y of slots 0-3 in arg5, 4 is the cursor, 5 the title
    71: records((1, 0, 0, 0, 0, 53), (4, 0, 0, 128, 160, 73), (0, 0, 0, 0, 0, 93),
                (0, 0, 0, 0, 0, 113), (7, 24, 70, 0, 64, 53, 0, 0), (6, 1027, 64, 20, 17, 1, 0)),
    # options / pause background
    72: records((1,) + NAVY, (4, 0, 0, 128, 160), (1,) + WHITE, (3, 2, 18, 123, 125)),
    # dialog box: 2 speaker text (arg1/arg2 set), 3 wrapped line text, 4 name plate
    6: records((1,) + NAVY, (4, 2, 28, 124, 50), (6, -1, 11, 66, 20, 0, 0),
               (12, 0, 11, 32, 20, 0, 8, 106, 0, 3), (6, 1061, 120, 68, 24, 0, 0)),
    # dialog box sliding in: record 0 is the translate the code moves
    18: records((17, 0, 0), (1,) + NAVY, (4, -10, -4, 20, 8)),
    19: records((17, 0, 0), (1,) + NAVY, (4, -30, -10, 60, 20)),
    20: records((17, 0, 0), (1,) + NAVY, (4, -50, -18, 100, 36)),
    # HUD item slots (rows 1-2: arg2 icon, arg7 greyed), data only
    22: records((0,) * 8, (0, 0, 24, 0, 0, 0, 0, 1), (0, 0, 24, 0, 0, 0, 0, 1)),
    # HUD strip: 3/4 HP and MP bars clipped to arg7, 5 XP gauge clipped by args 6 and 8
    23: records((1, 0, 0x1020), (4, 0, 0, 128, 27), (19, 22), (21, 24, 94, 4, 4, 4, 4, 30, 4),
                (21, 24, 95, 4, 11, 4, 11, 30, 4), (21, 24, 96, 100, 0, 100, 0, 4, 23)),
    # damage flash
    43: records((1, 0x00FF, 0), (3, 0, 0, 127, 26)),
}


def command_data(nlists=73):
    data, offsets = [0], [0] * nlists          # offset 0 is an empty list shared by the rest
    for k in sorted(LISTS):
        offsets[k] = len(data)
        data += LISTS[k]
    return offsets, data


# Actor state tables (GameActor.findFrameIndex): extraList is read as frameData, valueList as
# its index (animTable2, by behaviour). A record is [state, anim, time (83 per tick), speed
# (1/256 px per tick), next state (-1 none, -2 remove)].
HERO = [(0, 0, 0, 0, -1), (138, 0, 0, 0, -1), (156, 0, 0, 0, -1), (1, 3, 0, 512, -1),
        (141, 3, 0, 512, -1), (5, 9, 332, 0, 0), (6, 12, 830, 0, -2), (111, 0, 332, 0, 0),
        (130, 0, 332, 0, 0), (128, 0, 0, 0, -1), (129, 3, 0, 512, -1), (105, 0, 166, 0, 0),
        (171, 12, 0, 0, -1), (172, 9, 332, 0, 0)] + [(s, 6, 415, 0, 0) for s in range(201, 208)]
FIGHTER = [(0, 0, 0, 0, -1), (1, 3, 0, 256, -1), (2, 3, 0, 256, -1), (3, 3, 0, 256, -1),
           (118, 3, 0, 256, -1), (119, 3, 0, 256, -1), (4, 6, 581, 0, 0), (5, 9, 415, 0, 0),
           (6, 12, 830, 0, -2), (113, 0, 415, 0, 0), (114, 0, 415, 0, 0)]
IDLE = [(0, 0, 0, 0, -1)]
BEHAVIOURS = {0: HERO, 135: IDLE + [(7, 0, 0, 0, -1)], 86: IDLE + [(17, 3, 0, 0, -1), (9, 3, 0, 0, -1)],
              82: IDLE + [(15, 3, 332, 0, 6), (6, 3, 0, 0, -1)], 98: [(0, -4, 830, 0, -2)],
              64: [(0, -4, 1660, 768, -2)], 61: [(0, -4, 1660, 512, -2)]}
for _b in (13, 14, 15, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 44):   # Soldier behaviours
    BEHAVIOURS[_b] = FIGHTER


def behaviour_tables(n=140):
    data, index, shared = [], [], {}
    for b in range(n):
        recs = tuple(BEHAVIOURS.get(b, IDLE))
        if recs not in shared:
            shared[recs] = len(data)
            data += [len(recs)] + [v for r in recs for v in r]
        index.append(shared[recs])
    return index, data


SPRITE_OF_TYPE = {1: 0, 5: 3, 10: 3, 39: 3, 43: 3, 47: 3, 58: 3, 108: 4, 2: 4, 8: 4, 15: 4,
                  28: 4, 44: 4, 48: 4, 63: 4, 86: 4, 90: 4, 21: 5, 31: 5, 14: 12, 20: 8, 57: 8}


def config():
    header = bytes([SPRITE_OF_TYPE.get(t, -1) & 0xFF for t in range(128)])
    strings = [LABELS.get(1000 + i, '') for i in range(287)]
    index, frame_data = behaviour_tables()
    offsets, data = command_data()
    out = bytes([len(header)]) + header + string_table(strings)
    # The three tables (read into GameActor.frameTable, altFrames, layouts) get the same rows, one
    # per level: [level, xp for the next level (Vehicle: frameTable[level][1]), reward base
    # (Soldier: column 2), health, 1, 1, 1, 1]; 8 columns, the width of the tileRows copies.
    rows = [[i, 10 * i, 10 + 5 * i, 20 + 10 * i, 1, 1, 1, 1] for i in range(61)]
    out += table(rows) + table(rows) + table(rows)
    out += be('h', len(index)) + s16s(index) + be('h', len(frame_data)) + s16s(frame_data)
    out += be('h', len(offsets)) + s16s(offsets) + be('h', len(data)) + s16s(data)
    sines = [round(256 * math.sin(math.radians(a))) for a in range(91)]          # 0..90 deg
    slopes = [round(65536 * math.tan(math.radians(a + 0.5))) for a in range(90)]  # angle bounds
    out += bytes([len(sines)]) + b''.join(be('i', v) for v in sines)
    out += bytes([len(slopes)]) + b''.join(be('i', v) for v in slopes)
    return out


# ---------------------------------------------------------------- levels

def entity(*shorts): return bytes([len(shorts)]) + b''.join(le('h', v) for v in shorts)


def exit_and_region(eid, x, y, w, h):
    # type 27 trigger, kind 2 (data[5]): player inside ends the level, data[6] = 0 adds one to the
    # level number; type 83 region over the whole map activates everything inside it.
    return entity(27, eid, x, y, 0, 22, 22, 2, 0, 0, 0, 0, -1, -1, -1, 0) + \
        entity(83, eid + 1, 0, 0, 0, w * 11, h * 11)


def level(entities, scripts, strings, w, h):
    wall = [x in (0, w - 1) or y in (0, h - 1) for y in range(h) for x in range(w)]
    tiles = bytes(1 if c else 0 for c in wall)             # tileset frames: 0 floor, 1 wall
    flips = bytes((w * h + 3) // 4)
    cells = bytes(30 if c else 0 for c in wall)            # 30 = wall, 0 = open floor
    return blob(entities) + blob(scripts) + string_table(strings) + b'\0' + le('hh', w, h) + \
        blob(tiles) + blob(flips) + utf('/tiles') + blob(bytes([0xFF]) * (w * h)) + blob(flips) + \
        utf('/tiles') + blob(cells) + b'\0'


# Actor records: type, id, x, y, flags (low 16 bits), then params 3.. (3 = first animation).
# Fighters (hero, Soldier): 4-7 patrol box (dx, dy, w, h) around the start, 8-9 linked ids
# (-1 none), 10-13 counters (13 is a divisor, kept 1).
FIGHTER = (0, -60, -60, 120, 120, -1, -1, 0, 0, 0, 1)


def level1():
    ents = entity(1, 1, 40, 60, 0, *FIGHTER) + \
        entity(108, 2, 90, 60, 0x10, 0, 1, 0, 0, 0) + \
        entity(108, 3, 160, 60, 0x10, 0, -1, 1, 0, 0) + \
        entity(21, 4, 40, 130, 0x10, 0, 5, 0, 0, 0) + \
        entity(31, 9, 60, 160, 0x10, 0, 0, 0, 0, 0) + \
        entity(5, 5, 150, 140, 0, *FIGHTER) + \
        exit_and_region(6, 176, 160, 20, 18) + \
        entity(27, 8, 30, 50, 0, 22, 22, 0, 0, 0, 0, 0, 20, -1, -1, 0) + \
        entity(27, 10, 140, 15, 0, 22, 22, 0, 0, 0, 0, 0, 21, -1, -1, 0)
    # 27 with param 5 = 0 fires once when the hero stands in it: action 0 runs script param 10 (id 20).
    # 108 talks (param 5 = 0) and runs script param 4, or opens the shop (param 5 = 1); 21 is a
    # chest giving item kind param 4; 31 a pot that breaks into a pickup (kind 14); 5 is a Soldier; flag 0x10 marks the NPCs and the chest.
    # script 0 (id 20) gives the NPCs, the chest and the pot flag 0x10 (opcode 111), which level-load step
    # 96 takes from state-0 actors, so FIRE beside them reaches them; script 1 (id 1) drives the
    # NPC (entity 2): a dialog of level
    # strings 0-1 (opcode 137), then a step right by frame 5 and back by frame 10 (opcode 11), where
    # it starts quest 10 (opcode 133: beat 5 guards, kind-5 Soldiers).
    track = le('BBhh', 2, 0, 2, 3) + le('hB', 0, 1) + le('Bhh', 137, 0, 2) + \
        le('hB', 5, 1) + le('Bhh', 11, 98, 60) + le('hB', 10, 2) + le('Bhh', 11, 90, 60) + le('Bh', 133, 10)
    start = b''.join(le('BBhh', 2, 0, eid, 1) + le('hB', 0, 1) + le('Bh', 111, 0x10) for eid in (2, 3, 4, 9))
    # script 21, started by the trigger near the top wall: a cutscene, a camera track (type 1,
    # which marks a cinematic, bannerState 1) panning left and back with opcode 12 over 80 frames.
    cut = le('BBh', 1, 0, 3) + le('hB', 0, 1) + le('Bhh', 12, 150, 80) + le('hB', 40, 1) + \
        le('Bhh', 12, 100, 80) + le('hB', 80, 1) + le('Bhh', 12, 150, 80)
    scripts = bytes([3]) + le('hBh', 20, 4, 0) + start + le('hBh', 1, 1, 0) + track + le('hBh', 21, 1, 0) + cut
    strings = ['NPC#Hello, hero! Welcome to the village.',
               'NPC#Beat the guard and walk into the exit.']
    return level(ents, scripts, strings, 20, 18)


def small_level():                             # 16x18 cells: the 128x150 view plus the wall border
    ents = entity(1, 1, 30, 40, 0, *FIGHTER) + \
        exit_and_region(2, 70, 100, 16, 18)
    return level(ents, bytes([0]), ['NPC#Find the exit.'], 16, 18)


# ---------------------------------------------------------------- sound, icon

def midi():
    """Format-0 MIDI, one track: tempo, note on C4, note off after 96 ticks, end of track."""
    track = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0x90, 60, 100, 0x60, 0x80, 60, 0,
                   0, 0xFF, 0x2F, 0])
    return b'MThd' + be('ihhh', 6, 0, 1, 96) + b'MTrk' + be('i', len(track)) + track


def sound_pack(n):                         # readUTF content type, readInt length, bytes
    return (utf('audio/midi') + blob(midi())) * n


def png():
    def chunk(kind, data):
        return be('I', len(data)) + kind + data + be('I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    pixels = b''.join(b'\0' + b'\x30\x50\xa0' * 16 for _ in range(16))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', 16, 16, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(pixels)) + chunk(b'IEND', b'')


# ---------------------------------------------------------------- files

def sprites_pack():
    # slot: sprite. Slots 6, 8, 11, 12, 13, 27, 28 are in the level's starting flag bits and
    # type 1 adds 23; 0 is the hero's (flag 4 gives the colour-set bytes that sprite types 0
    # and 17 need), 3/4/5 the soldier's, the NPCs' and the chest's, 6 the pickups'.
    slots = {0: box_sprite(0x3060F0, 12, 16, nanims=400, flags=4, hit=True), 3: box_sprite(0xD02020, 12, 16, hit=True),
             4: box_sprite(0x20A040, 12, 16), 5: box_sprite(0x806020, 12, 10),
             6: box_sprite(0xE0C020, 16, 10), 8: box_sprite(None, 0, 0), 11: box_sprite(None, 0, 0),
             12: box_sprite(0x20C0E0, 6, 6), 13: box_sprite(None, 0, 0),
             23: box_sprite(None, 0, 0), 27: box_sprite(None, 0, 0),
             28: box_sprite(None, 0, 0)}
    return b''.join(be('bi', k, len(v)) + v for k, v in sorted(slots.items())) + be('b', -1)


def main():
    files = {
        'fonts': be('i', 0) + font(0xFFFFFF) + be('i', 0) + font(0xFFE040) + b'\0' + be('i', 0) +
        ui_sprite() + b'\0' + be('i', 0) + single(0x8090A0, 64, 24, -32, -12),
        'splash': single(0x182838, 128, 160, 0, 0),
        'tiles': sprite([(0xFE, 0x305030, 11, 11), (0xFE, 0x707070, 11, 11)],
                        [([(0, 0, 0)], (0, 0, 11, 11), []), ([(1, 0, 0)], (0, 0, 11, 11), [])],
                        [(0, 0)], [(1, 0)]),
        'config': config(), 'sprites': sprites_pack(), 'l1': level1(),
        'sound': sound_pack(16), 'sound2': sound_pack(1), 'sound3': sound_pack(3),
        'icon.png': png(),
    }
    for n in range(2, 11):
        files['l%d' % n] = small_level()
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-9s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
