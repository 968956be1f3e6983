#!/usr/bin/env python3
# Art and music are missing: these are blank placeholders of the sizes the code needs.
# Also writes the binary map.lib and msg.lib from the text in data/.
# Writes them into src/main/resources/. Run from anywhere: python3 tools/mkdata.py
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "data")
MAPS = [("zj", 8), ("1sc", 8)]  # map name, tile count of its atlas


def write(name, data):
	with open(os.path.join(OUT, name), "wb") as f:
		f.write(data)


def png(name, w, h, rgba):
	"""A PNG of w x h pixels, all of one colour (r, g, b, a); 8-bit RGBA, no interlace."""
	def chunk(kind, body):
		return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
	row = b"\0" + bytes(rgba) * w  # filter type 0, then the pixels
	write(name, b"\x89PNG\r\n\x1a\n"
		+ chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(row * h))
		+ chunk(b"IEND", b""))


def midi(name):
	"""A Standard MIDI File, format 0, one track, division 96: a tempo (120 bpm) and no notes."""
	track = b"\0\xff\x51\x03" + (500000).to_bytes(3, "big") + b"\0\xff\x2f\0"
	write(name, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
		+ b"MTrk" + struct.pack(">I", len(track)) + track)


def read(name):
	with open(os.path.join(DATA, name), encoding="utf-8") as f:
		return [line for line in f.read().split("\n") if line]


# Map text: one character a tile; "." grass, "#" wall, "T" tree drawn over sprites, "~" water,
# "w" the wall tile flipped (tile count + 1 + 5 * base + transform).
TILES = {".": 1, "#": 2, "T": 3, "~": 4, "w": 8 + 1 + 5 * 1}


def maplib():
	"""map.lib: a text header of "name length" lines ended by an empty line, then the entries."""
	head, body = "", b""
	for name, count in MAPS:
		rows = read(name + ".map.txt")
		data = struct.pack("<HHH", count, len(rows[0]), len(rows))
		data += bytes(TILES[c] for row in rows for c in row)
		head += "%s.map %d\n" % (name, len(data))
		body += data
	write("map.lib", (head + "\n").encode() + body)


def utf(s):
	b = s.encode("utf-8")
	return struct.pack(">H", len(b)) + b


def msglib():
	"""msg.lib as TileMapView.loadMessages reads it: a short, the index, a short, then per map
	a short count and its scripts (one runScript call each)."""
	index = "".join("%2d %s.msg" % (g, name) for g, (name, _) in enumerate(MAPS))
	out = struct.pack(">h", len(MAPS)) + utf(index) + struct.pack(">h", 0)
	for name, _ in MAPS:
		lines = read(name + ".msg.txt")
		out += struct.pack(">h", len(lines)) + b"".join(utf(l) for l in lines)
	write("msg.lib", out)


def main():
	os.makedirs(OUT, exist_ok=True)
	png("mt.png", 120, 60, (200, 40, 40, 255))      # splash: red
	png("bx.png", 120, 60, (40, 160, 40, 255))      # splash: green
	png("co.png", 120, 60, (40, 60, 200, 255))      # splash: blue
	png("z_fm.png", 176, 208, (120, 40, 160, 255))  # title picture: purple
	png("flag.png", 168, 20, (230, 200, 30, 255))   # 7 action-bar frames of 24x20: yellow
	png("command.png", 280, 14, (240, 130, 20, 255))  # 7 frames of 40x14: orange
	png("shuzi.png", 50, 21, (255, 255, 255, 255))  # digits 5x7, 3 rows: white
	png("name.png", 128, 24, (30, 200, 200, 255))   # 4 names of 32x12, 2 rows: cyan
	png("ground.png", 48, 48, (130, 90, 50, 255))   # brown
	png("ychip0.png", 64, 32, (60, 110, 40, 255))   # tiles 16x16: dark green
	png("ychip1.png", 64, 32, (110, 110, 120, 255))  # tiles 16x16: grey
	png("ynpc0.png", 64, 16, (240, 100, 180, 255))  # 4 NPC frames of 16x16: pink
	png("ynpc1.png", 64, 16, (150, 220, 80, 255))   # 4 NPC frames of 16x16: lime
	png("ani.png", 64, 32, (235, 235, 210, 255))    # animation sheet: pale yellow
	midi("logo.mid")
	midi("city.mid")
	midi("outer.mid")
	midi("fight.mid")
	maplib()
	msglib()


if __name__ == "__main__":
	main()
