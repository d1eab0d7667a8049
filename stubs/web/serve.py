"""Stand-in for the web hosts the app reads (podcast.example.com, rss.example.com), which can't be had here.

A plain HTTP server on this machine, on a free port, that the JVM's http.proxyHost/http.proxyPort send every
http URL to: it answers http://<host>/<path> with the file stubs/web/<host>/<path> (404 when there is none),
its Content-Type taken from the file's extension. It runs while the given command runs, and the command gets
the proxy properties in MAVEN_OPTS:

    python3 stubs/web/serve.py mvn -B -q test-compile exec:java -Dexec.args=Podcast5626
"""
import http.server
import mimetypes
import os
import subprocess
import sys
import threading
import urllib.parse

ROOT = os.path.dirname(os.path.abspath(__file__))


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)  # a proxy's request names the whole URL
        host = url.hostname or self.headers.get("Host", "").split(":")[0]
        path = os.path.join(ROOT, host, url.path.lstrip("/"))
        if not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


server = http.server.ThreadingHTTPServer(("127.0.0.1", 0), Handler)
threading.Thread(target=server.serve_forever, daemon=True).start()
env = dict(os.environ, MAVEN_OPTS=(os.environ.get("MAVEN_OPTS", "") + " -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=%d"
                                   % server.server_address[1]).strip())
code = subprocess.call(sys.argv[1:], env=env)
server.shutdown()
sys.exit(code)
