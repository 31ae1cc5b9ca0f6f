#!/usr/bin/env python3
"""Stand-in for the helpdesk backend (api/app.php, api/rtc.php, api/ice.php, api/tech.php, files),
kept in memory, for local runs and tests.

Run:  python3 stubs/helpdesk.py [PORT] [--ice URL[,USER,CREDENTIAL]]...

PORT defaults to 8080; 0 lets the OS pick a free one. It listens on 127.0.0.1 only and prints its
address, http://127.0.0.1:PORT/, as its first line. --ice may be repeated; without it the ICE list is
one STUN server, stun:127.0.0.1:3478. Paths are matched with or without a base in front of them.
"""
import argparse
import base64
import json
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.Lock()  # guards everything below
SESSIONS = {}            # session id -> session dict, in creation order
TOKENS = {}              # token -> (session id, "client" | "tech")
ICE = []                 # ICE servers from the command line
ENDED = ("ended", "cancelled")
ROUTE = re.compile(r"(?:^|/)(?:api/(app|rtc|ice|tech)\.php|files/(\d+)/(\d+))$")

BAD_TOKEN = "Sesión no válida."
UNKNOWN = "Acción desconocida."


def err(status, text):
    return status, {"error": text}


def num(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return 0


def after_id(rows, after):
    return [r for r in rows if r["id"] > num(after)]


def add_signal(s, sender, kind, payload):
    s["signals"].append({"id": len(s["signals"]) + 1, "sender": sender, "type": kind, "payload": payload})


def app(b, tok):
    act = b.get("action")
    if act in ("join", "claim"):
        s = next((x for x in SESSIONS.values() if x["code"] == str(b.get("code"))), None)
        if not s or (act == "join" and s["status"] in ENDED):
            return err(404, "No hay ninguna sesión con ese código.")
        if act == "claim":
            if s["status"] in ENDED or b.get("h") != s["h"]:
                return err(403, "El enlace no es válido.")
        else:
            s["client"] = str(b.get("name") or "")
        return 200, {"id": s["id"], "token": s["client_token"], "code": s["code"],
                     "company": s["company"], "name": s["client"]}
    if act == "resume":
        t = TOKENS.get(tok)
        if not t or t[1] != "client":
            return err(401, BAD_TOKEN)
        return 200, {"status": SESSIONS[t[0]]["status"]}
    return err(400, UNKNOWN)


def rtc(b, tok):
    sid, role, act = num(b.get("id")), b.get("role"), b.get("action")
    if role not in ("client", "tech") or TOKENS.get(tok) != (sid, role):
        return err(401, BAD_TOKEN)
    s, now = SESSIONS[sid], time.time()
    if act == "poll":
        s["seen"][role] = now
        other = "tech" if role == "client" else "client"
        signals = s["signals"]
        cursor = signals[-1]["id"] if signals else 0
        after = cursor if num(b.get("init")) else num(b.get("after"))
        waiting = [x["id"] for x in SESSIONS.values() if x["status"] == "waiting"]
        return 200, {
            "status": s["status"], "cursor": cursor, "now": int(now), "started": s["started"],
            "tech": {"name": s["tech"]}, "peer_online": now - s["seen"][other] <= 5,
            "queue_pos": waiting.index(sid) + 1 if sid in waiting else 0,
            "messages": after_id(s["messages"], b.get("m_after")),
            "files": after_id(s["files"], b.get("f_after")),
            "signals": [x for x in signals if x["id"] > after and x["sender"] != role],
        }
    if act == "signal":
        items = b.get("signals")
        if not isinstance(items, list) or not all(isinstance(x, dict) for x in items):
            return err(400, "Señales no válidas.")
        for x in items:
            add_signal(s, role, str(x.get("type") or ""), x.get("payload", {}))
        return 200, {"ok": True}
    if act == "message":
        text = b.get("body")
        if not isinstance(text, str) or not text.strip():
            return err(400, "El mensaje está vacío.")
        mid = len(s["messages"]) + 1
        author = s["client"] if role == "client" else s["tech"]
        s["messages"].append({"id": mid, "sender": role, "author": author, "body": text})
        return 200, {"id": mid}
    if act == "end":
        if s["status"] not in ENDED:
            s["status"] = "cancelled" if s["status"] == "waiting" else "ended"
            add_signal(s, "system", "ended", {})
        return 200, {"status": s["status"]}
    if act == "rate":
        rating = b.get("rating")
        if type(rating) is not int or not 1 <= rating <= 5:
            return err(400, "Calificación no válida.")
        if s["status"] != "ended":
            return err(400, "Esta sesión no se puede calificar.")
        s["rating"] = rating
        return 200, {"ok": True}
    return err(400, UNKNOWN)


def tech(b, tok):
    act = b.get("action")
    if act == "create":
        sid, codes = len(SESSIONS) + 1, {x["code"] for x in SESSIONS.values()}
        code = str(100000000 + secrets.randbelow(900000000))
        while code in codes:
            code = str(100000000 + secrets.randbelow(900000000))
        s = {"id": sid, "code": code, "h": secrets.token_urlsafe(12), "status": "waiting",
             "company": str(b.get("company") or ""), "tech": str(b.get("tech") or ""), "client": "",
             "started": None, "client_token": secrets.token_hex(16), "tech_token": secrets.token_hex(16),
             "messages": [], "files": [], "blobs": {}, "signals": [], "seen": {"client": 0, "tech": 0},
             "rating": None}
        SESSIONS[sid] = s
        TOKENS[s["client_token"]], TOKENS[s["tech_token"]] = (sid, "client"), (sid, "tech")
        return 200, {"id": sid, "code": code, "h": s["h"], "token": s["tech_token"]}
    if act not in ("pick", "file"):
        return err(400, UNKNOWN)
    sid = num(b.get("id"))
    if TOKENS.get(tok) != (sid, "tech"):
        return err(401, BAD_TOKEN)
    s = SESSIONS[sid]
    if act == "pick":
        if s["status"] in ENDED:
            return err(400, "La sesión ya terminó.")
        if s["status"] == "waiting":
            s["status"], s["started"] = "active", int(time.time())
        return 200, {"status": "active"}
    try:
        data = base64.b64decode(b["data"])
    except (KeyError, TypeError, ValueError):  # binascii.Error is a ValueError
        return err(400, "Archivo no válido.")
    fid = len(s["files"]) + 1
    url = f"files/{sid}/{fid}"
    s["files"].append({"id": fid, "uploader": "tech", "kind": str(b.get("kind") or ""), "url": url})
    s["blobs"][fid] = data
    return 200, {"id": fid, "url": url}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass  # keep stdout (and stderr) clean

    def reply(self, status, body):
        raw = isinstance(body, bytes)
        data = body if raw else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/octet-stream" if raw else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def token(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth.startswith("Bearer ") else ""

    def do_GET(self):
        url, tok = urlsplit(self.path), self.token()
        m = ROUTE.search(url.path)
        with LOCK:
            if m and m.group(1) == "ice":
                sid = num(parse_qs(url.query).get("id", [""])[0])
                result = (200, {"iceServers": ICE}) if TOKENS.get(tok, (0,))[0] == sid else err(401, BAD_TOKEN)
            elif m and m.group(2):
                sid, fid = int(m.group(2)), int(m.group(3))
                if TOKENS.get(tok, (0,))[0] != sid:
                    result = err(401, BAD_TOKEN)
                else:
                    blob = SESSIONS[sid]["blobs"].get(fid)
                    result = (200, blob) if blob is not None else err(404, "No existe ese archivo.")
            else:
                result = err(404, "No encontrado.")
        self.reply(*result)

    def do_POST(self):
        m = ROUTE.search(urlsplit(self.path).path)
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
        except ValueError:
            body = None
        if not m or m.group(1) not in ("app", "rtc", "tech"):
            return self.reply(*err(404, "No encontrado."))
        if not isinstance(body, dict):
            return self.reply(*err(400, "Petición no válida."))
        with LOCK:
            result = {"app": app, "rtc": rtc, "tech": tech}[m.group(1)](body, self.token())
        self.reply(*result)  # answers hold fresh lists of records that are never changed later


def main():
    p = argparse.ArgumentParser(description="In-memory stand-in for the helpdesk backend.")
    p.add_argument("port", nargs="?", type=int, default=8080)
    p.add_argument("--ice", action="append", metavar="URL[,USER,CREDENTIAL]")
    args = p.parse_args()
    for spec in args.ice or ["stun:127.0.0.1:3478"]:
        url, *rest = spec.split(",", 2)
        ICE.append({"urls": [url]} if not rest else
                   {"urls": [url], "username": rest[0], "credential": rest[1] if len(rest) > 1 else ""})
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"http://127.0.0.1:{server.server_address[1]}/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
