#!/usr/bin/env python3
"""Write placeholder images and palettes (placeholders, not the game's art).

Every PNG is indexed (colour type 3, depth 8) with a 4-entry PLTE and pixel indices 0..3,
drawn as nested bands: 0 = outer 1-px ring, 1 = next ring, 2 = next, 3 = fill. Sides listed in
`open` get no ring (caps, corners and halves that the code mirrors or continues with bands).
Shape images (arrows, tick, cross, pause) keep rings 0 and 1 and draw the shape in 3 on 2 or, for the 6162 strip, road pieces.
A packed id (pal<<16)|img is loaded as /r/<img>.png with PLTE replaced by /r/<pal>.bin.
Palettes /r/<pid>.bin: 4 RGB triples (12 bytes). Usage: mkimages.py [resources dir]
"""
import os, struct, sys, zlib

UI = '000000 FFFFFF 74ABCA 083959'
# id: (width, height, open sides among 'lrtb', shape, palette); the sizes are explained in the report
IMAGES = {
    5120: (6, 14, 'l', None, UI),          # race track cap (right end, mirrored for the left)
    5121: (30, 14, '', None, UI),          # race track label
    5149: (12, 16, 'r', None, UI),         # choice label, left half (mirrored, drawLabel)
    5150: (6, 18, 'l', None, UI),          # button right cap: buttonWidth x buttonHeight
    5151: (6, 6, 'rb', None, UI),          # frame top-left corner: cornerWidth x cornerHeight
    5152: (10, 10, '', 'pause', UI),       # right softkey icon (pause / done)
    5153: (6, 6, 'rb', None, UI),          # corner for frame styles 3-11 (only used recoloured)
    5154: (12, 12, '', None, UI),          # tab icon / badge (only used recoloured)
    5155: (12, 12, '', None, UI),          # extra icon
    5156: (16, 16, '', None, UI),          # decoration image
    5157: (5, 12, 'l', None, '010101 B5DAE3 3F93B7 84B8CD'),  # bar cap, drawButton style 12
    5158: (9, 9, '', 'up', UI),            # tab corner arrow (drawn rotated 90/270)
    5159: (11, 7, '', 'up', UI),           # scroll arrow, points up (drawn rotated 180 for down)
    5160: (12, 12, '', 'tick', UI),        # check / right icon
    5161: (12, 12, '', 'cross', UI),       # wrong icon
    5162: (5, 12, 'rb', None, UI),         # tab left cap (only used recoloured)
    5163: (5, 12, 'lb', None, UI),         # tab right cap (only used recoloured)
    6160: (10, 10, '', None, UI),          # route-game marker
    6161: (15, 15, '', None, UI),          # route-game cell
    6162: (40, 5, '', 'roads', UI),        # 8 road frames of 5x5 at x = 0, 5, .., 35
    7169: (88, 110, 'rb', None, UI),       # background quarter, mirrored about the screen centre
    7170: (16, 16, 'rb', None, UI),        # background corner piece, mirrored into 4 corners
    8193: (220, 40, '', None, UI),         # floor image under the battle page
    8201: (10, 16, '', 'left', UI),        # side arrow, points left (mirrored on the right)
    8202: (20, 40, 'r', None, UI),         # slot image, left half (mirrored)
    # campaign screens (Splash): map -91, tabs -90, history -83/-84/-48, customization -31
    9700: (11, 12, '', None, '000000 FFFFFF F0C040 A06000'),  # map mark: chosen / to play
    9701: (11, 12, '', 'tick', UI),        # map mark: done
    9702: (9, 9, '', 'tick', '000000 FFFFFF 81C784 2E7D32'),  # map mark drawn for result 2 of a chosen date
    9703: (9, 9, '', 'cross', '000000 FFFFFF CD7574 780002'), # map mark (other)
    9704: (164, 24, '', None, '000000 FFF4D5 D49B44 FFF4D5'), # map scroll strip, clipped
    9705: (64, 44, '', None, UI),          # stage icon (recoloured per stage with palettes 5126-5131)
    9706: (12, 14, '', 'left', UI),        # tab marker, left of the tab frame
    9707: (30, 10, '', None, '000000 FFFFFF FFD54F FF8F00'),  # star strip: 3 frames of 10 (rating 0-2)
    9708: (8, 8, '', 'tick', UI),          # star icon of the confirm slot
    9709: (33, 39, '', None, UI),          # portrait background (loaded with the history)
    9710: (6, 6, 'rb', None, '010101 FBFFFF 68180A 68180A'),  # portrait frame corner (style 17)
    9711: (7, 9, '', 'left', UI),          # history cursor (blinks with palette 5132)
    9712: (4, 4, 'rb', None, UI),          # box and row frame corner (styles 14-16, 18-21)
    9713: (8, 8, '', None, '000000 FFFFFF F0C040 A06000'),    # notes icon
    9714: (4, 4, 'rb', None, UI),          # swatch frame corner (style 22)
    9715: (30, 8, 'r', None, UI),          # customization stand, left half (mirrored)
}
ROOT = {'0.png': (100, 40, '', None, UI),                        # first logo
        '1.png': (100, 40, '', None, '000000 FFFFFF CD7574 780002'),  # second logo
        '2.png': (176, 120, '', None, '000000 FFFFFF FFF4D5 BB4F00')}  # title picture
PALETTES = {
    5122: '000000 FFFFFF CD7574 780002', 5123: '000000 636365 525453 0F0F0D',
    5124: '000000 FFFFFF CD7574 780002', 5125: '000000 636365 525453 0F0F0D',
    5126: '000000 BB4F00 D49B44 FFF4D5', 5127: '000000 DECC00 E2E57F FAF8D8',
    5128: '000000 74271B CF7A6A EDCACA', 5129: '000000 2E7D32 66BB6A C8E6C9',  # 5129: no evidence
    5130: '000000 6A1B9A AB47BC E1BEE7',                                    # 5130: no evidence
    5131: '010101 ECC0A7 D26E1A DFA26D', 5132: '000000 FFFFFF FFD54F FF8F00',  # 5132: blink, guess
    5133: '154463 AFC5D3 FFFFFF FFFFFF', 5134: '154463 91B4C7 DDEFFB DDEFFB',
    5135: '154463 84AEC4 BFE0F3 BFE0F3', 5136: '154463 78A7C1 A4D3EE A4D3EE',
    5137: '154463 5182A0 9EC4D9 9EC4D9', 5138: '000000 293E00 8FA373 E2E8DB',
    5147: '000000 FFFFFF F0C040 A06000',                                    # 5147: guess
    5148: '000000 780001 CB7775 FFFFFF',
    6155: '202020 FFFFFF FFE082 FFB300', 6156: '000000 FFFFFF 81C784 2E7D32',  # guesses
}

def rgb(s):
    return bytes.fromhex(s.replace(' ', ''))

def bands(w, h, open_):
    d = lambda x, y: min([v for s, v in (('l', x), ('r', w - 1 - x), ('t', y), ('b', h - 1 - y))
                          if s not in open_] or [3])
    return [[min(d(x, y), 3) for x in range(w)] for y in range(h)]

def shape(px, w, h, kind):
    if kind == 'roads':   # frame k at x=5k: which arms (u,d,l,r) it connects, LevelScreen drawTile
        arms = ['lr', 'ud', 'dr', 'dl', 'ur', 'ul', 'dlr', 'ulr']
        for k, a in enumerate(arms):
            for y in range(5):
                for x in range(5):
                    px[y][5 * k + x] = 0 if (x in (0, 4) and y in (0, 4)) else 1
            px[2][5 * k + 2] = 3
            for x, y, s in ((2, 0, 'u'), (2, 1, 'u'), (2, 3, 'd'), (2, 4, 'd'),
                            (0, 2, 'l'), (1, 2, 'l'), (3, 2, 'r'), (4, 2, 'r')):
                if s in a:
                    px[y][5 * k + x] = 3 if (x in (1, 3) or y in (1, 3)) else 2
        return
    segs = {'tick': [(0, .55, .35, .9), (.35, .9, 1, .1)], 'cross': [(0, 0, 1, 1), (0, 1, 1, 0)]}
    for y in range(2, h - 2):      # inside the rings 0 and 1: background 2, shape 3
        for x in range(2, w - 2):
            u, v = (x - 2) / max(w - 5, 1), (y - 2) / max(h - 5, 1)
            if kind in segs:
                on = min(seg(u, v, *s) for s in segs[kind]) < 0.15
            else:
                on = {'up': abs(u - 0.5) <= v * 0.5 + 0.05, 'left': abs(v - 0.5) <= u * 0.5 + 0.05,
                      'pause': 0.1 < u < 0.4 or 0.6 < u < 0.9}[kind]
            px[y][x] = 3 if on else 2

def seg(u, v, x0, y0, x1, y1):  # distance from (u, v) to a segment
    dx, dy = x1 - x0, y1 - y0
    t = max(0, min(1, ((u - x0) * dx + (v - y0) * dy) / (dx * dx + dy * dy)))
    return ((u - x0 - t * dx) ** 2 + (v - y0 - t * dy) ** 2) ** 0.5

def png(w, h, px, pal):
    chunk = lambda t, b: struct.pack('>I', len(b)) + t + b + struct.pack('>I', zlib.crc32(t + b))
    raw = b''.join(b'\0' + bytes(row) for row in px)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) +
            chunk(b'PLTE', rgb(pal)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def main():
    res = sys.argv[1] if len(sys.argv) > 1 else 'src/main/resources'
    os.makedirs(os.path.join(res, 'r'), exist_ok=True)
    files = [('r/%d.png' % i, s) for i, s in IMAGES.items()] + list(ROOT.items())
    for name, (w, h, open_, kind, pal) in files:
        px = bands(w, h, open_)
        if kind:
            shape(px, w, h, kind)
        open(os.path.join(res, name), 'wb').write(png(w, h, px, pal))
    for pid, pal in PALETTES.items():
        open(os.path.join(res, 'r/%d.bin' % pid), 'wb').write(rgb(pal))
    print('%d images, %d palettes in %s' % (len(files), len(PALETTES), res))

main()
