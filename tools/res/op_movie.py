"""Writes /op/e.dat, the opening movie read by unnamed.MovieLoader: u16 frame count, then per frame
u8 image slot (255 = none), s16 x, s16 y (the slot's image is drawn centred there). Slot 0 is the title
picture ts.png (240x320): it rises from below the screen to its place, then stays."""
import os, struct

RISE, HOLD = 24, 12
frames = [(0, 120, 160 + (RISE - 1 - i) * (RISE - 1 - i) * 320 // ((RISE - 1) * (RISE - 1))) for i in range(RISE)]
frames += [(0, 120, 160)] * HOLD

out = os.path.join(os.path.dirname(__file__), '..', '..', 'src', 'main', 'resources', 'op', 'e.dat')
os.makedirs(os.path.dirname(out), exist_ok=True)
with open(out, 'wb') as f:
    f.write(struct.pack('>H', len(frames)))
    for slot, x, y in frames:
        f.write(struct.pack('>Bhh', slot, x, y))
