#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: data.bin (sprite sheets, sprites,
per-kind tables), l0.bin .. l6.bin (levels) and the UTF-16LE text resources.
The art is a placeholder of flat-colour boxes. Run: python3 tools/mkdata.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def b(v): return struct.pack(">b", v)
def ub(v): return struct.pack(">B", v)
def h(v): return struct.pack(">h", v)
def i32(v): return struct.pack(">I", v & 0xffffffff)


def sheet(w, hgt, frames, palettes, tileset):
    """A SpriteSheet with fixed-size raw frames (flag 1024) and ARGB palettes (flag 4194304)."""
    data = b"".join(bytes(f) for f in frames)
    out = ub(1 if tileset else 0) + i32(1024 | 4194304) + ub(w) + ub(hgt) + h(len(frames))
    out += i32(len(data)) + ub(len(palettes)) + ub(len(palettes[0]))
    for p in palettes:
        out += b"".join(i32(c) for c in p)
    return out + data


class SpriteMaker:
    """Packs coloured boxes into one atlas image and writes a Sprite in the format Sprite.load reads."""

    def __init__(self, atlas_w=240):
        self.atlas_w, self.regions, self.colors = atlas_w, [], [0]
        self.x = self.y = self.row_h = 0
        self.pieces, self.boxes, self.actions, self.vels = [], [], [], [(0, 0, 0, 0)]

    def region(self, w, hgt, color):
        key = (w, hgt, color)
        for n, r in enumerate(self.regions):
            if r[4] == key:
                return n
        if self.x + w > self.atlas_w:
            self.x, self.y, self.row_h = 0, self.y + self.row_h, 0
        if color not in self.colors:
            self.colors.append(color)
        self.regions.append((self.x, self.y, w, hgt, key))
        self.x += w
        self.row_h = max(self.row_h, hgt)
        return len(self.regions) - 1

    def piece(self, parts, box):
        """parts: (w, h, colour, dx, dy); box: x0, y0, x1, y1 from the sprite's position."""
        if box not in self.boxes:
            self.boxes.append(box)
        self.pieces.append(([(self.region(w, hh, c), dx, dy) for w, hh, c, dx, dy in parts], self.boxes.index(box)))
        return len(self.pieces) - 1

    def action(self, frames, vel=(0, 0, 0, 0)):
        """frames: (piece, duration); duration counts 3 a tick at full speed."""
        if vel not in self.vels:
            self.vels.append(vel)
        self.actions.append((frames, self.vels.index(vel)))

    def box_action(self, w, hgt, color, vel=(0, 0, 0, 0), box=None):
        p = self.piece([(w, hgt, color, -(w // 2), -hgt)], box or (-(w // 2), -hgt, w // 2, 0))
        self.action([(p, 30)], vel)

    def build(self, image_id):
        height = max(r[1] + r[3] for r in self.regions)
        pixels = bytearray(self.atlas_w * height)
        for x, y, w, hgt, (_, _, color) in self.regions:
            for yy in range(y, y + hgt):
                for xx in range(x, x + w):
                    edge = xx in (x, x + w - 1) or yy in (y, y + hgt - 1)
                    pixels[yy * self.atlas_w + xx] = self.colors.index(color) + (len(self.colors) if edge else 0)
        palette = [0] + [0xff000000 | c for c in self.colors[1:]]
        palette += [0] + [0xff000000 | ((c >> 1) & 0x7f7f7f) for c in self.colors[1:]]
        image = sheet(self.atlas_w, height, [pixels], [palette], False)
        out = h(image_id) + h(len(self.regions))
        out += b"".join(bytes([x, y, w, hgt]) for x, y, w, hgt, _ in self.regions)
        out += h(len(self.pieces)) + b"".join(bytes([n, n]) for _, n in self.pieces)
        out += h(sum(len(p) for p, _ in self.pieces))
        out += b"".join(bytes([r, 0]) + b(dx) + b(dy) for parts, _ in self.pieces for r, dx, dy in parts)
        out += bytes(len(p) for p, _ in self.pieces)
        boxes = b"".join(b(v) for box in self.boxes for v in box)
        out += h(len(self.boxes)) + boxes + h(len(self.boxes)) + boxes
        out += h(len(self.actions))
        for frames, vel in self.actions:
            out += ub(len(frames)) + b"".join(h(p << 6 | d) for p, d in frames) + b(vel)
        out += b(len(self.vels)) + b"".join(h(v) for vel in self.vels for v in vel)
        return image, out


def player_sprite():
    s = SpriteMaker()
    body = (-6, -30, 6, 0)

    def look(color, w=12, hgt=32, box=body):
        # the player is drawn 6 px higher than he stands (Player2.paint), the nose shows his facing
        return s.piece([(w, hgt, color, -(w // 2), 6 - hgt), (4, 4, 0xffe0c0, w // 2, 12 - hgt)], box)

    stand, run1, run2 = look(0x3050e0), look(0x3070f0, 12, 31), look(0x3050c0, 14, 32)
    air, hurt, dead = look(0x40a0ff), look(0xff4040), look(0x808080, 32, 12, (-16, -12, 16, 0))
    act = look(0xf0a020)

    def reach(color, top):
        # lean, kick and swing hold the kind-8 object at their box's top (Sprite2.updatePhysics): an arm shows it
        return s.piece([(12, 32, color, -6, -26), (4, top - 6, color, -2, 6 - top)], (-6, -top, 6, 0))

    # the lean reaches high enough to carry the object through the steepest drop (x 3100 to 3199);
    # the swing stops 1 px below the kick, where updatePhysics holds the object (the kick's top + 300)
    lean, kick, swing = reach(0xf0a020, 80), reach(0xe06020, 100), reach(0xc08040, 99)
    block = s.piece([(12, 32, 0x3050e0, -6, -26), (6, 32, 0xc0c0c0, 8, -26)], (-8, -30, 70, 0))
    walk, dash = (1024, 0, 0, 0), (2048, 0, 0, 0)
    jump, fall = (1024, -4096, 0, 128), (1024, 0, 0, 128)
    moves = {0: ([run1, run2], 9, walk), 3: ([run1, run2], 6, dash), 5: ([stand], 30, None),
             7: ([hurt, dead], 30, (0, 0, 0, 128)), 8: ([air] * 4, 24, jump), 9: ([air] * 4, 24, jump),
             10: ([air, air], 9, fall), 11: ([air, air], 9, fall), 13: ([air], 9, fall), 17: ([air], 9, fall),
             14: ([stand], 6, None), 18: ([act, stand], 9, (512, 0, 0, 0)), 22: ([swing], 9, (512, 0, 0, 0)),
             26: ([air], 30, (0, 64, 0, 0)), 27: ([kick], 9, (512, 0, 0, 0)), 31: ([lean], 9, (512, 0, 0, 0)),
             35: ([hurt, stand], 12, None), 36: ([hurt, stand], 12, None), 37: ([hurt], 9, fall), 38: ([hurt], 9, None),
             39: ([stand], 9, None), 40: ([air], 60, (512, -768, 0, 0)), 41: ([air], 60, (512, 256, 0, 0)),
             42: ([block], 30, None), 43: ([stand], 30, None)}
    for n in range(44):
        pieces, duration, vel = moves.get(n, ([stand], 30, None))
        s.action([(p, duration) for p in pieces], vel or (0, 0, 0, 0))
    return s


def boxes_sprite(looks):
    s = SpriteMaker()
    for look in looks:
        s.box_action(*look)
    return s


# sprite index = its sheet index (Sprite2.setSpriteTile reads frames[sprite][0])
SPRITES = [
    player_sprite(),
    # 1 items (kind 5): score+, score-, damage, faster, slower, slow-motion charge, energy
    boxes_sprite([(12, 12, c) for c in (0xffd020, 0xa040c0, 0xe02020, 0x20c040, 0x2060e0, 0x20e0e0, 0xff80c0)]),
    # 2 doors (kind 10) and entrances (kind 12): door, help, about, exit, level exit
    boxes_sprite([(24, 40, c) for c in (0x8b5a2b, 0x30b030, 0x3060d0, 0x909090, 0xf0d030)]),
    # 3 solid blocks (kind 6) and objects a key removes (kind 17, actions 0, 2, 4, 10)
    boxes_sprite([(32, 32, [0x707070, 0xe08020, 0x707070, 0x707070, 0x20a0a0, 0x707070, 0xe0e020][n] if n < 7
                   else 0x9050e0) for n in range(11)]),
    # 4 hazards (kind 7 patrol, kind 9)
    boxes_sprite([(16, 16, 0xd02020)] * 9),
    # 5 the kind-8 object: action 1 moves it; its box ends 1 px above its feet, so held on a box top it rests free of it
    boxes_sprite([(24, 24, 0xff8000), (24, 24, 0xff8000, (512, 0, 0, 0), (-12, -25, 12, -1))]),
    # 6 markers: kind 13 zones (actions 2 to 5), kind 14 sun, kind 15 clouds (actions 4 to 7)
    boxes_sprite([(16, 16, 0xfff060), (32, 8, 0xffffff), (32, 8, 0x40ff40, (0, 0, 0, 0), (-16, -40, 16, 0)),
                  (32, 8, 0x40c0ff, (0, 0, 0, 0), (-16, -40, 16, 0)), (32, 8, 0xffff40, (0, 0, 0, 0), (-16, -40, 16, 0)),
                  (32, 8, 0xff40ff, (0, 0, 0, 0), (-16, -40, 16, 0)), (32, 12, 0xf0f0f0), (32, 12, 0xf0f0f0)]),
    # 7 flyers (kind 16): 0 hurts, 1 can be launched
    boxes_sprite([(16, 12, 0x802020), (16, 12, 0xffffff, (768, 512, 0, 0))]),
    # 8 the intro's guide (kind 11)
    boxes_sprite([(12, 32, 0x20a060), (12, 32, 0x30c070), (12, 32, 0x20a060)]),
]

# tiles: 0 empty, 1 ground top, 2 ground, 3 brick, 4 pole, 5 window, 6 spikes; palette 1 is the night one
def tile(fill, top=None, stripe=None):
    px = []
    for y in range(16):
        for x in range(16):
            c = fill
            if top is not None and y < 4:
                c = top
            if stripe is not None and (y % 8 == 7 or (x + (y // 8) * 8) % 16 == 15):
                c = stripe
            px.append(c)
    return px


TILE_COLORS = [0, 0x6b4a2a, 0x40a040, 0x905040, 0x603020, 0xc0c0c0, 0x80c0ff, 0xe02020, 0x507090]
TILES = [tile(0), tile(1, 2), tile(1), tile(3, None, 4), tile(0), tile(8, None, 5), tile(0)]
for y in range(16):
    for x in range(6, 10):
        TILES[4][y * 16 + x] = 5
    for x in range(16):
        if y >= 16 - (x % 8 if x % 8 < 4 else 8 - x % 8) * 3:
            TILES[6][y * 16 + x] = 7
TILESET = len(SPRITES)
night = [0] + [0xff000000 | ((c >> 2) & 0x3f3f3f) | 0x000040 for c in TILE_COLORS[1:]]
day = [0] + [0xff000000 | c for c in TILE_COLORS[1:]]

# kind -> sprite (-1: not drawn), move speed, flags (1 lift at path end, 8 solid, 32 write action back)
KINDS = 18
MAIN = [-1, -1, -1, -1, 0, 1, 3, 4, 5, 4, 2, 8, 2, 6, 6, 6, 7, 3]
KIND_FLAGS = [0] * KINDS
KIND_FLAGS[6] = KIND_FLAGS[17] = 8


def data_bin():
    out = ub(len(SPRITES) + 1)
    built = [s.build(n) for n, s in enumerate(SPRITES)]
    for image, _ in built:
        out += image
    out += sheet(16, 16, [bytes(t) for t in TILES], [day, night], True)
    out += ub(len(SPRITES)) + b"".join(sp for _, sp in built)
    out += ub(KINDS) + b"".join(b(v) for v in MAIN) + bytes([3] * KINDS) + bytes(KIND_FLAGS)
    return out


class Level:
    def __init__(self, w, hgt, floor):
        self.w, self.h = w, hgt
        self.back = bytearray(w * hgt)
        self.coll = bytearray(w * hgt)
        self.entities, self.messages, self.triggers = [], [], []
        self.solid(0, floor, w, hgt)

    def solid(self, x0, y0, x1, y1, value=10):
        for y in range(y0, y1):
            for x in range(x0, x1):
                self.coll[y * self.w + x] = value

    def paint(self, x0, y0, x1, y1, t):
        for y in range(y0, y1):
            for x in range(x0, x1):
                self.back[y * self.w + x] = t

    def entity(self, kind, x, y, action=0, box=(0, 0, 0, 0), a=0, b_=0, talk=0, flags=8):
        f = [kind, flags, 0, action, x, y, box[0], box[1], box[2], box[3], a, b_, 0, 0, talk, 0]
        self.entities.append(f)
        return len(self.entities) - 1

    def door(self, x, y, level, talk):
        return self.entity(10, x, y, 4 if talk >= 6 else 0, a=level, talk=talk)

    def build(self):
        ground = bytearray(self.w * self.h)
        for n, c in enumerate(self.coll):
            if c >= 10:
                above = n - self.w
                ground[n] = 6 if c & 15 == 14 else (1 if above < 0 or self.coll[above] < 10 else 2)
        out = b""
        for layer, tiles in ((0, self.back), (1, ground), (-1, self.coll)):
            out += b(TILESET if layer >= 0 else -1) + h(self.w) + h(self.h) + bytes(tiles)
        out += h(len(self.entities)) + b"".join(h(v) for e in self.entities for v in e)
        out += ub(len(self.messages))
        for m in self.messages:
            enc = m.encode("utf-8")
            out += h(len(enc)) + enc
        out += ub(len(self.triggers))
        for owner, tracks in self.triggers:
            out += h(owner) + ub(len(tracks))
            for actor, keys in tracks:
                out += h(actor) + ub(len(keys))
                for step, cmd, msg, x, y, flags in keys:
                    out += bytes([step, cmd]) + b(msg) + h(x) + h(y) + ub(flags)
        return out


def hub(second):
    w = 80 if second else 64
    lv = Level(w, 20, 18)
    lv.paint(0, 6, w, 18, 3)
    for x in range(2, w, 6):
        lv.paint(x, 9, x + 2, 12, 5)
    lv.entity(4, 209, 287)
    if not second:
        lv.door(209, 287, 3, 0)            # first run: the intro, level 2
        lv.door(449, 287, 4, 2)            # gated
        lv.entity(12, 689, 287, 1)         # help
        lv.door(929, 287, 1, 1)
    else:
        lv.entity(12, 41, 287, 3)          # exit
        lv.entity(12, 209, 287, 2)         # about
        lv.door(449, 287, 5, 1)
        lv.door(689, 287, 6, 3)            # gated
        lv.door(929, 287, 0, 1)
        lv.entity(1, 449, 287, 0, (-60, -120, 60, 10), 12, 10)      # camera looks back and lower
        lv.entity(1, 929, 287, 1, (-80, -120, 80, 10))             # camera holds on the last door
    return lv


def intro():
    lv = Level(40, 20, 18)
    lv.paint(0, 6, 40, 18, 3)
    lv.entity(4, 80, 287)
    owner = lv.entity(3, 80, 287, 0, (-20, -40, 20, 10))
    guide = lv.entity(11, 400, 287)
    door = lv.door(560, 287, 3, 9)
    lv.messages = ["你好，旅行者！|这里是训练场。|左右键走动，上键跳跃，|按任意键继续。", "天黑了……|门会带你去下一关。"]
    p = lambda x: (x, 287)
    lv.triggers.append((owner, [
        (owner, [(0, 9, -1, *p(80), 0), (1, 12, -1, *p(80), 0), (3, 13, -1, *p(80), 0), (4, 0, 0, *p(80), 0),
                 (6, 2, -1, *p(80), 0), (8, 1, -1, *p(80), 0), (9, 8, -1, *p(80), 0), (10, 0, 1, *p(80), 0),
                 (12, 3, -1, *p(80), 0), (13, 0, -1, *p(80), 0), (14, 10, -1, *p(80), 0), (20, 11, -1, *p(80), 0)]),
        (guide, [(0, 0, -1, *p(400), 1), (10, 1, -1, *p(200), 1), (16, 0, -1, *p(200), 1)]),
        (door, [(0, 0, -1, *p(560), 2), (14, 0, -1, *p(300), 0), (20, 0, -1, *p(140), 0)]),
        (0, [(0, 5, -1, *p(80), 0), (16, 5, -1, *p(140), 0)]),
    ]))
    return lv


def runner():
    lv = Level(200, 30, 28)
    lv.paint(0, 16, 200, 28, 3)
    lv.entity(4, 100, 447)
    lv.entity(14, 140, 300)
    lv.entity(15, 100, 230, 6)
    lv.entity(6, 700, 447)
    lv.entity(17, 1200, 447, 4)
    lv.entity(17, 1700, 447, 0)
    lv.entity(17, 2200, 447, 2)
    lv.entity(17, 2600, 447, 10)
    lv.door(3100, 447, 0, 6)
    return lv


def climb():
    lv = Level(17, 80, 78)
    lv.solid(0, 0, 17, 2)
    for col in (4, 9, 14):
        lv.paint(col, 2, col + 1, 78, 4)
    lv.entity(4, 110, 1247)
    lv.entity(2, 136, 1150, b_=-50)
    lv.entity(7, 150, 1247, 8)
    lv.entity(14, 40, 1100)
    lv.door(150, 140, 0, 7)
    return lv


def object_level():
    lv = Level(230, 20, 18)
    lv.paint(0, 6, 230, 18, 3)
    lv.entity(4, 140, 287)
    lv.entity(8, 160, 250, 1, flags=8 | 0x80)          # 0x80: never released while it is out of view
    # each zone's move carries the object over the drops that follow it (the x ranges of Sprite2.updatePhysics);
    # zones stand further apart than the view is wide: each clears the zone flags it does not hold
    for x, action in ((220, 4), (580, 2), (990, 4), (1775, 5), (2115, 4), (3610, 3)):
        lv.entity(13, x, 287, action)
    for x in (700, 1840):                              # at the lean's height: a kick, then a swing, passes over
        lv.entity(9, x, 215)
    lv.entity(5, 400, 287, 0)
    lv.entity(5, 800, 287, 6)
    lv.door(3660, 287, 0, 8)
    return lv


def flyers():
    lv = Level(15, 20, 18)
    lv.paint(0, 6, 15, 18, 3)
    lv.entity(4, 120, 287)
    lv.entity(14, 40, 40)
    return lv


def text(name, lines):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write("\ufeff".encode("utf-16-le") + "".join(l + "/" for l in lines).encode("utf-16-le"))


def main():
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, "data.bin"), "wb") as f:
        f.write(data_bin())
    for n, lv in enumerate((hub(False), hub(True), intro(), runner(), climb(), object_level(), flyers())):
        with open(os.path.join(OUT, "l%d.bin" % n), "wb") as f:
            f.write(lv.build())
    text("help.txt", ["游戏帮助", "", "4、6 或 左、右：走动、奔跑", "2 或 上：跳跃", "5 或 确定：开门、进入",
                      "1、3：格挡、倚靠、踢", "0：慢动作（需要能量）", "", "收集道具，躲开危险，", "在时间用完前到达出口。",
                      "", "上、下 翻页，其它键返回"])
    text("about.txt", ["关于", "", "小小冒险家", "版本 1.0.0", "", "感谢游玩！"])
    text("sms_ok.txt", ["激活成功！", "全部关卡已开启。"])
    text("sms_lost.txt", ["短信发送失败，", "请稍后再试。"])
    text("send_sms_continue.txt", ["第一条短信已发送，", "请继续发送第二条。"])
    text("send_sms_2_2.txt", ["开启全部关卡", "需要发送两条短信，", "是否发送？"])


if __name__ == "__main__":
    main()
