#!/usr/bin/env python3
"""Makes test videos and frames of score pages (Python's standard library plus Debian's ffmpeg).

  make_score_video.py OUT.mp4 PAGES [--seconds S] [--cursor]   one page after another, S s each
  make_score_video.py OUT.png PAGE [--cursor]                   one frame as a PNG

PAGES is a comma-separated list: 1, 2, 3, ... draw a page of four systems with notes and lyrics that differ
from page to page on a white frame; 0 draws a dark frame without a page. --cursor adds a red playback cursor.
"""
import os
import random
import struct
import subprocess
import sys
import tempfile
import zlib

WIDTH, HEIGHT = 1280, 720


def frame(page, cursor):
    pixels = bytearray(bytes((255, 255, 255) if page > 0 else (20, 20, 24)) * (WIDTH * HEIGHT))

    def fill(left, top, right, bottom, color):
        row = bytes(color) * (right - left)
        for y in range(top, bottom):
            start = (y * WIDTH + left) * 3
            pixels[start:start + len(row)] = row

    if page > 0:
        rng = random.Random(page)
        for system in range(4):
            top = 90 + system * 160
            for line in range(5):
                fill(100, top + line * 10, 1180, top + line * 10 + 2, (0, 0, 0))
            fill(100, top, 102, top + 42, (0, 0, 0))
            fill(1178, top, 1180, top + 42, (0, 0, 0))
            # Six notes on distinct steps, so no row crosses more than one head.
            for index, step in enumerate(rng.sample(range(9), 6)):
                cx, cy = 160 + index * 170 + rng.randrange(0, 60), top + 41 - step * 5
                for dy in range(-4, 5):
                    half = int(6 * (1 - (dy / 5) ** 2) ** 0.5)
                    fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, (0, 0, 0))
                fill(cx + 5, cy - 30, cx + 7, cy, (0, 0, 0))
                # A lyric syllable under each note.
                fill(cx - 14, top + 62, cx + 14, top + 69, (0, 0, 0))
    if cursor:
        fill(560, 60, 566, 660, (230, 20, 20))
    return bytes(pixels)


def write_png(path, data):
    raw = b"".join(b"\0" + data[y * WIDTH * 3:(y + 1) * WIDTH * 3] for y in range(HEIGHT))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    with open(path, "wb") as out:
        out.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", WIDTH, HEIGHT, 8, 2, 0, 0, 0))
                  + chunk(b"IDAT", zlib.compress(raw, 6)) + chunk(b"IEND", b""))


def main(args):
    out, pages = args[0], [int(p) for p in args[1].split(",")]
    seconds = float(args[args.index("--seconds") + 1]) if "--seconds" in args else 8.0
    cursor = "--cursor" in args
    if out.endswith(".png"):
        write_png(out, frame(pages[0], cursor))
        return
    with tempfile.TemporaryDirectory() as work:
        inputs = []
        for index, page in enumerate(pages):
            path = os.path.join(work, "%d.png" % index)
            write_png(path, frame(page, cursor))
            inputs += ["-loop", "1", "-framerate", "10", "-t", str(seconds), "-i", path]
        joined = "".join("[%d:v]" % i for i in range(len(pages))) + "concat=n=%d:v=1:a=0[v]" % len(pages)
        subprocess.run(["ffmpeg", "-v", "error", "-y", *inputs, "-filter_complex", joined, "-map", "[v]",
                        "-c:v", "libx264", "-pix_fmt", "yuv420p", "-r", "10", out], check=True)


if __name__ == "__main__":
    main(sys.argv[1:])
