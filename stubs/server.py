#!/usr/bin/env python3
"""Stand-in for the app's two servers, which cannot be had here: the font-recognition model server
(POST /run/predict) and the pay-check service (GET /panduanzhifu/zitisaomiao4.php).

The recognition stand-in has no model: it scores a short list of font names from the posted image's bytes,
so the same image always gets the same answer and other images get other answers. The pay check always
answers unpaid. Start: python3 stubs/server.py [port]   (port 7860 by default)
"""
import base64, binascii, hashlib, json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FONTS = ["宋体", "黑体", "楷体", "仿宋", "微软雅黑", "隶书"]


def recognize(image):
    """Answers in the shape the app reads, or None when the string holds no PNG or JPEG image."""
    try:
        data = base64.b64decode(image.split("base64,", 1)[-1], validate=True)
    except (binascii.Error, ValueError):
        return None
    if not data.startswith((b"\x89PNG", b"\xff\xd8")):
        return None
    weights = {name: hashlib.sha256(data + name.encode()).digest()[0] + 1 for name in FONTS}
    total = sum(weights.values())
    confidences = sorted(({"label": n, "confidence": round(w / total, 4)} for n, w in weights.items()),
                         key=lambda c: -c["confidence"])
    return {"data": [{"label": confidences[0]["label"], "confidences": confidences}, {"value": image}]}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        raw = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        if self.path.split("?")[0] == "/panduanzhifu/zitisaomiao4.php":
            self.answer(200, {"status": "unpaid"})
        else:
            self.answer(404, {"error": "not found"})

    def do_POST(self):
        if self.path != "/run/predict":
            return self.answer(404, {"error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            result = recognize(body["data"][0])
        except (ValueError, KeyError, IndexError, TypeError, AttributeError):
            result = None
        if result is None:
            self.answer(400, {"error": "no decodable image"})
        else:
            self.answer(200, result)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 7860
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
