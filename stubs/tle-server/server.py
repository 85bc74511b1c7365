#!/usr/bin/env python3
"""Stand-in for the satellite element-set service (CelesTrak's gp.php) the satellite transit page
reads its TLE sets from (app.ephemeris.TleSource). Serves, on localhost, the sets of tle.txt: real
element sets (the International Space Station's of 2008-09-20, the example set of the two-line
element format), in three-line TLE format:
  /NORAD/elements/gp.php?CATNR=25544&FORMAT=tle   the sets of that catalogue number
  /NORAD/elements/gp.php?GROUP=...&FORMAT=tle     all sets
The app reads here when the system property tle.source holds such an address on this server.
"""
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


def sets():
    with open(os.path.join(HERE, "tle.txt")) as f:
        lines = [line.rstrip("\n") for line in f if line.strip()]
    return [lines[i:i + 3] for i in range(0, len(lines) - 2, 3)]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/NORAD/elements/gp.php":
            self.send_error(404)
            return
        q = parse_qs(url.query)
        found = [s for s in sets() if "CATNR" not in q or s[1][2:7].strip() == q["CATNR"][0]]
        if not found:
            body = b"No GP data found\n"
        else:
            body = "".join("\n".join(s) + "\n" for s in found).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("TLE_STANDIN_PORT", "8766"))), Handler).serve_forever()
