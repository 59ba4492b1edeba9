"""Menu/HUD images (SpriteBank.imageNames, /standard/ of unnamed.IntroScreen), the palette variants
/gfx/slug.pal and /gfx/027_enm_06.pal (whole PNGs: unnamed.Image2.loadPalette), the silent sounds
(GameScreen.MUSIC/SOUNDS and the other literals) and /font.bmf with every character of the Java sources'
literals (FontGen.java). Blank art: one flat colour per image (png.colour_of), no drawn marks.
Sizes: shared/gaps/data.md 1.2/4.5 (cells the code cuts: num1 8x8, num2 10 cells, num3 16x16, fm 8x2,
sk rows of 15 px, 2/5/big_title 3 looks). Run: python3 tools/res/ui.py"""
import os, re, struct, subprocess, tempfile
from png import colour_of, write_png

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.join(HERE, '..', '..')
RES = os.path.join(ROOT, 'src', 'main', 'resources')

# flat images: name -> (w, h)
FLAT = {'wipe': (192, 24), 'ms': (32, 24), 'cur': (16, 16), 'ts': (240, 320), '0': (8, 8), '1': (12, 6),
        '3': (160, 4), '6': (240, 20), 'font': (8, 8), 'alpha': (240, 8), 'g0': (16, 16), 'g1': (16, 16),
        'g2': (16, 16), 'softkey_e6': (16, 16), 'pause': (16, 16), 'standard/bg': (240, 320), 'title': (200, 64), 'cr': (240, 16), 'start': (120, 20), 'pea': (160, 120), 'snk': (240, 320),
             'mg': (80, 16), 'ch0': (72, 80), 'ch1': (72, 80), 'big_title': (200, 96), 'fm': (256, 48),
             'num2': (100, 12), 'num3': (160, 16), 'num1': (112, 16), 'ginfo': (240, 84), '2': (150, 63),
             '5': (64, 54), 'sk': (40, 285), '4': (68, 18), 'standard/cmcc': (64, 48), 'standard/sp': (48, 48),
             'standard/cp': (48, 48), 'standard/des0': (48, 48), 'standard/des1': (48, 48),
             'standard/roll0': (48, 48), 'standard/roll1': (48, 48), 'standard/roll2': (48, 48),
             'standard/soft': (40, 34), 'standard/sound': (200, 20), 'standard/last': (240, 200)}
MUSIC = ['000', '001', '002', '003', '004', 'bossfinal', 'complete', 'select', 'gameover', 'standard/sound']
SOUNDS = ['cursor', 'enter', 'cancel', 'dead-e', 'dead-e1', 'dead-e2', 'dead_female', 'dead_male', 'epo_e',
          'epo_gen', 'epo_boss', 'surprise', 'thankyou', 'ok', 'slugin', 'slug_dying', 'item', 'g_mach',
          'g_rocket', 'g_short', 'g_frame', 'g_laser', 'item2', 'op']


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
    os.makedirs(os.path.join(RES, 'standard'), exist_ok=True)
    for name, (w, h) in FLAT.items():
        write_png(os.path.join(RES, name + '.png'), w, h, name)
    with tempfile.NamedTemporaryFile('w', encoding='utf-8', suffix='.txt', delete=False) as f:
        f.write(charset())
    subprocess.run(['java', os.path.join(HERE, 'FontGen.java'), os.path.join(RES, 'font.bmf'), '12', f.name],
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
