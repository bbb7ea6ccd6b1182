#!/usr/bin/env python3
"""Compile data/sprites.txt into sprite descriptions, part images and palettes (placeholder art).

Writes, under the resources directory (default src/main/resources/r):
  <sprite id>.bin   the sprite description read by Sprite.java (layout in Sprite.java's header)
  <image id>.png    indexed PNG (8-bit, index 0 transparent through tRNS), one per "part" line,
                    its modules packed in shelves at most 256 px wide
  <palette id>.bin  RGB triples
The shapes named in sprites.txt are the functions in SHAPES below; each draws palette indices
(1 outline, 2 fill, 3 light, more for multi-colour palettes) on a canvas the size of the
sprite's bounds. Each module is cropped to its pixels. Usage: mksprites.py [data file] [out dir]
"""
import os, struct, sys, zlib

# ---------------------------------------------------------------- raster


class Canvas:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.px = [[0] * w for _ in range(h)]

    def put(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c

    def paint(self, inside, fill=2, outline=1):
        """Fills the pixels whose centre satisfies inside(x, y); edge pixels get outline."""
        mask = [[inside(x + 0.5, y + 0.5) for x in range(self.w)] for y in range(self.h)]
        m = lambda x, y: 0 <= x < self.w and 0 <= y < self.h and mask[y][x]
        for y in range(self.h):
            for x in range(self.w):
                if mask[y][x]:
                    edge = not (m(x - 1, y) and m(x + 1, y) and m(x, y - 1) and m(x, y + 1))
                    self.px[y][x] = outline if edge and outline is not None else fill

    def clear(self, inside):
        for y in range(self.h):
            for x in range(self.w):
                if inside(x + 0.5, y + 0.5):
                    self.px[y][x] = 0

    def line(self, x0, y0, x1, y1, c=1):
        n = max(abs(x1 - x0), abs(y1 - y0), 1)
        for i in range(n + 1):
            self.put(round(x0 + (x1 - x0) * i / n), round(y0 + (y1 - y0) * i / n), c)


def oval(cx, cy, rx, ry):
    return lambda x, y: ((x - cx) / rx) ** 2 + ((y - cy) / ry) ** 2 <= 1


def box(x0, y0, x1, y1):
    return lambda x, y: x0 <= x < x1 and y0 <= y < y1


def any_of(*fs):
    return lambda x, y: any(f(x, y) for f in fs)


def minus(f, g):
    return lambda x, y: f(x, y) and not g(x, y)


def trapezoid(y0, y1, cx, half0, half1):
    return lambda x, y: y0 <= y < y1 and abs(x - cx) <= half0 + (half1 - half0) * (y - y0) / (y1 - y0)


# ---------------------------------------------------------------- full-body parts
# Canvas = sprite bounds (W x H); the face is centred at x = W/2, y = 26 * H/164.

def geo(cv):
    s = cv.h / 164.0
    return cv.w / 2.0, 26 * s, s


def body(cv):
    cx, hy, s = geo(cv)
    shoulder = 44 * s
    cv.paint(any_of(box(cx - 4, hy + 10, cx + 4, shoulder + 4),                          # neck
                    box(cx - 23, shoulder + 2, cx - 16, 104 * s),                         # arms
                    box(cx + 16, shoulder + 2, cx + 23, 104 * s),
                    oval(cx - 19.5, 106 * s, 4.5, 5), oval(cx + 19.5, 106 * s, 4.5, 5),   # hands
                    box(cx - 16, shoulder, cx + 16, 100 * s),                             # torso
                    box(cx - 12, 98 * s, cx - 2, cv.h - 5), box(cx + 2, 98 * s, cx + 12, cv.h - 5),
                    oval(cx - 8, cv.h - 4, 7, 4), oval(cx + 8, cv.h - 4, 7, 4)))          # feet


def head(cv, v):
    cx, hy, s = geo(cv)
    rx, ry = 13 + v % 4, 17 + 2 * (v // 4)
    shape = oval(cx, hy, rx, ry)
    if v % 2:
        shape = any_of(shape, box(cx - rx + 2, hy, cx + rx - 2, hy + ry - 3))         # square jaw
    if v in (2, 5):
        shape = any_of(shape, oval(cx - rx, hy + 2, 3, 4), oval(cx + rx, hy + 2, 3, 4))  # ears
    cv.paint(shape)
    cv.put(int(cx), int(hy + 6), 1)                                                     # nose
    for d in (-9, 8):
        cv.put(int(cx + d), int(hy + 8), 3)                                             # cheeks
        cv.put(int(cx + d + 1), int(hy + 8), 3)


def clothes(cv, v):
    cx, hy, s = geo(cv)
    top = 44 * s
    hem = [100, 140, 104, 96, cv.h / s - 8, 126, 118, 132][v] * s
    torso = trapezoid(top, hem, cx, 16, 16 + (hem - top) * (0.25 if v in (1, 5, 7) else 0.02))
    sleeve = [60, 0, 102, 0, 70, 56, 0, 100][v] * s
    shape = torso
    if sleeve:
        shape = any_of(shape, box(cx - 24, top + 1, cx - 15, sleeve), box(cx + 15, top + 1, cx + 24, sleeve))
    if v == 3:
        shape = minus(shape, box(cx - 16, top, cx - 10, top + 8))
        shape = minus(shape, box(cx + 10, top, cx + 16, top + 8))
    if v == 4:                                                                          # trousers: split legs
        shape = minus(shape, box(cx - 2, 104 * s, cx + 2, cv.h))
    if v == 6:                                                                          # overalls straps
        shape = minus(shape, any_of(box(cx - 13, top, cx - 8, top + 14), box(cx + 8, top, cx + 13, top + 14)))
    cv.paint(shape)
    cv.paint(oval(cx, top + 1, 6, 4), fill=0, outline=1)                                # collar
    for y in range(int(top + 12), int(hem) - 2, 10 if v % 2 else 14):                   # stripes / buttons
        if v in (0, 2, 7):
            cv.put(int(cx), y, 3)
            cv.put(int(cx), y + 1, 3)
        else:
            for x in range(int(cx - 10), int(cx + 11)):
                if cv.px[y][x] == 2:
                    cv.px[y][x] = 3


def hair(cv, v):
    """Hair behind the face: drawn after the head, so the face area stays clear."""
    cx, hy, s = geo(cv)
    rx, ry = 19, 21
    length = [hy + 8, hy + 20, 70 * s, 92 * s, hy + 14, hy + 24, 80 * s, hy + 4, 100 * s][v]
    shape = any_of(oval(cx, hy - 1, rx, ry), box(cx - rx, hy, cx + rx, min(length, hy + 16)),
                   minus(box(cx - rx, hy, cx + rx, length), box(cx - 11, hy, cx + 11, length)))
    if v == 4:                                                                          # ponytail
        shape = any_of(shape, oval(cx + 20, hy + 22, 6, 20))
    if v == 5:                                                                          # twin tails
        shape = any_of(shape, oval(cx - 22, hy + 30, 5, 18), oval(cx + 22, hy + 30, 5, 18))
    if v == 7:                                                                          # spikes
        for k in range(-3, 4):
            shape = any_of(shape, oval(cx + 6 * k, hy - 18, 2.5, 9))
    if v == 8:                                                                          # alternate: bun on top
        shape = any_of(shape, oval(cx, hy - 24, 9, 7))
    cv.paint(shape)
    cv.clear(oval(cx, hy + 1, 12.5, 16.5))
    for y in range(int(hy), int(length) - 2, 6):                                        # strands
        cv.put(int(cx - 17), y, 3)
        cv.put(int(cx + 16), y + 3, 3)


def fringe(cv, v):
    cx, hy, s = geo(cv)
    cut = hy - [6, 2, 9, 4, 0, 7, 3, 10, 5][v]
    shape = box(0, 0, cv.w, cut)
    if v in (1, 4, 6):                                                                  # jagged bangs
        shape = any_of(shape, lambda x, y: y < cut + 4 - abs((x - cx) % 6 - 3) * 1.3)
    if v == 2:                                                                          # side part
        shape = lambda x, y: y < cut + (x - cx) * 0.4
    cv.paint(lambda x, y: oval(cx, hy - 1, 16, 19)(x, y) and shape(x, y))
    if v == 8:                                                                          # alternate: hair band
        cv.paint(lambda x, y: oval(cx, hy - 1, 17, 20)(x, y) and abs(y - (hy - 12)) < 1.6, fill=3)


def eyes(cv, style, expr):
    cx, hy, s = geo(cv)
    gap, w, h = 6 + style % 3, 2.5 + (style % 4) * 0.5, 2.5 + (style // 4)
    ey = hy + 1
    for side in (-1, 1):
        ex = cx + side * gap
        if expr == 0:                                                                   # open
            cv.paint(oval(ex, ey, w, h))
            cv.put(int(ex), int(ey - 1), 3)
        elif expr == 1:                                                                 # closed
            cv.line(int(ex - w), int(ey), int(ex + w), int(ey))
        elif expr == 2:                                                                 # wide
            cv.paint(oval(ex, ey, w + 1, h + 1.5))
            cv.put(int(ex), int(ey - 1), 3)
        elif expr == 3:                                                                 # happy arcs
            cv.line(int(ex - w), int(ey + 1), int(ex), int(ey - 1))
            cv.line(int(ex), int(ey - 1), int(ex + w), int(ey + 1))
        else:                                                                           # sad
            cv.paint(oval(ex, ey + 1, w, h - 1))
            cv.line(int(ex - w), int(ey - 2 - side * 1), int(ex + w), int(ey - 2 + side * 1))


def mouth(cv, style, expr):
    cx, hy, s = geo(cv)
    w, my = 3 + style % 4, hy + 11 + style // 4
    if expr == 0:                                                                       # neutral
        cv.line(int(cx - w), int(my), int(cx + w), int(my))
    elif expr == 1:                                                                     # smile
        cv.line(int(cx - w), int(my - 1), int(cx), int(my + 1))
        cv.line(int(cx), int(my + 1), int(cx + w), int(my - 1))
    elif expr == 2:                                                                     # open
        cv.paint(oval(cx, my + 1, w * 0.7, 3))
    elif expr == 3:                                                                     # frown
        cv.line(int(cx - w), int(my + 1), int(cx), int(my - 1))
        cv.line(int(cx), int(my - 1), int(cx + w), int(my + 1))
    elif expr == 4:                                                                     # small "o"
        cv.paint(oval(cx, my, 1.8, 2))
    else:                                                                               # laugh
        cv.paint(lambda x, y: oval(cx, my - 1, w + 1, 5)(x, y) and y >= my - 1, fill=3)


def flower(cv):
    cx, hy, s = geo(cv)
    fx, fy = cx + 12, hy - 14
    for dx, dy in ((-3, 0), (3, 0), (0, -3), (0, 3)):
        cv.paint(oval(fx + dx, fy + dy, 2.6, 2.6), fill=3)
    cv.paint(oval(fx, fy, 1.6, 1.6), fill=2)


def badge(cv):
    cx, hy, s = geo(cv)
    bx, by = cx - 8, 58 * s
    cv.paint(lambda x, y: abs(x - bx) + abs(y - by) <= 5, fill=2)
    cv.paint(oval(bx, by, 1.5, 1.5), fill=3, outline=None)


# ---------------------------------------------------------------- portraits (40 x 40, centre 20, 20)

def face(cv):
    cv.paint(any_of(oval(20, 22, 13, 15), oval(7, 23, 2.5, 4), oval(33, 23, 2.5, 4)))
    for x in (14, 26):
        cv.paint(oval(x, 22, 2, 2.5), fill=1)
    cv.line(17, 30, 20, 31)
    cv.line(20, 31, 23, 30)
    cv.put(13, 27, 3)
    cv.put(27, 27, 3)


def phair(cv, v, ribbon):
    length = [26, 32, 38, 40, 28, 34, 38, 22, 40][v]
    shape = any_of(oval(20, 20, 16, 16), box(4, 20, 36, length))
    if v == 4:
        shape = any_of(shape, oval(36, 30, 4, 9))
    if v == 5:
        shape = any_of(shape, oval(3, 30, 3, 9), oval(37, 30, 3, 9))
    if v == 7:
        for k in range(-2, 3):
            shape = any_of(shape, oval(20 + 6 * k, 5, 2, 5))
    if v == 8:
        shape = any_of(shape, oval(20, 4, 6, 4))
    cut = 14 + [2, 4, 0, 3, 5, 1, 4, 0, 2][v]
    cv.paint(minus(shape, lambda x, y: oval(20, 23, 12, 14)(x, y) and y >= cut))
    if ribbon:
        cv.paint(any_of(oval(27, 6, 4, 3), oval(34, 6, 4, 3)), fill=3)


# ---------------------------------------------------------------- small sprites

def heart(cv, f):
    size = [3, 6, 9, 11, 10, 8][f]
    cx, cy = cv.w / 2.0, cv.h / 2.0 - 1
    def inside(x, y):
        u, w = (x - cx) / size, -(y - cy) / size
        return (u * u + w * w - 1) ** 3 - u * u * w ** 3 <= 0
    cv.paint(inside)
    cv.put(int(cx - size / 2), int(cy - size / 3), 3)


def dot(cv, k):
    cv.paint(oval(6, 6, 1 + k, 1 + k))


def tile(cv):
    cv.paint(box(1, 1, 17, 17), fill=3)


def marker(cv):
    cv.paint(minus(box(0, 0, 18, 18), box(3, 3, 15, 15)), fill=2)


def item(cv, colour, kind):
    fill = 2 + colour
    if kind == 0:
        cv.paint(oval(9, 9, 6, 6), fill=fill)
    elif kind == 1:
        cv.paint(box(3.5, 3.5, 14.5, 14.5), fill=fill)
    else:
        cv.paint(lambda x, y: 3 <= y < 15 and abs(x - 9) <= (y - 3) / 2 + 0.5, fill=fill)
    cv.put(7, 7, 5)


def question(cv):
    cv.paint(oval(9, 9, 6.5, 6.5), fill=5)
    for x, y in ((7, 5), (8, 4), (9, 4), (10, 4), (11, 5), (11, 6), (10, 7), (9, 8), (9, 9), (9, 12)):
        cv.put(x, y, 1)


def box_shape(cv):
    cv.paint(box(0, 0, 38, 18), fill=3)
    cv.paint(box(20, 2, 36, 16), fill=2, outline=None)


DIGITS = {1: '010110010010111', 2: '111001111100111', 3: '111001111001111', 4: '101101111001001'}


def digit(cv, n):
    for i, bit in enumerate(DIGITS[n]):
        if bit == '1':
            x, y = 25 + 2 * (i % 3), 4 + 2 * (i // 3)
            for dx in (0, 1):
                for dy in (0, 1):
                    cv.put(x + dx, y + dy, 3)


SHAPES = {'body': body, 'head': head, 'clothes': clothes, 'hair': hair, 'fringe': fringe,
          'eyes': eyes, 'mouth': mouth, 'flower': flower, 'badge': badge, 'face': face,
          'phair': phair, 'heart': heart, 'dot': dot, 'tile': tile, 'marker': marker,
          'item': item, 'question': question, 'box': box_shape, 'digit': digit}

# ---------------------------------------------------------------- files


def png(path, pixels, w, h, colours):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(row) for row in pixels)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', b''.join(colours)) + chunk(b'tRNS', b'\0')
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def expand(args):
    """['0..2', '1'] -> [[0, 1], [1, 1], [2, 1]] (the last range fastest)."""
    out = [[]]
    for a in args:
        lo, _, hi = a.partition('..')
        vals = range(int(lo), int(hi or lo) + 1)
        out = [o + [v] for o in out for v in vals]
    return out


class SpriteDef:
    def __init__(self, sid, left, top, w, h, image):
        self.id, self.left, self.top, self.w, self.h, self.next_image = sid, left, top, w, h, image
        self.parts = []        # (image id, palette name, shapes)
        self.sets = {}         # set index -> {shape: palette name}
        self.anims = {}        # anim -> (loops, [frame = [(shape, args)]], ms)

    def build(self, palettes, out):
        modules, index = [], {}      # index: (shape, args) -> module number, or None if empty
        pieces, anims = [], []
        for n in range(max(self.anims) + 1):
            loops, frames, ms = self.anims.get(n, (1, [[]], 0))
            rows = []
            for frame in frames:
                first = len(pieces)
                for shape, args in frame:
                    key = (shape, tuple(args))
                    if key not in index:
                        m = self.module(shape, args)
                        index[key] = None if m is None else len(modules)
                        if m is not None:
                            modules.append(m)
                    if index[key] is not None:
                        m = modules[index[key]]
                        pieces.append((index[key], m['dx'], m['dy']))
                rows.append((ms, first, len(pieces) - first))
            anims.append((loops, rows))
        self.pack(modules, palettes, out)
        b = struct.pack('>4h', self.left, self.top, self.w, self.h)
        b += struct.pack('>h', len(modules))
        for m in modules:
            b += struct.pack('>5h', m['image'], m['sx'], m['sy'], m['w'], m['h'])
        b += struct.pack('>h', len(pieces)) + b''.join(struct.pack('>3h', *p) for p in pieces)
        b += struct.pack('>h', len(anims))
        for loops, rows in anims:
            b += struct.pack('>bh', loops, len(rows)) + b''.join(struct.pack('>3h', *r) for r in rows)
        count = max(self.sets) + 1 if self.sets else 1
        b += struct.pack('>h', count)
        for k in range(count):
            chosen = self.sets.get(k)
            if not chosen:
                b += struct.pack('>h', 0)
                continue
            b += struct.pack('>h', len(modules))
            b += b''.join(struct.pack('>h', palettes[chosen[m['shape']]][0] if m['shape'] in chosen else 0)
                          for m in modules)
        with open(os.path.join(out, '%d.bin' % self.id), 'wb') as f:
            f.write(b)

    def module(self, shape, args):
        cv = Canvas(self.w, self.h)
        SHAPES[shape](cv, *args)
        ys = [y for y in range(cv.h) if any(cv.px[y])]
        xs = [x for x in range(cv.w) if any(cv.px[y][x] for y in range(cv.h))]
        if not ys:
            return None
        x0, y0 = xs[0], ys[0]
        w, h = xs[-1] + 1 - x0, ys[-1] + 1 - y0
        return {'shape': shape, 'w': w, 'h': h, 'dx': self.left + x0, 'dy': self.top + y0,
                'pixels': [row[x0:x0 + w] for row in cv.px[y0:y0 + h]]}

    def pack(self, modules, palettes, out):
        for image, palette, shapes in self.parts:
            mine = [m for m in modules if m['shape'] in shapes]
            if not mine:
                continue
            x = y = shelf = width = 0
            for m in mine:
                if x and x + m['w'] > 256:
                    x, y, shelf = 0, y + shelf, 0
                m['image'], m['sx'], m['sy'] = image, x, y
                x += m['w']
                shelf = max(shelf, m['h'])
                width = max(width, x)
            height = y + shelf
            px = [[0] * width for _ in range(height)]
            for m in mine:
                for r, row in enumerate(m['pixels']):
                    px[m['sy'] + r][m['sx']:m['sx'] + m['w']] = row
            png(os.path.join(out, '%d.png' % image), px, width, height, palettes[palette][1])
        for m in modules:
            if 'image' not in m:
                raise SystemExit('sprite %d: shape %s is in no part' % (self.id, m['shape']))


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    src = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, '..', 'data', 'sprites.txt')
    out = sys.argv[2] if len(sys.argv) > 2 else os.path.join(here, '..', 'src', 'main', 'resources', 'r')
    palettes, sprites, cur = {}, [], None
    for raw in open(src):
        words = raw.split('#')[0].split()
        if not words:
            continue
        op, a = words[0], words[1:]
        if op == 'palette':
            palettes[a[1]] = (int(a[0]), [bytes.fromhex(c) for c in a[2:]])
        elif op == 'sprite':
            cur = SpriteDef(*map(int, a))
            sprites.append(cur)
        elif op == 'part':
            cur.parts.append((cur.next_image, a[0], a[1:]))
            cur.next_image += 1
        elif op == 'sets':
            for k, name in enumerate(a[1:]):
                cur.sets.setdefault(k + 1, {})[a[0]] = name
        elif op == 'set':
            cur.sets.setdefault(int(a[0]), {})[a[1]] = a[2]
        elif op == 'anim':
            n, loops, count, ms = int(a[0]), 1, 1, 0
            if 'frames' in a:
                i = a.index('frames')
                count, ms, loops = int(a[i + 1]), int(a[i + 2]), int(a[i + 3] == 'loop')
                a = a[:i]
            terms = ' '.join(a[1:]).split('+')
            variants = [[]]
            for t in terms:
                w = t.split()
                variants = [v + [(w[0], args)] for v in variants for args in expand(w[1:])]
            for k, pieces in enumerate(variants):
                frames = [[(s, args + ([f] if count > 1 else [])) for s, args in pieces] for f in range(count)]
                cur.anims[n + k] = (loops, frames, ms)
        else:
            raise SystemExit('unknown line: ' + raw)
    os.makedirs(out, exist_ok=True)
    for pid, colours in palettes.values():
        with open(os.path.join(out, '%d.bin' % pid), 'wb') as f:
            f.write(b''.join(colours))
    for s in sprites:
        s.build(palettes, out)


if __name__ == '__main__':
    main()
