#!/usr/bin/env python3
"""Stand-in for a hub of the network that receives the studies uploaded from media: it takes the
multipart POST to /cases/uploadImportStudy.jsp, stores its cFile part in the folder given and
answers FILE:<stored name>.
Usage: python3 stubs/hub.py <port> <folder>"""
import os
import sys
import uuid
from email.parser import BytesParser
from email.policy import default
from http.server import BaseHTTPRequestHandler, HTTPServer


class Hub(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != '/cases/uploadImportStudy.jsp':
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers['Content-Length']))
        message = BytesParser(policy=default).parsebytes(
            b'Content-Type: ' + self.headers['Content-Type'].encode() + b'\r\n\r\n' + body)
        stored = None
        for part in message.iter_parts():
            if part.get_param('name', header='content-disposition') == 'cFile':
                stored = uuid.uuid4().hex + '.zip'
                with open(os.path.join(sys.argv[2], stored), 'wb') as f:
                    f.write(part.get_payload(decode=True))
        self.send_response(200 if stored else 400)
        self.send_header('Content-Type', 'text/plain')
        self.end_headers()
        self.wfile.write(('FILE:' + stored if stored else 'no cFile part').encode())


HTTPServer(('127.0.0.1', int(sys.argv[1])), Hub).serve_forever()
