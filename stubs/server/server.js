// Stands in for the PTT server (no real one can be had here): the Socket.IO v4 server the client's
// socket.io-client 2.1.1 talks to (Engine.IO 4, Socket.IO 5) and the UDP voice relay on the same port.
// It speaks what the client's code emits and listens for; the choices it makes where the client leaves a
// field name open are listed in README.md ("Server stand-in").
//   node server.js [--port N]      (or PTT_PORT=N; default 31000; binds 127.0.0.1 only)
import { createServer } from 'node:http';
import dgram from 'node:dgram';
import crypto from 'node:crypto';
import fs from 'node:fs';
import { Server } from 'socket.io';
import { ml_dsa65 } from '@noble/post-quantum/ml-dsa.js';

const opt = (name, def) => {
  const i = process.argv.indexOf('--' + name);
  return i > 1 ? process.argv[i + 1] : (process.env['PTT_' + name.toUpperCase()] ?? def);
};
const HOST = '127.0.0.1';
const PORT = Number(opt('port', 31000));
// Talkgroup directory sent with update_directory: "id=label,id=label".
const DIRECTORY = String(opt('talkgroups', '1=Dispatch,2=Operations,3=Logistics')).split(',')
  .map((e) => e.split('=')).map(([id, label]) => ({ id: Number(id), label: label || 'TG ' + id, tgType: 'G' }));
const SESSION_TTL_S = 3600;          // session_token lifetime
const UST_TTL_MS = 10 * 60 * 1000;   // UDP session token lifetime, renewed at 80 %
const JWT_TTL_S = 3600;
const FLOOR_IDLE_MS = 3000;          // the floor is free again this long after the holder's last frame
const UDP_ALIVE_MS = 60 * 1000;      // a UDP endpoint without probe/keepalive for this long gets voice by socket

const pki = new URL('./pki/', import.meta.url);
const ROOT_CA = fs.readFileSync(new URL('system-root-ca.crt', pki), 'utf8');
const CHALLENGE_CERT = fs.readFileSync(new URL('server-challenge.crt', pki), 'utf8');
const CHALLENGE_KEY = crypto.createPrivateKey(fs.readFileSync(new URL('server-challenge.key', pki)));
const sha256 = (data) => crypto.createHash('sha256').update(data).digest();
const KEY_ID = sha256(new crypto.X509Certificate(CHALLENGE_CERT).publicKey.export({ type: 'spki', format: 'der' }))
  .subarray(0, 16).toString('hex');
const JWT_SECRET = crypto.randomBytes(32);

const log = (...a) => console.log(new Date().toISOString(), ...a);
const obj = (a) => (typeof a === 'string' ? JSON.parse(a) : a) || {};
const b64 = (s) => Buffer.from(String(s ?? ''), 'base64');
const isDni = (v) => typeof v === 'string' && /^\d{16}$/.test(v);
const dni64 = (dni) => BigInt(dni);

const users = new Map();   // dni -> user: keys, socket, talk target, scans, groups, UDP endpoint, queues
const tokens = new Map();  // session token -> { dni, expires }
const floors = new Map();  // 'G:<tgid>' or 'P:<dni>|<dni>' -> { dni, uuid, until }

function user(dni) {
  if (!users.has(dni)) {
    users.set(dni, { dni, socket: null, target: 0, peer: null, scan: new Set(), groups: new Set(),
      udp: null, ust: null, ustExpiry: 0, jwt: null, talkspurt: null, dms: [], keyInbox: [] });
  }
  return users.get(dni);
}
const online = (u) => Boolean(u && u.socket && u.socket.connected);

// ---- auth ----------------------------------------------------------------------------------------
function emitChallenge(socket) {
  const sig = crypto.sign('sha256', Buffer.from(socket.id, 'utf8'), CHALLENGE_KEY);
  socket.emit('server_challenge', { cert: CHALLENGE_CERT, chain: ROOT_CA, sig: sig.toString('base64'), keyId: KEY_ID });
}

function dsaVerify(sigB64, text, pub) {
  try {
    return ml_dsa65.verify(b64(sigB64), sha256(Buffer.from(text, 'utf8')), pub);
  } catch {
    return false;
  }
}

function jwt(dni) {
  const part = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
  const now = Math.floor(Date.now() / 1000);
  const body = part({ alg: 'HS256', typ: 'JWT' }) + '.' + part({ sub: dni, iat: now, exp: now + JWT_TTL_S });
  return body + '.' + crypto.createHmac('sha256', JWT_SECRET).update(body).digest('base64url');
}

function issueUst(u) {
  u.ust = crypto.randomBytes(24).toString('base64url');
  u.ustExpiry = Date.now() + UST_TTL_MS;
  u.socket.emit('udp_session_token', { ust: u.ust, ttlMs: UST_TTL_MS });
}

function login(socket, u) {
  if (u.socket && u.socket !== socket) u.socket.disconnect(true);
  u.socket = socket;
  u.scan.clear();
  u.groups.clear();
  socket.data.dni = u.dni;
  const token = crypto.randomBytes(24).toString('base64url');
  tokens.set(token, { dni: u.dni, expires: Date.now() + SESSION_TTL_S * 1000 });
  socket.emit('session_token', { token, expiresIn: SESSION_TTL_S });
  u.jwt = jwt(u.dni);
  socket.emit('jwt_credential', { token: u.jwt });
  issueUst(u);
  socket.data.ustTimer = setInterval(() => online(u) && u.socket === socket && issueUst(u), UST_TTL_MS * 0.8);
  for (const tg of DIRECTORY) socket.emit('update_directory', tg);
  socket.emit('authenticated', { authenticated: true, myTGID: typeof u.target === 'number' ? u.target : 0 });
  for (const m of u.dms.splice(0)) socket.emit('dm', m);
  if (u.keyInbox.length) socket.emit('key_inbox_batch', { items: u.keyInbox.splice(0) });
  socket.emit('ready');
  log('authenticated', u.dni, socket.id);
}

// ---- talkgroups, private calls, floor --------------------------------------------------------------
const floorKey = (dni, tgid) => (isDni(String(tgid)) ? 'P:' + [dni, String(tgid)].sort().join('|') : 'G:' + Number(tgid));

function members(tgid) {
  return [...users.values()].filter((u) => online(u) && (u.target === tgid || u.scan.has(tgid) || u.groups.has(tgid)));
}

function roomEvent(tgid, what, dni) {
  const size = [...users.values()].filter((u) => online(u) && u.target === tgid).length;
  for (const m of members(tgid)) m.socket.emit('room_event', tgid, what, dni, size);
}

function affiliateGroup(u, tgid) {
  const old = u.target;
  u.target = tgid;
  u.peer = null;
  if (typeof old === 'number' && old !== 0 && old !== tgid) roomEvent(old, 'leave', u.dni);
  if (tgid === 0) return;
  const tg = DIRECTORY.find((d) => d.id === tgid) || { label: 'TG ' + tgid, tgType: 'G' };
  u.socket.emit('update_target', { targetTGID: tgid, targetTGType: tg.tgType, targetTGLabel: tg.label,
    targetTGPublicKey: '', targetTxEnabled: true, targetTGLocked: false });
  roomEvent(tgid, 'join', u.dni);
}

function privateCall(u, peerDni, pubKeyB64) {
  const peer = users.get(peerDni);
  if (!online(peer) || peerDni === u.dni) {
    u.socket.emit('target_unavailable', peerDni, 'OFFLINE');
    return;
  }
  const pub = pubKeyB64 || Buffer.from(u.dsaPub).toString('base64');
  const pkHash = sha256(b64(pub)).toString('hex');
  peer.socket.timeout(10000).emit('ptt_call_setup', peerDni, u.dni, u.dni, pub, pkHash, u.jwt,
    Buffer.from(u.kemPub).toString('base64'), (err, res, msg) => {
      const code = err ? 408 : (typeof res === 'object' && res ? Number(res.status_code) : Number(res));
      log('ptt_call_setup', u.dni, '->', peerDni, code);
      if (code !== 200) {
        u.socket?.emit('target_unavailable', peerDni, err ? 'NO_ANSWER' : (res?.status_message || msg || 'REJECTED'));
        return;
      }
      u.target = peerDni;
      u.peer = peerDni;
      u.socket?.emit('update_target', { targetTGID: peerDni, targetTGType: 'P', targetTGLabel: peerDni,
        targetTGPublicKey: res.kemPub || res.publicKey || '', targetTxEnabled: true, targetTGLocked: false });
    });
}

function floorHeldByOther(u, tgid) {
  const f = floors.get(floorKey(u.dni, tgid));
  return !f || f.dni === u.dni || f.until < Date.now() ? null : f;
}

function takeFloor(u, tgid, uuid, talkspurt) {
  floors.set(floorKey(u.dni, tgid), { dni: u.dni, uuid, until: Date.now() + FLOOR_IDLE_MS });
  u.talkspurt = { tgid, uuid, talkspurt };
  if (isDni(String(tgid))) u.peer = String(tgid);
}

// ---- voice relay ----------------------------------------------------------------------------------
const udpAlive = (u) => u.udp && Date.now() - u.udp.seen < UDP_ALIVE_MS;

// Voice packet of notes §1.6 (0x01 in, 0x03 out), header 42 bytes, then aad | iv | ct | optLen | TLV.
function parsePacket(msg) {
  if (msg.length < 44) return null;
  const aadLen = msg.readUInt16BE(36), ivLen = msg[38], ctLen = msg.readUInt16BE(40);
  let p = 42 + aadLen;
  if (msg.length < p + ivLen + ctLen + 2) return null;
  const iv = msg.subarray(p, p += ivLen), ct = msg.subarray(p, p += ctLen);
  const optLen = msg.readUInt16BE(p); p += 2;
  if (msg.length !== p + optLen) return null;
  const tlv = {};
  for (let o = p; o + 3 <= msg.length;) {
    const tag = msg[o], len = msg.readUInt16BE(o + 1);
    if (o + 3 + len > msg.length) break;
    tlv[tag] = msg.subarray(o + 3, o + 3 + len).toString('utf8');
    o += 3 + len;
  }
  return { numeric: (msg[2] & 0x02) !== 0, keyGen: msg.readInt32BE(12), seq: msg.readInt32BE(24),
    sentAt: Number(msg.readBigInt64BE(28)), iv, ct, tgType: tlv[4] || 'G', key: tlv[5] || null };
}

function buildPacket(src, tgid, f) {
  const iv = b64(f.iv), ct = b64(f.payload);
  const tlvs = [[1, f.talkspurtUUID], [2, src], [3, isDni(String(tgid)) ? String(tgid) : null], [4, f.tgType || 'G'], [5, f.key]]
    .filter(([, v]) => v).map(([t, v]) => {
      const val = Buffer.from(String(v), 'utf8'), h = Buffer.alloc(3);
      h[0] = t;
      h.writeUInt16BE(val.length, 1);
      return Buffer.concat([h, val]);
    });
  const opts = Buffer.concat(tlvs), head = Buffer.alloc(42);
  head.set([1, 3, (iv.length ? 1 : 0) | (isDni(String(tgid)) ? 0 : 2), 0]);
  head.writeBigInt64BE(dni64(src), 4);
  head.writeInt32BE(isDni(String(tgid)) ? -1 : Number(tgid), 12);
  const uuid = Buffer.from(String(f.talkspurtUUID || ''), 'utf8').subarray(0, 8);
  head.writeBigInt64BE(uuid.length ? BigInt.asIntN(64, BigInt('0x' + uuid.toString('hex'))) : 0n, 16);
  head.writeInt32BE(Number(f.seq) || 0, 24);
  head.writeBigInt64BE(BigInt(Date.now()), 28);
  head[38] = iv.length;
  head[39] = 1;
  head.writeUInt16BE(ct.length, 40);
  const optLen = Buffer.alloc(2);
  optLen.writeUInt16BE(opts.length);
  return Buffer.concat([head, iv, ct, optLen, opts]);
}

// One frame (JSON of notes §1.5) from u to the talkgroup members or the called peer, each by UDP if its
// endpoint is verified and alive, else by socket. A frame from someone else than the floor holder is
// dropped and its sender interrupted.
function relayVoice(u, tgid, frame) {
  const busy = floorHeldByOther(u, tgid);
  if (busy) {
    if (!u.interruptedAt || Date.now() - u.interruptedAt > 1000) {
      u.interruptedAt = Date.now();
      u.socket?.emit('ptt_interrupt', { tgid, holder: busy.dni, reason: 'FLOOR_BUSY' });
    }
    return;
  }
  takeFloor(u, tgid, frame.talkspurtUUID || u.talkspurt?.uuid, frame.talkspurt ?? u.talkspurt?.talkspurt);
  const to = isDni(String(tgid)) ? [users.get(String(tgid))].filter(online)
    : members(Number(tgid)).filter((m) => m !== u);
  for (const r of to) {
    if (udpAlive(r)) udp.send(buildPacket(u.dni, tgid, frame), r.udp.port, r.udp.address);
    else r.socket.emit('voice_data', frame);
  }
}

// ---- sockets --------------------------------------------------------------------------------------
const http = createServer((req, res) => {
  if (req.method === 'GET' && req.url.split('?')[0] === '/system-root-ca.crt') {
    res.writeHead(200, { 'Content-Type': 'application/x-pem-file' }).end(ROOT_CA);
  } else {
    res.writeHead(404).end();
  }
});
const io = new Server(http, { serveClient: false });

io.on('connection', (socket) => {
  log('connect', socket.id);
  const me = () => (socket.data.dni ? users.get(socket.data.dni) : null);
  // Events after auth: the handler gets the user; an unauthenticated socket's acks get UNAUTHORIZED.
  const on = (event, fn) => socket.on(event, (...args) => {
    const u = me();
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
    if (!u || u.socket !== socket) return ack?.({ ok: false, code: 'UNAUTHORIZED' });
    try {
      fn(u, args, ack);
    } catch (e) {
      log(event, 'failed:', e.message);
      ack?.({ ok: false, code: 'BAD_REQUEST' });
    }
  });

  emitChallenge(socket);
  socket.on('client_proof', (p) => {
    socket.data.proof = obj(p).sig;
    emitChallenge(socket);
  });
  socket.on('authentication', (p) => {
    const { dni, dsaPub, kemPub, sig } = obj(p);
    const pub = b64(dsaPub);
    const ok = isDni(dni) && pub.length === 1952 && b64(kemPub).length === 1184
      && dsaVerify(socket.data.proof, socket.id, pub) && dsaVerify(sig, dni + '|' + socket.id, pub);
    if (!ok) {
      log('unauthorized', dni, socket.id);
      socket.emit('unauthorized', { reason: socket.data.proof ? 'BAD_SIGNATURE' : 'NO_CLIENT_PROOF' });
      return;
    }
    const u = user(dni);
    u.dsaPub = pub;
    u.kemPub = b64(kemPub);
    login(socket, u);
  });
  socket.on('resume_session', (token, ack) => {
    const t = tokens.get(token);
    tokens.delete(token);
    const ok = Boolean(t && t.expires > Date.now() && users.get(t.dni)?.dsaPub);
    if (typeof ack === 'function') ack({ ok });
    if (ok) login(socket, users.get(t.dni));
  });

  on('affiliate', (u, args) => {
    const target = args[0];
    const key = args.length >= 3 ? String(args[args.length - 1]) : '';
    if (isDni(target)) privateCall(u, target, key.includes('|') ? '' : key);
    else affiliateGroup(u, Number(target) || 0);
  });
  on('affiliatescan', (u, [tgid]) => u.scan.add(Number(tgid)));
  on('deaffiliatescan', (u, [tgid]) => u.scan.delete(Number(tgid)));
  on('group_join', (u, [g]) => u.groups.add(Number(obj(g).id)));

  on('floor_request', (u, [h], ack) => {
    const hdr = obj(h);
    const tgid = hdr.tgid;
    const reply = (ok, code, extra) => ack?.({ ok, code, ...extra });
    const busy = floorHeldByOther(u, tgid);
    if (busy) return reply(false, 'BUSY', { holder: busy.dni });
    if (!isDni(String(tgid))) {
      takeFloor(u, Number(tgid), hdr.talkspurtUUID, hdr.talkspurt);
      return reply(true, 'OK');
    }
    const peer = users.get(String(tgid));
    if (!online(peer)) return reply(false, 'TARGET_OFFLINE');
    if (!hdr.key || String(hdr.key).startsWith('GRP:v1:')) {
      takeFloor(u, String(tgid), hdr.talkspurtUUID, hdr.talkspurt);
      return reply(true, 'OK');
    }
    peer.socket.timeout(2500).emit('floor_key_delivery', { senderDni: u.dni, talkspurtUUID: hdr.talkspurtUUID,
      key: hdr.key, talkspurt: hdr.talkspurt ?? -1 }, (err, res) => {
      if (err) return reply(false, 'TARGET_OFFLINE');
      if (!obj(res).ok) return reply(false, 'KEY_REJECTED');
      takeFloor(u, String(tgid), hdr.talkspurtUUID, hdr.talkspurt);
      reply(true, 'OK');
    });
  });
  on('voice_data', (u, [f]) => {
    const frame = obj(f);
    relayVoice(u, isDni(String(frame.tgid)) ? String(frame.tgid) : Number(frame.tgid), frame);
  });

  on('dm', (u, [d], ack) => {
    const m = obj(d);
    if (m.msgtype === 'email_outbound') return ack?.({ ok: false, code: 'NO_EMAIL_RELAY' });
    if (!isDni(String(m.to))) return ack?.({ ok: false, code: 'BAD_RECIPIENT' });
    const to = user(String(m.to));
    if (online(to)) to.socket.emit('dm', m);
    else to.dms.push(m);
    ack?.({ ok: true, code: 200, relay: online(to) ? 'socket' : 'queued' });
  });
  on('dm_ack', (u, [d]) => {
    const m = obj(d);
    const to = users.get(String(m.to));
    if (online(to)) to.socket.emit('dm_ack', { msgid: m.msgid, from: u.dni, to: m.to });
  });
  on('key_share_offer', (u, [o], ack) => {
    const k = obj(o);
    if (!isDni(String(k.recipientDni))) return ack?.({ ok: false, code: 400 });
    const item = { senderDni: u.dni, senderDsaPub: Buffer.from(u.dsaPub).toString('base64'),
      encryptedBlob: k.encryptedBlob, signature: k.signature, keyId: k.keyId, ts: Date.now() };
    const to = user(String(k.recipientDni));
    if (online(to)) to.socket.emit('key_share_delivery', item);
    else to.keyInbox.push(item);
    ack?.({ ok: true, code: 200 });
  });
  on('squawk', (u, [s], ack) => {
    u.battery = obj(s).batteryLevel;
    u.lastSquawk = Date.now();
    ack?.({ ok: true, ts: Date.now() });
  });

  socket.on('disconnect', (reason) => {
    clearInterval(socket.data.ustTimer);
    const u = me();
    log('disconnect', socket.data.dni || '-', socket.id, reason);
    if (!u || u.socket !== socket) return;
    u.socket = null;
    for (const [k, f] of floors) if (f.dni === u.dni) floors.delete(k);
    if (typeof u.target === 'number' && u.target !== 0) roomEvent(u.target, 'leave', u.dni);
  });
});

// ---- UDP ------------------------------------------------------------------------------------------
const udp = dgram.createSocket('udp4');
udp.on('message', (msg, rinfo) => {
  if (msg.length < 12 || msg[0] !== 1 || msg[3] !== 0) return;
  const dni = msg.readBigUInt64BE(4).toString().padStart(16, '0');
  const u = users.get(dni);
  if (!online(u)) return;
  const from = u.udp && u.udp.address === rinfo.address && u.udp.port === rinfo.port;
  if (msg[1] === 0x04 && msg.length >= 14) {
    const ust = msg.subarray(14, 14 + msg.readUInt16BE(12)).toString('utf8');
    if (ust !== u.ust || u.ustExpiry < Date.now()) {
      u.socket.emit('udp_fallback', { durationMs: 30000 });
      return;
    }
    u.udp = { address: rinfo.address, port: rinfo.port, seen: Date.now() };
    const ackPkt = Buffer.alloc(12);
    ackPkt.set([1, 5, 0, 0]);
    ackPkt.writeBigUInt64BE(dni64(dni), 4);
    udp.send(ackPkt, rinfo.port, rinfo.address);
    if (!from) u.socket.emit('register_ok');
  } else if (msg[1] === 0x02 && from) {
    u.udp.seen = Date.now();
  } else if (msg[1] === 0x01 && from) {
    const p = parsePacket(msg);
    const tgid = p && (p.numeric ? p.keyGen : u.peer);
    if (!p || tgid === null || tgid === undefined) return;
    u.udp.seen = Date.now();
    relayVoice(u, tgid, { v: 2, tgid, srcDni: u.dni, seq: p.seq, ts: p.sentAt, talkspurt: u.talkspurt?.talkspurt,
      talkspurtUUID: u.talkspurt?.uuid, tgType: p.tgType, key: p.key, payload: p.ct.toString('base64'),
      iv: p.iv.length ? p.iv.toString('base64') : '' });
  }
});

udp.bind(PORT, HOST, () => http.listen(PORT, HOST, () => log(`PTT server stand-in listening on ${HOST}:${PORT} (Socket.IO over http, UDP voice)`)));
