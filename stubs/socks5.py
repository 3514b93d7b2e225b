"""Part of the STAND-INS for the xray core and the call-tunnel client (xray_core.py,
call_relay.py): a small SOCKS5 server (CONNECT only, no auth or user/password auth), a SOCKS5
client handshake and a two-way pipe between sockets."""
import socket
import struct
import threading


def read_exact(sock, n):
    data = b""
    while len(data) < n:
        chunk = sock.recv(n - len(data))
        if not chunk:
            raise ConnectionError("peer closed")
        data += chunk
    return data


def read_address(sock, atyp):
    if atyp == 1:
        host = socket.inet_ntoa(read_exact(sock, 4))
    elif atyp == 3:
        host = read_exact(sock, read_exact(sock, 1)[0]).decode()
    elif atyp == 4:
        host = socket.inet_ntop(socket.AF_INET6, read_exact(sock, 16))
    else:
        raise ValueError("address type %d" % atyp)
    return host, struct.unpack(">H", read_exact(sock, 2))[0]


def pipe(a, b):
    def one_way(src, dst):
        try:
            while True:
                data = src.recv(65536)
                if not data:
                    break
                dst.sendall(data)
        except OSError:
            pass
        for s in (src, dst):
            try:
                s.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass
    threading.Thread(target=one_way, args=(a, b), daemon=True).start()
    one_way(b, a)
    a.close()
    b.close()


def handle(client, auth, connect):
    try:
        ver, n = read_exact(client, 2)
        methods = read_exact(client, n)
        want = 2 if auth else 0
        if ver != 5 or want not in methods:
            client.sendall(b"\x05\xff")
            return client.close()
        client.sendall(bytes([5, want]))
        if auth:
            read_exact(client, 1)
            user = read_exact(client, read_exact(client, 1)[0]).decode()
            password = read_exact(client, read_exact(client, 1)[0]).decode()
            if (user, password) != auth:
                client.sendall(b"\x01\x01")
                return client.close()
            client.sendall(b"\x01\x00")
        _, cmd, _, atyp = read_exact(client, 4)
        host, port = read_address(client, atyp)
        if cmd != 1:
            client.sendall(b"\x05\x07\x00\x01" + bytes(6))
            return client.close()
        try:
            upstream = connect(host, port)
        except OSError as e:
            print("[Warning] CONNECT %s:%d failed: %s" % (host, port, e), flush=True)
            client.sendall(b"\x05\x05\x00\x01" + bytes(6))
            return client.close()
        client.sendall(b"\x05\x00\x00\x01" + bytes(6))
        pipe(client, upstream)
    except (OSError, ValueError):
        client.close()


def bind(host, port):
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind((host, port))
    server.listen(64)
    return server


def accept(server, connect, auth=None):
    """Serves SOCKS5 clients forever; connect(host, port) gives the upstream socket."""
    while True:
        client, _ = server.accept()
        threading.Thread(target=handle, args=(client, auth, connect), daemon=True).start()


def client_connect(sock, host, port, user=None, password=None):
    """SOCKS5 CONNECT through an already connected sock, with user/password when given."""
    sock.sendall(b"\x05\x01\x02" if user else b"\x05\x01\x00")
    ver, method = read_exact(sock, 2)
    if method == 2:
        u, p = user.encode(), (password or "").encode()
        sock.sendall(bytes([1, len(u)]) + u + bytes([len(p)]) + p)
        if read_exact(sock, 2)[1] != 0:
            raise ConnectionError("SOCKS login refused")
    elif method != 0:
        raise ConnectionError("SOCKS method refused")
    name = host.encode()
    sock.sendall(b"\x05\x01\x00\x03" + bytes([len(name)]) + name + struct.pack(">H", port))
    _, rep, _, atyp = read_exact(sock, 4)
    read_address(sock, atyp)
    if rep != 0:
        raise ConnectionError("SOCKS CONNECT refused (%d)" % rep)
    return sock
