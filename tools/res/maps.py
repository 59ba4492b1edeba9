"""Stage maps /map/W/S.dat, collision masks /map/W/hit_N.hit, stage backgrounds /gfx/view_0N.png and tile
sheets /gfx/chip_0N.png, written from the short area descriptions in AREAS (layouts: shared/gaps/data.md
2.11-2.12; readers StageLoader.readTiles/readMapData, Ship.loadRoom/loadSpawnList, GameScreen.loadItems/
loadObjects/loadPrisoners). Spawn lists of part G are written items, objects, prisoners (StageLoader calls
readItems, loadEnemies, loadPlayers). Run: python3 tools/res/maps.py"""
import os, struct, zlib
from png import _chunk, colour_of, write_png

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources')
G = 208  # ground surface (feet y): rows H-2 and H-1 are ground

# tile id -> (srcX, srcY, flags) in chip_0N.png; flags bit 0: blocks sideways too, 0 = one-way platform
TILES = [(0, 0, 0), (0, 0, 1), (16, 0, 1), (32, 0, 1), (48, 0, 0), (64, 0, 1), (80, 0, 0), (96, 0, 0)]
NONE, TOP, FILL, BLOCK, PLATFORM, SLOPE, DECOR, BRIDGE = range(8)
# hit masks (bit = 2x2 px cell, col b&7, row b>>3); read at sub + attr*4: 8 full, 9 rising, 10 falling
def _mask(solid):
    v = sum(1 << b for b in range(64) if solid(b & 7, b >> 3))
    return v - (1 << 64) if v >> 63 else v  # as a signed s64
MASKS = [0] * 8 + [-1, _mask(lambda c, r: r >= 7 - c), _mask(lambda c, r: r >= c), -1 << 32, -1, -1, -1, -1]


def cell(tile, attr=0, sub=0, flip=0, deco=0):
    return tile | deco << 8 | flip << 16 | sub << 20 | attr << 24


def terrain(w, h, feats):
    """Ground on rows h-2..h-1, plus features:
    ('hill', x) slope up, 2 blocks, slope down on row h-3; ('wall', x, n) n blocks high; ('plat', row, x0, x1)
    one-way platform; ('bridge', x0, x1) one-way ground tiles; ('deco', x, row) layer-1 tile without collision."""
    m = [[0] * w for _ in range(h)]
    for x in range(w):
        m[h - 2][x], m[h - 1][x] = cell(TOP, 1), cell(FILL, 1)
    for f in feats:
        if f[0] == 'hill':
            x, r = f[1], h - 3
            m[r][x], m[r][x + 3] = cell(SLOPE, 2, 1), cell(SLOPE, 2, 2, flip=1)
            m[r][x + 1] = m[r][x + 2] = cell(BLOCK, 1)
        elif f[0] == 'wall':
            for r in range(h - 2 - f[2], h - 2):
                m[r][f[1]] = cell(BLOCK, 1)
        elif f[0] == 'plat':
            for x in range(f[2], f[3] + 1):
                m[f[1]][x] = cell(PLATFORM, 1)
        elif f[0] == 'bridge':
            for x in range(f[1], f[2] + 1):
                m[h - 2][x] = cell(BRIDGE, 1)
        elif f[0] == 'deco':
            m[f[2]][f[1]] |= DECOR << 8
    return m


# enemies: Ship spawn fields kind, behavior, anim attack/walk/idle, variant, shotType, entryMode, x, y, hp,
# range, fireDelay, retreatTimer, dropItem, unused
# (kinds 0/1 spawned off-screen float until entryMode 0 walks them in; -1 for those placed on screen)
def soldier(x, y=G, drop=-1, beh=0, entry=0): return (0, beh, 16, 6, 7, 0, -1, entry, x, y, 2, 60, 45, -1, drop, 0)
def rifleman(x, y=G, drop=-1, entry=0): return (1, 0, 9, 1, 2, 0, -1, entry, x, y, 2, 80, 50, -1, drop, 0)
def para(x, y): return (1, 0, 9, 1, 2, 1, -1, -1, x, y, 2, 80, 50, -1, -1, 0)  # parachute (kind 1 variant)
def tank(x, y=G, drop=-1): return (3, 0, 5, 6, 7, 0, -1, -1, x, y, 12, 100, 60, -1, drop, 0)
def heli(x, y, beh=1, drop=-1): return (4, beh, 5, 6, 7, 0, -1, -1, x, y, 6, 0, 60, -1, drop, 0)
def bird(x, y, beh=0, drop=-1): return (5, beh, 5, 6, 7, 0, -1, -1, x, y, 4, 0, 50, -1, drop, 0)
def carrier(x, y=G, drop=-1): return (7, 1, 5, 6, 7, 0, -1, -1, x, y, 15, 0, 50, -1, drop, 0)


def room(trigger, delay, *enemies):
    """One spawn step of a section: the step advances after `delay` kills (or exits) of enemies whose
    triggerRoom is this step; enemies are (enemy, spawnDelayTicks) with screen-relative x/y."""
    return delay, [e + (trigger, d, -1, -1) for e, d in enemies]


def timeline(n, at):
    """World 4's steps: there StageLoader leaves hitStep at -1, so kills don't count and a step with delay 0
    lasts one tick (its enemies trigger no step: -1); step i spawns at[i]; objects and hidden prisoners wait for their step.
    After the last step the script starts again with cutscene 1, so n (at most 255) must outlast that cutscene."""
    return [room(-1, 0, *[(e, 0) for e in at.get(i, [])]) for i in range(n)]


# objects (GameScreen.loadObjects): type, dropItem, health (<0 unbreakable), flags, x, y, triggerCount, triggerId
def crate(x, y=G, drop=-1): return (1, drop, 8, 0, x, y, 0, 0)
def barrel(x, y=G): return (5, -1, 4, 0, x, y, 0, 0)
def decor(x, y=G, kind=6): return (kind, -1, 3, 0, x, y, 0, 0)
# prisoners (GameScreen.loadPrisoners): name, rescueItem (Text.ITEM_NAMES), releaseItem (item kind), hidden, eventId, x, y, delay
def pow_(name, x, y=G, item=4, hidden=0, event=0): return (name, item, item, hidden, event, x, y, 0)


DUR = 600  # battle timeout in ticks (StageLoader.update: duration > 0 ends a battle after that many ticks)

# (world, area): w, h, startRow, levelFlags (1 horizontal, 8 vertical), scrollMode, terrain features,
# sections (camera stop: first visible column, W-16 for the last one, -1 = none; in vertical maps the top row; duration; steps;
# optional column the camera may scroll back to, below the stop = StageLoader's stop flag),
# items (kind, x, y), objects, prisoners, enemies (Ship spawn list, world px)
AREAS = {
    (1, 1): dict(w=60, feats=[('hill', 24), ('wall', 40, 2), ('deco', 8, 12), ('deco', 33, 12)],
                 sections=[(18, DUR, [room(0, 2, (soldier(250), 0), (soldier(280), 20)), room(1, 1, (rifleman(250), 0))]),
                           (44, DUR, [room(0, 2, (soldier(250), 0), (soldier(-20), 30)), room(1, 1, (rifleman(260), 0))])],
                 items=[(4, 360, 180)], objects=[crate(300, drop=1), barrel(520), decor(780)],
                 prisoners=[pow_('P1', 460, item=11), pow_('P2', 850, item=5)],
                 enemies=[soldier(200), soldier(420), soldier(560, beh=2), rifleman(700)]),
    (1, 2): dict(w=90, feats=[('wall', 30, 2), ('hill', 40), ('deco', 55, 12), ('deco', 80, 12)],
                 sections=[(22, DUR, [room(0, 2, (soldier(250), 0), (soldier(270), 15))]),
                           (58, DUR, [room(0, 1, (soldier(250), 0)), room(1, 1, (soldier(-20), 0))]),  # no wreck on the slug (1027), not at the edge
                           (74, DUR, [room(0, 1, (carrier(270), 0)), room(1, 2, (tank(280), 0), (soldier(-20), 10))])],
                 items=[(5, 640, 180)], objects=[crate(420, drop=12), barrel(900), decor(1200)],
                 prisoners=[pow_('P1', 700, item=2), pow_('P2', 1150, item=6)],
                 enemies=[soldier(250), soldier(480), soldier(600), rifleman(1100), tank(1300)]),
    (1, 3): dict(w=15, scroll=1, sections=[(-1, 0, [])],  # endless scroll driven by boss 8 (starts at 296, 208)
                 items=[(6, 120, 180)], objects=[decor(40)],
                 prisoners=[pow_('P1', 150, item=12), pow_('P2', 60, 200, item=1, hidden=1)], enemies=[]),
    (2, 1): dict(w=15, h=45, flags=8,  # vertical; platform rows match GameScreen.checkTerrain's drop rows
                 feats=[('plat', r, 1 + (r % 2) * 5, 8 + (r % 2) * 5) for r in range(42, 14, -3)]
                 + [('plat', 12, 0, 14), ('deco', 12, 42)],
                 sections=[(15, DUR, [room(0, 2, (soldier(200, 80), 0), (soldier(40, 80), 20))]),
                           (1, DUR, [room(0, 2, (soldier(220, 150), 0), (rifleman(30, 150), 10))])],
                 items=[(7, 60, 560)], objects=[crate(200, 688, drop=13), decor(90, 576)],
                 prisoners=[pow_('P1', 200, 624, item=4), pow_('P2', 120, 192, item=11)],
                 enemies=[soldier(190, 624, entry=-1), para(120, 420), soldier(170, 528, entry=-1),
                          rifleman(160, 336, entry=-1), soldier(100, 288, entry=-1)]),
    (2, 2): dict(w=122, feats=[('hill', 30), ('plat', 10, 40, 44), ('wall', 60, 2), ('deco', 75, 12),
                               ('bridge', 108, 110), ('plat', 10, 112, 119)],  # drop-through spots of checkTerrain
                 sections=[(20, DUR, [room(0, 2, (soldier(250), 0), (rifleman(270), 20))]),
                           (55, DUR, [room(0, 1, (carrier(270), 0)), room(1, 1, (soldier(-20), 0))]),
                           (85, DUR, [room(0, 1, (carrier(270), 0)), room(1, 2, (soldier(250), 0), (soldier(-20), 0))]),
                           (106, DUR, [room(0, 1, (carrier(270), 0)), room(1, 1, (rifleman(250), 0))])],
                 items=[(4, 1000, 180)], objects=[crate(500, drop=10), barrel(1300), decor(1890, 160)],
                 prisoners=[pow_('P1', 700, item=12), pow_('P2', 1850, 160, item=5)],
                 enemies=[soldier(300), soldier(660, 160), rifleman(1150), soldier(1400), soldier(1600)]),
    (2, 3): dict(w=15, sections=[(-1, 0, [])],  # boss 9 arena (boss at 120, 0); stop -1: no scrolling
                 items=[(8, 60, 190)], objects=[crate(200, drop=11)],
                 prisoners=[pow_('P1', 170, item=10), pow_('P2', 40, 150, item=4, hidden=1)], enemies=[]),
    (3, 1): dict(w=75, feats=[('hill', 20), ('wall', 35, 1), ('deco', 50, 12)],
                 sections=[(18, DUR, [room(0, 1, (carrier(270), 0)), room(1, 1, (carrier(270), 0))]),
                           (40, DUR, [room(0, 1, (carrier(270), 0)), room(1, 1, (tank(280), 0))]),
                           (59, DUR, [room(0, 1, (carrier(270), 0)), room(1, 2, (soldier(250), 0), (soldier(-20), 0))])],
                 items=[(6, 450, 180)], objects=[crate(380, drop=13), barrel(700), decor(1000)],
                 prisoners=[pow_('P1', 600, item=11), pow_('P2', 1050, item=7)],
                 enemies=[soldier(260), soldier(500), tank(820), soldier(1100)]),
    (3, 2): dict(w=95, feats=[('plat', 10, 18, 23), ('hill', 33), ('plat', 10, 45, 50), ('wall', 55, 2),
                              ('plat', 10, 84, 88), ('deco', 70, 12)],
                 sections=[(25, DUR, [room(0, 2, (soldier(250), 0), (soldier(200, 100), 20))]),
                           (62, DUR, [room(0, 1, (tank(280), 0)), room(1, 1, (soldier(-20), 0))]),
                           (79, DUR, [room(0, 2, (soldier(250), 0), (tank(280), 30))])],
                 items=[(5, 330, 150)], objects=[crate(600, drop=12), barrel(950), decor(1400, 160)],
                 prisoners=[pow_('P1', 760, 160, item=10), pow_('P2', 1380, 160, item=6)],
                 enemies=[soldier(300), soldier(340, 160), tank(700), soldier(1050), soldier(1300)]),
    (3, 3): dict(w=15, feats=[('plat', 10, 2, 6)], sections=[(-1, 0, [])],  # boss 10 arena (boss at 190, -15)
                 items=[(7, 60, 150)], objects=[crate(140, drop=10)],
                 prisoners=[pow_('P1', 70, 160, item=11), pow_('P2', 230, 200, item=4, hidden=1)], enemies=[]),
    (4, 1): dict(w=15, start=7, sections=[(-1, 0, timeline(255, {  # flyer mission: no tiles, steps spawn everything
                     0: [bird(250, 60), bird(250, 130, drop=12)], 25: [bird(280, 40, beh=1)], 40: [heli(280, 80)],
                     90: [bird(280, 100, beh=1)], 110: [heli(280, 150, drop=4)], 150: [bird(280, 60)]}))],
                 items=[(11, 200, 40)],
                 objects=[(3, 5, 5, 0x80, 300, 120, 0, 30), (3, -1, 5, 0x80, 300, 70, 0, 100)],
                 prisoners=[pow_('P1', 240, 100, item=10, hidden=1, event=50), pow_('P2', 240, 160, item=4, hidden=1, event=120)],
                 enemies=[para(180, -20), bird(300, 30, beh=1)]),
    (5, 1): dict(w=152, feats=[('plat', 10, 60, 66), ('plat', 10, 120, 126), ('deco', 20, 12), ('deco', 140, 12)],  # flat: the slug drives here
                 sections=[(26, 1500, [room(0, 2, (soldier(110, 120), 0), (soldier(170, 120), 0)),  # boss 11 drops them
                                       room(1, 2, (carrier(140, 120), 0), (soldier(100, 120), 0)), room(2, 1)]),
                           (74, DUR, [room(0, 2, (heli(280, 60, beh=2), 0), (bird(260, 40), 10)), room(1, 1, (tank(280), 0))]),  # shot down, it crashes on boss 12
                           (136, 0, [], 135)],  # boss 13 at (2307, 232) walks in; stop > back column: the stop ends its cutscene
                 items=[(7, 600, 180)], objects=[decor(450, kind=7), (9, -1, -1, 0, 1250, G, 0, 0), decor(1900, kind=7)],
                 prisoners=[pow_('P1', 800, item=12), pow_('P2', 2200, 150, item=5, hidden=1)],
                 enemies=[soldier(300), soldier(500), soldier(700), soldier(1000), heli(1150, 70), bird(1200, 50),
                          tank(1500), bird(1700, 40), tank(1900), bird(2000, 60)]),
}
HITS = {1: (1, 1), 2: (2, 2), 3: (3, 3), 4: (3, 4), 5: (5, 1)}  # hit_N.hit -> world (StageLoader.hitIndices)


def map_bytes(world, a):
    w, h, flags = a['w'], a.get('h', 15), a.get('flags', 1)
    vertical = flags == 8
    out = bytearray(b'\0' if world == 4 else bytes([len(TILES)]) + b''.join(bytes(t) for t in TILES))
    out += struct.pack('>BBBii', a.get('start', 12), 0, flags, w, h)
    if world != 4:
        for row in terrain(w, h, a.get('feats', [])):
            out += struct.pack('>%dI' % w, *row)
    secs = a['sections']
    out += struct.pack('>bb', a.get('scroll', 0), len(secs))
    for i, (stop, dur, steps, *back) in enumerate(secs):
        stored = stop + (1 if i == len(secs) - 1 and not vertical else 0)  # the reader decrements the last one
        out += struct.pack('>BBhB', stored, back[0] if back else stored, dur, len(steps))
        for delay, ens in steps:
            out += struct.pack('>bb', delay, len(ens))
            for e in ens:
                out += struct.pack('>8b2hb3h3bh2b', *e)
    order = (lambda p: -p[1]) if vertical else (lambda p: p[0])  # lists in order of appearance
    items = sorted(a['items'], key=lambda i: order(i[1:]))
    out += struct.pack('>B', len(items)) + b''.join(struct.pack('>B2h', *i) for i in items)
    objs = sorted(a['objects'], key=lambda o: order(o[4:6]))
    out += struct.pack('>b', len(objs))
    for t, drop, hp, fl, x, y, count, trig in objs:
        out += struct.pack('>Bbbh B2h bbhb', t, drop, 0, hp, fl, x, y, 0, 0, count, trig)
    pows = sorted(a['prisoners'], key=lambda p: (p[3], order(p[5:7])))  # hidden ones last
    out += struct.pack('>B', len(pows))
    for name, rescue, release, hidden, event, x, y, delay in pows:
        out += struct.pack('>B', len(name)) + name.encode('ascii') + struct.pack('>4B3h', rescue, release, hidden, event, x, y, delay)
    ens = sorted(a['enemies'], key=lambda e: order(e[8:10]))
    out += struct.pack('>b', len(ens)) + b''.join(struct.pack('>8b2hb3h2b', *e) for e in ens)
    return bytes(out)


def chip_png(name):
    """256x256 indexed sheet of 16x16 tiles, each a flat colour with a dark edge; index 0 is transparent
    (slope tile SLOPE keeps only its lower-right triangle, like mask 9)."""
    base = colour_of(name)
    pal = [(0, 0, 0), tuple(c // 3 for c in base)] + [tuple((c * (4 + k) // 8 + 40 * k) % 256 for c in base) for k in range(16)]
    rows = []
    for y in range(256):
        row = bytearray(b'\0')
        for x in range(256):
            tx, ty, px, py = x >> 4, y >> 4, x & 15, y & 15
            if (tx, ty) == (TILES[SLOPE][0] >> 4, 0) and py < 15 - px:
                row.append(0)
            else:
                row.append(1 if px in (0, 15) or py in (0, 15) else 2 + (tx + ty * 3) % 16)
        rows.append(bytes(row))
    return (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', 256, 256, 8, 3, 0, 0, 0))
            + _chunk(b'PLTE', b''.join(bytes(c) for c in pal)) + _chunk(b'tRNS', b'\0')
            + _chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + _chunk(b'IEND', b''))


if __name__ == '__main__':
    for (world, area), a in sorted(AREAS.items()):
        os.makedirs(os.path.join(RES, 'map', str(world)), exist_ok=True)
        with open(os.path.join(RES, 'map', str(world), '%d.dat' % area), 'wb') as f:
            f.write(map_bytes(world, a))
    for n, (world, _) in HITS.items():
        with open(os.path.join(RES, 'map', str(world), 'hit_%d.hit' % n), 'wb') as f:
            f.write(struct.pack('>B%dq' % len(MASKS), len(MASKS), *MASKS))
    os.makedirs(os.path.join(RES, 'gfx'), exist_ok=True)
    for n in range(5):
        write_png(os.path.join(RES, 'gfx', 'view_%02d.png' % n), 240, 240, 'view_%02d' % n)
        with open(os.path.join(RES, 'gfx', 'chip_%02d.png' % n), 'wb') as f:
            f.write(chip_png('chip_%02d' % n))
