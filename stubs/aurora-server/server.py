#!/usr/bin/env python3
"""Stand-in for the NOAA SWPC and GFZ Potsdam space-weather services the aurora page reads.

Answers, on localhost, the requests aurora.AuroraRepository and its fetchers make (the app sends
them here when the system property aurora.standin holds this server's address):
  GFZ   /kpdata?startdate=&enddate=&format=kp1    the days of kp.csv in the range, GFZ fixed columns
  SWPC  /products/noaa-planetary-k-index.json      3-hour Kp of the last seven days
        /text/daily-geomagnetic-indices.txt        planetary K of the last 30 days (DGD)
        /text/3-day-forecast.txt                   Kp breakdown of today and the next two days
        /text/45-day-ap-forecast.txt               daily Ap of the next 45 days
        /text/27-day-outlook.txt                   daily Ap and largest Kp of the next 27 days
        /json/ovation_aurora_latest.json           aurora probability grid for the Kp of now
        /images/animations/ovation/{north,south}/latest.jpg, the viewline images: PNG maps of it
Every answer is computed from kp.csv, a few days of real planetary Kp. GFZ history is served on the
days' real dates only. The SWPC products, which speak of the present, replay the recorded days:
day n since 1970 takes the values of recorded day n modulo their count (a persistence forecast).
The aurora grid is a plain oval around each pole, nearer the equator the higher the Kp.
"""
import datetime as dt
import json
import math
import os
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
KP_STEPS = [i / 3 for i in range(28)]
AP_STEPS = [0, 2, 3, 4, 5, 6, 7, 9, 12, 15, 18, 22, 27, 32, 39, 48, 56, 67, 80, 94, 111, 132, 154,
            179, 207, 236, 300, 400]
BARTELS_ONE = dt.date(1832, 2, 8)


def load_days():
    days = {}
    with open(os.path.join(HERE, "kp.csv")) as f:
        for line in f:
            if line.startswith("#") or line.startswith("date") or not line.strip():
                continue
            cells = line.strip().split(",")
            days[dt.date.fromisoformat(cells[0])] = [float(v) for v in cells[1:9]]
    return dict(sorted(days.items()))


DAYS = load_days()
RECORDED = list(DAYS.values())


def ap_of(kp):
    """The ap a Kp stands for (the standard table; Kp in thirds)."""
    return AP_STEPS[min(range(28), key=lambda i: abs(KP_STEPS[i] - kp))]


def kp_of_ap(ap):
    return max(k for k, a in zip(KP_STEPS, AP_STEPS) if a <= ap)


def replay(day):
    return RECORDED[day.toordinal() % len(RECORDED)]


def daily_ap(values):
    return round(sum(ap_of(k) for k in values) / 8)


def now():
    return dt.datetime.now(dt.timezone.utc)


def issued(t):
    return t.strftime("%Y %b %d %H%M UTC")


def gfz(start, end):
    out = ["# Stand-in for the GFZ Kp service: Kp, ap and Ap of the recorded days in the range.",
           "#YYY MM DD  days  days_m  Bsr dB     Kp1    Kp2    Kp3    Kp4    Kp5    Kp6    Kp7"
           "    Kp8  ap1  ap2  ap3  ap4  ap5  ap6  ap7  ap8    Ap  SN F10.7obs F10.7adj D"]
    for day, values in DAYS.items():
        if not start <= day <= end:
            continue
        n = (day - dt.date(1932, 1, 1)).days
        rot = (day - BARTELS_ONE).days
        line = "%04d %02d %02d%6d%8.1f%5d%3d" % (day.year, day.month, day.day, n, n + 0.5,
                                                 rot // 27 + 1, rot % 27 + 1)
        line += "".join("%7.3f" % k for k in values)
        line += "".join("%5d" % ap_of(k) for k in values)
        line += "%6d%4d%9.1f%9.1f %1d" % (daily_ap(values), -1, -1.0, -1.0, 2)
        out.append(line)
    return "\n".join(out) + "\n"


def current_kp():
    t = now()
    slot = t.replace(hour=t.hour // 3 * 3, minute=0, second=0, microsecond=0)
    rows = [["time_tag", "Kp", "a_running", "station_count"]]
    for i in range(55, -1, -1):
        s = slot - dt.timedelta(hours=3 * i)
        kp = replay(s.date())[s.hour // 3]
        rows.append([s.strftime("%Y-%m-%d %H:%M:%S.000"), "%.2f" % kp, str(ap_of(kp)), "8"])
    return json.dumps(rows)


def header(product, t):
    return [":Product: " + product, ":Issued: " + issued(t),
            "# Stand-in for the NOAA Space Weather Prediction Center, computed from recorded Kp.", "#"]


def dgd():
    t = now()
    out = header("Daily Geomagnetic Data          DGD.txt", t)
    out += ["#                Middle Latitude        High Latitude            Estimated",
            "#              - Fredericksburg -     ---- College ----      --- Planetary ---",
            "#  Date        A     K-indices        A     K-indices        A     K-indices"]
    for i in range(30, 0, -1):
        day = t.date() - dt.timedelta(days=i)
        values = replay(day)
        unknown = "   -1" + " -1" * 8
        out.append("%04d %02d %02d %s %s %5d %s" % (day.year, day.month, day.day, unknown, unknown,
                                                  daily_ap(values), " ".join("%.2f" % k for k in values)))
    return "\n".join(out) + "\n"


def scale(kp):
    return "" if kp < 4.5 else " (G%d)" % (1 if kp < 5.5 else 2 if kp < 6.5 else 3 if kp < 7.5 else 4 if kp < 8.9 else 5)


def three_day():
    t = now()
    days = [t.date() + dt.timedelta(days=i) for i in range(3)]
    label = "%s-%s %d" % (days[0].strftime("%b %d"), days[2].strftime("%b %d"), days[2].year)
    out = header("3-Day Forecast", t)
    out += ["A. NOAA Geomagnetic Activity Observation and Forecast", "",
            "NOAA Kp index breakdown " + label, "",
            "             " + "".join(d.strftime("%b %d").ljust(13) for d in days).rstrip()]
    for slot in range(8):
        cells = "".join(("%.2f%s" % (replay(d)[slot], scale(replay(d)[slot]))).ljust(13) for d in days)
        out.append("%02d-%02dUT       %s" % (slot * 3, (slot * 3 + 3) % 24, cells.rstrip()))
    return "\n".join(out) + "\n"


def forty_five_day():
    t = now()
    out = header("45 Day AP Forecast  45DF.txt", t) + ["45-DAY AP FORECAST"]
    days = [t.date() + dt.timedelta(days=i) for i in range(1, 46)]
    cells = ["%s %03d" % (d.strftime("%d%b%y"), daily_ap(replay(d))) for d in days]
    out += [" ".join(cells[i:i + 5]) for i in range(0, 45, 5)]
    out += ["45-DAY F10.7 CM FLUX FORECAST", "FORECASTER:  STAND-IN", "99999", "NNNN"]
    return "\n".join(out) + "\n"


def twenty_seven_day():
    t = now()
    out = header("27-day Space Weather Outlook Table 27DO.txt", t)
    out += ["#   UTC      Radio Flux   Planetary   Largest", "#  Date       10.7 cm      A Index    Kp Index"]
    for i in range(27):
        d = t.date() + dt.timedelta(days=i)
        values = replay(d)
        out.append("%s %9d %11d %10d" % (d.strftime("%Y %b %d"), -1, daily_ap(values), round(max(values))))
    return "\n".join(out) + "\n"


def probability(lat, kp):
    """Chance (percent) of aurora overhead: a band around each pole, wider and lower with Kp."""
    centre, width, peak = 67.0 - 2.0 * kp, 3.0 + 0.5 * kp, min(100.0, 15.0 + 8.0 * kp)
    return int(round(peak * math.exp(-((abs(lat) - centre) / width) ** 2)))


def kp_now():
    t = now()
    return replay(t.date())[t.hour // 3]


def ovation():
    t = now().replace(second=0, microsecond=0)
    kp = kp_now()
    grid = [[lon, lat, probability(lat, kp)] for lon in range(360) for lat in range(-90, 91)]
    return json.dumps({"Observation Time": t.strftime("%Y-%m-%dT%H:%M:%SZ"),
                       "Forecast Time": (t + dt.timedelta(minutes=30)).strftime("%Y-%m-%dT%H:%M:%SZ"),
                       "Data Format": "[Longitude, Latitude, Aurora]", "coordinates": grid})


def png(size, pixel):
    rows = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(size)) for y in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def hemisphere_image(kp):
    """The hemisphere seen from above its pole, out to 40 degrees from it."""
    def pixel(x, y):
        r = math.hypot(x - 64, y - 64) / 64 * 40
        if r > 40:
            return (255, 255, 255)
        p = probability(90 - r, kp) / 100
        return (int(255 * max(0.0, 2 * p - 1)), int(60 + 195 * min(1.0, 2 * p)), 40)
    return png(128, pixel)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        path = url.path
        if path == "/kpdata":
            q = parse_qs(url.query)
            body, kind = gfz(dt.date.fromisoformat(q["startdate"][0]), dt.date.fromisoformat(q["enddate"][0])), "text/plain"
        elif path == "/products/noaa-planetary-k-index.json":
            body, kind = current_kp(), "application/json"
        elif path == "/text/daily-geomagnetic-indices.txt":
            body, kind = dgd(), "text/plain"
        elif path == "/text/3-day-forecast.txt":
            body, kind = three_day(), "text/plain"
        elif path == "/text/45-day-ap-forecast.txt":
            body, kind = forty_five_day(), "text/plain"
        elif path == "/text/27-day-outlook.txt":
            body, kind = twenty_seven_day(), "text/plain"
        elif path == "/json/ovation_aurora_latest.json":
            body, kind = ovation(), "application/json"
        elif path.endswith("/latest.jpg") or path.endswith("_viewline_forecast.png"):
            tomorrow = "tomorrow" in path
            kp = max(replay(now().date() + dt.timedelta(days=1))) if tomorrow else kp_now()
            body, kind = hemisphere_image(kp), "image/png"
        else:
            self.send_error(404)
            return
        data = body if isinstance(body, bytes) else body.encode()
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(os.environ.get("AURORA_STANDIN_PORT", "8765"))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
