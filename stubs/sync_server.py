#!/usr/bin/env python3
"""Stand-in for the remote sync services that AttendanceExportService posts to (DbFileManager's
attendance, malpractice and device tracker URLs), which can't be had here.

It takes the records that each service is sent, keeps each one as a JSON line in RECORDS_FILE
and prints it, and answers {"Message": n}, n the number of records that it took. A record without
its exam number (for the tracker, its DeviceId) is not taken. It is also the proxy that the
service's HTTPS URLs are sent through (-Dhttps.proxyHost=localhost -Dhttps.proxyPort=PORT): it
answers each CONNECT itself and serves the tunnelled requests with the certificate CERT and its
key KEY, which must name the services' hosts and be trusted by the client.

    python3 stubs/sync_server.py PORT RECORDS_FILE CERT KEY
"""
import json
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

# The key that each service's records must hold to be taken
KEYS = {
    '/AttendnceSynchService/SynchAttendanceList': 'ExamNumber',
    '/AttendnceSynchService/SynchMalpracticeList': 'Examno',
    '/BiometricDeviceTracker/SynchDeviceDetail': 'DeviceId',
}


class Handler(BaseHTTPRequestHandler):
    def do_CONNECT(self):
        # The tunnel's TLS ends here, and the requests inside it are served as the plain ones
        self.send_response(200)
        self.end_headers()
        self.connection = self.server.tls.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile('rb')
        self.wfile = self.connection.makefile('wb', buffering=0)
        self.close_connection = False

    def do_POST(self):
        # In proxy form the request line holds the whole URL; only its path routes
        path = urlsplit(self.path).path
        key = KEYS.get(path)
        if key is None:
            self.send_error(404)
            return
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        except ValueError:
            self.send_error(400, 'the body is no JSON')
            return
        records = body if isinstance(body, list) else [body]
        taken = [r for r in records if isinstance(r, dict) and str(r.get(key) or '').strip()]
        with open(self.server.records_file, 'a') as out:
            for record in taken:
                line = json.dumps({'path': path, 'record': record})
                out.write(line + '\n')
                print(line, flush=True)
        answer = json.dumps({'Message': len(taken)}).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == '__main__':
    if len(sys.argv) != 5:
        sys.exit('usage: sync_server.py PORT RECORDS_FILE CERT KEY')
    server = ThreadingHTTPServer(('localhost', int(sys.argv[1])), Handler)
    server.records_file = sys.argv[2]
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(sys.argv[3], sys.argv[4])
    print('sync stand-in on port %s, records to %s' % (sys.argv[1], sys.argv[2]), flush=True)
    server.serve_forever()
