#!/usr/bin/env python3
"""Build the minigame tables (type 125, big-endian) from data/tables.txt.

  6150 sin table: 91 x s16 = round(scale * sin(i deg)), i = 0..90 (MathUtil.loadSinTable).
  6151 BattleScene memory game (BattleScene.load): s8 N, then N records:
       s16 threshold, s16 showMs, s16 answerMs,
       u8 bits (0-1 cells-4, 2-3 colour style, 4-6 group size, 7 one at a time),
       s16 groupMs only if group size > 0.
  6152 LevelScreen route puzzle (LevelScreen.loadLevelData): s8 N, then N x 7 bytes:
       s16 threshold, s16 timeMs, u8 bridges | cellW << 4, u8 cellH | rowOff << 4,
       u8 colOff | spacing << 4.
  6153 Dial (Dial.init): s8 N, then N x 7 bytes:
       s16 threshold, s16 timeMs, s16 turnMs, u8 flags (bit 0 anticlockwise, bit 1 moving target).

Source: sections "[id]", rows of integers, "#" comments; section 6150 holds "scale S".
Usage: mktables.py [src] [outdir]
"""
import math, os, struct, sys

COLUMNS = {6151: 8, 6152: 8, 6153: 5}
MIN_LEVELS = 6  # BattleScreen op 13 uses level 3 + rollOffset, rollOffset 0..2


def parse(path):
    sections, cur = {}, None
    for n, line in enumerate(open(path, encoding='utf-8'), 1):
        line = line.split('#', 1)[0].strip()
        if not line:
            continue
        if line.startswith('['):
            cur = int(line.strip('[]'))
            if cur in sections:
                sys.exit('%s:%d: section %d twice' % (path, n, cur))
            sections[cur] = []
        elif cur is None:
            sys.exit('%s:%d: row outside a section' % (path, n))
        elif cur == 6150:
            key, val = line.split()
            if key != 'scale':
                sys.exit('%s:%d: expected "scale S"' % (path, n))
            sections[cur].append(int(val))
        else:
            row = [int(v) for v in line.split()]
            if len(row) != COLUMNS[cur]:
                sys.exit('%s:%d: %d columns, want %d' % (path, n, len(row), COLUMNS[cur]))
            sections[cur].append((n, row))
    for rid in [6150] + sorted(COLUMNS):
        if rid not in sections:
            sys.exit('%s: section [%d] missing' % (path, rid))
    return sections


def check(cond, rid, n, msg):
    if not cond:
        sys.exit('[%d] line %d: %s' % (rid, n, msg))


def level_common(rid, rows):
    check(MIN_LEVELS <= len(rows) <= 127, rid, 0, 'need %d..127 levels' % MIN_LEVELS)
    check(rows[0][1][0] <= 0, rid, rows[0][0], 'first threshold must be <= 0')
    for k in range(1, len(rows)):
        check(rows[k][1][0] > rows[k - 1][1][0], rid, rows[k][0], 'thresholds must ascend')
    for n, r in rows:
        check(-32768 <= r[0] <= 32767, rid, n, 'threshold out of s16 range')
        check(1000 <= r[1] < 99000, rid, n, 'time must be 1000..98999 ms')
    return struct.pack('>b', len(rows))


def sin_table(scale):
    check(0 < scale <= 32767, 6150, 0, 'scale must be 1..32767')
    return b''.join(struct.pack('>h', int(round(scale * math.sin(math.radians(i))))) for i in range(91))


def memory_table(rows):
    out = level_common(6151, rows)
    for n, (thr, show, answer, cells, style, group, single, group_ms) in rows:
        check(1000 <= show < 99000, 6151, n, 'showMs must be 1000..98999')
        check(4 <= cells <= 6 and 0 <= style <= 2 and 0 <= group <= 7 and single in (0, 1), 6151, n,
              'cells 4..6, style 0..2, group 0..7, single 0/1')
        if group:
            check(0 < group_ms <= show and group_ms * group // cells > 0, 6151, n,
                  'groupMs must be > 0, <= showMs and give a step > 0')
        else:
            check(group_ms == 0, 6151, n, 'groupMs only with group > 0')
        out += struct.pack('>hhhB', thr, show, answer, (cells - 4) | style << 2 | group << 4 | single << 7)
        if group:
            out += struct.pack('>h', group_ms)
    return out


def route_table(rows):
    out = level_common(6152, rows)
    check(rows[0][1][2] >= 1, 6152, rows[0][0], 'level 0 (tutorial) needs a bridge')
    for n, (thr, time, bridges, cw, ch, ro, co, sp) in rows:
        check(all(0 <= v <= 15 for v in (bridges, cw, ch, ro, co, sp)), 6152, n, 'nibbles must be 0..15')
        out += struct.pack('>hhBBB', thr, time, bridges | cw << 4, ch | ro << 4, co | sp << 4)
    return out


def dial_table(rows):
    out = level_common(6153, rows)
    for n, (thr, time, turn, ccw, moving) in rows:
        check(200 <= turn <= 32767 and ccw in (0, 1) and moving in (0, 1), 6153, n,
              'turnMs 200..32767, ccw and moving 0/1')
        out += struct.pack('>hhhB', thr, time, turn, ccw | moving << 1)
    return out


def main():
    src = sys.argv[1] if len(sys.argv) > 1 else 'data/tables.txt'
    outdir = sys.argv[2] if len(sys.argv) > 2 else 'src/main/resources/r'
    s = parse(src)
    check(len(s[6150]) == 1, 6150, 0, 'one "scale" line')
    files = {6150: sin_table(s[6150][0]), 6151: memory_table(s[6151]),
             6152: route_table(s[6152]), 6153: dial_table(s[6153])}
    os.makedirs(outdir, exist_ok=True)
    for rid, data in sorted(files.items()):
        with open(os.path.join(outdir, '%d.bin' % rid), 'wb') as f:
            f.write(data)
        print('%d.bin: %d bytes' % (rid, len(data)))


if __name__ == '__main__':
    main()
