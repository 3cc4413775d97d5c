#!/usr/bin/python3
# Stand-in for the image search server that images/BraveImages.kt calls (stubs/ only, not part
# of the program). An HTTPS server on 127.0.0.1 that answers
#   GET /res/v1/images/search?q=…&count=…&safesearch=…   (key in the X-Subscription-Token header)
# with JSON results whose thumbnail.src and properties.url point back at this server, and serves
# those images: PNGs drawn for the query (colours and a shape taken from a hash of the query and
# the result's index). A request without a key gets a 422 JSON error. Image addresses use the
# host (and port) the request was sent to.
#
# usage: image_search.py CERT.pem KEY.pem [PORT]     (PORT defaults to 443; see run.sh)

import hashlib
import json
import ssl
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

SIZES = {'thumb': (200, 150), 'full': (800, 600)}
SHAPES = ['circle', 'square', 'triangle', 'diamond', 'stripe']


def png(width, height, rows):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + row for row in rows)    # filter type 0 on every row
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw))
            + chunk(b'IEND', b''))


def look(query, index):
    h = hashlib.sha256(('%s\n%d' % (query, index)).encode()).digest()
    return h, SHAPES[h[6] % len(SHAPES)]


def draw(query, index, width, height):
    """The image for result `index` of `query`: one shape in one colour on another."""
    h, shape = look(query, index)
    back, fore = bytes(h[0:3]), bytes(b ^ 0x80 for b in h[0:3])
    cx, cy = width * (0.3 + h[7] / 640), height * (0.3 + h[8] / 640)
    r = min(width, height) * (0.2 + h[9] / 1280)
    rows = []
    for y in range(height):
        dy = abs(y + 0.5 - cy)
        if shape == 'circle':
            half = (r * r - dy * dy) ** 0.5 if dy < r else -1
        elif shape == 'square':
            half = r if dy < r else -1
        elif shape == 'diamond':
            half = r - dy
        elif shape == 'triangle':
            half = (y + 0.5 - (cy - r)) / 2 if dy < r else -1
        else:
            half = width if dy < r / 3 else -1
        x0 = max(0, min(width, round(cx - half)))
        x1 = max(x0, min(width, round(cx + half))) if half >= 0 else x0
        rows.append(back * x0 + fore * (x1 - x0) + back * (width - x1))
    return png(width, height, rows)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, status, kind, body):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def error(self, status, code, detail):
        body = {'type': 'ErrorResponse', 'error': {'status': status, 'code': code, 'detail': detail}}
        self.send(status, 'application/json', json.dumps(body).encode())

    def do_GET(self):
        url = urlsplit(self.path)
        args = {k: v[0] for k, v in parse_qs(url.query).items()}
        host = self.headers.get('Host', 'localhost')
        if url.path == '/res/v1/images/search':
            if not self.headers.get('X-Subscription-Token'):
                return self.error(422, 'SUBSCRIPTION_TOKEN_INVALID', 'The provided subscription token is invalid.')
            query = args.get('q', '').strip()
            if not query:
                return self.error(422, 'VALIDATION', 'Field q is required.')
            count = min(100, int(args.get('count', 50)))
            results = []
            for i in range(count):
                shape = look(query, i)[1]
                address = 'https://%s/images/{}/%d.png?q=%s' % (host, i, quote(query))
                results.append({
                    'type': 'image_result',
                    'title': '%s %d (%s)' % (query, i + 1, shape),
                    'source': host.split(':')[0],
                    'thumbnail': {'src': address.format('thumb')},
                    'properties': {'url': address.format('full')},
                })
            body = {'type': 'images', 'query': {'original': query}, 'results': results}
            return self.send(200, 'application/json', json.dumps(body).encode())
        parts = url.path.split('/')    # /images/<size>/<index>.png
        if len(parts) == 4 and parts[1] == 'images' and parts[2] in SIZES and parts[3].endswith('.png') \
                and parts[3][:-4].isdigit() and 'q' in args:
            return self.send(200, 'image/png', draw(args['q'], int(parts[3][:-4]), *SIZES[parts[2]]))
        self.error(404, 'NOT_FOUND', 'No such resource.')


def main(cert, key, port=443):
    server = ThreadingHTTPServer(('127.0.0.1', int(port)), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('image search stand-in on https://127.0.0.1:%s/' % port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main(*sys.argv[1:])
