"""Blank placeholder art: writes flat-colour indexed PNGs (colour type 3, PLTE chunk), the form
SpriteBank's palette patching needs. Used by the other generators in this folder."""
import struct, zlib, hashlib

def colour_of(name):
    """A flat colour of the image's own, taken from its name, so that what is drawn can be told apart."""
    d = hashlib.md5(name.encode('utf-8')).digest()
    return (64 + d[0] % 192, 64 + d[1] % 192, 64 + d[2] % 192)

def _chunk(tag, data):
    return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)

def png_bytes(w, h, rgb):
    """Indexed PNG of w x h pixels, all of palette entry 0 = rgb (a 2-entry palette keeps the chunk valid)."""
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + _chunk(b'PLTE', bytes(rgb) + b'\0\0\0') + _chunk(b'IDAT', zlib.compress(raw, 9))
            + _chunk(b'IEND', b''))

def write_png(path, w, h, name=None):
    """Write a placeholder of w x h in the colour of name (default: the path)."""
    with open(path, 'wb') as f:
        f.write(png_bytes(w, h, colour_of(name or path)))
