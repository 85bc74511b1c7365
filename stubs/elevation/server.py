#!/usr/bin/env python3
# Stand-in elevation server: answers, on localhost, the requests the app's elevation providers
# make (Google, Bing, GPXZ, IGN, the app's own lookup and its HGT tile download), with heights
# interpolated from the HGT tiles in this folder. API keys are not checked.
#
# N45E004.hgt is SYNTHETIC, not measured terrain: a 31 x 31 grid (2 arc-minutes) over
# 45..46 N, 4..5 E whose heights are h = 100 + 1200 * (lat - 45) + 600 * (lng - 4) metres.
# Outside the tiles each service answers as it does where it has no data.
#
# Usage: server.py [port]   (8090, the port of the app's own service URLs)
import io
import json
import math
import os
import struct
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def tile_name(lat, lng):
    return "%s%02d%s%03d" % ("S" if lat < 0 else "N", abs(lat), "W" if lng < 0 else "E", abs(lng))


def load_tiles():
    tiles = {}
    for name in os.listdir(HERE):
        if name.endswith(".hgt"):
            data = open(os.path.join(HERE, name), "rb").read()
            side = int(math.sqrt(len(data) // 2))
            tiles[name[:-4]] = (side, struct.unpack(">%dh" % (side * side), data), data)
    return tiles


TILES = load_tiles()


def height(lat, lng):
    """Bilinear height at (lat, lng) in metres, or None where no tile has data."""
    tile = TILES.get(tile_name(math.floor(lat), math.floor(lng)))
    if tile is None:
        return None
    side, grid, _ = tile
    cells = side - 1
    y = (math.floor(lat) + 1 - lat) * cells
    x = (lng - math.floor(lng)) * cells
    row, col = min(int(y), cells - 1), min(int(x), cells - 1)
    h = [grid[row * side + col], grid[row * side + col + 1],
         grid[(row + 1) * side + col], grid[(row + 1) * side + col + 1]]
    if -32768 in h:
        return None
    fy, fx = y - row, x - col
    north = h[0] + (h[1] - h[0]) * fx
    south = h[2] + (h[3] - h[2]) * fx
    return north + (south - north) * fy


def resolution():
    """The grid's north-south spacing in metres."""
    side = next(iter(TILES.values()))[0]
    return round(111320.0 / (side - 1), 1)


def numbers(text):
    return [float(v) for v in text.replace("|", ",").split(",") if v.strip()]


def pairs(text):
    values = numbers(text)
    return list(zip(values[0::2], values[1::2]))


def google(query, key):
    """Google's (and the app's own) elevation JSON: locations=lat,lng|lat,lng."""
    results = []
    for lat, lng in pairs(query.get(key, [""])[0]):
        h = height(lat, lng)
        if h is None:
            return {"status": "INVALID_REQUEST", "results": [],
                    "error_message": "No elevation data at %s,%s" % (lat, lng)}
        results.append({"elevation": round(h, 2), "location": {"lat": lat, "lng": lng}, "resolution": resolution()})
    return {"status": "OK", "results": results}


def gpxz(query):
    """GPXZ points: latlons=lat,lng|lat,lng."""
    answer = google(query, "latlons")
    for r in answer["results"]:
        loc = r.pop("location")
        r.update({"lat": loc["lat"], "lon": loc["lng"], "data_source": "synthetic"})
    return answer


def bing(query):
    """Bing Elevations List: points=lat1,lng1,lat2,lng2; heights in whole metres."""
    elevations = []
    for lat, lng in pairs(query.get("points", [""])[0]):
        h = height(lat, lng)
        if h is None:
            return {"statusCode": 400, "statusDescription": "Bad Request",
                    "authenticationResultCode": "ValidCredentials", "resourceSets": []}
        elevations.append(int(round(h)))
    return {"statusCode": 200, "statusDescription": "OK", "authenticationResultCode": "ValidCredentials",
            "resourceSets": [{"estimatedTotal": 1, "resources": [{"elevations": elevations, "zoomLevel": 14}]}]}


def ign(query):
    """IGN altimetry: lat=a|b, lon=c|d; -99999 where there is no data."""
    lats = numbers(query.get("lat", [""])[0])
    lngs = numbers(query.get("lon", [""])[0])
    elevations = []
    for lat, lng in zip(lats, lngs):
        h = height(lat, lng)
        elevations.append({"lon": lng, "lat": lat, "z": -99999 if h is None else round(h, 2), "acc": 2.5})
    return {"elevations": elevations}


class Handler(BaseHTTPRequestHandler):
    def parse_request(self):
        # The app joins points as "lat, lng": the request line carries those spaces unencoded.
        parts = self.raw_requestline.rstrip(b"\r\n").split(b" ")
        if len(parts) > 3:
            self.raw_requestline = b" ".join([parts[0], b"%20".join(parts[1:-1]), parts[-1]]) + b"\r\n"
        return super().parse_request()

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        path = url.path
        if path == "/maps/api/elevation/json":
            return self.send_json(google(query, "locations"))
        if path == "/elevation/v1/lookup":
            return self.send_json(google(query, "locations"))
        if path == "/v1/elevation/points":
            return self.send_json(gpxz(query))
        if path == "/REST/v1/Elevation/List":
            return self.send_json(bing(query))
        if path == "/altimetrie/1.0/calcul/alti/rest/elevation.json":
            return self.send_json(ign(query))
        if path.startswith("/hgt/") and path.endswith(".hgt.zip"):
            name = path[len("/hgt/"):-len(".hgt.zip")]
            if name in TILES:
                buffer = io.BytesIO()
                with zipfile.ZipFile(buffer, "w") as z:
                    z.writestr(name + ".hgt", TILES[name][2])
                return self.send_bytes(buffer.getvalue(), "application/zip")
        self.send_error(404)

    def send_json(self, answer):
        self.send_bytes(json.dumps(answer).encode("utf-8"), "application/json")

    def send_bytes(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
