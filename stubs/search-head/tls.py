# Search-head stand-in: TLS on: default certificates made with openssl in a temporary folder, the bootstrap naming them, the peers' client certificates.
import atexit
import base64
import json
import os
import shutil
import ssl
import subprocess
import tempfile

KEY_PASSWORD = 'sh-key-pw'


def add_options(p):
    p.add_argument('--tls', action='store_true',
                   help='turn TLS on with default certificates (CA, server, one client certificate per peer) made at run time')
    p.add_argument('--tls-protocol', default='TLSv1.2', choices=['TLSv1.2', 'TLSv1.3'])
    p.add_argument('--allowed-peer-names', metavar='CN,...',
                   help='turn the peer-certificate checks on: certificate names (CN) the receivers accept from peers')
    p.add_argument('--peer-name', action='append', default=[], metavar='CN',
                   help='certificate name of each --peer in order (default peer1, peer2, ...)')


def setup(o, npeers):
    """Sets o.peer_contexts (a client TLS context per peer, or None) and, with --tls, o.bootstrap."""
    o.peer_contexts = [None] * npeers
    if not o.tls:
        return
    d = tempfile.mkdtemp(prefix='sh-tls-')
    atexit.register(shutil.rmtree, d, True)

    def openssl(*args):
        subprocess.run(('openssl',) + args, cwd=d, check=True, capture_output=True)

    def signed(name, cn):
        openssl('req', '-newkey', 'rsa:2048', '-nodes', '-keyout', name + '.key', '-out', name + '.csr', '-subj', '/CN=' + cn)
        openssl('x509', '-req', '-in', name + '.csr', '-CA', 'ca.pem', '-CAkey', 'ca.key', '-CAcreateserial',
                '-out', name + '.pem', '-days', '1')
        return os.path.join(d, name + '.pem'), os.path.join(d, name + '.key')

    openssl('req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-keyout', 'ca.key', '-out', 'ca.pem',
            '-subj', '/CN=SH-stand-in-CA', '-days', '1')
    server_pem, _ = signed('server', 'dfs-server')
    openssl('pkcs8', '-topk8', '-in', 'server.key', '-out', 'server.enc.pem', '-passout', 'pass:' + KEY_PASSWORD)
    secret = os.path.join(o.splunk_home, 'etc', 'auth', 'splunk.secret')  # the stores' password comes from it
    if not os.path.exists(secret):
        os.makedirs(os.path.dirname(secret), exist_ok=True)
        with open(secret, 'w') as f:
            f.write(base64.b64encode(os.urandom(48)).decode())
    sec = {'tls_enabled': True, 'tls_protocol': o.tls_protocol, 'private_key_file': os.path.join(d, 'server.enc.pem'),
           'private_key_password': KEY_PASSWORD, 'cert_file': server_pem, 'ca_cert_file': os.path.join(d, 'ca.pem')}
    if o.allowed_peer_names:
        sec.update(verify_search_peer_to_dfw_client_certificate=True,
                   search_peer_to_dfw_common_name_list=o.allowed_peer_names)
    o.bootstrap = json.dumps({'server': {'dfs_security': sec}})
    version = ssl.TLSVersion.TLSv1_2 if o.tls_protocol == 'TLSv1.2' else ssl.TLSVersion.TLSv1_3
    for i in range(npeers):
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_CLIENT)
        ctx.check_hostname = False  # receivers are reached by address; their certificate must chain to the CA
        ctx.load_verify_locations(os.path.join(d, 'ca.pem'))
        ctx.maximum_version = version
        ctx.load_cert_chain(*signed('peer%d' % i, o.peer_name[i] if i < len(o.peer_name) else 'peer%d' % (i + 1)))
        o.peer_contexts[i] = ctx
