#!/usr/bin/env python3
"""Writes the placeholder art: one solid shape per icon, one colour each, as small PNGs.
usage: tools/art.py <res dir>   (run by hand when an icon is added; the PNGs are committed)"""
import os, struct, sys, zlib

def png(path, size, color, shape):
    r, g, b = (color >> 16) & 255, (color >> 8) & 255, color & 255
    c = (size - 1) / 2
    rows = []
    for y in range(size):
        row = bytearray([0])
        for x in range(size):
            dx, dy = x - c, y - c
            inside = {
                'circle': dx * dx + dy * dy <= c * c,
                'square': abs(dx) <= c * 0.8 and abs(dy) <= c * 0.8,
                'diamond': abs(dx) + abs(dy) <= c,
                'triangle': y >= size * 0.15 and abs(dx) <= (y - size * 0.15) * 0.6,
                'bar': abs(dy) <= c * 0.3,
                'ring': c * c * 0.45 <= dx * dx + dy * dy <= c * c,
            }[shape]
            row += bytes([r, g, b, 255 if inside else 0])
        rows.append(bytes(row))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b'')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)

# name: (folder, size, colour, shape). Colours: blue = act/send, green = accept/ok, red = end/missed/danger,
# grey = neutral, orange = media, purple = badges and theme.
ART = {
    'ic_launcher': ('mipmap', 48, 0x3D7BF7, 'circle'),
    'ic_launcher_round': ('mipmap', 48, 0x3D7BF7, 'circle'),
    # top bars and screen controls
    'ic_arrow_back': ('drawable', 24, 0x3D7BF7, 'triangle'),
    'ic_more_vert': ('drawable', 24, 0x8A9099, 'bar'),
    'ic_search': ('drawable', 24, 0x8A9099, 'ring'),
    'ic_group': ('drawable', 24, 0x3D7BF7, 'circle'),
    'ic_camera': ('drawable', 24, 0xF57C00, 'circle'),
    'ic_check': ('drawable', 24, 0x2E9E4F, 'diamond'),
    'ic_attach': ('drawable', 24, 0xF57C00, 'diamond'),
    'ic_arrow_down': ('drawable', 24, 0x3D7BF7, 'diamond'),
    'ic_link': ('drawable', 24, 0x3D7BF7, 'ring'),
    # messages and attachments
    'ic_msg_check': ('drawable', 24, 0x8A9099, 'diamond'),
    'ic_msg_check_double': ('drawable', 24, 0x2E9E4F, 'ring'),
    'ic_document': ('drawable', 24, 0xF57C00, 'square'),
    'ic_play': ('drawable', 24, 0xF57C00, 'triangle'),
    'ic_download': ('drawable', 24, 0x3D7BF7, 'bar'),
    # calls
    'ic_call_phone': ('drawable', 24, 0x43A047, 'circle'),
    'ic_call_end': ('drawable', 24, 0xE53935, 'bar'),
    'ic_call_incoming': ('drawable', 24, 0x43A047, 'diamond'),
    'ic_call_outgoing': ('drawable', 24, 0x3D7BF7, 'triangle'),
    'ic_call_missed': ('drawable', 24, 0xE53935, 'square'),
    'ic_call_notification': ('drawable', 24, 0x43A047, 'circle'),
    'ic_mic': ('drawable', 24, 0x43A047, 'circle'),
    'ic_mic_off': ('drawable', 24, 0xE53935, 'square'),
    'ic_volume_up': ('drawable', 24, 0x3D7BF7, 'square'),
    'ic_volume_off': ('drawable', 24, 0x9E9E9E, 'bar'),
    'ic_share': ('drawable', 24, 0x00897B, 'diamond'),
    # badges and theme
    'ic_badge_verified': ('drawable', 24, 0x3D7BF7, 'circle'),
    'ic_badge_tester': ('drawable', 24, 0xF57C00, 'diamond'),
    'ic_badge_admin': ('drawable', 24, 0xE53935, 'square'),
    'ic_badge_none': ('drawable', 24, 0x9E9E9E, 'ring'),
    'ic_theme_light': ('drawable', 24, 0xFBC02D, 'circle'),
    'ic_theme_dark': ('drawable', 24, 0x7E57C2, 'ring'),
}

if __name__ == '__main__':
    res = sys.argv[1]
    for name, (folder, size, color, shape) in ART.items():
        png(os.path.join(res, folder, name + '.png'), size, color, shape)
