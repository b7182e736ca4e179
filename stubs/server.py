# Stand-in for the promo server (promo.example) and the catalogue server (catalog.example), which
# can't be had here: serves the files of stubs/data by their path, for GET and for POST, on
# 127.0.0.1. stubs/hosts points both names at this machine.
# Usage: python3 stubs/server.py [port]    (port 80 by default)
import functools
import http.server
import os
import sys


class Handler(http.server.SimpleHTTPRequestHandler):
    do_POST = http.server.SimpleHTTPRequestHandler.do_GET


port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
data = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
http.server.ThreadingHTTPServer(("127.0.0.1", port), functools.partial(Handler, directory=data)).serve_forever()
