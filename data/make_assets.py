#!/usr/bin/env python3
"""Writes the game's placeholder data and art into src/main/assets/res (run from the repo root).

Every picture is one solid shape in its own colour (people orange, facilities boxes, floors and
lanes diamonds, plates ellipses, marks small shapes); numbers are drawn from a 3x5 digit font.
Every table holds a few records in the layout its parser reads (app/model/*).

Sets: res/3/load.dat (boot screen), res/1/<n>.dat (ResourceStore.load(1, n)): 0 the text archive
with the tables, 1 the icons (Game.icons = iconSheet), 2 the floor's base layout (MapGrid.read),
3 the ranking screen, 4 the skills, 5 iconAtlas, 6 uiSheet (the contest screen), 7 the window
frames by season, 9 cursorIcons[0], 10 symbols (the digit fonts), 11 sprites (people and the floor
screen's parts), 12 floors (the belt and the building site), 13 the plates (stampSprite),
14 the item pictures (sheets[0]: ShopItem.maxLevel % 1000, one frame a position), 15 objectSheet,
16 the effects, 17 the staff cards.
A sprite set is a zip: img.inf ("index<TAB>file" lines), seb.inf (sprite file names), PNGs and
sprite files (one frame a line; parts "image,kind,sx,sy,w,h,dx,dy" joined by "&").
The base layout (2.dat) is MapGrid.readFromBytes' format: byte width, byte height, then for each
row and column a byte step count and that many (short item kind, byte variant) steps."""
import io, os, struct, zipfile, zlib

def png_pixels(w, h, px):
    """px(x, y) -> (r, g, b, a) or None for a clear pixel"""
    raw = b''.join(b'\0' + b''.join(bytes(px(x, y) or (0, 0, 0, 0)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')

def shape(w, h, color, kind='rect', alpha=255):
    """(w, h, px) for png_pixels: one solid shape in the w x h box"""
    def px(x, y):
        inside = kind == 'rect' or (kind == 'arrow' and x / w <= 1 - abs(2 * (y + .5) / h - 1)) \
            or (kind == 'ellipse' and ((x - w / 2 + .5) / (w / 2)) ** 2 + ((y - h / 2 + .5) / (h / 2)) ** 2 <= 1) \
            or (kind == 'diamond' and abs(x - w / 2 + .5) / (w / 2) + abs(y - h / 2 + .5) / (h / 2) <= 1)
        return tuple(color) + (alpha,) if inside else None
    return w, h, px

def png(w, h, color, kind='rect', alpha=255):
    return png_pixels(*shape(w, h, color, kind, alpha))

def side_by_side(shapes):
    """one image with the shapes side by side; returns (png bytes, their x in it)"""
    xs = [sum(w for w, _, _ in shapes[:i]) for i in range(len(shapes))]
    def px(x, y):
        for x0, (w, h, f) in zip(xs, shapes):
            if x0 <= x < x0 + w:
                return f(x - x0, y) if y < h else None
    return png_pixels(sum(w for w, _, _ in shapes), max(h for _, h, _ in shapes), px), xs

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
    """images: [(file, png bytes)], sprites: [[frame parts]]; sprites with the same frames share a file"""
    files = {image_list: '\n'.join('%d\t%s' % (i, f) for i, (f, _) in enumerate(images))}
    files.update(dict(images))               # a file at several indexes is stored once
    files['seb.inf'] = ''
    names, shared = [], {}
    for frames in sprites:
        text = '\n'.join('&'.join(p) for p in frames)
        if text not in shared:
            shared[text] = 's%d.txt' % len(shared)
            files[shared[text]] = text
        names.append(shared[text])
    files['seb.inf'] = '\n'.join(names)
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

# ---- shapes shared by the sets below
def box(img, w, h, dx=0, dy=0):
    """one frame: the whole image img (w x h) at (dx, dy)"""
    return [part(img, 0, 0, w, h, dx, dy)]

# digits 0..9 and ':' (frames 0..10 of a font sprite, as SpriteSet.drawText reads them), 3x5 cells drawn 2x
GLYPHS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111',
          '000010000010000']
def digit_strip(color):
    return png_pixels(77, 10, lambda x, y: tuple(color) + (255,) if x % 7 < 6 and
                      GLYPHS[x // 7][y // 2 * 3 + x % 7 // 2] == '1' else None)
def font(img):
    return [[part(img, 7 * k, 0, 6, 10, 0, 0)] for k in range(11)]

# ---- sprites (1,11): the people and the floor screen's parts (Game.sprites)
# Every number a person's pose can take (Game.directionalSprite(base, direction) = base + direction for
# the bases BattleUnit draws, a facility's slot base 6..9 plus a direction, and 79) is a person; the
# floor screen's own numbers that no pose takes have their own shapes. Where both read one number
# (8 the footer panel, 9 the balloon over a head, 11 the date and 12 the am/pm mark in the status bar,
# 13 the door's pieces, 15 the building site's hammer, 22, 27, 53), the person is drawn.
POSES = set()
for base in (2, 6, 10, 14, 15, 17, 18, 22, 26, 30, 35, 38, 50, 51, 54, 58, 59, 74, 78, 6, 7, 8, 9):
    POSES.update(range(base, base + 4))
POSES.add(79)
# Image n is also the person wherever sprite n is a pose (BattleUnit.currentArea reads imageSet.images[sprite]).
PICTURES11 = {0: ('tag.png', png(14, 12, (34, 78, 87))),                 # the year / month tags
              1: ('bar.png', png(140, 24, (245, 235, 205))),             # the status bar (Game.drawBar reads images[1])
              42: ('cursor.png', png(60, 30, (250, 230, 60), 'diamond', 150)),  # the build cursor on a square
              43: ('spare.png', png(8, 8, (150, 150, 150))),             # numbers nothing draws
              44: ('deco.png', png(20, 20, (150, 100, 60))),             # the parts of facilities (kinds 48..73)
              45: ('footer.png', png(8, 22, (34, 78, 87))),              # the panel under the floor
              46: ('gauge.png', png_pixels(60, 12, lambda x, y: (150, 150, 150, 255) if y < 6 else (60, 160, 255, 255))),
              47: ('sparkle.png', png(6, 6, (255, 240, 120), 'diamond')),  # sparkles
              48: ('edge.png', png(8, 8, (120, 190, 240), 'rect', 160)),   # the edges of the view while it scrolls
              49: ('arrow.png', png(6, 9, (250, 200, 60), 'arrow')),       # the scroll arrows
              63: ('figure.png', png(14, 26, (150, 90, 200), 'ellipse')),  # figures at the facilities (kinds 64, 70)
              64: ('stool.png', png(12, 8, (170, 60, 50), 'ellipse')),     # the seat marks on the lane pieces
              65: ('mark.png', png(20, 10, (60, 200, 220), 'diamond'))}    # the move mark
IMG11 = [PICTURES11.get(n, ('person.png', png(14, 26, (235, 140, 50), 'ellipse'))) for n in range(91)]
PERSON = [box(2, 14, 26, -7, -26), box(2, 14, 26, -7, -27), box(2, 14, 26, -7, -26), box(2, 14, 26, -7, -27)]
SPARE = [box(43, 8, 8)]
sprites11 = [SPARE] * 91
for n in POSES:
    sprites11[n] = PERSON
sprites11[0] = [box(0, 14, 12), box(0, 14, 12)]
sprites11[1] = [box(1, 139, 24), [part(1, 0, 0, 3, 24, 0, 0)], [part(1, 0, 0, 3, 24, 0, 0)]]
sprites11[37] = [box(42, 60, 30)]                                          # the build cursor (also Effect's mark)
for n in (34, 43, 44, 45):
    sprites11[n] = [box(44, 20, 20, 20, -10)] * 4                          # facility parts
sprites11[55] = PERSON                                                    # a person carried on the lane
sprites11[64] = [box(65, 20, 10, 20, 10)] * 2
sprites11[66] = [box(45, 8, 22)]
sprites11[67] = [[part(46, 0, 0, 60, 6, 0, 0)], [part(46, 0, 6, 60, 6, 0, 0)]]
sprites11[69] = [box(47, 6, 6, -3, -3)] * 4
sprites11[70] = [box(48, 8, 6), box(48, 6, 8, -6, 0), box(48, 8, 6, 0, -6), box(48, 6, 8)]
sprites11[71] = sprites11[72] = [box(49, 6, 9, -3, -4)] * 4
for n in (85, 86, 87):
    sprites11[n] = [box(63, 14, 26, -7, -26)] * 4
for n in (88, 89, 90):                                                    # Game.sheetIndexFor(kind)
    sprites11[n] = [box(64, 12, 8, -6, -4)] * 6
write(ROOT + '1/11.dat', zipped(sprite_set(IMG11, sprites11)))

# ---- iconAtlas (1,5): 4 the cursor (0 can build, 1 cannot), 5 the mark over what is followed, 34 up / down,
# 39 a switch (frames 11 / 12: off / on), 50 and 54 (by stat) the footer's icons, 78 a digit font, 79 money
IMG5 = [('spare.png', png(8, 8, (150, 150, 150))), ('ok.png', png(12, 12, (60, 200, 90), 'diamond')),
        ('no.png', png(12, 12, (220, 50, 50), 'diamond')), ('follow.png', png(10, 10, (250, 220, 40), 'diamond')),
        ('coin.png', png(10, 10, (240, 190, 40), 'ellipse')), ('digits.png', digit_strip((34, 40, 60)))] + \
       [('stat%d.png' % k, png(10, 10, c)) for k, c in enumerate([(220, 60, 60), (160, 110, 60), (80, 170, 80), (240, 130, 190)])]
atlas = [[box(0, 8, 8)]] * 80
atlas[4] = [box(1, 12, 12, -6, -12), box(2, 12, 12, -6, -12)]
atlas[5] = [box(3, 10, 10, -5, -10)]
atlas[34] = [box(1, 12, 12), box(2, 12, 12)]
atlas[39] = [box(0, 8, 8), box(1, 12, 12)]
atlas[50] = [box(4, 10, 10)]
atlas[54] = [box(6 + k, 10, 10) for k in range(4)]
atlas[78] = font(5)
atlas[79] = [box(4, 10, 10), box(4, 10, 10)]
write(ROOT + '1/5.dat', zipped(sprite_set(IMG5, atlas)))

# ---- symbols (1,10): the digit fonts drawLabel / drawNumber name (25 red, 71 white, the rest dark)
IMG10 = [('dark.png', digit_strip((34, 40, 60))), ('light.png', digit_strip((250, 250, 240))),
         ('red.png', digit_strip((210, 40, 40)))]
fonts = [font(0)] * 84
fonts[71] = font(1)
fonts[25] = font(2)
write(ROOT + '1/10.dat', zipped(sprite_set(IMG10, fonts)))

# ---- icons (1,1): image 1 the arrow (points right; drawn turned for left), 9 the ingredients (frame =
# ingredient), 39 the contest's marks, 52 the marks over people (0 chosen, 1 liked, 2 angry), 53 the medal
INGREDIENT_COLOURS = [(200, 40, 60), (250, 210, 60), (250, 140, 90), (80, 170, 70)]
IMG1 = [('a.png', png(16, 16, (60, 160, 230))), ('arrow.png', png(6, 9, (250, 200, 60), 'arrow')),
        ('medal.png', png(12, 12, (240, 190, 40), 'ellipse')), ('judge.png', png(10, 10, (250, 250, 240), 'ellipse'))] + \
       [('food%d.png' % k, png(16, 16, c)) for k, c in enumerate(INGREDIENT_COLOURS)] + \
       [('over%d.png' % k, png(8, 8, c, 'diamond')) for k, c in enumerate([(250, 230, 60), (240, 120, 190), (220, 40, 40)])]
icons = [[box(0, 16, 16)]] * 54
icons[9] = [box(4 + k, 16, 16) for k in range(len(INGREDIENT_COLOURS))]
icons[39] = [box(3, 10, 10), box(2, 12, 12)]
icons[52] = [box(8 + k, 8, 8, -4, -8) for k in range(3)]
icons[53] = [box(2, 12, 12, -6, -6), box(2, 12, 12, -6, -7)]
write(ROOT + '1/1.dat', zipped(sprite_set(IMG1, icons)))

# ---- uiSheet (1,6): the contest screen (240 x 240): 0 the back, 1 the speaker, 2 the crowd (four strips),
# 3 the two sides, 4 the list (0 its panel, 1..4 a row lit), 5 the comment box (0 none, 1 shown), 6 clouds
IMG6 = [('back.png', png(240, 240, (120, 170, 220))), ('crowd.png', png(60, 30, (90, 90, 130))),
        ('side.png', png(79, 60, (200, 170, 120))), ('list.png', png(240, 54, (34, 78, 87))),
        ('row.png', png(240, 16, (250, 240, 200))), ('comment.png', png(240, 38, (250, 250, 240))),
        ('speaker.png', png(16, 16, (235, 140, 50))), ('cloud.png', png(16, 8, (250, 250, 255), 'ellipse'))]
ui = [[box(0, 240, 240)],
      [box(6, 16, 16, 0, -16), box(6, 16, 16, 0, -16)],
      [box(1, 60, 30, 60 * k, 0) for k in range(4)],
      [box(2, 79, 60), box(2, 79, 60)],
      [box(3, 240, 54)] + [box(4, 240, 16, 0, 5 + 16 * k) for k in range(4)],
      [[part(5, 0, 0, 1, 1, 0, 0, -1)], box(5, 240, 38)],
      [box(7, 16, 8)] * 9]
write(ROOT + '1/6.dat', zipped(sprite_set(IMG6, ui)))

# ---- the item pictures (1,14; sheets[0]): ShopItem.maxLevel % 1000 picks the sprite, the position
# (direction or piece) the frame; a frame is the square's box (60 x 30, the diamond's bounds) with
# the item on it. Kinds: 0 ground, 1 building site, 2 and 6 walls, 4 street, 10 floor, 11 seat floor,
# 12 lane, 13 register, 14 waiting bench, 17 cooking station, 18 door, 27 development room.
# BootForm puts only image 0 of this set in sheets[0] (others only as cut by .opt files), so every
# picture is a region of one image.
MAP_SHAPES = [shape(60, 30, (120, 170, 100), 'diamond'), shape(60, 30, (170, 140, 100), 'diamond'),  # ground, site
              shape(60, 30, (110, 90, 140), 'diamond'), shape(60, 30, (230, 210, 170), 'diamond'),  # wall, floor
              shape(60, 30, (210, 175, 120), 'diamond'), shape(60, 30, (60, 80, 130), 'diamond'),    # seat floor, lane
              shape(36, 30, (70, 160, 90)), shape(40, 34, (200, 70, 50)),                           # register, station
              shape(24, 44, (150, 90, 40)), shape(60, 30, (150, 150, 150), 'diamond'),              # door, street
              shape(40, 16, (190, 150, 60)), shape(40, 30, (200, 90, 200))]                          # bench, development room
MAP_IMAGE, MAP_X = side_by_side(MAP_SHAPES)
def pic(k, dx, dy):
    w, h, _ = MAP_SHAPES[k]
    return [part(0, MAP_X[k], 0, w, h, dx, dy)]
# the door's frames have two runs (a row of kind -9 starts a run, its last column the run's layer), which the floor
# screen's door reads as its frame and its leaves
DOOR = [part(0, 0, 0, 0, 0, 0, 3, -9)] + pic(8, 18, -30) + [part(0, 0, 0, 0, 0, 0, 4, -9)] + pic(8, 18, -30)
MAP_SPRITES = [[pic(0, 0, 0)], [pic(1, 0, 0)], [pic(2, 0, -6)] * 12, [pic(3, 0, 0)], [pic(4, 0, 0)],
               [pic(5, 0, 0)] * 12, [pic(6, 12, -12)] * 4, [pic(7, 10, -16)] * 4, [DOOR] * 2,
               [pic(2, 0, -6)], [pic(9, 0, 0)], [pic(10, 10, 2)] * 4, [pic(11, 10, -14)] * 4]
SPRITE_OF = {0: 0, 1: 1, 2: 9, 4: 10, 6: 2, 7: 2, 10: 3, 11: 4, 12: 5, 13: 6, 14: 11, 17: 7, 18: 8, 27: 12}
mapset = sprite_set([('items.gif', MAP_IMAGE)], MAP_SPRITES)
mapset['items.png'] = mapset.pop('items.gif')  # BootForm reads img.inf's names with .gif turned to .png
write(ROOT + '1/14.dat', zipped(mapset))
# cursorIcons[0] (1,9): sprite shopItems[10].maxLevel % 1000, the mark over a floor (frames 0 / 1 blink)
write(ROOT + '1/9.dat', zipped(sprite_set([('a.png', png(60, 30, (250, 250, 250), 'diamond', 120)),
                                            ('b.png', png(60, 30, (250, 230, 60), 'diamond', 120))],
                                           [[box(0, 60, 30), box(1, 60, 30)]] * len(MAP_SPRITES))))
# floors (1,12): 0 the belt on a lane piece (frame = piece 0..11), 1 the building site (shopItems[1].maxLevel;
# frames 0..3 the last four steps, 4 before)
write(ROOT + '1/12.dat', zipped(sprite_set(
    [('belt.png', png(52, 26, (150, 160, 180), 'diamond'))] +
    [('site%d.png' % k, png(60, 30, (130 + 20 * k, 110 + 15 * k, 80 + 10 * k), 'diamond')) for k in range(5)],
    [[box(0, 52, 26, 4, 2)] * 12, [box(1 + k, 60, 30) for k in range(5)]])))
# the plates (1,13; stampSprite): one a cooking type (Dish.categoryId: 0 nigiri, 1 gunkan, 2 maki)
write(ROOT + '1/13.dat', zipped(sprite_set(
    [('plate%d.png' % k, png(16, 8, c, 'ellipse')) for k, c in enumerate([(240, 120, 90), (40, 100, 60), (90, 60, 120)])],
    [[box(k, 16, 8, -8, -8)] for k in range(3)])))
# objectSheet (1,15): nothing queues its kind 6
write(ROOT + '1/15.dat', zipped(sprite_set([('a.png', png(16, 16, (200, 200, 60)))], [[box(0, 16, 16)]])))
# effects (1,16): 19 a sparkle and 32 a puff over the contest's entries (drawEffect)
effects = [[box(0, 8, 8)]] * 33
effects[19] = [box(1, 12, 12, -6, -6), box(1, 12, 12, -6, -8)]
effects[32] = [box(2, 16, 12, -8, -6), box(2, 16, 12, -8, -8)]
write(ROOT + '1/16.dat', zipped(sprite_set([('a.png', png(8, 8, (255, 250, 120))),
                                             ('sparkle.png', png(12, 12, (255, 240, 120), 'diamond')),
                                             ('puff.png', png(16, 12, (250, 250, 255), 'ellipse'))], effects)))

# ---- text archive (1,0): the tables, tab-separated, in their parsers' column order
row = '\t'.join
# charas.txt (Staff): flag 8 guests (with 1: coming from the start), 2 staff to hire; staffList[2] works the
# register (Unit.activate, kind 13) and staffList[6] is the cook at a station nobody is hired for; flags 32 and
# 128 make the special staff member (Game.specialSlot) whom the floor screen hires once.
# Columns 2 and 3: sex (0 man, 1 woman) and age (0 child .. 3 old), the guest's type. Column 18 the effects when
# the member comes (Staff.canAct): the owner, who comes at the start, puts the standard dishes (regulars.txt,
# effect 3) on the menu. Column 8 the purse (a guest's energyPool): a guest's pays for one plate (600) and then
# leaves (below Game.lowEnergyLine); column 15 the skills: the cook's second (cooking) makes a plate in 60 frames.
CHARAS = [('店長', 'てんちょう', 0, 2, 0, '店の主'), ('花子', 'はなこ', 1, 1, 9, '常連のお客さん'),
          ('早苗', 'さなえ', 1, 1, 0, 'レジ係'), ('次郎', 'じろう', 0, 1, 9, 'お客さん'),
          ('源さん', 'げんさん', 0, 3, 9, '近所のご隠居'), ('健太', 'けんた', 0, 1, 2, '見習いの板前'),
          ('大吾', 'だいご', 0, 2, 0, '板前'), ('ゆうた', 'ゆうた', 0, 0, 9, '近所の子供'),
          ('名人', 'めいじん', 0, 3, 32 | 128, '名人（Game.specialSlot）')]
charas = [row([name, reading, str(sex), str(age), '100', '5', '10,2,3', '20', '650' if flags & 8 else '1000', '1', '60', '2',
               '10', '10', '100', '5,0&60,0&5,0&5,0' if i == 6 else '5,0&5,0&5,0&5,0', '3', '', '3,0&3,1' if i == 0 else '', note,
               '', '', '', 'c%d.png' % i, str(flags)])
          for i, (name, reading, sex, age, flags, note) in enumerate(CHARAS)]

# chips.txt (ShopItem): one line a kind, in kind order, so that a line's number (ShopItem.id) is its kind
# as BoardView.checkPlacement reads it; kinds nothing uses are plain spares.
FLAT, BLOCKED, LANE = '1,1,1&1,1,1&1,1,1', '0,0,0&0,9,0&0,0,0', '1,1,1&1,2,1&1,1,1'
BUILT = 1 | 8 | 16 | 2048 | 4096            # unlocked, on sale, taken away in remove mode, removable, a building
def chip(kind, name, rarity=0, category=0, group=0, costs=FLAT, price=0, weight=0, flags=0, under='', over='',
         facings=''):
    return row([str(kind), name, name, str(rarity), str(price), str(SPRITE_OF.get(kind, 0)), '0', '0', facings, '1', '1',
                '', costs, '', str(category), '', str(group), '1', '', 'img/%d.png' % kind, '0', '0', str(price),
                str(price), str(price // 2), str(weight), '0', '0', '0', '0,0', '0,0,0,0,0,0,0,0', '1', under, '',
                over, '-1', '-1', '', str(flags)])
ITEMS = {0: chip(0, '地面', flags=4), 1: chip(1, '工事中'), 2: chip(2, '壁', group=2, costs=BLOCKED),
         4: chip(4, '道', flags=4),
         6: chip(6, '壁', group=2, costs=BLOCKED, under='-1'),
         7: chip(7, '壁', group=2, costs=BLOCKED, under='-1'),   # the wall as the floor screen draws it in the dark
         10: chip(10, '床', 1, 1, 1, price=100, flags=1 | 4), 11: chip(11, '座敷', 1, 1, 1, price=150, flags=1 | 4),
         12: chip(12, 'レーン', 3, 3, 3, LANE, 100, 100, BUILT | 128, '-1'),
         13: chip(13, 'レジ', 4, 0, 5, FLAT, 1000, 60, BUILT, '-1'),
         14: chip(14, '待合席', 5, 0, 5, FLAT, 800, 60, BUILT, '-1', facings='0,0,1&0,1,0'),  # turns: facings 0, 1
         17: chip(17, '調理台', 4, 0, 5, BLOCKED, 3000, 60, BUILT, '-1'),
         18: chip(18, '入口', 1, 0, 1, FLAT, 500, 30, BUILT, '-1', '6'),
         # placed, the development room hires the first cook (a staff member with flag 2, Unit.activate)
         27: chip(27, '開発室', 5, 0, 5, FLAT, 2000, 60, BUILT, '-1')}
chips = [ITEMS.get(k, chip(k, '予備')) for k in range(max(ITEMS) + 1)]

texts = {
    'manual.txt': '遊び方|お客さんが来たら席に案内します。|皿をレーンに流すと売れます。',
    'talk.txt': 'いらっしゃいませ！|おまかせで！|ごちそうさま。',
    'news.txt': '|'.join([row(['1', '開店', 'お店を開きました。']), row(['2', '新メニュー', '新しい皿が増えました。'])]),
    # events.txt (Requirement): id, title, stage, flag, conditions (0 id done, 1 id not done, 2 funds >= a,
    # 3 year >= a), excludes; evtmsgs.txt holds each id's message
    'events.txt': '\n'.join([row(['1', '開店', '0', '0', '1,1', '']), row(['2', '一年目', '1', '0', '3,1', '']),
                             row(['3', '大繁盛', '2', '0', '0,1&2,5000', '1,2'])]),
    # (and the contest's: 158 the entrant, 159 none to enter, 160 the win, 172 the application opens; 204 the cook hired)
    'evtmsgs.txt': '|'.join({1: 'お店を開きました。', 2: '<0>年目になりました。', 3: '大繁盛です！',
                             158: '<0>に<1>が出場します。', 159: 'コンクールに出場できる店員がいません。',
                             160: '<0>で優勝！賞金<1>', 172: '料理コンクールの応募が始まりました。',
                             204: '<0>が店員になりました。'}.get(i, '')
                            for i in range(205)),
    'strtbl.txt': '旨味\n食感\n香り\n彩り',
    'charas.txt': '\n'.join(charas),
    'chips.txt': '\n'.join(chips),
    # items.txt (Stage): itemsB (column 8) holds one table a ingredient
    'items.txt': '\n'.join([
        row(['マグロ', '1', '10', '300', '1', '50,100', '0,250', '', '3,10|3,5|4,8|5,6', '', '', '4', '', '', '', '', '', '0']),
        row(['タマゴ', '0', '20', '100', '1', '40,80', '0,100', '', '4,5|4,5|3,4|6,4', '', '', '2', '', '', '', '', '', '0'])]),
    # contests.txt (Scenario), as BoardView reads it: rank 2 (a divisor above 0), criteria (weights 7, 4, 1,
    # 0), the winner's extra prizes in column 3 and the others' prizes in 5 (-1 money, -2 coins, else a plan
    # and a count), the prize money in 4, judges (staff) in 8, rivals (staff) in 9 with their dishes' types
    # in 10, scores in 12 and ingredients in 13
    'contests.txt': row(['春の大会', '2', '3,2,1,0', '-1,500&0,1', '1000', '-1,100', '-1', '-1', '4,1,0', '3,7', '0,1',
                         '味,見た目', '18,21', '0,3&1', '9', '', '1,1000', '', '7', '優勝！', '8', '', '春', '1']),
    'ranking.txt': '\n'.join([row(['一年目', '1,2&3', '', '']), row(['二年目', '4,5', '0,1', ''])]),
    # ingredients.txt (Heroine): typeCode (column 6) 0 a topping, 1 a side; flag 1 to hand from the start
    'ingredients.txt': '\n'.join([
        row([name, reading, a, '10', b, '20', str(side), '0,1,2,3', '2', '1', stats, '2,2,2,2,2,2,2,2', '99', '0,50',
             '1,1,1,1', '0', 'i%d.png' % i, '', str(flags)])
        for i, (name, reading, a, b, side, stats, flags) in enumerate([
            ('マグロ', 'まぐろ', '赤', '身', 0, '5,10&6,10&4,10&3,10', 1), ('タマゴ', 'たまご', '黄', '焼', 0, '3,10&5,10&2,10&4,10', 1),
            ('サーモン', 'さーもん', '橙', '脂', 0, '6,10&4,10&3,10&5,10', 0), ('ネギ', 'ねぎ', '緑', '香', 1, '1,10&2,10&5,10&3,10', 1)])]),
    # cookType.txt (Companion): Dish.categoryId 0 nigiri, 1 gunkan, 2 maki; columns 6 and 7 the sizes of a dish's
    # two ingredient rows (toppings, sides)
    'cookType.txt': '\n'.join([row(['にぎり', '握り寿司', '1', '1,2', '3', '', '3', '2', '100', 'n.png', 'n.ogg', '1']),
                               row(['軍艦', '軍艦巻き', '1', '1,2', '3', '', '3', '2', '120', 'g.png', 'g.ogg', '1']),
                               row(['巻き', '巻き寿司', '2', '1,2', '3', '', '3', '2', '150', 'm.png', 'm.ogg', '0'])]),
    # regulars.txt (Recipe): title, cooking type, ingredients, tag
    'regulars.txt': '\n'.join([row(['鉄火', '0', '0', '定番']), row(['ネギトロ', '1', '0,3', '定番'])]),
    'plans.txt': row(['宣伝', '500', '1', '1', '客が増えます', '100,200', '3', '3', '1', '0', '5', '7', '0,1', '1,100',
                      '30&1,50', '0,1', '-1', '一行目|二行目', '-1', '', '-1', '', '0']),
}
write(ROOT + '1/0.dat', zipped(texts))

# staff cards (1,17): one sprite a staff member (charas.txt order; guests orange, staff blue), two frames;
# (x, y) is the card's bottom centre
write(ROOT + '1/17.dat', zipped(sprite_set(
    [('guest.png', png(28, 36, (235, 140, 50))), ('staff.png', png(28, 36, (80, 120, 200)))],
    [[box(0 if c[4] & 8 else 1, 28, 36, -14, -36), box(0 if c[4] & 8 else 1, 28, 36, -14, -37)] for c in CHARAS])))
# ranking (1,3; img5.inf / seb5.inf): 0 the light panel behind the name and score, 4 and 5 the two bobbing plates
rank = sprite_set([('panel.png', png(182, 122, (250, 240, 220))), ('plate.png', png(16, 10, (230, 80, 60), 'ellipse'))],
                  [[box(0, 182, 122)]] * 4 + [[box(1, 16, 10, -8, -10), box(1, 16, 10, -8, -12)]] * 2, 'img5.inf')
rank['seb5.inf'] = rank.pop('seb.inf')
write(ROOT + '1/3.dat', zipped(rank))
# skills (1,4; Game.resourceData[1][4]): one sprite a skill
write(ROOT + '1/4.dat', zipped(sprite_set([('a.png', png(16, 16, (100, 60, 160)))], [[box(0, 16, 16)]] * 3)))
windows = {}                                                    # window frames by season (1,7; img<season>.inf)
for season, color in enumerate([(250, 180, 200), (120, 200, 240), (230, 150, 60), (230, 230, 250)]):
    windows['a%d.png' % season] = png(16, 16, color)
    windows['img%d.inf' % season] = '0\ta%d.png' % season
windows['s0.txt'] = part(0, 0, 0, 16, 16, 0, 0)
windows['seb.inf'] = 's0.txt'
write(ROOT + '1/7.dat', zipped(windows))

# ---- the floor's base layout (1,2; MapGrid.read): 40 x 40 squares of ground; the street along column 34
# and rows 36..37 (MapGrid.startPoints / endPoints); the shop's walls (kind 6, the pieces MapGrid.extendArea
# gives a ring) round columns 24..33, rows 26..35, on floor; inside: floor 10, the door (18) in the right
# wall at (33, 30), the register (13) at (31, 28), a lane loop (12) of 4 x 3 pieces whose six straight pieces
# are seats, a cooking station (17) facing down onto it, and two waiting benches (14) at (31, 32) and (32, 32):
# passers-by turn in at the door by the benches' room (Game.getWaitingLimit; 4 seats: always while nobody waits).
W = H = 40
L, T, R, B = 24, 26, 33, 35
layout = [[[] for _ in range(W)] for _ in range(H)]
for y in range(H):
    for x in range(W):
        if x in (34, 35) and y >= 20 or y in (36, 37) and x >= 20:
            layout[y][x] = [(4, 0)]
        elif L <= x <= R and T <= y <= B:
            if x in (L, R) or y in (T, B):
                piece = {(L, T): 9, (R, T): 5, (R, B): 8, (L, B): 4}.get((x, y),
                         2 if y == T else 1 if x == R else 0 if y == B else 3)
                layout[y][x] = [(6, piece), (10, 0)]
            else:
                layout[y][x] = [(10, 0)]
layout[30][33] = [(18, 0), (10, 0)]
layout[28][31] = [(13, 0), (10, 0)]
for x, y, piece in [(26, 29, 10), (27, 29, 0), (28, 29, 0), (29, 29, 8), (29, 30, 2), (29, 31, 11),
                    (28, 31, 3), (27, 31, 3), (26, 31, 9), (26, 30, 1)]:
    layout[y][x] = [(12, piece), (10, 0)]
layout[28][27] = [(17, 3), (10, 0)]
layout[32][31] = layout[32][32] = [(14, 0), (10, 0)]
base = bytes([W, H]) + b''.join(bytes([len(steps)]) + b''.join(struct.pack('>hb', k, v) for k, v in steps)
                                for r in layout for steps in r)
write(ROOT + '1/2.dat', base)

# ---- the app's icon, banner and splash (res/drawable)
write('src/main/res/drawable/app_icon.png', png(48, 48, (200, 40, 40), 'ellipse'))
write('src/main/res/drawable/app_banner.png', png(160, 90, (200, 40, 40)))
write('src/main/res/drawable/unity_static_splash.png', png(64, 64, (246, 254, 255)))
