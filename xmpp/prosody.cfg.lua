-- Prosody for the XMPP game on this machine (see xmpp/start): loopback only, one virtual host,
-- legacy plain login (jabber:iq:auth on a stream without version) allowed without TLS.
-- Paths are relative to the folder xmpp/start runs Prosody in.
run_as_root = true
pidfile = "prosody.pid"
data_path = "data"
log = { info = "prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 25222 }
c2s_direct_tls_ports = { 25223 }
modules_enabled = { "roster", "saslauth", "legacyauth", "tls", "disco", "ping" }
modules_disabled = { "s2s" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false
certificates = "."
ssl = { key = "localhost.key"; certificate = "localhost.crt" }

VirtualHost "localhost"
