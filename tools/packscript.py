#!/usr/bin/env python3
"""Assemble a script pack (type 11: menus 2048, encounter scripts) from a readable source.

Source syntax, one op per line (`#` starts a comment, strings in "double quotes"):
    [label:] [@ABS] TYPE [field=value ...] [> child child ...]
  label   name for the op; children and label-valued fields refer to it.
  @ABS    pin the op at this ABSOLUTE file offset (rel = ABS - 52), e.g. menu roots @681.
  TYPE    0..26, or an alias: root=4, item=19, action=20, toggle=23, showif=24, enableif=25.
  fields  per type, named as in ScriptOp.java (missing fields are 0 / false / ""):
    0: first second third (labels)   1: flag   2: value count offset limit
    3: offset value flag             6: value count name   7: value name
    8: value name values=a,b,.. flag 11,12: first (label)  14: value
    18,19: name   20: value (s32)    21: name first        22: value
    23: value name extra             24,25: value flag     others: none
  Numbers may be decimal or 0x..; booleans 0/1/true/false; a label gives its rel offset.
  Strings: Latin-1, escapes \\n \\" \\\\ \\xNN; written as bytes + 0x00.
  > children (the '>' separated by spaces): labels (or plain numbers = rel offsets), written as s8 n + n x s16.
Output: 26 big-endian s16 thresholds, then the op area at offset 52. Ops are sorted by type
(stable, source order inside a type); an op's type is the smallest k with rel < thresholds[k].
Pinned ops sit at their offset, unpinned ones fill from the start of their type region,
skipping around pins; gaps are zero padding.
Usage: packscript.py SRC OUT   (prints the label map: label, absolute offset, rel, type)
"""
import re, shlex, struct, sys

ALIAS = {'root': 4, 'item': 19, 'action': 20, 'toggle': 23, 'showif': 24, 'enableif': 25}
# per type: list of (field, kind); kind: b=s8, B=bool, h=s16, i=s32, s=string, p=u8 pad 0,
# L=s16 label, V=s8 count + s16 label list
FIELDS = {0: [('', 'p'), ('first', 'L'), ('', 'p'), ('second', 'L'), ('', 'p'), ('third', 'L')],
          1: [('flag', 'B')], 2: [('value', 'h'), ('count', 'b'), ('offset', 'h'), ('limit', 'h')],
          3: [('offset', 'h'), ('value', 'b'), ('flag', 'B')],
          6: [('value', 'b'), ('count', 'b'), ('name', 's')], 7: [('value', 'b'), ('name', 's')],
          8: [('value', 'b'), ('name', 's'), ('values', 'V'), ('flag', 'B')],
          11: [('', 'p'), ('first', 'L')], 12: [('', 'p'), ('first', 'L')], 14: [('value', 'b')],
          18: [('name', 's')], 19: [('name', 's')], 20: [('value', 'i')],
          21: [('name', 's'), ('', 'p'), ('first', 'L')], 22: [('value', 'b')],
          23: [('value', 'b'), ('name', 's'), ('extra', 's')],
          24: [('value', 'b'), ('flag', 'B')], 25: [('value', 'b'), ('flag', 'B')]}
BASE = 52

def fail(msg):
    sys.exit('error: ' + msg)

def unescape(s):
    return re.sub(r'\\(n|"|\\|x[0-9a-fA-F]{2})', lambda m: {'n': '\n', '"': '"', '\\': '\\'}.get(
        m.group(1), chr(int(m.group(1)[1:], 16)) if m.group(1)[0] == 'x' else ''), s)

def parse(path):
    ops = []
    for n, line in enumerate(open(path, encoding='utf-8'), 1):
        lex = shlex.shlex(line, posix=True)
        lex.whitespace_split, lex.commenters = True, '#'
        toks = list(lex)
        if not toks:
            continue
        op = {'line': n, 'label': None, 'pin': None, 'fields': {}, 'children': []}
        if toks[0].endswith(':'):
            op['label'] = toks.pop(0)[:-1]
        if toks and toks[0].startswith('@'):
            op['pin'] = int(toks.pop(0)[1:], 0)
        if not toks:
            fail('line %d: no type' % n)
        t = toks.pop(0)
        op['type'] = ALIAS[t] if t in ALIAS else int(t)
        if not 0 <= op['type'] <= 26:
            fail('line %d: bad type %s' % (n, t))
        names = [f for f, k in FIELDS.get(op['type'], []) if f]
        while toks and toks[0] != '>':
            k, _, v = toks.pop(0).partition('=')
            if k not in names:
                fail('line %d: type %d has no field %r (fields: %s)' % (n, op['type'], k, names))
            op['fields'][k] = v
        op['children'] = toks[1:]
        ops.append(op)
    return ops

def size(op):
    s = 1 + 2 * len(op['children'])
    for f, k in FIELDS.get(op['type'], []):
        v = op['fields'].get(f, '')
        s += {'p': 1, 'b': 1, 'B': 1, 'h': 2, 'L': 2, 'i': 4}.get(k, 0)
        if k == 's':
            s += len(unescape(v).encode('latin-1')) + 1
        if k == 'V':
            s += 1 + 2 * len([x for x in v.split(',') if x])
    return s

def layout(ops):
    cursor, thresholds = 0, []
    for t in range(27):
        mine = [o for o in ops if o['type'] == t]
        pins = sorted([o for o in mine if o['pin'] is not None], key=lambda o: o['pin'])
        free = [o for o in mine if o['pin'] is None]
        def place_pin(p):
            rel = p['pin'] - BASE
            if rel < cursor:
                fail('line %d: pinned op @%d (type %d) collides: region/previous op ends at abs %d'
                     % (p['line'], p['pin'], t, cursor + BASE))
            p['rel'] = rel
            return rel + p['size']
        for o in free:
            while pins and pins[0]['pin'] - BASE < cursor + o['size']:
                cursor = place_pin(pins.pop(0))
            o['rel'], cursor = cursor, cursor + o['size']
        for p in pins:
            cursor = place_pin(p)
        if t < 26:
            thresholds.append(cursor)
    if cursor > 32767:
        fail('op area too large (%d)' % cursor)
    return thresholds, cursor

def num(v, labels, line, what):
    if v in labels:
        return labels[v]
    try:
        return int(v, 0)
    except ValueError:
        fail('line %d: %s: unknown label or number %r' % (line, what, v))

def encode(op, labels):
    out = bytearray()
    ch = op['children']
    if len(ch) > 127:
        fail('line %d: more than 127 children' % op['line'])
    out += struct.pack('>b', len(ch))
    for c in ch:
        out += struct.pack('>h', num(c, labels, op['line'], 'child'))
    for f, k in FIELDS.get(op['type'], []):
        v = op['fields'].get(f, '')
        if k == 'p':
            out += b'\0'
        elif k == 's':
            out += unescape(v).encode('latin-1') + b'\0'
        elif k == 'B':
            out += b'\1' if v.lower() in ('1', 'true') else b'\0'
        elif k == 'V':
            xs = [x for x in v.split(',') if x]
            out += struct.pack('>b', len(xs))
            for x in xs:
                out += struct.pack('>h', num(x, labels, op['line'], f))
        else:
            out += struct.pack('>' + {'b': 'b', 'h': 'h', 'L': 'h', 'i': 'i'}[k],
                               num(v or '0', labels, op['line'], f))
    return out

def main():
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    ops = parse(sys.argv[1])
    for o in ops:
        o['size'] = size(o)
    thresholds, end = layout(ops)
    labels = {}
    for o in ops:
        if o['label']:
            if o['label'] in labels:
                fail('line %d: duplicate label %s' % (o['line'], o['label']))
            labels[o['label']] = o['rel']
    area = bytearray(end)
    for o in ops:
        b = encode(o, labels)
        assert len(b) == o['size']
        area[o['rel']:o['rel'] + len(b)] = b
    open(sys.argv[2], 'wb').write(struct.pack('>26h', *thresholds) + area)
    print('%s: %d ops, %d bytes' % (sys.argv[2], len(ops), BASE + end))
    for o in sorted(ops, key=lambda o: o['rel']):
        print('  %-10s abs %5d  rel %5d  type %2d  size %3d' % (o['label'] or '-', o['rel'] + BASE,
                                                                 o['rel'], o['type'], o['size']))

main()
