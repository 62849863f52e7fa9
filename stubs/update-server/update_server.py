#!/usr/bin/env python3
"""Stand-in for the update server that SelfUpdateManager reads (https://update-server.example).

It serves a folder over HTTPS on port 443 of this machine as update-server.example: app-update.json
at the top and the APKs under /files/. It makes its own self-signed certificate, a PKCS12 trust
store for the JVM (password amina-po) and a hosts file that points update-server.example here; the
JVM takes them through -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file.

  update_server.py setup STATE         certificate, trust store and hosts file in STATE
  update_server.py publish APK SITE    copies APK to SITE/files/ and writes SITE/app-update.json
  update_server.py serve SITE STATE    serves SITE (after setup); port 443 needs root
"""
import functools
import hashlib
import http.server
import json
import os
import re
import shutil
import ssl
import subprocess
import sys

HOST = "update-server.example"


def setup(state):
    os.makedirs(state, exist_ok=True)
    cert, key, store = (os.path.join(state, name) for name in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(store):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=" + HOST, "-addext", "subjectAltName=DNS:" + HOST,
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", HOST, "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "amina-po"],
                       check=True, capture_output=True)
    with open(os.path.join(state, "hosts"), "w") as hosts:
        hosts.write(f"127.0.0.1 {HOST}\n127.0.0.1 localhost\n")
    return cert, key


def publish(apk, site):
    badging = subprocess.run(["aapt", "dump", "badging", apk],
                             check=True, capture_output=True, text=True).stdout
    package, code, name = re.search(
        r"package: name='([^']*)' versionCode='(\d+)' versionName='([^']*)'", badging).groups()
    os.makedirs(os.path.join(site, "files"), exist_ok=True)
    file_name = os.path.basename(apk)
    shutil.copyfile(apk, os.path.join(site, "files", file_name))
    with open(apk, "rb") as data:
        digest = hashlib.sha256(data.read()).hexdigest()
    manifest = {"package_name": package, "version_code": int(code), "version_name": name,
                "apk_url": f"https://{HOST}/files/{file_name}", "sha256": digest,
                "size_bytes": os.path.getsize(apk)}
    with open(os.path.join(site, "app-update.json"), "w") as out:
        json.dump(manifest, out, indent=2)
    print(json.dumps(manifest))


def serve(site, state):
    cert, key = setup(state)
    handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=site)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"serving {site} as https://{HOST}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    {"setup": setup, "publish": publish, "serve": serve}[sys.argv[1]](*sys.argv[2:])
