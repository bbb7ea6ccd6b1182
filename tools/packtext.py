#!/usr/bin/env python3
"""Pack data/texts.txt into the text pack src/main/resources/r/2049.bin (type 11).

Source: one entry per line, `id: text`; `#` starts a comment line; blank lines are ignored.
Escapes in text: \\n (line break), \\\\ (backslash), \\xNN (Latin-1 byte, e.g. \\xad soft hyphen).
Layout (A): bytes 0-51 are a dummy header of 26 zero shorts. A text id is an absolute
offset; the byte AT the id is 0x00, the string (ISO-8859-1) starts at id+1 and ends with 0x00,
so the room of an id is next_id - id - 1 characters. Overflows are reported and fail the run.
Usage: packtext.py [src] [out]
"""
import re, sys

def unescape(s):
    return re.sub(r'\\(n|\\|x[0-9a-fA-F]{2})',
                  lambda m: '\n' if m.group(1) == 'n' else '\\' if m.group(1) == '\\'
                  else chr(int(m.group(1)[1:], 16)), s)

def main():
    src = sys.argv[1] if len(sys.argv) > 1 else 'data/texts.txt'
    out = sys.argv[2] if len(sys.argv) > 2 else 'src/main/resources/r/2049.bin'
    texts = {}
    for n, line in enumerate(open(src, encoding='utf-8'), 1):
        line = line.rstrip('\n')
        if not line.strip() or line.lstrip().startswith('#'):
            continue
        m = re.match(r'\s*(\d+):\s?(.*)$', line)
        if not m:
            sys.exit('%s:%d: expected "id: text"' % (src, n))
        i = int(m.group(1))
        if i < 52 or i in texts:
            sys.exit('%s:%d: id %d below 52 or duplicated' % (src, n, i))
        texts[i] = unescape(m.group(2)).encode('latin-1')
    ids = sorted(texts)
    bad = 0
    for k, i in enumerate(ids):
        room = ids[k + 1] - i - 1 if k + 1 < len(ids) else None
        if 0 in texts[i]:
            print('id %d: contains a 0x00 byte' % i); bad += 1
        if room is not None and len(texts[i]) > room:
            print('OVERFLOW id %d: %d chars, room %d: %r' % (i, len(texts[i]), room, texts[i]))
            bad += 1
    if bad:
        sys.exit('%d error(s), nothing written' % bad)
    last = ids[-1]
    data = bytearray(last + 1 + len(texts[last]) + 1)
    for i in ids:
        data[i + 1:i + 1 + len(texts[i])] = texts[i]
    open(out, 'wb').write(data)
    print('%s: %d texts, %d bytes' % (out, len(ids), len(data)))

main()
