#!/usr/bin/env python3
"""Stand-in for the outside transcription server, for trying the app on this machine.

It answers the OpenAI-style multipart POST that TranscriberClient sends to
/v1/audio/transcriptions with {"text": ...}, recognising the uploaded WAV with Debian's
pocketsphinx_continuous (packages pocketsphinx, pocketsphinx-en-us). The model and prompt are
read but not used. Usage: python3 stubs/transcription_server.py PORT
"""
import email
import email.policy
import json
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, HTTPServer

PATH = "/v1/audio/transcriptions"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != PATH:
            return self.answer(404, {"error": "unknown path " + self.path})
        body = self.rfile.read(int(self.headers["Content-Length"]))
        form = email.message_from_bytes(
            b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body,
            policy=email.policy.HTTP)
        fields = {part.get_param("name", header="content-disposition"): part.get_payload(decode=True)
                  for part in form.iter_parts()}
        if not fields.get("file"):
            return self.answer(400, {"error": "no file"})
        with tempfile.NamedTemporaryFile(suffix=".wav") as wav:
            wav.write(fields["file"])
            wav.flush()
            result = subprocess.run(["pocketsphinx_continuous", "-infile", wav.name, "-logfn", "/dev/null"],
                                    capture_output=True, text=True)
        if result.returncode != 0:
            return self.answer(500, {"error": "pocketsphinx failed"})
        self.answer(200, {"text": " ".join(result.stdout.split())})

    def answer(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
