#!/usr/bin/env python3
"""STAND-IN for the xray core executable that XrayController runs as
<nativeLibraryDir>/libxray.so run -c <config>. It speaks no vless/vmess/trojan/shadowsocks:
it reads the config, serves the SOCKS inbound (listen/port) and sends each CONNECT through
the "proxy" outbound's server - as a SOCKS5 client with the outbound's user/pass where the
outbound is socks, else as a plain TCP pipe to the server's address:port (a server on this
machine stands in for the far side). Exits non-zero on a config it cannot use."""
import json
import socket
import sys

import socks5


def fail(message):
    print("[Error] " + message, flush=True)
    sys.exit(23)


def main(argv):
    if len(argv) < 3 or argv[0] != "run" or argv[1] != "-c":
        fail("usage: run -c <config.json>")
    try:
        with open(argv[2], encoding="utf-8") as f:
            config = json.load(f)
        inbound = next(i for i in config["inbounds"] if i["protocol"] == "socks")
        proxy = next(o for o in config["outbounds"] if o.get("tag") == "proxy")
        settings = proxy.get("settings", {})
        server = (settings.get("vnext") or settings.get("servers"))[0]
        address, port = server["address"], int(server["port"])
        users = server.get("users") or [{}]
        listen, listen_port = inbound["listen"], int(inbound["port"])
    except (OSError, ValueError, KeyError, TypeError, IndexError, StopIteration) as e:
        fail("config: %s: %r" % (type(e).__name__, e))

    def connect(host, target_port):
        upstream = socket.create_connection((address, port), timeout=10)
        upstream.settimeout(None)
        if proxy["protocol"] == "socks":
            socks5.client_connect(upstream, host, target_port, users[0].get("user"), users[0].get("pass"))
        return upstream

    try:
        server_socket = socks5.bind(listen, listen_port)
    except OSError as e:
        fail("listen %s:%d: %s" % (listen, listen_port, e))
    print("[Info] core stand-in started: socks %s:%d -> %s %s:%d"
          % (listen, listen_port, proxy["protocol"], address, port), flush=True)
    socks5.accept(server_socket, connect)


if __name__ == "__main__":
    main(sys.argv[1:])
