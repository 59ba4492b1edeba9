"""Menu/HUD images (SpriteBank.imageNames, /standard/ of unnamed.IntroScreen), the palette variants
/gfx/slug.pal and /gfx/027_enm_06.pal (whole PNGs: unnamed.Image2.loadPalette), the silent sounds
(GameScreen.MUSIC/SOUNDS and the other literals) and /font.bmf with every character of the Java sources'
literals. Blank art: one flat colour per image (png.colour_of); where the code cuts an image into cells
(digits, letters, soft-key labels, button looks) the cells carry a plain mark rendered by FontGen.java
(wqy-microhei). Sizes: shared/gaps/data.md 1.2/4.5. Run: python3 tools/res/ui.py"""
import os, re, struct, subprocess, tempfile
from png import colour_of, write_png

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.join(HERE, '..', '..')
RES = os.path.join(ROOT, 'src', 'main', 'resources')
INK, HI, LO = '101010', 'ffffff', '404040'


def text(name):
    """The strings of array `name` in game/Text.java."""
    src = open(os.path.join(ROOT, 'src', 'main', 'java', 'game', 'Text.java'), encoding='utf-8').read()
    return re.findall(r'"([^"]*)"', re.search(name + r'\s*=\s*\{(.*?)\};', src, re.S).group(1))
NAMES, LEVELS = text('CHARACTER_NAMES'), text('DIFFICULTIES')

# flat images: name -> (w, h)
FLAT = {'wipe': (192, 24), 'ms': (32, 24), 'cur': (16, 16), 'ts': (240, 320), '0': (8, 8), '1': (12, 6),
        '3': (160, 4), '6': (240, 20), 'font': (8, 8), 'alpha': (240, 8), 'g0': (16, 16), 'g1': (16, 16),
        'g2': (16, 16), 'softkey_e6': (16, 16), 'pause': (16, 16), 'standard/bg': (240, 320)}
# labelled images: name -> (w, h, [(x, y, w, h, size, text)] or a builder)
LABELS = {
    'title': (200, 64, [(0, 0, 200, 64, 36, '合金弹头')]),
    'cr': (240, 16, [(0, 0, 240, 16, 11, '(C) METAL SLUG')]),
    'start': (120, 20, [(0, 0, 120, 20, 14, '按5键开始')]),
    'pea': (160, 120, [(0, 0, 160, 120, 24, 'END')]),
    'snk': (240, 320, [(0, 0, 240, 320, 48, 'SNK')]),
    'mg': (80, 16, [(0, 0, 80, 16, 13, text('STRINGS')[1])]),
    'ch0': (72, 80, [(0, 0, 72, 80, 20, NAMES[0])]),
    'ch1': (72, 80, [(0, 0, 72, 80, 20, NAMES[1])]),
    'big_title': (200, 96, [(0, 32 * i, 200, 32, 24, t) for i, t in enumerate(['排行榜', '游戏结束', '任务完成'])]),
    # StageLoader.startPhase cells: 任务一..四 作战开始! / 任务完成! / 最终任务
    'fm': (256, 48, [(32 * (i % 8), 24 * (i // 8), 32, 24, 20, t) for i, t in enumerate('任务作战开始! 完成最终一二三四') if t != ' ']),
    'num2': (100, 12, [(10 * d, 0, 10, 12, 11, str(d)) for d in range(10)]),
    'num3': (160, 16, [(16 * d, 0, 16, 16, 15, str(d)) for d in range(10)]),
    'num1': (112, 16, [(8 * c, 8 * r, 8, 8, 9, t) for r in range(2) for c, t in enumerate('.0123456789x')]
             + [(96, 8 * r, 16, 8, 13, '∞') for r in range(2)]),
    'ginfo': (240, 84, [(0, 51, 52, 11, 9, 'CREDIT'), (53, 53, 21, 9, 8, 'GUN'), (74, 53, 21, 9, 8, 'BMB'),
                        (97, 53, 21, 9, 8, '1UP'), (208, 52, 30, 9, 8, 'FIRE'), (213, 62, 21, 9, 8, 'MSL'),
                        (121, 52, 16, 16, 10, 'F'), (140, 52, 22, 16, 10, 'M'), (162, 63, 45, 11, 10, NAMES[0]),
                        (162, 52, 45, 11, 10, NAMES[1]), (0, 62, 58, 11, 10, LEVELS[0]), (58, 62, 58, 11, 10, LEVELS[1]),
                        (0, 73, 58, 11, 10, LEVELS[2]), (170, 74, 25, 8, 8, 'MSN')]
             + [((196 + 11 * d) if d < 4 else (115 + 11 * (d - 4)), 74, 10, 9, 9, str(d)) for d in range(9)]),
    'standard/cmcc': (64, 48, [(0, 0, 64, 48, 16, 'CMCC')]),
    'standard/sp': (48, 48, [(0, 0, 48, 48, 16, 'SP')]),
    'standard/cp': (48, 48, [(0, 0, 48, 48, 16, 'CP')]),
    'standard/des0': (48, 48, [(0, 0, 48, 48, 14, 'des0')]),
    'standard/des1': (48, 48, [(0, 0, 48, 48, 14, 'des1')]),
    'standard/roll0': (48, 48, [(0, 0, 48, 48, 24, '1')]),
    'standard/roll1': (48, 48, [(0, 0, 48, 48, 24, '2')]),
    'standard/roll2': (48, 48, [(0, 0, 48, 48, 24, '3')]),
    'standard/soft': (40, 34, [(0, 0, 40, 17, 12, '是'), (0, 17, 40, 17, 12, '否')]),
    'standard/sound': (200, 20, [(0, 0, 200, 20, 13, '是否开启声音？')]),
    'standard/last': (240, 200, [(0, 0, 240, 200, 20, '谢谢游戏')]),
}
LOOKS = {'2': (150, 21), '5': (64, 18)}  # buttons: 3 stacked looks (normal, selected, pressed)
MUSIC = ['000', '001', '002', '003', '004', 'bossfinal', 'complete', 'select', 'gameover', 'standard/sound']
SOUNDS = ['cursor', 'enter', 'cancel', 'dead-e', 'dead-e1', 'dead-e2', 'dead_female', 'dead_male', 'epo_e',
          'epo_gen', 'epo_boss', 'surprise', 'thankyou', 'ok', 'slugin', 'slug_dying', 'item', 'g_mach',
          'g_rocket', 'g_short', 'g_frame', 'g_laser', 'item2', 'op']


def hexc(name):
    return '%02x%02x%02x' % colour_of(name)


def png_size(path):
    with open(path, 'rb') as f:
        return struct.unpack('>II', f.read(24)[16:24])


def charset():
    """Every char of the string and char literals of src/main/java (unicode escapes resolved)."""
    chars = set(chr(c) for c in range(0x20, 0x7f))
    lit = re.compile(r'//[^\n]*|/\*.*?\*/|"(?:\\.|[^"\\\n])*"|\'(?:\\.|[^\'\\\n])+\'', re.S)
    for d, _, files in os.walk(os.path.join(ROOT, 'src', 'main', 'java')):
        for f in files:
            if f.endswith('.java'):
                src = open(os.path.join(d, f), encoding='utf-8').read()
                src = re.sub(r'\\u+([0-9a-fA-F]{4})', lambda m: chr(int(m.group(1), 16)), src)
                for m in lit.finditer(src):
                    if m.group(0)[0] in '"\'':
                        chars.update(c for c in m.group(0)[1:-1] if ord(c) >= 0x80 and c.isprintable())
    return ''.join(sorted(chars))


def main():
    cmds = []
    os.makedirs(os.path.join(RES, 'standard'), exist_ok=True)
    for name, (w, h) in FLAT.items():
        write_png(os.path.join(RES, name + '.png'), w, h, name)
    for name, (w, h, cells) in LABELS.items():
        cmds.append('img %s %d %d %s' % (os.path.join(RES, name + '.png'), w, h, hexc(name)))
        cmds += ['text %d %d %d %d %d %s %s' % (x, y, cw, ch, s, INK, t) for x, y, cw, ch, s, t in cells]
    for name, (w, h) in LOOKS.items():
        cmds.append('img %s %d %d %s' % (os.path.join(RES, name + '.png'), w, 3 * h, hexc(name)))
        cmds += ['fill 0 %d %d 1 %s' % (h - 1, w, LO), 'fill 0 %d %d %d %s' % (h, w, h, HI),
                 'fill 2 %d %d %d %s' % (h + 2, w - 4, h - 4, hexc(name)), 'fill 0 %d %d %d %s' % (2 * h, w, h, LO)]
    # soft-key labels: key k at y 30(k-1), pressed 15 lower; arrow frames at y 270 (GameScreen.paint)
    cmds.append('img %s 40 285 %s' % (os.path.join(RES, 'sk.png'), hexc('sk')))
    for k, t in enumerate(text('SOFT_KEYS')[1:]):
        cmds += ['text 0 %d 40 15 12 %s %s' % (30 * k, INK, t), 'fill 0 %d 40 15 %s' % (30 * k + 15, LO),
                 'text 0 %d 40 15 12 %s %s' % (30 * k + 15, HI, t)]
    cmds += ['text %d 270 %d 15 10 %s %s' % (x, w, INK, '>') for x, w in ((0, 14), (15, 12), (27, 10))]
    # help page dots and scroll arrows (EffectIds.arrowRects)
    cmds += ['img %s 68 18 %s' % (os.path.join(RES, '4.png'), hexc('4')), 'fill 60 0 8 8 ' + HI]
    cmds += ['fill %d %d %d 1 %s' % (x + 7 - r, 10 + (r if x == 0 else 5 - r), 2 + 2 * r, INK) for x in (0, 16) for r in range(6)]
    with tempfile.NamedTemporaryFile('w', encoding='utf-8', suffix='.txt', delete=False) as f:
        f.write(charset())
    cmds += ['font %s 12 %s' % (os.path.join(RES, 'font.bmf'), f.name), 'end']
    subprocess.run(['java', os.path.join(HERE, 'FontGen.java')], input='\n'.join(cmds) + '\n', encoding='utf-8',
                   check=True)
    os.unlink(f.name)
    # palette variants: whole images of the sheets' sizes, a colour of their own (tools/res/sheets.py)
    for pal, sheet in (('slug.pal', '013_slug.png'), ('027_enm_06.pal', '027_enm_06.png')):
        write_png(os.path.join(RES, 'gfx', pal), *png_size(os.path.join(RES, 'gfx', sheet)), pal)
    # silent sounds: 50 ms of 8 kHz 8-bit mono WAV; SMF type 0 holding a tempo and 2 s of rest
    wav = b'RIFF' + struct.pack('<I4s4sIHHIIHH4sI', 36 + 400, b'WAVE', b'fmt ', 16, 1, 1, 8000, 8000, 1, 8,
                                b'data', 400) + b'\x80' * 400
    trk = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    mid = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
    for name, data in [(n + '.mid', mid) for n in MUSIC] + [(n + '.wav', wav) for n in SOUNDS]:
        with open(os.path.join(RES, name), 'wb') as out:
            out.write(data)


if __name__ == '__main__':
    main()
