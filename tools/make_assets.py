#!/usr/bin/env python3
"""Writes the game's placeholder art into src/main/assets: game.atlas + game.png (one page, every region the
code names, spelled as it spells it), the loose images (share.png, whatsapp.png, ad.png, icons/*.png) and a
copy of libGDX's default font (fonts/lsans-15.*, also used to letter the buttons), and the sounds (sounds/*.wav).
Each region is a plain shape in a colour that tells it apart, each sound a plain tone told apart by its pitch
and length. Needs only Python 3 and the gdx jar.
Run from the project root: python3 tools/make_assets.py"""
import os, struct, zlib, zipfile, glob, math, wave

OUT = "src/main/assets"
BLUE, RED, GREEN, ORANGE = "3f77be", "ff0000", "9fbd41", "f6a43b"
PANEL, DARK, WHITE, GOLD = "6d4c41", "37474f", "ffffff", "ffc107"


# ---------- PNG in and out ----------
def png_write(path, w, h, px):
    raw = b"".join(b"\0" + bytes(px[y * w * 4:(y + 1) * w * 4]) for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def png_read_palette(data):
    """8-bit palette PNG (the gdx font page) -> (w, h, alpha bytes)."""
    pos, idat, pal, trns = 8, b"", b"", b""
    while pos < len(data):
        n, t = struct.unpack(">I4s", data[pos:pos + 8])
        d = data[pos + 8:pos + 8 + n]
        if t == b"IHDR": w, h = struct.unpack(">II", d[:8])
        elif t == b"PLTE": pal = d
        elif t == b"tRNS": trns = d
        elif t == b"IDAT": idat += d
        pos += 12 + n
    raw, rows, prev = zlib.decompress(idat), [], bytearray(w)
    for y in range(h):
        ft, line = raw[y * (w + 1)], bytearray(raw[y * (w + 1) + 1:(y + 1) * (w + 1)])
        for x in range(w):
            a = line[x - 1] if x else 0
            b, c = prev[x], prev[x - 1] if x else 0
            if ft == 1: line[x] = (line[x] + a) & 255
            elif ft == 2: line[x] = (line[x] + b) & 255
            elif ft == 3: line[x] = (line[x] + (a + b) // 2) & 255
            elif ft == 4:
                p = a + b - c; pa, pb, pc = abs(p - a), abs(p - b), abs(p - c)
                line[x] = (line[x] + (a if pa <= pb and pa <= pc else b if pb <= pc else c)) & 255
        rows.append(line); prev = line
    alpha = lambda i: trns[i] if i < len(trns) else 255
    lum = lambda i: pal[i * 3]
    return w, h, [[alpha(i) * lum(i) // 255 for i in r] for r in rows]


# ---------- font ----------
JAR = glob.glob(os.path.expanduser("~/.m2/repository/com/badlogicgames/gdx/gdx/1.12.1/gdx-1.12.1.jar"))[0]
with zipfile.ZipFile(JAR) as z:
    FNT = z.read("com/badlogic/gdx/utils/lsans-15.fnt")
    FPNG = z.read("com/badlogic/gdx/utils/lsans-15.png")
_, _, FONT_A = png_read_palette(FPNG)
GLYPHS = {}
for line in FNT.decode().splitlines():
    if line.startswith("char "):
        f = dict(kv.split("=") for kv in line.split()[1:])
        GLYPHS[chr(int(f["id"]))] = {k: int(v) for k, v in f.items()}


class Canvas:
    def __init__(self, w, h):
        self.w, self.h, self.px = w, h, bytearray(w * h * 4)

    def span(self, y, x0, x1, rgba):
        x0, x1 = max(0, x0), min(self.w, x1)
        if 0 <= y < self.h and x0 < x1:
            self.px[(y * self.w + x0) * 4:(y * self.w + x1) * 4] = bytes(rgba) * (x1 - x0)

    def rect(self, x, y, w, h, rgba):
        for yy in range(y, y + h): self.span(yy, x, x + w, rgba)

    def ellipse(self, x, y, w, h, rgba, hole=0):
        cx, cy, rx, ry = x + w / 2, y + h / 2, w / 2, h / 2
        for yy in range(y, y + h):
            dy = (yy + 0.5 - cy) / ry
            if abs(dy) > 1: continue
            dx = rx * (1 - dy * dy) ** 0.5
            if hole and abs(dy) < (ry - hole) / ry:
                ix = (rx - hole) * (1 - (dy * ry / (ry - hole)) ** 2) ** 0.5
                self.span(yy, round(cx - dx), round(cx - ix), rgba); self.span(yy, round(cx + ix), round(cx + dx), rgba)
            else:
                self.span(yy, round(cx - dx), round(cx + dx), rgba)

    def frame(self, x, y, w, h, t, rgba):
        self.rect(x, y, w, t, rgba); self.rect(x, y + h - t, w, t, rgba)
        self.rect(x, y, t, h, rgba); self.rect(x + w - t, y, t, h, rgba)

    def triangle(self, pts, rgba):
        ys = [p[1] for p in pts]
        for yy in range(int(min(ys)), int(max(ys)) + 1):
            xs = []
            for (x0, y0), (x1, y1) in zip(pts, pts[1:] + pts[:1]):
                if (y0 <= yy + .5 < y1) or (y1 <= yy + .5 < y0):
                    xs.append(x0 + (yy + .5 - y0) * (x1 - x0) / (y1 - y0))
            if len(xs) >= 2: self.span(yy, round(min(xs)), round(max(xs)), rgba)

    def text(self, x, y, w, h, s, rgba):
        """Centres s in the box, at the largest whole scale (max 4) that fits."""
        width = sum(GLYPHS.get(c, GLYPHS[" "])["xadvance"] for c in s)
        k = max(1, min(4, (w - 4) // max(1, width), (h - 2) // 18))
        cx, top = x + (w - width * k) // 2, y + (h - 18 * k) // 2
        for c in s:
            g = GLYPHS.get(c, GLYPHS[" "])
            for gy in range(g["height"]):
                for gx in range(g["width"]):
                    a = FONT_A[g["y"] + gy][g["x"] + gx]
                    if a == 0: continue
                    for sy in range(k):
                        for sx in range(k):
                            px, py = cx + (g["xoffset"] + gx) * k + sx, top + (g["yoffset"] + gy) * k + sy
                            if 0 <= px < self.w and 0 <= py < self.h:
                                i = (py * self.w + px) * 4
                                for j in range(3):
                                    self.px[i + j] = (rgba[j] * a + self.px[i + j] * (255 - a)) // 255
                                self.px[i + 3] = max(self.px[i + 3], a)
            cx += g["xadvance"] * k


def rgba(hexs, a=255):
    return (int(hexs[0:2], 16), int(hexs[2:4], 16), int(hexs[4:6], 16), a)


def ink(hexs):  # dark text on light colours, white on dark ones
    r, g, b, _ = rgba(hexs)
    return rgba("212121") if r * 299 + g * 587 + b * 114 > 160000 else rgba(WHITE)


# ---------- the shapes ----------
def box(col, label=""):
    def draw(c, x, y, w, h):
        c.rect(x, y, w, h, rgba(col))
        if label: c.text(x, y, w, h, label, ink(col))
    return draw


def disc(col, label="", a=255, hole=0):
    def draw(c, x, y, w, h):
        c.ellipse(x, y, w, h, rgba(col, a), hole)
        if label: c.text(x, y, w, h, label, ink(col))
    return draw


def outline(col, t):
    return lambda c, x, y, w, h: c.frame(x, y, w, h, t, rgba(col))


def arrow(col, right):
    return lambda c, x, y, w, h: c.triangle([(x, y + h / 2), (x + w, y), (x + w, y + h)] if not right
                                           else [(x + w, y + h / 2), (x, y), (x, y + h)], rgba(col))


def star(col):
    import math
    def draw(c, x, y, w, h):
        p = [(x + w / 2 + (w / 2 if i % 2 == 0 else w / 5) * math.sin(i * math.pi / 5),
              y + h / 2 - (h / 2 if i % 2 == 0 else h / 5) * math.cos(i * math.pi / 5)) for i in range(10)]
        for i in range(10):  # a fan of triangles from the centre
            c.triangle([(x + w / 2, y + h / 2), p[i], p[(i + 1) % 10]], rgba(col))
    return draw


PIPS = {1: [(1, 1)], 2: [(0, 0), (2, 2)], 3: [(0, 0), (1, 1), (2, 2)], 4: [(0, 0), (2, 0), (0, 2), (2, 2)],
        5: [(0, 0), (2, 0), (1, 1), (0, 2), (2, 2)], 6: [(0, 0), (2, 0), (0, 1), (2, 1), (0, 2), (2, 2)]}


def dice(col, n):
    def draw(c, x, y, w, h):
        c.rect(x + 2, y + 2, w - 4, h - 4, rgba(col))
        for px, py in PIPS[n]:
            c.ellipse(x + 8 + px * (w - 28) // 2, y + 8 + py * (h - 28) // 2, 12, 12, rgba(WHITE))
    return draw


def dice_sheet(col):  # one row of 5 roll frames
    return lambda c, x, y, w, h: [dice(col, n)(c, x + i * (w // 5), y, w // 5, h) for i, n in enumerate((3, 5, 2, 6, 4))]


def tray(col):  # the home base: four white spots where the chips wait
    def draw(c, x, y, w, h):
        c.rect(x, y, w, h, rgba(col))
        for sx, sy in ((0, 0), (104, 0), (0, 102), (104, 102)):
            c.ellipse(x + sx + 5, y + sy + 5, 70, 70, rgba(WHITE))
    return draw


def board(c, x0, y0, w, h):
    """720x720: 15x15 cells of 43 px on a 46 px pitch from a 15 px margin; the four homes in the corners
    (blue bottom-left, red top-left, green top-right, orange bottom-right), home lanes and the centre."""
    c.rect(x0, y0, w, h, rgba("eeeeee"))
    cell = lambda col, row, hexs: c.rect(x0 + 15 + col * 46, y0 + h - 15 - (row + 1) * 46 + 3, 43, 43, rgba(hexs))
    for col in range(15):
        for row in range(15):
            if 6 <= col <= 8 or 6 <= row <= 8: cell(col, row, "bdbdbd" if 6 <= col <= 8 and 6 <= row <= 8 else WHITE)
    for (c0, r0, hexs) in ((0, 0, BLUE), (0, 9, RED), (9, 9, GREEN), (9, 0, ORANGE)):
        c.rect(x0 + 15 + c0 * 46, y0 + h - 15 - (r0 + 6) * 46, 6 * 46 - 3, 6 * 46 - 3, rgba(hexs))
    for i in range(1, 6):
        cell(7, i, BLUE); cell(i, 7, RED); cell(7, 14 - i, GREEN); cell(14 - i, 7, ORANGE)
    cell(6, 1, BLUE); cell(1, 8, RED); cell(8, 13, GREEN); cell(13, 6, ORANGE)
    cx, cy = x0 + 15 + 6 * 46, y0 + h - 15 - 9 * 46
    s = 3 * 46 - 3
    mid = (cx + s / 2, cy + s / 2)
    c.triangle([(cx, cy + s), (cx + s, cy + s), mid], rgba(BLUE))
    c.triangle([(cx, cy), (cx, cy + s), mid], rgba(RED))
    c.triangle([(cx, cy), (cx + s, cy), mid], rgba(GREEN))
    c.triangle([(cx + s, cy), (cx + s, cy + s), mid], rgba(ORANGE))


REGIONS = [  # name, width, height, drawing
    ("bg", 720, 1280, box("23365e")), ("ludo", 720, 720, board),
    ("win-box", 650, 900, box(DARK)), ("4-player-box", 650, 700, box(PANEL)),
    ("single-player--selection-board", 650, 450, box(PANEL)),
    ("ludo-name", 400, 140, box(GOLD, "LUDO")), ("settings", 70, 70, disc("9e9e9e", "SET")),
    ("coin-chest", 110, 110, box("8d6e63", "COINS")), ("coin-bar", 170, 55, box("5d4037", "0")),
    ("name-bar", 250, 60, box("fff3e0")), ("edit", 36, 36, disc("ff9800", "E")),
    ("white_circle", 100, 100, disc(WHITE, hole=6)), ("adBg", 300, 110, box("eceff1", "AD")),
    ("adFrame", 300, 110, outline("ff9800", 5)),
    ("1p", 100, 100, disc(BLUE, "P1")), ("2p", 100, 100, disc(RED, "P2")), ("3p", 100, 100, disc(GREEN, "P3")),
    ("4p", 100, 100, disc(ORANGE, "P4")), ("androif", 100, 100, disc("607d8b", "BOT")),
    ("vs-android", 260, 300, box(BLUE, "VS COMPUTER")), ("vsOnline", 260, 300, box("e53935", "ONLINE")),
    ("fbfrnds", 260, 300, box("7e57c2", "FRIENDS")), ("normal-mode", 260, 300, box(GREEN, "PASS & PLAY")),
    ("private-table", 260, 300, box(ORANGE, "PRIVATE")),
    ("cursor", 3, 36, box("000000")), ("name-box", 230, 56, box(WHITE)),
    ("join_game", 200, 70, box("4caf50", "JOIN")), ("create_game", 280, 80, box("2196f3", "CREATE GAME")),
    ("join-game", 280, 80, box("4caf50", "JOIN GAME")),
    ("result", 300, 70, box(GOLD, "RESULT")), ("crown-2", 200, 200, disc("ffe082", hole=14)),
    ("crown-1", 140, 60, box(GOLD, "WINNER")), ("sun-rays", 400, 400, disc("fff59d", a=110)),
    ("black-strip", 600, 100, box("212121")), ("home", 120, 120, disc("42a5f5", "HOME")),
    ("restart", 120, 120, disc("66bb6a", "RESTART")),
    ("sound", 480, 70, box("8d6e63", "SOUND")), ("music", 480, 70, box("8d6e63", "MUSIC")),
    ("vibration", 480, 70, box("8d6e63", "VIBRATION")), ("on", 90, 46, box("43a047", "ON")),
    ("off", 90, 46, box("e53935", "OFF")), ("rate-us", 300, 80, box(GOLD, "RATE US")),
    ("share", 200, 80, box("1e88e5", "SHARE")), ("log-out", 200, 80, box("757575", "LOG OUT")),
    ("select_color", 320, 50, box("ffca28", "SELECT COLOR")), ("select", 70, 72, box(WHITE)),
    ("blueB", 70, 72, box(BLUE)), ("redB", 70, 72, box(RED)), ("green-color", 70, 72, box(GREEN)),
    ("orangeB", 70, 72, box(ORANGE)),
    ("2player", 180, 70, box("ffca28", "2 PLAYERS")), ("2playerA", 180, 70, box("8d6e63", "2 PLAYERS")),
    ("3-player", 180, 70, box("ffca28", "3 PLAYERS")), ("3-playerA", 180, 70, box("8d6e63", "3 PLAYERS")),
    ("4player", 180, 70, box("ffca28", "4 PLAYERS")), ("4playerA", 180, 70, box("8d6e63", "4 PLAYERS")),
    ("letsGo", 250, 80, box("43a047", "LET'S GO")),
    ("chaticon", 55, 55, disc(WHITE, "CHAT")), ("vibrate-on", 70, 70, disc("43a047", "VIB")),
    ("vibrate-off", 70, 70, disc("9e9e9e", "VIB")),
    ("blueTray", 184, 182, tray(BLUE)), ("redTray", 184, 182, tray(RED)), ("greenTray", 184, 182, tray(GREEN)),
    ("yelloTray", 184, 182, tray(ORANGE)),
    ("gold", 60, 60, disc("ffd700", "1")), ("silver", 60, 60, disc("c0c0c0", "2")), ("bronze", 60, 60, disc("cd7f32", "3")),
    ("chota-sparkle", 80, 80, star("fffde7")), ("play_button", 200, 80, box("43a047", "PLAY")),
    ("waiting", 240, 80, box("5c6bc0", "WAITING")),
    ("blue-glow", 90, 90, disc(BLUE, a=120)), ("red-glow", 90, 90, disc(RED, a=120)),
    ("green-glow", 90, 90, disc(GREEN, a=120)), ("yellow-glow", 90, 90, disc(ORANGE, a=120)),
    ("gp-b", 60, 60, disc(BLUE)), ("gp-r", 60, 60, disc(RED)), ("gp-g", 60, 60, disc(GREEN)), ("gp-o", 60, 60, disc(ORANGE)),
    ("frame", 76, 76, disc(WHITE, hole=6)), ("text_cloud", 210, 80, box(WHITE)), ("glow", 110, 110, disc("fff59d", a=150)),
    ("arrBlue", 60, 40, arrow(BLUE, False)), ("arrRed", 60, 40, arrow(RED, False)),
    ("arrGreen", 60, 40, arrow(GREEN, True)), ("arrOrange", 60, 40, arrow(ORANGE, True)),
    ("white-box", 62, 62, box(WHITE)),
    ("dice4", 320, 64, dice_sheet(BLUE)), ("dice1", 320, 64, dice_sheet(RED)),
    ("dice3", 320, 64, dice_sheet(GREEN)), ("dice2", 320, 64, dice_sheet(ORANGE)),
    # used by the popups of SCREENS (Popup, dialogs, RatingStars) and the skin
    ("white", 8, 8, box(WHITE)), ("star-on", 60, 60, star(GOLD)), ("star-off", 60, 60, star("9e9e9e")),
    ("yes", 160, 70, box("43a047", "YES")), ("no", 160, 70, box("e53935", "NO")), ("ok", 160, 70, box("43a047", "OK")),
    ("retry", 200, 70, box("1e88e5", "RETRY")), ("button", 400, 70, box("8d6e63")),
] + [(f"{n}{s}", 64, 64, dice(col, n)) for s, col in (("", BLUE), ("r", RED), ("g", GREEN), ("o", ORANGE))
     for n in range(1, 7)]

FILES = [("share.png", 80, 80, disc("1e88e5", "SHARE")), ("whatsapp.png", 80, 80, disc("25d366", "WA")),
         ("ad.png", 60, 60, box("ff9800", "AD"))] + [
    (f"icons/{n}.png", 85, 85, box(col, n.upper())) for n, col in
    (("rummy", "c62828"), ("teenpatti", "6a1b9a"), ("blackjack", "212121"), ("solitaire", "2e7d32"), ("more-apps", "1565c0"))]


def place(skyline, w, h, width, height):
    """Skyline packing, bottom-left rule: the lowest spot (then the leftmost) where w fits."""
    best = None
    for i, (x, _, _) in enumerate(skyline):
        if x + w > width: break
        top, j, reach = 0, i, x
        while reach < x + w and j < len(skyline):
            top, reach, j = max(top, skyline[j][1]), reach + skyline[j][2], j + 1
        if reach < x + w: continue
        if top + h <= height and (best is None or (top + h, x) < (best[1] + h, best[0])): best = (x, top)
    assert best, "page full"
    x, y = best
    rest = []
    for sx, sy, sw in skyline:  # cut the covered part out of the skyline
        if sx + sw <= x or sx >= x + w: rest.append((sx, sy, sw)); continue
        if sx < x: rest.append((sx, sy, x - sx))
        if sx + sw > x + w: rest.append((x + w, sy, sx + sw - x - w))
    skyline[:] = sorted(rest + [(x, y + h, w)])
    return x, y


# ---------- sounds: name -> (pitch in Hz, seconds); the music is a longer, lower tone that loops ----------
SOUNDS = {"click": (1200, 0.05), "step": (700, 0.1), "home": (1000, 0.4), "capture": (220, 0.3),
          "game-over": (500, 0.8), "music": (330, 4.0)}


def wav_write(path, pitch, seconds, rate=8000):
    """A plain tone, 8-bit mono."""
    with wave.open(path, "wb") as w:
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(rate)
        w.writeframes(bytes(int(128 + 60 * math.sin(2 * math.pi * pitch * i / rate)) for i in range(int(seconds * rate))))


def main():
    width, height, pad = 2048, 2560, 2
    page, skyline, lines = Canvas(width, height), [(0, 0, width)], []
    for name, w, h, draw in sorted(REGIONS, key=lambda r: (-r[2], -r[1])):
        x, y = place(skyline, w + pad, h + pad, width + pad, height + pad)
        draw(page, x, y, w, h)
        lines.append(f"{name}\nbounds:{x},{y},{w},{h}")
    png_write(f"{OUT}/game.png", width, height, page.px)
    with open(f"{OUT}/game.atlas", "w") as f:
        f.write(f"game.png\nsize:{width},{height}\nfilter:Linear,Linear\nrepeat:none\n" + "\n".join(lines) + "\n")
    for path, w, h, draw in FILES:
        c = Canvas(w, h); draw(c, 0, 0, w, h); png_write(f"{OUT}/{path}", w, h, c.px)
    os.makedirs(f"{OUT}/fonts", exist_ok=True)
    open(f"{OUT}/fonts/lsans-15.fnt", "wb").write(FNT); open(f"{OUT}/fonts/lsans-15.png", "wb").write(FPNG)
    os.makedirs(f"{OUT}/sounds", exist_ok=True)
    for name, (pitch, seconds) in SOUNDS.items():
        wav_write(f"{OUT}/sounds/{name}.wav", pitch, seconds)


if __name__ == "__main__":
    main()
