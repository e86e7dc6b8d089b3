#!/usr/bin/env python3
"""Writes the game's placeholder resources (strings, plain images, sprites, tune, tracks) to src/main/resources."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
GREY, DARK, LIGHT = 0x808080, 0x404040, 0x5070A0


def u8(v):
    return struct.pack('>B', v & 0xff)


def u16(v):
    return struct.pack('>H', v & 0xffff)


def s32(v):
    return struct.pack('>i', v)


def utf(s):
    b = s.encode('ascii')
    return u16(len(b)) + b


def strings(items):
    return u16(len(items)) + b''.join(utf(s) for s in items)


def png(w, h, bands=(), rows=None):
    """RGB PNG whose rows are the same colour bands [(width, rgb)], left to right; or RGBA PNG of the given rows."""
    raw = b''.join(b'\0' + r for r in rows) if rows else (
        b'\0' + b''.join(bytes([c >> 16 & 255, c >> 8 & 255, c & 255]) * bw for bw, c in bands)) * h
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6 if rows else 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


FONT = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
        '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111',
        '000010000010000']  # 3x5 glyphs 0-9 and ':'


def digits(cw, ch, scale):
    """The 11 glyphs, white on transparent, centred in cells of cw x ch pixels."""
    def on(g, x, y):
        gx, gy = (x - (cw - 3 * scale) // 2) // scale, (y - (ch - 5 * scale) // 2) // scale
        return 0 <= gx < 3 and 0 <= gy < 5 and g[gy * 3 + gx] == '1'
    return png(11 * cw, ch, rows=[b''.join(b'\xff' * 4 if on(g, x, y) else b'\0' * 4 for g in FONT for x in range(cw))
                                  for y in range(ch)])


def entry(w=0, h=0, colour=GREY, bands=None):
    """Image entry: flag 1, length, PNG (w may be a PNG already); w=0 gives length 0 (null slot)."""
    data = w if isinstance(w, bytes) else png(w, h, bands or [(w, colour)]) if w else b''
    return u8(1) + s32(len(data)) + data


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


os.makedirs(OUT, exist_ok=True)

# ---- /lang: one language, then key/value pairs up to the end of the file
write('lang', strings(['en']) + utf('portalURL') + utf('http://localhost/games')
      + utf('demoMsg__en') + utf('Thanks for playing the demo.') + utf('demoURL__en') + utf('http://localhost/buy')
      + utf('mrcURL') + utf('http://localhost:8123/licence?game=racer'))

# ---- /l18n__en: sprite cache (0), extra messages (0), messages, textTable, labelTable, optionTexts, tutorialTexts, aboutTexts
TRACKS = ['Harbour Run', 'Desert Mile', 'Forest Road', 'City Lights', 'Mountain Pass', 'Coast Road']
STAGE_TRACK = [1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 1, 1, 3, 3, 5, 5, 6]
messages = ['English', 'Start', 'Back', 'Yes', 'No', 'OK', 'Cancel', 'Next', 'Select', 'Version', 'Loading...',
            'Options', 'Help', 'About', 'More games', 'Extras', 'Exit', 'Paused', 'Restart race', 'Resume',
            'Quit race', 'Enable sound?', 'Sound', 'Music', 'Vibration', 'On', 'Off', 'Yes', 'No', '', '', '', '',
            'Language', 'Exit', 'Quit the race?', 'Exit the game?', 'Visit our site for more games?',
            'Open the extras page?', 'Press OK to open the link.', 'Please hold the phone sideways.', 'Demo',
            'This is the demo.|The full game has it all.', 'Not available in the demo.', 'Buy now?', 'Buy',
            'This is the demo version.', 'Easy', 'Normal', 'Hard', 'Level', 'Press OK to continue', 'Units', 'km/h',
            'mph', 'Difficulty', 'Settings', 'Menu']
text_table = (['Championship', 'Single race', 'Time trial', 'How to play', 'Controls', 'Championship rules',
               'Upgrades', 'Championship', 'Choose your driver', 'Alex Storm', 'Ben Carter', 'Chloe Vance',
               'Dan Rivers', 'Eva Stone', 'Finn Blake', 'Gina Moreno', 'Hugo Lane',
               'Three cups of six events.|Qualify against the clock,|then race seven rivals.', 'Championship',
               'Bronze Cup', 'Silver Cup', 'Gold Cup', 'Final'] + TRACKS + ['Track']
              + [('Qualifier on %s.|Time limit:' if s % 2 == 0 else 'Race on %s.|Score points for your place.')
                 % TRACKS[t - 1] for s, t in enumerate(STAGE_TRACK)]
              + ['Cup', 'Stage', 'Garage', 'Engine', 'Steering', 'Grip', 'Coins', 'Next race', 'Position', 'Points',
                 'Standings', 'Continue', 'Reset game', 'Reset all progress?', 'Your time', 'Time limit', 'Record',
                 'Qualified!', 'Well done!', 'Too slow, try again.', 'Cup lost. Try again.', 'Bronze Cup won!',
                 'Silver Cup won!', 'Gold Cup won!', 'Final result', 'Start a new championship?',
                 'Championship complete', 'Practice', 'Play the practice first?', 'Pos', 'Points', 'Time',
                 'New car unlocked', 'Bonus coins', 'New cup', 'Beat the record!'])
label_table = ['Awards', 'Explorer', 'Find one extra.', 'Collector', 'Find three extras.', 'Completist',
               'Find all six extras.', 'Stunt rookie', 'Pull off a third of the bonus moves.', 'Stunt pro',
               'Pull off half of the bonus moves.', 'Stunt master', 'Pull off every bonus move.', 'Tuner',
               'Fully upgrade one car.', 'Master mechanic', 'Fully upgrade every car.', 'Purist',
               'Finish the championship on stock parts.', 'Underdog', 'Win a cup without upgrades.', 'Finisher',
               'Finish the championship.', 'Podium', 'Finish the championship third or lower.', 'Runner-up',
               'Finish the championship second.', 'Champion', 'Win the championship.']
option_texts = ['How to play', 'Race seven rivals to the line.', 'Qualifiers are timed runs:|beat the limit.',
                'Win coins in the cups|and spend them in the garage.', 'Controls', 'Left and right: steer.',
                'Up: nitro. Down: brake.', 'Right soft key: pause.', 'Championship', 'Three cups, six events each.',
                'Points per place:|10 8 6 5 4 3 2 1.', 'Finish a cup in the top three|to move on.',
                'Upgrades', 'Engine: faster start.', 'Steering: quicker turns.', 'Grip: longer nitro.',
                'Nitro gauge.', 'Nitro left.', 'Behind the split time.', 'Ahead of the split time.',
                'Your position.', 'Your speed.']
texts_a = ['Press OK to continue.', 'Get ready!', 'Go!', 'Hold UP for nitro.', 'Steer with LEFT and RIGHT.',
           'Press DOWN to brake.', 'Tap twice for a hard turn.', 'Stay on the road.', 'Checkpoint!',
           'Overtake the car ahead.', 'Watch the split times.', 'Keep your nitro for the straights.',
           'Mind the kerbs.', 'Nearly there!', 'Last stretch!', 'Finish!', 'Practice complete!']
texts_b = ['Racer|Placeholder art and sound.'] + ['Tip %d: keep your foot down.' % i for i in range(1, 17)]
write('l18n__en', u16(0) + s32(0) + u16(0) + strings([]) + u16(0) + strings(messages) + strings(text_table)
      + strings(label_table) + strings(option_texts) + strings(texts_a) + strings(texts_b))

# ---- images: /l slots 0..19 (16 left null: /i0 or /i1 fills it), then /i0../i18
BADGE = png(48, 32, rows=[b''.join(b'\xf0\xe0\x40\xff' if x > 15 and (x > 45 or x < 18 or y < 2 or y > 29)
                                     else b'\0' * 4 for x in range(48)) for y in range(32)])  # rank frame, clear inside
PIPS = [(48, 0x40C040), (48, LIGHT), (48, DARK), (16, 0xF0E040)]  # upgrade pips: filled, stat icons, empty, coin
THUMBS = [(40, c) for c in (0x3060C0, 0xC0A040, 0x30A040, 0x8040A0, 0xA0A0A0, 0x40A0C0)]  # one colour a track
SLOTS = [(176, 208, DARK), (16, 16, GREY), (16, 16, GREY), (16, 40, DARK), (28, 14, LIGHT), (64, 16, GREY),
         (16, 16, LIGHT), (16, 16, LIGHT), (40, 30, LIGHT), (40, 30, GREY), (40, 40, GREY), (32, 8, LIGHT),
         (160, 16, LIGHT, PIPS), (240, 40, GREY, THUMBS), (digits(10, 12, 2),), (BADGE,), (0, 0, GREY), (68, 31, GREY),
         (68, 31, 0x40A040), (160, 16, LIGHT)]
FILES = [(24, 12, LIGHT), (24, 12, LIGHT), (176, 208, DARK), (32, 8, LIGHT), (160, 16, LIGHT, PIPS), (16, 16, LIGHT),
         (28, 14, LIGHT), (240, 40, GREY, THUMBS), (80, 16, 0xC04040), (digits(10, 16, 3),), (4, 4, 0x40A040),
         (4, 4, 0xC04040), (8, 8, LIGHT), (16, 40, DARK), (40, 30, LIGHT), (40, 30, GREY), (176, 100, GREY),
         (176, 100, GREY), (176, 100, GREY)]
for i, size in enumerate(FILES):
    write('i%d' % i, entry(*size))
for name in ('br0', 'splash', 'splash1'):  # loading screens: plain PNGs
    write(name, png(160, 80, [(160, 0x304060)]))

# Tune: a valid type 0 SMF, four notes at 120 bpm, 96 ticks per quarter note.
track = b'\0\xff\x51\x03\x07\xa1\x20\0\xc0\x00' + b''.join(
    bytes([0, 0x90, n, 100, 96, 0x80, n, 0]) for n in (60, 64, 67, 72)) + b'\0\xff\x2f\0'
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
music = u16(1) + u8(1) + u16(len(midi)) + midi + u16(7) + bytes([1, 2, 3, 4, 5, 6, 0]) + u16(0)


def shorts(vals):
    return u16(len(vals)) + b''.join(u16(v) for v in vals)


def bytes_(vals):
    return u16(len(vals)) + b''.join(u8(v) for v in vals)


SYMBOLS = 7  # Display symbol table: all heights 0, so every segment is level
tables = (u16(0) + shorts([250] * 10) + shorts([285] * 10) + bytes_(STAGE_TRACK)
          + (bytes_([1, 1, 1]) + bytes_([5, 5, 5])) * 4 + u8(3) + bytes_([3, 2, 1]) + bytes_([20, 10, -128])
          + bytes_([10, 8, 6, 5, 4, 3, 2, 1]) + bytes_([1] * 6) + shorts([1000] * 6) + bytes_([1, 2, 3, 4, 5, 6])
          + u16(0) + u16(0) + u16(SYMBOLS) + (u8(0) * 3 + u16(0)) * SYMBOLS)
write('l', u8(len(SLOTS)) + b''.join(entry(*s) for s in SLOTS) + music + tables)

# ---- /spr and its sheet /s0: coloured blocks; cars show a nose toward their heading
SHEET = [(24, 0xC03030), (24, 0x3050C0), (24, 0x30A030), (24, 0xE08020), (24, 0x303030), (8, 0xF0E040),
         (8, 0xD0D0D0), (8, 0x101010), (16, 0xFFFFFF)]
SHAPES = [(0, 0, 24, 14), (24, 0, 24, 14), (48, 0, 24, 14), (72, 0, 24, 14), (96, 0, 24, 14), (120, 0, 6, 6),
          (128, 0, 6, 6), (136, 0, 4, 4), (144, 0, 16, 16)]
SIN = [0, 327, 632, 894, 1095, 1221, 1264, 1221, 1095, 894, 632, 327, 0]  # TrigTables.sinTable at 2*sector
COS = [-632, -611, -547, -447, -316, -164, 0, 164, 316, 447, 547, 611, 632]  # cosTable at 2*sector
write('s0', entry(160, 16, bands=SHEET))


def frame(parts, kind=0, bounds=(-8, -8, 8, 8)):
    """parts: [(dx, dy, shape)]; header type and bounds, then 4 bytes per part."""
    return (u16(len(parts)) + u8(kind) + b''.join(u8(b) for b in bounds)
            + b''.join(u8(x) + u8(y) + u16(s) for x, y, s in parts))


def script(frame_no=0, steps=1, wait=1, loops=0, end=0):
    return u16(steps) + u8(4) + u8(loops) + u8(end) + (u16(wait) + u16(frame_no)) * steps


def sprite(frames, scripts):
    return u16(0) + u16(0) + b'\0' * 8 + u16(len(frames)) + b''.join(frames) + u16(len(scripts)) + b''.join(scripts)


CARS = {5: 0, 13: 1, 0: 2, 12: 3}  # car kind -> body shape (TradeScreen.rowIndexes 5,13,0,12)
block = sprite([frame([(-8, -8, 8)])], [script()])
kinds = [block] * 34
for kind, body in CARS.items():
    kinds[kind] = sprite([frame([(-12, -7, body), (round(SIN[s] * 14 / 1264) - 3, round(COS[s] * 10 / 632) - 3, 5)],
                                2, (-12, -7, 12, 7)) for s in range(13)], [script(s) for s in range(13)])
kinds[31] = sprite([frame([(-10, -4, 4)], 2, (-10, -4, 14, 10))], [script()] * 13)
kinds[4] = sprite([frame([]), frame([(-3, -3, 6)], 0, (-3, -3, 3, 3))],
                  [script()] + [script(1, 3, 2, 1, 2)] * 5)
kinds[17] = sprite([frame([(-2, -2, 7)], 0, (-2, -2, 2, 2))], [script()] * 8)
kinds[18] = sprite([frame([(-2, -2, 7)], 0, (-2, -2, 2, 2))], [script()])
kinds[19] = sprite([frame([(-3, -3, 6)], 0, (-3, -3, 3, 3))], [script(0, 3, 2, 1, 2)])
kinds[32] = sprite([frame([(-3, 12, 5)], 0, (-3, 12, 3, 18))], [script()])
kinds[33] = sprite([frame([(0, 0, 8)], 0, (0, 0, 16, 16))], [script()] * 2)
write('spr', u16(1) + u16(len(SHAPES)) + u16(1) + u16(len(SHAPES)) + u8(0)
      + b''.join(bytes(s) for s in SHAPES) + u16(len(kinds)) + b''.join(kinds))

# ---- track layers /a0../a6: road along +x, 16 px cells, 24 rows; rows 8..15 road, rows 7 and 16 kerb, 6 and 17
# grass (both push the car back), the rest a wall the car crashes into; tileset /t0 holds the tiles in this order
ROAD, KERB, GRASS, WALL, CHECKER = range(5)
TILE_FLAGS = [0, 1, 1, 0x200000, 0]
write('t0', png(80, 16, [(16, GREY), (16, 0xC03030), (16, 0x206020), (16, 0x503020), (16, 0xF0F0F0)]))
H, ROAD_Y = 24, 192  # slot y in layer pixels (world y 176: layer row r covers world y (r-1)*16)
RACE_START = (1, [8, 0, 0, 0, 9, 0, 0, 25, 0, 5, 0, 1, 0, 6, 0])
TIMED_START = (-1, [8, 0, 0, 0, 25, 0, 5, 0, 1, 0, 6, 0])
PRACTICE_START = (-2, TIMED_START[1])
GATE = (-1, [26, 0, 0x3F, 6, 0])
TIMED_FINISH = (-1, [26, 0, 0x3F, 27, 0])
RACE_FINISH = (1, [99, 0])
PRACTICE_END = (-2, [30, 0, 0, 6])


def layer(width, first_k, triggers=(), line=None, last=False):
    """triggers: [(first col, cols, (passLimit, data))], each the full height; line: column of a checker line."""
    cells = bytearray()
    for r in range(H):
        for c in range(width):
            if r in (7, 16):
                t = KERB if (c // 2) % 2 == 0 else ROAD
            elif 8 <= r <= 15:
                t = CHECKER if line is not None and line <= c <= line + 1 and (r + c) % 2 == 1 else ROAD
            else:
                t = GRASS if r in (6, 17) else WALL
            cells.append(t)
    xs = [48 + 96 * k for k in range(first_k, width * 16 // 96)]
    links = [i + 1 for i in range(len(xs))]
    if last:
        links[-1] = len(xs) - 1
    scripts = []
    for _, _, s in triggers:
        if s not in scripts:
            scripts.append(s)
    return (u8(16) + u16(width) + u16(H) + utf('/t0') + u16(len(TILE_FLAGS)) + b''.join(s32(f) for f in TILE_FLAGS)
            + bytes(cells)
            + u16(len(xs)) + b''.join(u16(x) + u16(ROAD_Y) + u8(1) for x in xs) + b''.join(u16(l) for l in links)
            + u16(0) + u16(len(triggers))
            + b''.join(u16(c) + u16(0) + u16(w) + u16(H if w else 0) + u16(scripts.index(s)) for c, w, s in triggers)
            + u16(len(scripts)) + b''.join(u16(lim) + u16(len(d)) + b''.join(u16(v) for v in d) for lim, d in scripts))


S, M, G1, G2, F, P0, PF = range(SYMBOLS)
WIDTHS = {S: 96, M: 120, G1: 120, G2: 120, F: 96, P0: 96, PF: 96}
LINE = 58  # gate and finish line column, clear of the slot columns 3+6k
# Where two modes share cells the earlier trigger is narrower: a trigger of the other mode is only hidden once
# found, so the later one must still lie under the car on the next tick (up to 37 px on). In timed runs
# Display.clearLastLayer hides triggers 0..4 of the last layer, so F has its race triggers there.
write('a%d' % S, layer(WIDTHS[S], 2, [(12, 5, TIMED_START), (12, 50, RACE_START)], line=60))
write('a%d' % M, layer(WIDTHS[M], 0))
write('a%d' % G1, layer(WIDTHS[G1], 0, [(LINE, 4, GATE)], line=LINE))
write('a%d' % G2, layer(WIDTHS[G2], 0, [(LINE, 4, GATE)], line=LINE))
write('a%d' % F, layer(WIDTHS[F], 0, [(LINE, 4, RACE_FINISH)] + [(0, 0, RACE_FINISH)] * 4
                       + [(LINE, 10, TIMED_FINISH)], line=LINE, last=True))
write('a%d' % P0, layer(WIDTHS[P0], 2, [(12, 50, PRACTICE_START)], line=60))
write('a%d' % PF, layer(WIDTHS[PF], 0, [(LINE, 4, PRACTICE_END)], line=LINE, last=True))

# ---- tracks /l0 (practice) .. /l6: sequence, three split times (ticks at ~32 px a tick), sound id = track
SEQUENCES = [[P0, M, PF]] + [[S] + [M] * p + [G1] + [M] * q + [G2] + [M] * r + [F]
                             for p, q, r in [(1, 1, 1), (1, 1, 2), (2, 1, 1), (2, 2, 1), (2, 2, 2), (2, 2, 3)]]
for n, seq in enumerate(SEQUENCES):
    starts = [sum(WIDTHS[s] for s in seq[:i]) * 16 for i in range(len(seq))]
    marks = [starts[seq.index(G1)] + LINE * 16, starts[seq.index(G2)] + LINE * 16] if n else [1600, 3200]
    marks.append(starts[-1] + LINE * 16)
    write('l%d' % n, u16(0) + u8(0) + u16(len(seq)) + b''.join(u16(s) for s in seq) + u16(0) + u16(0)
          + shorts([(x - 240) // 32 + 30 for x in marks]) + u8(n) + u16(0))
