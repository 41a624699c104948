#!/usr/bin/env python3
"""A small local replacement of the servers the app reaches: the release API and the driver
manifest host. Serves stubs/server/www on 127.0.0.1 (port 18731 unless given), where
/repos/<owner>/<repo>/releases/latest answers www/release.json; every other path is a plain file.
The build points the app here (DM_UPDATE_API, DM_DRIVER_MANIFEST in pom.xml)."""
import functools
import http.server
import os
import re
import sys

WWW = os.path.join(os.path.dirname(os.path.abspath(__file__)), "www")


class Handler(http.server.SimpleHTTPRequestHandler):
    def translate_path(self, path):
        if re.fullmatch(r"/repos/[^/]+/[^/]+/releases/latest", path.split("?")[0]):
            return os.path.join(WWW, "release.json")
        return super().translate_path(path)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18731
    handler = functools.partial(Handler, directory=WWW)
    http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
