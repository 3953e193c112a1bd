#!/usr/bin/env python3
"""Builds the game's data packs from the plain sources in this folder.

Run from the repository root:   python3 src/main/packs/build.py

Reads texts.txt (text bank), sprites.txt (sprite banks), levels.txt (regions and levels),
computes the maths tables, and writes src/main/resources/{su,s0..s6,l,snd}. Every pack is
u16le count (= entries + 1), u32le end offsets (the first one 0), then the entries
(data-spec.md section 1). The packs are decoded again at the end as a check.
Standard library only.
"""
import math, os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources')
SPRITE_PACKS = [3, 14, 29, 36, 44, 51, 52, 56]   # first bank of /s0../s6 (GameState.spriteRanges)
TEXT_COUNT = 444


def pack(entries):
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    return struct.pack('<H', len(offs)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)


def unpack(data):
    count = struct.unpack_from('<H', data)[0]
    offs = struct.unpack_from('<%dI' % count, data, 2)
    base = 2 + 4 * count
    assert offs[0] == 0 and base + offs[-1] == len(data)
    return [data[base + offs[i]:base + offs[i + 1]] for i in range(count - 1)]


def rows(name):
    """Yields the words of each non-empty line of a source file, comments removed."""
    for line in open(os.path.join(HERE, name)):
        words = line.split('#')[0].split()
        if words:
            yield words


def texts():
    """texts.txt: ID<TAB>TEXT per id 0..443; escapes \\n, \\xHH, \\\\. Entries 3 and 4 of /su."""
    strings = [None] * TEXT_COUNT
    for line in open(os.path.join(HERE, 'texts.txt'), encoding='ascii'):
        line = line.rstrip('\r\n')
        if not line or line.startswith('#'):
            continue
        tid, text = line.split('\t', 1)
        out, i = bytearray(), 0
        while i < len(text):
            if text[i] == '\\' and text[i + 1] == 'n':
                out.append(10); i += 2
            elif text[i] == '\\' and text[i + 1] == 'x':
                out.append(int(text[i + 2:i + 4], 16)); i += 4
            elif text[i] == '\\' and text[i + 1] == '\\':
                out.append(92); i += 2
            else:
                out.append(ord(text[i])); i += 1
        assert strings[int(tid)] is None, 'id %s twice' % tid
        strings[int(tid)] = bytes(out)
    assert None not in strings, 'id %d missing' % strings.index(None)
    # the code needs: a blank line in help page 323 (its key icon goes there), no trailing
    # newline in 323 and 338, at least 25 characters in the title ticker 388 (32 are shown)
    assert b'\n\n' in strings[323] and not strings[323].endswith(b'\n')
    assert not strings[338].endswith(b'\n') and len(strings[388]) >= 25
    assert all(0 not in s for s in strings)
    data = b''.join(s + b'\0' for s in strings)
    ends, n = [], 0
    for s in strings:
        n += len(s) + 1
        ends.append(n)
    assert n <= 65535
    return data, struct.pack('<%dH' % (len(ends) + 1), len(ends), *ends)


def tables():
    """The maths tables, as GameScreen.paintLoading hands them out (the order its calls fix):
    entry 6 -> GameState.setSineTable: quarter sine, 129 entries; sin() returns entry * 2, 256 = 1.0
    entry 7 -> GameState.setEaseTable: 16 * sqrt(i), 256 entries; ease(v) is an integer sqrt(v)
    entry 8 -> GameState.arctanTable: atan(r / 512) in 1/1024 turn, 513 entries; angle() reads it >> 2
    (angles run 0..511 per turn)."""
    sine = bytes(min(127, round(128 * math.sin(i * math.pi / 256))) for i in range(129))
    root = bytes(min(255, int(16 * math.sqrt(i))) for i in range(256))
    atan = bytes(min(255, round(math.atan(r / 512) * 1024 / math.pi)) for r in range(513))
    return sine, root, atan


def span(word):
    a, _, b = word.partition('-')
    return range(int(a), int(b or a) + 1)


def sprites():
    """sprites.txt -> {bank: entry bytes} in the format Sprite.load reads."""
    banks = {}
    for w in rows('sprites.txt'):
        if w[0] == 'bank':
            cur = banks[int(w[1])] = {'pal': int(w[2]), 'frames': {}, 'anims': {}}
        elif w[0] == 'f':
            for f in span(w[1]):
                cur['frames'][f] = [int(v) for v in w[2:6]]
        elif w[0] == 'a':
            for a in span(w[1]):
                seq = [p.split(':') for p in w[2:]]
                cur['anims'][a] = [(a if f == '@' else int(f), int(d)) for f, d in seq]
    out = {}
    for b, s in banks.items():
        nf = max(s['frames'], default=-1) + 1
        na = max(s['anims'], default=-1) + 1
        e = bytearray([s['pal'], nf])
        for f in range(nf):
            e += struct.pack('<bbBB', *s['frames'].get(f, [0, 0, 0, 0]))
        e.append(na)
        for a in range(na):
            seq = s['anims'].get(a, [(0, 1)])
            e.append(len(seq))
            for f, d in seq:
                assert d >= 1 and (f < nf or nf == 0), (b, a)
                e += bytes([f, d])
        out[b] = bytes(e)
    return out


def levels():
    """levels.txt -> (region table, /l entries)."""
    regions = []
    for w in rows('levels.txt'):
        k = w[0]
        if k == 'region':
            reg = {'map': [], 'info': b'', 'sections': [], 'lanes': []}
            regions.append(reg)
        elif k == 'map':
            grid = reg['map']
        elif k == 'path':
            grid = []
            reg['lanes'][-1]['paths'].append(grid)
        elif k == 'row':
            grid.append(bytes(255 if c == '.' else int(c) for c in w[1]))
        elif k == 'mapinfo':
            reg['info'] = bytes(int(v) for v in w[1:])
        elif k == 'section':
            reg['sections'].append(b'')
        elif k in ('seg', 'marker', 'actor'):
            v = [int(x) for x in w[1:]]
            rec = {'seg': [1, 0] + v, 'marker': [2, 0] + v, 'actor': v}[k]
            assert len(rec) == {'seg': 9, 'marker': 6, 'actor': 12}[k], w
            reg['sections'][-1] += bytes([len(rec)]) + struct.pack('<%dh' % len(rec), *rec)
        elif k == 'lane':
            reg['lanes'].append({'paths': [], 'terrain': b''})
        elif k == 'terrain':
            reg['lanes'][-1]['terrain'] = bytes(int(v, 16) for v in w[1:])
        else:
            raise ValueError(w)
    table, entries = b'', []
    grid_entry = lambda g: bytes([len(g[0]), len(g)]) + b''.join(g)
    for reg in regions:
        s, lanes = len(reg['sections']), reg['lanes']
        counts = [len(l['paths']) for l in lanes] + [0] * (3 - len(lanes))
        table += bytes([s, len(lanes)] + counts)
        if s > 1:
            assert max(max(r) for r in reg['map']) < len(reg['info']) and max(reg['info']) < s
            entries += [grid_entry(reg['map']), reg['info']]
        entries += reg['sections']
        for lane in lanes:
            entries += [grid_entry(p) for p in lane['paths']] + [lane['terrain']]
    assert len(entries) <= 64
    return table, entries


def midi():
    """A MIDI file with no notes: one track, 120 bpm, 384 ticks (2 s) then end of track."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    strings, offsets = texts()
    sine, root, atan = tables()
    banks = sprites()
    region_table, level_entries = levels()
    assert len(region_table) == 15 and sorted(banks) == list(range(56))
    packs = {'su': [banks[0], banks[1], banks[2], strings, offsets, b'', sine, root, atan, b'', region_table],
             'l': level_entries, 'snd': [midi()] * 13}
    for k in range(7):
        packs['s%d' % k] = [banks[b] for b in range(SPRITE_PACKS[k], SPRITE_PACKS[k + 1])]
    for name, entries in packs.items():
        data = pack(entries)
        assert unpack(data) == entries
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-4s %2d entries %6d bytes' % (name, len(entries), len(data)))


if __name__ == '__main__':
    main()
