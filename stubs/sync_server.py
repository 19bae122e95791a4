#!/usr/bin/env python3
"""Stand-in for the remote sync services that AttendanceExportService posts to (DbFileManager's
attendance, malpractice and device tracker URLs), which can't be had here.

It takes the records that each service is sent, keeps each one as a JSON line in RECORDS_FILE
and prints it, and answers {"Message": n}, n the number of records that it took. A record without
its exam number (for the tracker, its DeviceId) is not taken. It also takes requests in proxy
form, so a run points the service URLs here with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.

    python3 stubs/sync_server.py PORT RECORDS_FILE
"""
import json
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
    if len(sys.argv) != 3:
        sys.exit('usage: sync_server.py PORT RECORDS_FILE')
    server = ThreadingHTTPServer(('localhost', int(sys.argv[1])), Handler)
    server.records_file = sys.argv[2]
    print('sync stand-in on port %s, records to %s' % (sys.argv[1], sys.argv[2]), flush=True)
    server.serve_forever()
