#!/usr/bin/env python3
"""Builds the game's data in src/main/resources from the text sources in assets/.

Each file in assets/ becomes one entry of the resource index (res-head.bin and the bins):
  NAME.b8    the numbers as bytes            -> entry NAME
  NAME.s16   the numbers as little-endian shorts -> entry NAME
  levels.map the level maps (see level_map)   -> entries m0 to m9
  other      text, '#' comments and blank lines dropped, lines ended by CR LF
images.txt names the flat placeholder images ('name width height RRGGBB', a leading '/' puts
the image at the class-path root), sounds.txt the MIDI tunes ('name note note ...'). The font
glyphs (sfont.png, small.fnt, numbers.png) come from the 4x6 font of Debian's xfonts-base package,
read with Debian's pcf2bdf: python3 tools/pack.py [path/to/4x6.pcf.gz]
"""
import gzip, os, re, struct, subprocess, sys, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
ASSETS = os.path.join(ROOT, 'assets')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
CHUNK = 4096
FONT = '/usr/share/fonts/X11/misc/4x6.pcf.gz'


def png(width, height, pixels):
    """pixels: rows of (r, g, b, a) tuples."""
    raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in pixels)
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def numbers(text):
    """The numbers of the text; V*N stands for N times V."""
    out = []
    for v in (v for line in lines(text) for v in line.split()):
        value, _, times = v.partition('*')
        out += [int(value)] * int(times or 1)
    return out


def lines(text):
    return [l.split('#')[0].strip() for l in text.splitlines() if l.split('#')[0].strip()]


def crlf(rows):
    return ''.join(r + '\r\n' for r in rows).encode('latin-1')


def load_font(path):
    """The ASCII glyphs of a PCF font (read through Debian's pcf2bdf) as rows of bits, each
    fitted into the font's ascent: an empty bottom or top row goes, else a row that repeats the
    one above it, else the bottom row."""
    bdf = subprocess.run(['pcf2bdf'], input=gzip.open(path).read(), stdout=subprocess.PIPE,
                         check=True).stdout.decode('latin-1')
    width, _, _, below = [int(v) for v in re.search(r'FONTBOUNDINGBOX (.*)', bdf).group(1).split()]
    height = int(re.search(r'FONT_ASCENT (\d+)', bdf).group(1))
    glyphs = {}
    for code, w, h, x, y, bitmap in re.findall(
            r'ENCODING (\d+)\n(?:.*\n)*?BBX (\S+) (\S+) (\S+) (\S+)\nBITMAP\n([0-9A-F\n]*)ENDCHAR', bdf):
        w, h, x, y = int(w), int(h), int(x), int(y)
        cell = [[0] * width for _ in range(height - below)]
        for r, bits in enumerate(bitmap.split()):
            for c in range(w):
                cell[height - y - h + r][x + c] = int(bits, 16) >> (len(bits) * 4 - 1 - c) & 1
        while len(cell) > height:
            same = [i for i in range(1, len(cell)) if cell[i] == cell[i - 1] and any(cell[i])]
            del cell[-1 if not any(cell[-1]) else 0 if not any(cell[0]) else same[0] if same else -1]
        glyphs[int(code)] = cell
    return glyphs, height, width


def font_entries(path):
    glyphs, height, width = load_font(path)
    # The '{' and '}' cells hold the met and not met marks; '|' is a line break and draws nothing.
    marks = {ord('{'): ['....', '...#', '..#.', '#.#.', '.#..'],
             ord('}'): ['....', '....', '#.#.', '.#..', '#.#.']}
    cells = {code: glyphs[code] for code in range(32, 127)}
    for code, rows in marks.items():
        cells[code] = [[1 if ch == '#' else 0 for ch in line] for line in rows]
    used = [r for r in range(height) if any(cells[c][r][x] for c in cells for x in range(width))]
    top, bottom = used[0], used[-1] + 1
    widths, strip = [], []
    for code in range(32, 127):
        cols = [x for x in range(width) if any(cells[code][r][x] for r in range(height))]
        w = 0 if code == ord('|') else (cols[-1] - min(cols[0], 0) + 2 if cols else 4)
        widths.append(w)
        strip.append([row[:w] + [0] * max(0, w - width) for row in cells[code][top:bottom]])
    white, clear = (255, 255, 255, 255), (0, 0, 0, 0)
    image = [[white if v else clear for cell in strip for v in cell[r]] for r in range(bottom - top)]
    digits = [[white if v else clear for code in list(range(48, 58)) + [32] for v in cells[code][r]]
              for r in range(top, bottom)]
    return {'sfont.png': png(sum(widths), bottom - top, image),
            'small.fnt': crlf([str(bottom - top), '32', str(len(widths))] + [str(w) for w in widths]),
            'numbers.png': png(width * 11, bottom - top, digits)}


def level_map(text, level):
    """A level map source, a line each:
    sheet NAME STATE        the tile sheet slot and its state
    row TILES               a row of the map, a character a tile: '#' a wall (the fill tile
                            255, drawn black), '.' floor (tile 0)
    spawn COL ROW TYPE      a spawn (type 14 is the player start)
    way TYPE COL ROW        a waypoint
    A trailing @L,L... keeps a line to those levels.
    """
    sheet, state, rows, spawns, ways = 'offices', '0', [], {}, []
    for line in text.splitlines():
        line, _, only = line.split('#')[0].partition('@') if not line.startswith('row') else (line, '', '')
        word = line.split()
        if not word or (only and str(level) not in only.split(',')):
            continue
        if word[0] == 'sheet':
            sheet, state = word[1], word[2]
        elif word[0] == 'spawn':
            spawns.setdefault(int(word[1]), []).append((int(word[2]), int(word[3]) & 255))
        elif word[0] == 'way':
            ways.append([int(v) for v in word[1:4]])
        elif word[0] == 'row':
            rows.append(line[4:].rstrip())
    width, height = max(len(r) for r in rows), len(rows)
    rows = [r.ljust(width, '#') for r in rows]
    out = bytearray(b'\0' + sheet.encode() + b'\r\n' + state.encode() + b'\r\n')
    out += bytes([width, height])
    out += bytes(255 if c == '#' else 0 for r in rows for c in r)
    out.append(len(spawns))
    for col in sorted(spawns):
        out += bytes([col, len(spawns[col])])
    for col in sorted(spawns):
        for row, kind in sorted(spawns[col]):
            out += bytes([row, kind])
    out.append(len(ways))
    for way in ways:
        out += bytes(way)
    bits = bytearray((width * height >> 3) + 1)
    for i, c in enumerate(c for r in rows for c in r):
        if c == '#':
            bits[i >> 3] |= 1 << (i & 7)
    return bytes(out + bits)


def midi(notes):
    track = b''
    for n in notes:
        track += b'\x00\x90' + bytes([n, 100]) + b'\x60\x80' + bytes([n, 0])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    entries, root = font_entries(sys.argv[1] if len(sys.argv) > 1 else FONT), {}
    for name in sorted(os.listdir(ASSETS)):
        text = open(os.path.join(ASSETS, name), encoding='utf-8').read()
        base, ext = os.path.splitext(name)
        if name == 'images.txt':
            for line in lines(text):
                image, w, h, colour = line.split()
                rgb = tuple(bytes.fromhex(colour)) + (255,)
                data = png(int(w), int(h), [[rgb] * int(w)] * int(h))
                (root if image.startswith('/') else entries)[image.lstrip('/')] = data
        elif name == 'sounds.txt':
            for line in lines(text):
                root[line.split()[0]] = midi([int(v) for v in line.split()[1:]])
        elif ext == '.b8':
            entries[base] = bytes(v & 255 for v in numbers(text))
        elif ext == '.s16':
            entries[base] = b''.join(struct.pack('<h', v) for v in numbers(text))
        elif ext == '.map':
            for level in range(10):
                entries['m%d' % level] = level_map(text, level)
        else:
            entries[name] = crlf(lines(text))
    blob, index = b'', []
    for name, data in entries.items():
        index += [name, str(len(data)), str(len(blob) // CHUNK), str(len(blob) % CHUNK)]
        blob += data
    for old in os.listdir(OUT):
        if old.startswith('bin'):
            os.remove(os.path.join(OUT, old))
    for n in range(0, len(blob), CHUNK):
        open(os.path.join(OUT, 'bin%d' % (n // CHUNK)), 'wb').write(blob[n:n + CHUNK])
    open(os.path.join(OUT, 'res-head.bin'), 'wb').write(crlf([str(CHUNK), str(len(entries))] + index))
    for name, data in root.items():
        open(os.path.join(OUT, name), 'wb').write(data)


if __name__ == '__main__':
    main()
