"""Data files read by the game's own readers (layouts: shared/gaps/data.md 2.1-2.10): /atb/gfx_attribute.atb
(SpriteBank.readAtbTable), /system/math.dat (MathUtil.loadTables), player.ptn (Tank.loadFrames), object.dat
(Enemy.loadData), enemy.dat (Ship.loadAnimations), anime/*.ani and prisoner.bin (Sprite.readCollisionData),
/net.dat (NetworkLoader.loadNetConfig) and /0.pal (SpriteBank.readPalBytes). Part ids index the frame tables
of game/EffectIds. Run: python3 tools/res/data.py"""
import math, os, struct

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources')


def put(path, data):
    path = os.path.join(RES, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def atb():
    """Load groups per sheet slot 0-30: bit 0 menu, 2 results, 3+ the areas (StageLoader.levelShifts)."""
    area = {(1, 1): 3, (1, 2): 4, (1, 3): 5, (2, 1): 7, (2, 2): 8, (2, 3): 9, (3, 1): 11, (3, 2): 12, (3, 3): 13,
            (4, 1): 15, (5, 1): 17}
    sheets = {(1, 1): [23, 24], (1, 2): [23, 24, 26, 30, 13, 15], (1, 3): [17, 13, 15], (2, 1): [23, 24],
              (2, 2): [23, 24, 30], (2, 3): [18], (3, 1): [23, 26, 30], (3, 2): [23, 26, 13, 15],
              (3, 3): [19, 13, 15], (4, 1): [24, 27, 28, 14], (5, 1): [20, 21, 22, 23, 26, 27, 28, 30, 13, 15]}
    attr = [0] * 31
    for n in (7, 8, 9, 10, 11, 12, 16):  # items, bullets, effects, prisoners, players, objects: everywhere
        attr[n] = -1
    for a, slots in sheets.items():
        for n in slots:
            attr[n] |= 1 << area[a]
    return struct.pack('>i31i', 31, *attr)


def math_dat():
    sin = [round(1024 * math.sin(k * math.pi / 512)) for k in range(257)]
    atan = [round(math.atan(k / 512) * 512 / math.pi) for k in range(512)]
    return struct.pack('>i257ii512i', 257, *sin, 512, *atan)


def ani(frames, anims):
    """Sprite.readCollisionData: frames = lists of parts (id, dx, dy); anims = (mode, [(frame, dx, dy, ticks)])."""
    out = struct.pack('>B', len(frames))
    for parts in frames:
        out += struct.pack('>bbB', 0, 0, len(parts)) + b''.join(struct.pack('>Bhh', *p) for p in parts)
    out += struct.pack('>B', len(anims))
    for mode, steps in anims:
        out += struct.pack('>BB', mode, len(steps)) + b''.join(struct.pack('>BhhB', *s) for s in steps)
    return out


LOOP, ONCE, VY = 1, 2, 3


def player():
    """player0/1.ani (frame i = part i of EffectIds.p1Frames, 8 = empty) and player.ptn (state -> anim per
    weapon table). Legs layer: 1-4 stand/walk/air/crouch, 5-8 fire stance, 9-12 grenade, 13-16 knife,
    17 drop-in, 18 dying, 19 dead. Torso: 0 none, 20-23 base, 24-27 shoot, 28-31 grenade, 32-35 knife,
    36-47 aim up, 48-59 aim down, 60/61 hold attack (Tank.setState/advanceFrames)."""
    frames = [[(i, 0, 0)] for i in range(8)] + [[]]
    A = []

    def anim(mode, *steps):
        A.append((mode, list(steps)))
        return len(A) - 1
    still = lambda f, dy, t=8, dx=0: anim(LOOP, (f, dx, dy, t), (f, dx, dy, t), (f, dx, dy, t))
    none = still(8, 0)
    legs = [still(1, 0), anim(LOOP, (1, 0, 0, 3), (1, 0, -1, 3), (1, 0, 0, 3), (1, 0, -1, 3)),
            anim(VY, (1, 0, -3, 1), (1, 0, -1, 1), (1, 0, 0, 1)), still(5, 0)]
    crouch_act = [anim(ONCE, (5, -1, 0, 2), (5, 0, 0, 2), (5, 0, 0, 2)),
                  anim(ONCE, (5, 0, 0, 3), (5, 0, 0, 3), (5, 0, 0, 3)),
                  anim(ONCE, (5, 2, 0, 2), (5, 4, 0, 3), (5, 0, 0, 2))]
    drop_in = anim(ONCE, (0, 0, -24, 3), (0, 0, -12, 3), (0, 0, 0, 3))
    dying = anim(ONCE, (0, 0, -4, 4), (0, -2, -2, 4), (4, -4, 0, 4), (5, -4, 0, 6))
    dead = still(5, 0, 8, -4)
    ys = [-14, -15, -14, -8]  # torso height by posture (stand, walk, air, crouch)

    def torso(weapon):
        base, shot = (2, 3) if weapon == 0 else (3, 7)
        t = {}
        for d, y in enumerate(ys):
            t[20 + d] = still(base, y)
            t[24 + d] = anim(ONCE, (shot, 2, y, 2), (shot, 0, y, 2), (base, 0, y, 2))
            t[28 + d] = anim(ONCE, (6, -2, y, 2), (6, 2, y, 2), (base, 0, y, 2))  # ends before the legs step 1 (Tank:898 would throw again)
            t[32 + d] = anim(ONCE, (7, 2, y, 2), (7, 6, y, 3), (base, 0, y, 2))
            t[36 + d] = still(4, y - 6)
            t[40 + d] = anim(ONCE, (base, 0, y - 2, 2), (4, 0, y - 4, 2), (4, 0, y - 6, 2))
            t[44 + d] = anim(ONCE, (4, 0, y - 4, 2), (4, 0, y - 6, 2), (4, 0, y - 6, 2))
            t[48 + d] = still(base, y + 4)
            t[52 + d] = anim(ONCE, (base, 0, y + 2, 2), (base, 0, y + 4, 2), (base, 0, y + 4, 2))
            t[56 + d] = anim(ONCE, (shot, 0, y + 6, 2), (shot, 0, y + 4, 2), (base, 0, y + 4, 2))
        t[60] = anim(ONCE, (7, 0, -14, 3), (7, 4, -14, 3), (7, 8, -14, 3))
        t[61] = anim(ONCE, *[(7, 4 * (i % 3), -14, 2) for i in range(6)])
        t[62] = anim(ONCE, (base, 0, -14, 2), (base, 0, -14, 2), (base, 0, -14, 2))
        return t
    tables, torsos = [], [torso(0), torso(1)]
    for weapon in (0, 1, 1):  # Tank.weaponIndex {0,0,1,2,2,2,2}: pistol, then the heavy guns
        m = [none] * 63
        for d in range(4):
            m[1 + d] = m[5 + d] = m[9 + d] = m[13 + d] = legs[d]
        m[8], m[12], m[16] = crouch_act
        m[17], m[18], m[19] = drop_in, dying, dead
        for s, a in torsos[weapon].items():
            m[s] = a
        tables.append(m)
    ptn = struct.pack('>b', len(tables)) + b''.join(struct.pack('>b63b', 63, *m) for m in tables)
    return ani(frames, A), ptn


def prisoner():
    """States 0 tied, 1 freed, 2 walks (entered at step 4, turns at each wrap), 3 hands over an item,
    4 salutes, 5 thanks (bonus screen), 6 runs off (game/Sentinel). Parts: EffectIds.prisonerFrames."""
    walk = [(p, 0, 0, 4) for p in (1, 2, 3, 4, 5, 4, 3, 2)]
    return ani([[(i, 0, 0)] for i in range(8)], [
        (LOOP, [(0, 0, 0, 8), (0, 0, -1, 8), (0, 0, 0, 8)]),
        (LOOP, [(0, 0, 0, 4), (1, 0, 0, 4), (1, 0, -2, 4), (1, 0, 0, 4)]),
        (LOOP, walk),
        (LOOP, [(7, 0, 0, 4), (7, 2, 0, 4), (7, 0, 0, 4), (7, 0, 0, 4)]),
        (LOOP, [(7, 0, 0, 6), (1, 0, 0, 6), (7, 0, 0, 6)]),
        (LOOP, [(1, 0, 0, 4), (1, 0, -4, 4), (1, 0, 0, 4)]),
        (LOOP, [(6, 0, 0, 2), (6, 0, -2, 2), (6, 0, 0, 2)])])


def metalslug():
    """game/Hero kind 0. Body layer: 1 parked, 2 boarding, 3 eject, 5 idle, 7/9 move, 10 air, 11 crouch,
    12 crouched (static: lets 13/14 through), 13/14 crouch move, 16 hit, 17 jump, 18 stand up, 20 wreck.
    Top layer: 0 hatch, 4 idle, 6/8 move, 15 fire, 19 wreck. One-shots 2, 3, 11, 15, 16, 17, 18 complete
    (Hero.update). Parts: EffectIds.slugFrames (0-10 body, 11-29 parts, 30 hatch); frame i = part i."""
    s = lambda f, t=8, dx=0, dy=0: (f, dx, dy, t)
    top = -36
    A = {0: (LOOP, [s(30, dy=top)] * 3), 1: (LOOP, [s(0)] * 3),
         2: (ONCE, [s(0, 4), s(1, 4), s(0, 4)]), 3: (ONCE, [s(0, 3), s(1, 3, 0, -4), s(0, 3)]),
         4: (LOOP, [s(11, 8, 0, top), s(11, 8, 0, top - 1), s(11, 8, 0, top)]),
         5: (LOOP, [s(0), s(0, 8, 0, -1), s(0)]),
         6: (LOOP, [s(12, 3, 0, top), s(13, 3, 0, top), s(12, 3, 0, top)]),
         7: (LOOP, [s(1, 2), s(2, 2), s(3, 2)]),
         8: (LOOP, [s(13, 3, 0, top), s(12, 3, 0, top), s(13, 3, 0, top)]),
         9: (LOOP, [s(3, 2), s(2, 2), s(1, 2)]),
         10: (VY, [s(4, 1), s(5, 1), s(6, 1)]),
         11: (ONCE, [s(7, 2), s(8, 2), s(9, 2)]), 12: (0, [s(9)] * 3),
         13: (LOOP, [s(9, 3), s(10, 3), s(9, 3)]), 14: (LOOP, [s(10, 3), s(9, 3), s(10, 3)]),
         15: (ONCE, [s(14, 2, 2, top), s(15, 2, 0, top), s(14, 2, 0, top)]),
         16: (ONCE, [s(0, 2, -2), s(0, 2, 2), s(0, 2, -2), s(0, 2)]),
         17: (ONCE, [s(7, 2), s(8, 2), s(4, 2)]), 18: (ONCE, [s(9, 2), s(8, 2), s(7, 2)]),
         19: (LOOP, [s(16, 8, 0, top + 4)] * 3), 20: (LOOP, [s(10)] * 3)}
    return ani([[(i, 0, 0)] for i in range(31)], [A[k] for k in range(21)])


def flyer():
    """game/Hero kind 1: state = slot (character 0/1) + 0 idle, 2 up, 4 down, 6 right, 8 left, 10 destroyed.
    Parts: EffectIds.flyerFrames; each state draws its own frame."""
    return ani([[(i, 0, 0)] for i in range(12)],
               [(ONCE if k >= 10 else LOOP, [(k, 0, 0, 4), (k, 0, -1, 4), (k, 0, 0, 4)]) for k in range(12)])


def enemies():
    """Ship.loadAnimations: 14 kinds x {frames (box0, box1, parts), 20 animations x 10 steps}, then box
    sets 0 (hitBox) and 1 (bodyBox). Image ids per sheet (EffectIds): kind 0 0-31 soldier, 40 gun; kind 1
    0-15 soldier, 16 thrown, 16-19 parachute (anim 0 = thrown object, 7 = parachute); kind 2 = the deaths
    of kinds 0/1, 32-39 only; kinds 3-7: 0-7 body, 8-15 parts (anims 0 and 1 = the parts Ship.render
    draws); bosses 8-13: pieces 0-7 (image = piece << 1 + flash). Boss parts whose frame Ship steps itself
    (kind 9 arms/guns anims 0-3: handOffsets, muzzleOffsets; kind 10 anim 1: heights) are static (loop 0)."""
    def kind(images, box, anim_images, static=()):
        out = struct.pack('>b', len(images))
        for im in images:
            out += struct.pack('>bbbbhh', box[0], box[1], 1, im, 0, 0)
        out += struct.pack('>b', 20)
        for a in range(20):
            seq = anim_images(a)
            out += struct.pack('>bb', 0 if a in static else 1, 10)
            out += b''.join(struct.pack('>bhhb', images.index(seq[j % len(seq)]), 0, -(j % 2), 4) for j in range(10))
        return out
    soldier = lambda n: lambda a: [(2 * a + j) % n for j in range(4)]
    big = lambda a: list(range(8, 16)) if a < 2 else [(a + j) % 8 for j in range(3)]
    out = kind(list(range(32)) + [40], (0, 0), soldier(32))
    out += kind(list(range(20)), (0, 0), lambda a: [16] if a == 0 else [16, 17, 18, 19] if a == 7 else soldier(16)(a))
    out += kind(list(range(32, 40)), (1, 2), lambda a: list(range(32, 40)) + [39, 39])
    for k in range(3, 8):
        out += kind(list(range(16)), (2, 3), big)
    for k in range(8, 14):
        out += kind(list(range(8)), (2, 3), lambda a: [a % 8], {9: (0, 1, 2, 3), 10: (1,)}.get(k, ()))
    sets = [[(-10, -32, 10, 0), (-10, -20, 10, 0), (-22, -40, 22, 0)],
            [(-12, -32, 12, 0), (-12, -32, 12, 0), (-12, -20, 12, 0), (-24, -40, 24, 0)]]
    for boxes in sets:
        out += struct.pack('>b', len(boxes)) + b''.join(struct.pack('>4h', *b) for b in boxes)
    return out


def objects():
    """Enemy.loadData: per object type {frames (intact, then the debris played when it breaks), attr, box
    group}, then shape sets 0 and 1 (group -> set 1 = hit box). Frames: EffectIds.objectFrames 0-6, then
    hudGfxNames drawn whole (7-10 missions 1-4, 11-14 everywhere: types 7/8 appear in mission 5)."""
    types = [([0], 0), ([0, 2, 2], 0), ([5, 6, 2], 1), ([4, 2], 10), ([3, 2], 3), ([1, 2, 2], 4), ([7, 2], 5),
             ([11, 12], 6), ([12], 7), ([13], 8), ([14], 9)]
    boxes = [(-12, -24, 12, 0), (-16, -32, 16, 0), (-12, -32, 12, 0), (-10, -24, 10, 0), (-8, -24, 8, 0),
             (-24, -32, 24, 0), (-32, -24, 32, 0), (-20, -16, 20, 0), (-56, -32, 56, 0), (-40, -32, 40, 0),
             (-12, -12, 12, 0)]  # 10: type 3 carries a prisoner on its top, 12 px above its base (triggerPrisoners mode 3)
    out = struct.pack('>B', len(types))
    for frames, group in types:
        out += struct.pack('>B%dbB%dB' % (len(frames), len(frames)), len(frames), *frames, 0, *[group] * len(frames))
    for _ in range(2):
        out += struct.pack('>B', len(boxes)) + b''.join(struct.pack('>4h', *b) for b in boxes)
    return out


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


if __name__ == '__main__':
    put('/atb/gfx_attribute.atb', atb())
    put('/system/math.dat', math_dat())
    p_ani, ptn = player()
    put('/system/player.ptn', ptn)
    put('/system/anime/player0.ani', p_ani)
    put('/system/anime/player1.ani', p_ani)
    put('/system/anime/prisoner.bin', prisoner())
    put('/system/anime/metalslug.ani', metalslug())
    put('/system/anime/flyer.ani', flyer())
    put('/system/enemy.dat', enemies())
    put('/system/object.dat', objects())
    put('/net.dat', struct.pack('>i', 18080) + utf('127.0.0.1') + utf('/cmsdk'))
    put('/0.pal', bytes((255, 255, 255, 0, 0, 0)))  # replaces the 2-entry PLTE of 027_enm_06.png: white flash
