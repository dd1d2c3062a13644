#!/usr/bin/env python3
"""Stand-in for a project's home-automation server, for runs and tests on this machine only.

It serves, from the folder given to it, what the app asks a server for:
  /smartdomuspad/modules/system/dpadaction.php?op=getConfigurationJSON  configuration.json
  /smartdomuspad/webappconfig.json                                     configuration.json
  /smartdomuspad/modules/system/dpadaction.php?op=suiteDownload         suite/ packed as .tar.gz
  any other path                                                       that file of the folder
and answers each UDP datagram on the search port with a datagram of its own (the server search).
It listens on 127.0.0.1 only.

Usage: python3 stubs/server.py FOLDER [--port 8765] [--search-port 8766]
"""
import argparse
import io
import os
import socket
import tarfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HOST = "127.0.0.1"
ACTION = "/smartdomuspad/modules/system/dpadaction.php"
OLD_CONFIGURATION = "/smartdomuspad/webappconfig.json"


def pack_suite(folder):
    """Packs the folder's suite/ as a .tar.gz whose entries are relative to suite/."""
    buffer = io.BytesIO()
    with tarfile.open(fileobj=buffer, mode="w:gz") as archive:
        suite = os.path.join(folder, "suite")
        for name in sorted(os.listdir(suite)):
            archive.add(os.path.join(suite, name), arcname=name)
    return buffer.getvalue()


class Handler(BaseHTTPRequestHandler):
    folder = "."

    def do_GET(self):
        url = urlparse(self.path)
        op = parse_qs(url.query).get("op", [""])[0]
        if url.path == ACTION and op == "getConfigurationJSON" or url.path == OLD_CONFIGURATION:
            self.send_file("configuration.json", "application/json")
        elif url.path == ACTION and op == "suiteDownload":
            self.send(200, pack_suite(self.folder), "application/gzip")
        else:
            self.send_file(url.path.lstrip("/"), "application/octet-stream")

    def send_file(self, relative, content_type):
        base = os.path.realpath(self.folder)
        path = os.path.realpath(os.path.join(base, relative))
        if not path.startswith(base + os.sep) or not os.path.isfile(path):
            self.send(404, b"Not found", "text/plain")
            return
        if path.endswith(".html"):
            content_type = "text/html"
        with open(path, "rb") as file:
            self.send(200, file.read(), content_type)

    def send(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def answer_search(port):
    """Replies to each probe datagram, so that its sender learns this server's address."""
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as udp:
        udp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        udp.bind((HOST, port))
        while True:
            _, sender = udp.recvfrom(512)
            udp.sendto(b"server", sender)


def main():
    parser = argparse.ArgumentParser(description="Server stand-in for the app's projects.")
    parser.add_argument("folder")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--search-port", type=int, default=8766)
    args = parser.parse_args()
    Handler.folder = args.folder
    threading.Thread(target=answer_search, args=(args.search_port,), daemon=True).start()
    server = ThreadingHTTPServer((HOST, args.port), Handler)
    print(f"Serving {args.folder} on http://{HOST}:{args.port}, search on udp {args.search_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
