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

SETS = {12: (120, 200, 120), 15: (200, 200, 60), 6: (80, 80, 180), 9: (230, 140, 40),
        13: (200, 60, 160), 11: (140, 90, 40), 5: (90, 180, 180), 10: (180, 90, 90),
        16: (255, 250, 120)}
for n, color in SETS.items():
    write(ROOT + '1/%d.dat' % n, zipped(plain(color)))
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

# ---- floor pictures (1,14): tiles by ShopItem.maxLevel % 1000
TILES = [('floor', (225, 200, 160)), ('road', (160, 160, 160)), ('lane', (90, 120, 170)), ('seat', (170, 90, 60))]
floor = sprite_set([('%s.png' % n, png(60, 30, c, 'diamond')) for n, c in TILES],
                   [[[part(i, 0, 0, 60, 30, 0, 0)]] for i in range(len(TILES))])
write(ROOT + '1/14.dat', zipped(floor))

# ---- text archive (1,0): the tables, tab-separated, in their parsers' column order
row = '\t'.join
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
             '1,0&1,0&1,0&1,0', '2', '0,1', '', '客', '', 'また来ます', '', 'jiro.png', '8'])]),
    'chips.txt': '\n'.join([
        row([str(kind), name, name, rarity, '100', str(sprite), '0', '0', '', '1', '1', '', '0,0,0&0,0,0&0,0,0',
             '', '0', '', group, '0', name, 'img/%s.png' % name, '0', '0', '0', price, '0', '10', '0', '0', '0',
             '1&0&0', '1,1,1,1,1,1,1,1', '0', '', '', '', '-1', '-1', '', '0'])
        for kind, name, rarity, sprite, group, price in [(0, '床', '0', 0, '1', '100'), (1, '道', '0', 1, '3', '50'),
                                                         (2, 'レーン', '3', 2, '3', '300'), (4, '席', '4', 3, '2', '500')]]),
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
