#!/usr/bin/env python3
"""Writes the game's placeholder data and art into src/main/assets/res (run from the repo root).

Every picture is one solid shape in its own colour; every table holds a few records in the
layout its parser reads (app/model/*). Sets: res/3/load.dat (boot screen), res/1/<n>.dat
(ResourceStore.load(1, n): sprite sets, 14 = floor pictures, 0 = text archive).
A sprite set is a zip: img.inf ("index<TAB>file" lines), seb.inf (sprite file names), PNGs and
sprite files (one frame a line; parts "image,kind,sx,sy,w,h,dx,dy" joined by "&")."""
import io, os, struct, zipfile, zlib

def png(w, h, color, shape='rect'):
    def px(x, y):
        inside = shape == 'rect' or (shape == 'arrow' and x / w <= 1 - abs(2 * (y + .5) / h - 1)) \
            or (shape == 'ellipse' and ((x - w / 2 + .5) / (w / 2)) ** 2 + ((y - h / 2 + .5) / (h / 2)) ** 2 <= 1) \
            or (shape == 'diamond' and abs(x - w / 2 + .5) / (w / 2) + abs(y - h / 2 + .5) / (h / 2) <= 1)
        return bytes(color + (255,)) if inside else b'\0\0\0\0'
    raw = b''.join(b'\0' + b''.join(px(x, y) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')

def zipped(files):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, data in files.items():
            info = zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0))
            z.writestr(info, data.encode('utf-8') if isinstance(data, str) else data)
    return buf.getvalue()

def part(img, sx, sy, w, h, dx, dy, kind=0):
    return ','.join(map(str, (img, kind, sx, sy, w, h, dx, dy)))

def sprite_set(images, sprites, image_list='img.inf'):
    """images: [(file, png bytes)], sprites: [[frame parts]]"""
    files = {image_list: '\n'.join('%d\t%s' % (i, f) for i, (f, _) in enumerate(images))}
    files.update(dict(images))
    files['seb.inf'] = '\n'.join('s%d.txt' % i for i in range(len(sprites)))
    for i, frames in enumerate(sprites):
        files['s%d.txt' % i] = '\n'.join('&'.join(p) for p in frames)
    return files

def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)

ROOT = 'src/main/assets/res/'

# ---- boot screen (AssetLoader.load(3, false, "load.dat")): sprites 0..5 as BootForm draws them
SUSHI = [(230, 80, 60), (250, 200, 60), (240, 140, 120), (60, 120, 60)]
boot = sprite_set(
    [('logo.png', png(200, 56, (200, 40, 40))), ('logo2.png', png(200, 56, (225, 70, 60))),
     ('ground.png', png(48, 16, (150, 110, 70))), ('belt.png', png(3, 8, (110, 110, 120))),
     ('plate.png', png(14, 5, (240, 240, 250), 'ellipse'))] +
    [('pose%d.png' % k, png(24, 28, c)) for k, c in enumerate([(70, 70, 160), (90, 90, 190), (110, 110, 210), (130, 130, 230), (160, 120, 200)])] +
    [('sushi%d.png' % k, png(10, 6, c, 'ellipse')) for k, c in enumerate(SUSHI)],
    [[[part(0, 0, 0, 200, 56, 20, 20)], [part(1, 0, 0, 200, 56, 20, 20)]],   # 0 title, shimmering
     [[part(2, 0, 0, 48, 16, 0, -16)]],                                        # 1 ground, 48 px step
     [[part(3, 0, 0, 3, 8, 0, 0)]],                                            # 2 belt slice
     [[part(5 + k, 0, 0, 24, 28, -12, -28)] for k in range(5)],               # 3 cook's poses
     [[part(4, 0, 0, 14, 5, 1, -2)]],                                          # 4 empty plate
     [[part(10 + k, 0, 0, 10, 6, 3, -6)] for k in range(len(SUSHI))]])        # 5 sushi kinds
write(ROOT + '3/load.dat', zipped(boot))

# ---- sprite sets of ResourceStore set 1: one coloured shape each
def plain(color, w=16, h=16, shape='rect', n=1, image_list='img.inf'):
    return sprite_set([('a.png', png(w, h, color, shape))], [[[part(0, 0, 0, w, h, 0, 0)]]] * n, image_list)

SETS = {15: (200, 200, 60), 13: (200, 60, 160), 16: (255, 250, 120)}
for n, color in SETS.items():
    write(ROOT + '1/%d.dat' % n, zipped(plain(color)))

# The floor screen's banks (which screen part is which sprite is the code's; here each sprite is a marker in its
# own colour with 12 frames, drawn with (x, y) at its bottom centre unless named below).
def hue(i):
    r, g, b = [(0, 1, 2), (1, 0, 2), (2, 0, 1), (2, 1, 0), (1, 2, 0), (0, 2, 1)][i % 6]
    v = [230, 170, 90]
    return (v[r], v[g], v[b])

def bank(count, size=(12, 12), special=None, frames=12, images=None):
    """count sprites, each a marker image (i % 6) with frames frames; special: {sprite: frames} over images."""
    markers = [('m%d.png' % i, png(size[0], size[1], hue(i), 'ellipse' if i % 2 else 'diamond')) for i in range(6)]
    images = images or markers
    special = special or {}
    sprites = [[[part(k, 0, 0, size[0], size[1], -size[0] // 2, -size[1])]] * frames for k in range(6)]
    for i in sorted(special):
        if special[i] not in sprites:
            sprites.append(special[i])
    files = sprite_set(images, sprites)
    # sprite files are shared: sprite i is marker i % 6 unless it is special
    files['seb.inf'] = '\n'.join('s%d.txt' % (sprites.index(special[i]) if i in special else i % 6) for i in range(count))
    return files

# (1,11) the floor's bank: images 0..5 the markers but 1 the status strip's filler; sprite 0 the year and month
# tags, 1 the strip's ends (frames 0 left, 1 middle, 2 right), 11 the season sign (frames 0..3 spring..winter,
# 4 closed), 12 am / pm
MARKERS = [('m%d.png' % i, png(12, 12, hue(i), 'ellipse' if i % 2 else 'diamond')) for i in range(6)]
STRIP = [MARKERS[0], ('fill.png', png(8, 24, (245, 245, 240)))] + MARKERS[2:] + \
        [('strip.png', png(139, 24, (245, 245, 240))), ('tag.png', png(10, 12, (90, 60, 40))),
         ('edge.png', png(3, 24, (200, 200, 190)))] + \
        [('season%d.png' % k, png(22, 20, c, 'ellipse')) for k, c in
         enumerate([(250, 160, 190), (90, 200, 90), (230, 130, 40), (150, 200, 250), (60, 60, 110)])] + \
        [('ampm%d.png' % k, png(10, 10, c)) for k, c in enumerate([(250, 200, 80), (80, 90, 160)])]
write(ROOT + '1/11.dat', zipped(bank(96, images=STRIP, special={
    0: [[part(7, 0, 0, 10, 12, 0, 0)]] * 2,
    1: [[part(6, 0, 0, 139, 24, 0, 0)], [part(8, 0, 0, 3, 24, 0, 0)], [part(8, 0, 0, 3, 24, 0, 0)]],
    11: [[part(9 + k, 0, 0, 22, 20, 2, 2)] for k in range(5)],
    12: [[part(14 + k, 0, 0, 10, 10, 0, 0)] for k in range(2)]})))
# Type faces (each sprite of (1,10), and sprite 78 of (1,5)): frames 0..9 the digits, 10 ":", each glyph made
# from a 3 x 5 grid at 2 pixels a cell (drawn with (x, y) at its top left).
GLYPHS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111',
          '000010000010000']
def glyph(bits, color=(60, 40, 30)):
    def px(x, y):
        return bytes(color + (255,)) if bits[(y // 2) * 3 + x // 2] == '1' else b'\0\0\0\0'
    raw = b''.join(b'\0' + b''.join(px(x, y) for x in range(6)) for y in range(10))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 6, 10, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
DIGITS = [('d%d.png' % k, glyph(g)) for k, g in enumerate(GLYPHS)]
FACE = [[part(6 + k, 0, 0, 6, 10, 0, 0)] for k in range(len(GLYPHS))]
faces = bank(96, (8, 8), images=MARKERS + DIGITS, special={k: FACE for k in range(96)})
write(ROOT + '1/10.dat', zipped(faces))
write(ROOT + '1/5.dat', zipped(bank(96, images=MARKERS + DIGITS, special={78: FACE})))
for n in (6, 9, 12):   # contest panel, cursor icons, floors and building works
    write(ROOT + '1/%d.dat' % n, zipped(bank(16)))
# icons (1,1): image 1 the arrow (points right; drawn turned for left), sprite 53 the ranking's medal
icons = sprite_set([('a.png', png(16, 16, (60, 160, 230))), ('arrow.png', png(6, 9, (250, 200, 60), 'arrow')),
                    ('medal.png', png(12, 12, (240, 190, 40), 'ellipse'))],
                   [[[part(0, 0, 0, 16, 16, 0, 0)]], [[part(2, 0, 0, 12, 12, -6, -6)], [part(2, 0, 0, 12, 12, -6, -7)]]])
icons['seb.inf'] = '\n'.join(['s0.txt'] * 53 + ['s1.txt'])
write(ROOT + '1/1.dat', zipped(icons))
# staff cards (1,17): one sprite a staff member (charas.txt order), two frames; (x, y) is the card's bottom centre
write(ROOT + '1/17.dat', zipped(sprite_set(
    [('card%d.png' % k, png(28, 36, c)) for k, c in enumerate([(230, 120, 90), (240, 150, 190), (120, 170, 230)])],
    [[[part(k, 0, 0, 28, 36, -14, -36)], [part(k, 0, 0, 28, 36, -14, -37)]] for k in range(3)])))
# ranking (1,3; img5.inf / seb5.inf): 0 the light panel behind the name and score, 4 and 5 the two bobbing plates
rank = sprite_set([('panel.png', png(182, 122, (250, 240, 220))), ('plate.png', png(16, 10, (230, 80, 60), 'ellipse'))],
                  [[[part(0, 0, 0, 182, 122, 0, 0)]], [[part(1, 0, 0, 16, 10, -8, -10)], [part(1, 0, 0, 16, 10, -8, -12)]]],
                  'img5.inf')
rank['seb5.inf'] = '\n'.join(['s0.txt'] * 4 + ['s1.txt'] * 2)
del rank['seb.inf']
write(ROOT + '1/3.dat', zipped(rank))
write(ROOT + '1/4.dat', zipped(plain((100, 60, 160), n=3)))            # skills (Game.resourceData[1][4])
windows = {}
for season, color in enumerate([(250, 180, 200), (120, 200, 240), (230, 150, 60), (230, 230, 250)]):
    windows.update(plain(color, image_list='img%d.inf' % season))
    windows['a%d.png' % season] = windows.pop('a.png')
    windows['img%d.inf' % season] = '0\ta%d.png' % season
write(ROOT + '1/7.dat', zipped(windows))                                # window frames by season

# ---- floor pictures (1,14): one sprite per item (ShopItem.maxLevel % 1000), a frame per facing/piece
TILES = [('lot', (0, 0, 0), 1), ('road', (160, 160, 160), 1), ('wall', (110, 80, 60), 1), ('floor', (225, 200, 160), 1),
         ('lane', (90, 120, 170), 12), ('register', (230, 200, 60), 4), ('station', (200, 70, 60), 4),
         ('door', (120, 170, 90), 4)]
def tile_frames(i, name, frames):
    if name == 'lot':
        return [[part(i, 0, 0, 1, 1, 30, 15)]]
    if name in ('register', 'station'):   # a block standing on its cell
        return [[part(i, 0, 0, 60, 30, 0, 0), part(len(TILES), 0, 0, 30, 30, 15, -15)] for f in range(frames)]
    if name == 'door':   # two runs (a -9 row starts a run; its last column is the run's layer): the frame and the door
        return [[part(0, 0, 0, 0, 0, 0, 3, -9), part(i, 0, 0, 60, 30, 0, 0),
                 part(0, 0, 0, 0, 0, 0, 4, -9), part(len(TILES), 0, 0, 30, 30, 15, -15)] for f in range(frames)]
    return [[part(i, 0, 0, 60, 30, 0, 0)]] * frames
# BootForm puts image i of this set in place through its .opt ("index<TAB>x<TAB>y<TAB>w<TAB>h": the cut of the
# picture that becomes the set's image index); the tiles, then the block.
SHAPES = [(60, 30, c, 'diamond') for n, c, _ in TILES] + [(30, 30, (240, 240, 235), 'rect')]
floor = sprite_set([('t%d.png' % i, png(*shape)) for i, shape in enumerate(SHAPES)],
                   [tile_frames(i, n, f) for i, (n, c, f) in enumerate(TILES)])
for i, (w, h, _, _) in enumerate(SHAPES):
    floor['t%d.opt' % i] = '%d\t0\t0\t%d\t%d' % (i, w, h)
write(ROOT + '1/14.dat', zipped(floor))

# ---- the floor's base layout (1,2): the grid that MapGrid.read takes (columns, rows, then per cell its
# steps: 0 = a plain lot; else a count and, per step, the item kind as a short and the facing/piece byte),
# then the furnishings that Game.startShop places on it in order (a count, then kind, column, row, facing).
# The shop: walls round columns 15..24, rows 17..26 with floor inside; the streets are the lots along
# columns 34, 35 and rows 36, 37, shown as road. Furnishings: the door on
# the left wall at row 21, a 4 x 3 lane loop, a station above and one below it, the register by the door.
def layout():
    cells = {}
    for r in range(40):
        for c in range(40):
            if c in (34, 35) or r in (36, 37):
                cells[c, r] = (1, 0)
            if 15 <= c <= 24 and 17 <= r <= 26:
                border = c in (15, 24) or r in (17, 26)
                cells[c, r] = (2, 0) if border else (10, 0)
    out = bytes([40, 40])
    for r in range(40):
        for c in range(40):
            if (c, r) in cells:
                kind, v = cells[c, r]
                out += bytes([1]) + struct.pack('>h', kind) + bytes([v])
            else:
                out += bytes([0])
    furnishings = [(18, 15, 21, 0)]
    furnishings += [(12, c, r, v) for c, r, v in [(18, 21, 10), (19, 21, 0), (20, 21, 0), (21, 21, 8), (21, 22, 2),
                                                  (21, 23, 11), (20, 23, 3), (19, 23, 3), (18, 23, 9), (18, 22, 1)]]
    furnishings += [(17, 20, 20, 3), (17, 20, 24, 0), (13, 17, 19, 0)]   # stations face the loop (3 down, 0 up)
    out += bytes([len(furnishings)])
    for kind, c, r, v in furnishings:
        out += struct.pack('>h', kind) + bytes([c, r, v])
    return out
write(ROOT + '1/2.dat', layout())

# ---- text archive (1,0): the tables, tab-separated, in their parsers' column order
row = '\t'.join
FLAT, BLOCK = '1,1,1&1,1,1&1,1,1', '0,0,0&0,9,0&0,0,0'
texts = {
    'manual.txt': '遊び方|お客さんが来たら席に案内します。|皿をレーンに流すと売れます。',
    'talk.txt': 'いらっしゃいませ！|おまかせで！|ごちそうさま。',
    'news.txt': '|'.join([row(['1', '開店', 'お店を開きました。']), row(['2', '新メニュー', '新しい皿が増えました。'])]),
    'events.txt': '\n'.join([row(['1', '開店', '0', '0', '1,1', '']), row(['2', '一年目', '1', '0', '3,1', '']),
                             row(['3', '大繁盛', '2', '0', '2,100000', '1,2'])]),
    'evtmsgs.txt': '|お店を開きました。|<0>年目になりました。|大繁盛です！',
    'strtbl.txt': '旨味\n食感\n香り\n彩り',
    'charas.txt': '\n'.join([
        row(['店長', 'てんちょう', '0', '2', '3', '6', '-1,2,3', '40', '50', '1', '4', '2', '12', '11', '100',
             '1,0&2,0&3,0&4,0', '5', '', '', '店の主', '', '', '', 'boss.png', '1']),
        row(['花子', 'はなこ', '1', '1', '2', '5', '3,2,1', '20', '40', '1', '3', '2', '10', '10', '80',
             '1,0&1,0&2,0&1,0', '3', '', '', '常連', '', '', '', 'hanako.png', '8']),
        row(['次郎', 'じろう', '0', '3', '2', '4', '2,2,2', '65', '30', '1', '2', '1', '8', '9', '60',
             '1,0&1,0&1,0&1,0', '2', '0,1', '', '客', '', 'また来ます', '', 'jiro.png', '8'])] +
        # cooks (staffList[6] stands at a station when nobody is hired) and the special staff (flags 32 | 128)
        [row([name, name, '0', '1', '2', '5', '2,2,2', '30', '50', '1', '3', '1', '10', '10', '60',
              '2,0&1,0&2,0&1,0', '2', '', '', '板前', '', '', '', 'cook.png', flags])
         for name, flags in [('三郎', '0'), ('四郎', '0'), ('五郎', '0'), ('六郎', '0'), ('名人', '160')]]),
    'chips.txt': '\n'.join([
        row([str(kind), name, name, rarity, '100', str(sprite), '0', '0', '', '1', '1', '', costs,
             '', '0', '', group, '0', name, 'img/%s.png' % name, '0', '0', '0', price, '0', '10', '0', '0', '0',
             '1&0&0', '1,1,1,1,1,1,1,1', '0', '', '', '', '-1', '-1', '', flags])
        # kind, name, rarity, sprite, cost map, group (1 walked on, 2 walls, 3 lanes, 5 staffed), price, flags (4096 a unit, 4 floor)
        for kind, name, rarity, sprite, costs, group, price, flags in [
            (0, '空き地', '0', 0, FLAT, '0', '0', '0'), (1, '道', '0', 1, FLAT, '1', '50', '0'),
            (2, '壁', '0', 2, BLOCK, '2', '100', '0'), (10, '床', '1', 3, FLAT, '1', '100', '4'),
            (12, 'レーン', '3', 4, BLOCK, '3', '300', '4096'), (13, 'レジ', '4', 5, FLAT, '5', '2000', '4096'),
            (17, '調理台', '4', 6, BLOCK, '5', '3000', '4096'), (18, '入口', '1', 7, FLAT, '1', '1000', '4096')]]),
    'items.txt': '\n'.join([
        row(['マグロ', '1', '10', '300', '1', '50,100', '0,250', '', '3,10', '', '', '4', '', '', '', '', '', '0']),
        row(['タマゴ', '0', '20', '100', '1', '40,80', '0,100', '', '4,5', '', '', '2', '', '', '', '', '', '0'])]),
    'contests.txt': row(['春の大会', '1', '10,20,30', '1,2&3,4', '1000', '5,6', '-1', '-1', '1,2', '3', '0,1',
                         '味,見た目', '2,4', '1,500', '9', '', '1,1000', '', '7', '優勝！', '8', '', '春', '0']),
    'ranking.txt': '\n'.join([row(['一年目', '1,2&3', '', '']), row(['二年目', '4,5', '0,1', ''])]),
    'ingredients.txt': '\n'.join([
        row(['マグロ', 'まぐろ', '赤', '10', '身', '20', '0', '0,1,2,3', '2', '1', '5,10&6,10&4,10&3,10',
             '2,2,2,2,2,2,2,2', '99', '0,50', '1,1,0,0', '0', 'a.png', '', '0']),
        row(['タマゴ', 'たまご', '黄', '10', '焼', '20', '1', '0,1,2,3', '1', '0', '3,10&5,10&2,10&4,10',
             '2,2,2,2,2,2,2,2', '99', '0,50', '1,1,1,1', '0', 'b.png', '', '0'])]),
    'cookType.txt': '\n'.join([row(['にぎり', '握り寿司', '1', '1,2', '3', '', '10', '20', '100', 'n.png', 'n.ogg', '0']),
                               row(['軍艦', '軍艦巻き', '1', '1,2', '3', '', '10', '20', '120', 'g.png', 'g.ogg', '0'])]),
    'regulars.txt': row(['鉄火', '0', '0,1', '定番']),
    'plans.txt': row(['宣伝', '500', '1', '1', '客が増えます', '100,200', '3', '3', '1', '0', '5', '7', '0,1', '1,100',
                      '30&1,50', '0,1', '-1', '一行目|二行目', '-1', '', '-1', '', '0']),
}
write(ROOT + '1/0.dat', zipped(texts))

# ---- the app's icon, banner and splash (res/drawable)
write('src/main/res/drawable/app_icon.png', png(48, 48, (200, 40, 40), 'ellipse'))
write('src/main/res/drawable/app_banner.png', png(160, 90, (200, 40, 40)))
write('src/main/res/drawable/unity_static_splash.png', png(64, 64, (246, 254, 255)))
