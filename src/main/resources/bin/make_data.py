#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into this folder.

Run it from anywhere: python3 make_data.py. Every file is read by the game with
DataInputStream; the layouts are the readers' (GameData, Animation, MapLoader,
Script, Sound, GameCanvas.loadHelpText). Art is blank: flat placeholder colours.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def short(v):
    return struct.pack('>h', v)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def table(rows):
    out = short(len(rows))
    for row in rows:
        out += short(len(row)) + b''.join(short(v) for v in row)
    return out


def strings(items):
    return short(len(items)) + b''.join(utf(s) for s in items)


def records(items):
    """A count of records, each led by its length in bytes."""
    return short(len(items)) + b''.join(struct.pack('>i', len(r)) + r for r in items)


def write(name, data):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)


def png(name, width, height, bands):
    """A placeholder: horizontal bands of flat colour, (height, 0xAARRGGBB) each, the last filling the rest."""
    rows = []
    y = 0
    for i, (h, argb) in enumerate(bands):
        if i == len(bands) - 1:
            h = height - y
        pixel = bytes([argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >> 24 & 255])
        rows += [b'\0' + pixel * width] * h
        y += h
    raw = b''.join(rows[:height])

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    path = os.path.join(HERE, name + '.png')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def solid(name, width, height, argb):
    png(name, width, height, [(height, argb)])


# ---- help and about, the switch byte (not 57: the emulator check stays on), sounds

HELP = ("操作说明：方向键左右移动，上键跳跃，下键蹲下，蹲下时前进为爬行，在平台上蹲下再按下键可跳下平台。"
        "5键攻击，连续按5键打出连招；装备枪械时5键射击。1键、3键向左、向右跳跃，空中再按一次可二段跳或冲刺。"
        "7键、9键施放技能，消耗50点魔法。0键切换主角（剧情开启后，且在允许的场景中）。"
        "左软键打开系统菜单，右软键打开游戏菜单：查看状态，使用物品，更换装备，保存游戏。"
        "击败魔物获得经验，经验满后升级。推动石块、打碎木箱、触动机关，寻找通往古墓的道路。"
        "注意倒计时，时间用尽即告失败。")
ABOUT = "邪恶猎人2\n\n一款横版动作角色扮演游戏\n\n程序、美术、音乐：\n开发团队\n\n感谢您的支持！"
write('help_about.bin', struct.pack('>i', 1) + utf(HELP) + struct.pack('>i', 1) + utf(ABOUT))
write('switch.bin', b'\0')


def silent_wav(samples=800):
    data = b'\x80' * samples
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


write('s.bin', struct.pack('>i', 4) + b''.join(utf('audio/x-wav') + struct.pack('>i', len(silent_wav())) + silent_wav()
                                            for _ in range(4)))

# ---- tables: kinds, levels, heroes, equipment, consumables, cards, groups, text styles, portrait, variable types

# Kind rows: class id, attributes (1 can be hit, 32 solid), then properties 0-16:
# animation, HP, attack, defence, experience, depth, sight, reach, speed, 9-14 unused, 15 shot kind / cutscene mode, 16 spark kind
def kind(class_id, attrs, anim, hp=0, atk=0, df=0, exp=0, depth=10, sight=0, reach=0, p15=-1, p16=-1):
    return [class_id, attrs, anim, hp, atk, df, exp, depth, sight, reach, 0, 0, 0, 0, 0, 0, 0, p15, p16]


KINDS = [
    kind(0, 0, 0, depth=50, p15=9, p16=10),                                       # 0 hero
    kind(100, 1, 1, hp=30, atk=12, df=2, exp=100, depth=40, sight=150, reach=26),  # 1 enemy
    kind(103, 32, 2, depth=20),                                                   # 2 block
    kind(202, 0, 2, depth=20),                                                    # 3 crate that breaks
    kind(9, 0, 2, depth=20),                                                      # 4 switch
    kind(3, 0, 2, depth=20),                                                      # 5 pickup
    kind(8, 0, 2, depth=0),                                                       # 6 event trigger
    kind(7, 0, 2, depth=5),                                                       # 7 door
    kind(0, 0, 2, depth=30, p15=0),                                               # 8 villager (a skippable cutscene's leader)
    kind(1, 0, 8, depth=60),                                                      # 9 shot
    kind(2, 0, 8, depth=70),                                                      # 10 spark
]
LEVELS = [[100 * lv, 70 + 30 * lv, 80 + 20 * lv, 8 + 3 * lv, 1 + lv] for lv in range(1, 11)]
HERO_CONFIG = [[0, 0, 0, 0, 0, 1], [1, 0, 0, 2, 0, 3]]     # equipment group, -, -, first card, -, second card
START_EQUIP = [[3], [2]]
# Equipment: kind, slot, weapon kind, level, suit code, then bonuses (HP, max HP, MP, max MP, attack, defence)
EQUIP = [
    ('来复枪', [1, 0, 1, 1, 3001, 0, 0, 0, 0, 8, 0]),
    ('卡宾枪', [1, 0, 1, 2, 3002, 0, 0, 0, 0, 6, 0]),
    ('双截棍', [2, 0, 2, 1, 4001, 0, 0, 0, 0, 5, 0]),
    ('短剑', [0, 0, 0, 1, 1002, 0, 0, 0, 0, 4, 0]),
    ('皮甲', [3, 1, 0, 1, 0, 0, 20, 0, 0, 0, 3]),
    ('重剑', [0, 0, 0, 5, 1003, 0, 0, 0, 0, 20, 0]),
]
CONSUMABLES = [('生命药水', [50, 0, 0, 0, 0, 0]), ('魔石', [0, 0, 0, 0, 0, 0]), ('魔法药水', [0, 0, 50, 0, 0, 0])]
CARDS = [('火焰卡', [0, 0, 0, 0, 15, 0]), ('寒冰卡', [0, 0, 0, 0, 12, 0]),
         ('雷电卡', [0, 0, 0, 0, 18, 0]), ('大地卡', [0, 0, 0, 0, 14, 0])]
GROUPS = [[0, 1, 3], [2, 3]]
STYLES = [[0, 0], [1, 1], [4, 2]]                          # colour index, font
VAR_TYPES = [2 if 30 <= i < 40 else 0 for i in range(64)]  # 30-39 belong to one scene
write('tables.bin', table(KINDS) + table(LEVELS) + table(HERO_CONFIG) + table(START_EQUIP)
      + table([r for _, r in EQUIP]) + table([r for _, r in CONSUMABLES]) + table([r for _, r in CARDS])
      + table(GROUPS) + table(STYLES) + short(3) + table([VAR_TYPES]))

# ---- texts: item names and choices (text, its signs, options, per option data)
CHOICES = [('你愿意帮助我们赶走魔物吗？', [], ['愿意帮助', '转身离开'])]
write('texts.bin', strings([n for n, _ in EQUIP]) + strings([n for n, _ in CONSUMABLES]) + strings([n for n, _ in CARDS])
      + short(len(CHOICES)) + b''.join(utf(t) + table([s]) + strings(o) + table([[] for _ in o]) for t, s, o in CHOICES))

# ---- maps: columns, rows, tiles (1 ground, 2 wall, 17 platform a hero can drop through)
def level_map(cols, rows, platforms):
    tiles = bytearray(cols * rows)
    for r in range(17, rows):
        for c in range(cols):
            tiles[r * cols + c] = 1
    for r, c0, c1 in platforms:
        for c in range(c0, c1):
            tiles[r * cols + c] = 17
    return short(cols) + short(rows) + bytes(tiles)


write('map.bin', records([level_map(60, 20, [(14, 20, 26)]), level_map(30, 20, [(14, 8, 12)])]))

# ---- scenes: features, actors, cutscenes
FOOT = 271
KEPT = 4 | 8 | 0x10  # globally active, its state stored and put back


def actor(k, x, flags=8, action=0, event=-1, item=-1, group=-1, direction=0, y=FOOT):
    return [k, 0, flags, action, event, item, group, direction, x, y, x - 48, y - 96, x + 48, y + 16]


SCENE0 = [
    actor(0, 40, flags=4 | 8),                       # 0 hero
    actor(1, 360),                                   # 1 enemy
    actor(2, 200, flags=KEPT),                       # 2 block, kept
    actor(3, 460, flags=KEPT),                       # 3 crate, kept
    actor(4, 520, event=1),                          # 4 switch
    actor(5, 110, item=0, group=1, flags=KEPT),      # 5 healing potion, kept
    actor(5, 140, item=50, flags=KEPT),              # 6 money, kept
    actor(6, 600, flags=0, event=0),                 # 7 trigger
    actor(7, 920, event=2),                          # 8 door to the tomb
    actor(8, 660),                                   # 9 villager
    actor(5, 250, item=1, group=1, flags=KEPT),      # 10 magic stone (item 4097), kept
    actor(1, 780),                                   # 11 enemy
    actor(5, 170, item=5, group=0, flags=KEPT),      # 12 heavy sword (level 5), kept
    actor(5, 350, item=1, group=0, y=223, flags=KEPT),  # 13 carbine, on the platform, kept
]
SCENE1 = [
    actor(0, 40, flags=4 | 8),                       # 0 hero
    actor(7, 440, event=1),                          # 1 door back
    actor(1, 320),                                   # 2 enemy
    actor(8, 120),                                   # 3 villager
    actor(5, 200, item=4, group=0, flags=KEPT),      # 4 leather armour, kept
]


def cutscene(length, tracks):
    """tracks: (actor id, [(dx, dy, action)] a frame)."""
    out = short(length) + table([[a for a, _ in tracks]])
    for _, frames in tracks:
        data = b''.join(struct.pack('bbb', *f) for f in frames)
        out += short(len(data)) + data
    return out


CUT0 = cutscene(30, [(9, [(3, 0, 2)] + [(3, 0, -1)] * 29)])
CUT1 = cutscene(20, [(0, [(2, 0, 1)] + [(2, 0, -1)] * 19), (3, [(3, 0, 2)] + [(3, 0, -1)] * 19)])
write('scene.bin', records([short(1) + table(SCENE0) + short(1) + CUT0, short(0) + table(SCENE1) + short(1) + CUT1]))

# ---- scripts: events (blocking, starts the scene, variable conditions, commands) and dialog texts
OPS = {n: i for i, n in enumerate(['DIALOG', 'CHOICE', 'PAN', 'CUTSCENE', 'SCENE', 'COUNTDOWN', 'FLASH', 'SET_VAR',
                                   'IF_VAR', 'IF_CHOICE', 'COUNTER', 'ITEM', 'MOVE', 'ACTION', 'LOCK'])}


def event(commands, blocking=1, start=0, conditions=()):
    out = bytes([blocking, start]) + short(len(conditions)) + bytes(conditions) + short(len(commands))
    for op, *args in commands:
        cmd = bytes([OPS[op]]) + b''.join(short(a) for a in args)
        out += short(len(cmd)) + cmd
    return out


def script(events, texts):
    """texts: (text, [(position, sign, style)])."""
    return short(len(events)) + b''.join(events) + strings([t for t, _ in texts]) + table(
        [[v for sign in signs for v in sign] for _, signs in texts])


TEXT0 = [
    ('勇者，前方就是炎焰深渊，魔物横行。小心！它们害怕你的剑。村子就靠你了。', [(12, 0, 0), (17, 2, 1), (20, 3, 0), (28, 0, 0), (31, 2, 2), (34, 3, 0)]),
    ('太好了！这瓶魔法药水送给你。从现在起你可以用0键切换主角了。', []),
    ('真遗憾……', []),
    ('魔物来了！快准备战斗！', []),
    ('机关启动了！六十秒内离开这里！', []),
    ('回到了炎焰深渊。', []),
]
EVENTS0 = [
    event([('SET_VAR', 10, 1), ('DIALOG', 0, 9, 0, 0, 0), ('CHOICE', 0), ('IF_CHOICE', 0, 0, 4),
           ('DIALOG', 0, 9, 1, 1, 1), ('SET_VAR', 22, 1), ('COUNTER', 15, 1), ('ITEM', 1, 2),
           ('IF_CHOICE', 0, 1, 1), ('DIALOG', 0, 9, 1, 0, 2),
           ('PAN', 820, 200, 8), ('PAN', 600, 200, 8), ('FLASH', 6, 2, 0), ('DIALOG', 2, 9, 0, 0, 3),
           ('CUTSCENE', 0, 9, 9, 0, 0)], conditions=(10, 0)),
    event([('FLASH', 4, 2, 0), ('COUNTDOWN', 60), ('LOCK', 480, 0, 960, 320), ('DIALOG', 1, -1, 0, -1, 4)]),
    event([('SCENE', 1, 40, FOOT, 0, 1)]),
    event([('COUNTDOWN', 0), ('DIALOG', 1, -1, 0, -1, 5)], start=1),
]
EVENTS1 = [
    event([('CUTSCENE', 0, 3, 3, 1, 1), ('DIALOG', 1, -1, 0, -1, 0)], start=1),
    event([('SCENE', 0, 880, FOOT, 1, 1)]),
]
write('script.bin', records([script(EVENTS0, TEXT0), script(EVENTS1, [('古墓中阴风阵阵……', [])])]))

# ---- animations: per scene the ids used, then each animation:
# sheet, fixed to the screen, default suit, frames (duration, sheet x, y, w, h, offset x, y, body box, attack box),
# actions (velocity x, y, frames)
NONE = [0, 0, 0, 0]


def pose(sx, w, h, body, attack=NONE, dx=None):
    return [sx, 0, w, h, -w // 2 if dx is None else dx, -h] + body + attack


def animation(sheet, fixed, suit, poses, actions):
    frames, rows = [], []
    for vx, vy, steps in actions:
        row = [vx, vy]
        for p, duration in steps:
            row.append(len(frames))
            frames.append([duration] + poses[p])
        rows.append(row)
    return utf(sheet) + short(fixed) + table([suit]) + table(frames) + table(rows)


BODY = [-8, -44, 8, 0]
HERO_POSES = [
    pose(0, 24, 48, BODY),                                     # 0 stand
    pose(40, 24, 48, BODY),                                    # 1 step
    pose(80, 24, 28, [-8, -26, 8, 0]),                         # 2 crouch
    pose(120, 40, 48, BODY, [6, -36, 30, -16], dx=-12),        # 3 strike
    pose(160, 24, 44, [-8, -42, 8, 0]),                        # 4 air
    pose(200, 24, 48, BODY),                                   # 5 hurt
    pose(240, 40, 16, [-16, -14, 16, 0]),                      # 6 down
    pose(280, 40, 28, [-8, -26, 8, 0], [6, -22, 30, -8], dx=-12),  # 7 crouching strike
    pose(320, 40, 44, [-8, -42, 8, 0], [6, -34, 30, -10], dx=-12),  # 8 air strike
]
STAND = (0, 0, [(0, 4), (1, 4)])
STRIKE = (0, 0, [(0, 1), (3, 2), (0, 1)])
HERO_ACTIONS = [
    STAND, (1024, 0, [(1, 2), (0, 2)] * 2), (0, 0, [(0, 2), (0, 2)]),                 # 0 stand, 1 walk, 2 stop
    (0, 0, [(4, 1)]), (0, -3072, [(4, 3)]), (0, 0, [(4, 3)]), (2048, -3072, [(4, 3)]),  # 3-6 jump, rise, fall, leap
    (0, 0, [(4, 3)]), (3072, -1536, [(4, 2)] * 2), (0, -3072, [(4, 2)] * 2),            # 7 flip fall, 8 dash, 9 flip
    (-512, 0, [(5, 3)]), (0, 0, [(2, 4)]), (0, 0, [(2, 1), (0, 1)]), (0, 0, [(2, 1)]),  # 10 air hurt, 11-13 crouch
    (512, 0, [(2, 2)] * 2), (0, 0, [(2, 3)]), STAND, STAND,                            # 14 crawl, 15 hurt, 16-17
] + [STRIKE] * 9 + [(0, 0, [(2, 1), (7, 2), (2, 1)])] * 3 + [(0, 0, [(8, 1), (8, 2), (4, 1)])] * 3 + [
    (0, 0, [(0, 1), (3, 2), (0, 2)]), (-512, 0, [(5, 3)]), (0, 0, [(2, 1)]), (0, 0, [(2, 3)]),  # 33 shoot, 34 hurt, 35-36 land
    (0, 0, [(0, 4)]), (0, 0, [(0, 3), (3, 3), (0, 3)]), (0, 0, [(0, 3), (3, 3), (0, 3)]),      # 37 laugh, 38-39 skills
    (0, 0, [(5, 3), (6, 8)]), (0, 0, [(0, 2), (2, 2), (0, 2)]), (0, 0, [(2, 2), (0, 2)]),      # 40 death, 41-42 swap
    (2048, 0, [(3, 2), (3, 2), (0, 1)]), STAND, STAND, (0, 0, [(4, 2)]),                       # 43 dash attack, 46 fly
]
ENEMY = animation('enemy', 0, [256], [
    pose(0, 24, 40, [-8, -38, 8, 0]), pose(40, 40, 40, [-8, -38, 8, 0], [6, -30, 28, -10], dx=-12),
    pose(80, 24, 40, [-8, -38, 8, 0]), pose(120, 40, 12, [-16, -10, 16, 0])],
    [(0, 0, [(0, 4)]), (512, 0, [(0, 3), (0, 3)]), (0, 0, [(0, 3), (1, 2), (0, 3)]),
     (-768, 0, [(2, 3)]), (0, 0, [(2, 3), (3, 6)])])
OBJECTS = animation('objects', 0, [256], [pose(0, 32, 32, [-16, -32, 16, 0]), pose(32, 32, 32, [-16, -32, 16, 0])],
                    [(0, 0, [(0, 4)]), (1536, 0, [(1, 2)] * 4), (0, 0, [(0, 3), (0, 3)])])
PORTRAIT = animation('portrait', 1, [256], [pose(0, 48, 48, NONE), pose(48, 48, 48, NONE)],
                     [(0, 0, [(0, 6)]), (0, 0, [(1, 6)])])
SPARK = [(0, 2)] * 3
EFFECTS = animation('effects', 0, [256], [pose(0, 12, 12, [-6, -6, 6, 6], [-6, -6, 6, 6], dx=-6),
                                          pose(12, 48, 48, [-24, -48, 24, 0], [-24, -48, 24, 0]),
                                          pose(60, 16, 16, NONE), pose(76, 10, 4, [-5, -4, 5, 0], [-5, -4, 5, 0])],
                    [(0, 0, [(0, 2)] * 3)] * 5 + [(0, 0, [(1, 3)] * 3), (0, 0, [(0, 2)] * 3), (0, 0, SPARK),
                     (0, 0, [(2, 2)] * 3), (4096, 0, [(3, 2)] * 3), (5120, 0, [(3, 2)] * 3)]
                    + [(0, 0, [(2, 2)] * 3)] * 4)
HERO = animation('hero', 0, [256, 0, 0, 0, 0, 0], HERO_POSES, HERO_ACTIONS)
ANIMATIONS = [HERO, ENEMY, OBJECTS, PORTRAIT, b'', b'', b'', b'', EFFECTS]
LISTS = [[0, 1, 2, 3, 8], [0, 1, 2, 8]]
write('animation.bin', short(len(ANIMATIONS)) + table(LISTS)
      + b''.join(struct.pack('>i', len(a)) + a for a in ANIMATIONS))

# ---- placeholder art
for name, w, h, c in [('logo_1', 120, 60, 0xffc04000), ('logo_2', 120, 60, 0xff0060c0), ('logo_3', 120, 60, 0xff40a040),
                      ('MainmenuBKG', 240, 320, 0xff301808), ('MainmenuSword', 40, 150, 0xffc0c0c0),
                      ('MainmenuChar', 105, 65, 0xffe0a000), ('MSand', 240, 40, 0xff806030), ('needSound', 100, 60, 0xff404080),
                      ('load1', 160, 20, 0xff806000), ('load2', 160, 20, 0xffffc000), ('001', 76, 5, 0xffff2020),
                      ('002', 69, 5, 0xff2060ff), ('003', 45, 2, 0xffffff40), ('border', 16, 16, 0xff604020),
                      ('num1', 100, 10, 0xffffffff), ('num2', 100, 10, 0xffffc000), ('portrait', 96, 48, 0xffe0c090),
                      ('objects', 64, 32, 0xff8a6a3a), ('enemy', 160, 40, 0xff20a020), ('effects', 86, 48, 0xffffff80),
                      ('sp/star', 10, 10, 0xffffff00), ('sp/gameLogo', 200, 100, 0xffc04000), ('sp/soundAsk', 240, 320, 0xff000040),
                      ('sp/bg', 240, 320, 0xff000000), ('sp/logo51', 60, 30, 0xffc0c0c0), ('sp/logo52', 60, 30, 0xffa0a0a0)]:
    solid(name, w, h, c)
for i in range(6):
    solid('sp/logo%d' % i, 60, 60, 0xff404040 + i * 0x202000)
png('ui', 240, 40, [(38, 0xa0000000), (2, 0xffc09040)])
png('MenuChar', 80, 138, [(23, 0xff705020 + i * 0x080808) for i in range(6)])
png('MenuCharSel', 87, 150, [(25, 0xffe0a000 + i * 0x000808) for i in range(6)])
png('tiles', 16, 288, [(16, 0), (16, 0xff8a5a2a), (16, 0xff707070)] + [(16, 0)] * 14 + [(16, 0xff3060c0)])
png('hero', 360, 288, [(48, 0xffd03030), (240, 0)])
