#!/usr/bin/env python3
"""STAND-IN for the call-tunnel client that LuchRelay runs as <nativeLibraryDir>/librelay.so
--link URL --name NAME --video 0|1 --port P --user U --pass W. It joins no call (the call
platform can't be had here): it serves SOCKS5 with the given user/password on 127.0.0.1:P and
sends each CONNECT on to the call's far side, which relay.properties beside it names
(far=host:port, a server on this machine). With captcha_url=... there it first asks for a
captcha and reports it done after captcha_seconds. Reports on stdout as LuchRelay reads it:
"captcha <url>", "captcha done", "connected", "failed <reason>"."""
import os
import socket
import sys
import time

import socks5


def settings():
    path = os.path.join(os.path.dirname(os.path.realpath(__file__)), "relay.properties")
    values = {}
    if os.path.exists(path):
        with open(path, encoding="utf-8") as f:
            for line in f:
                key, sep, value = line.strip().partition("=")
                if sep and not key.startswith("#"):
                    values[key.strip()] = value.strip()
    return values


def main(argv):
    args = dict(zip(argv[0::2], argv[1::2]))
    conf = settings()
    far = conf.get("far", "")
    if ":" not in far:
        print("failed дальняя сторона звонка не задана (far= в relay.properties)", flush=True)
        return 1
    far_host, far_port = far.rsplit(":", 1)
    print("joining %s as %s, video %s" % (args.get("--link"), args.get("--name"), args.get("--video")), flush=True)
    if conf.get("captcha_url"):
        print("captcha " + conf["captcha_url"], flush=True)
        time.sleep(float(conf.get("captcha_seconds", "2")))
        print("captcha done", flush=True)
    try:
        server = socks5.bind("127.0.0.1", int(args["--port"]))
    except (OSError, KeyError, ValueError) as e:
        print("failed локальный SOCKS не открылся: %s" % e, flush=True)
        return 1
    print("connected", flush=True)
    socks5.accept(server, lambda host, port: socket.create_connection((far_host, int(far_port))),
                  (args.get("--user"), args.get("--pass")))


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
