"""Placeholder sprite sheets under src/main/resources/gfx/: one flat colour each, sized to hold every frame
rect of game/EffectIds and game/FrameData (SheetsTest checks that). Run: python3 tools/res/sheets.py"""
import os
from png import write_png

SIZES = {
    '007_item': (128, 96), '008_bullet': (256, 192), '009_effect': (256, 328), '010_prisoner': (124, 64),
    '011_p1': (120, 52), '012_p2': (120, 52), '013_slug': (240, 152), '014_flyer': (192, 72),
    '014_23': (192, 72), '015_slug_battery': (124, 40),
    '017_boss0': (256, 224), '018_boss1': (256, 224), '019_boss2': (256, 224),
    '020_boss5-1': (256, 224), '021_boss5-2': (256, 224), '022_boss5-3': (256, 224),
    '023_enm_00': (240, 144), '024_enm_01': (240, 64), '026_enm_03': (240, 96), '027_enm_06': (240, 96),
    '028_enm_07': (240, 96), '029_enm_04': (240, 96), '030_enm_05': (192, 16),
    # EffectIds.extraGfxNames, EffectIds.hudGfxNames (object atlas, then objects drawn whole), SpriteBank.epNames
    'enm_05_ex': (192, 80),
    '016_object': (116, 64), 'obj_07': (48, 32), 'obj_08': (32, 48), 'obj_09': (48, 48), 'obj_10': (64, 32),
    'obj_11': (64, 24), 'obj_12': (40, 16), 'obj_13': (112, 32), 'obj_14': (80, 32),
    'ep0': (24, 16), 'ep1': (16, 16), 'ep2': (40, 24), 'ep3': (24, 40),
}

if __name__ == '__main__':
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources', 'gfx')
    os.makedirs(out, exist_ok=True)
    for name, (w, h) in sorted(SIZES.items()):
        write_png(os.path.join(out, name + '.png'), w, h, name)
