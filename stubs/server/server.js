#!/usr/bin/env node
'use strict';
/*
 * Stand-in for the app's server (HTTP JSON API + Socket.IO), for tests and local runs.
 * Everything (users, chats, channels, uploaded files, ...) lives in memory and is lost on exit.
 * There is no auth: like the app, the caller is named by the `email` body field or the
 * `x-user-email` header.
 *
 * Environment:
 *   PORT              listen port (default 8787)
 *   HOST              listen address (default 127.0.0.1)
 *   APK_FILE          path of an APK offered as /apk/latest.apk (optional)
 *   APK_VERSION_CODE  version code of that APK (default 0 = no newer version)
 *   APK_VERSION_NAME  its version name
 *   CALL_TIMEOUT_MS   how long a call rings before call:timeout (default 30000)
 *
 * Test-only routes (the app never calls them):
 *   GET /api/device/fcm-token?email=...   -> {ok, tokens:[{token, platform, updatedAt}]}
 *   GET /api/call-record/list?email=...   -> {ok, items:[{fileName, size, chatId, peerEmail, durationMs, ...}]}
 */
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 8787);
const HOST = process.env.HOST || '127.0.0.1';
const APK_FILE = process.env.APK_FILE || '';
const APK_VERSION_CODE = parseInt(process.env.APK_VERSION_CODE || '0', 10) || 0;
const APK_VERSION_NAME = process.env.APK_VERSION_NAME || '';
const CALL_TIMEOUT_MS = Number(process.env.CALL_TIMEOUT_MS || 30000);

const OTP_TTL_SEC = 300;
const OTP_COOLDOWN_SEC = 60;
const OTP_MAX_ATTEMPTS = 5;
const UPLOAD_CHUNK_SIZE = 1024 * 1024;
const THEMES = ['light', 'sunset', 'dawn', 'night'];

// ---------------------------------------------------------------- state

const users = new Map();        // email -> user (with passwordHash)
const otps = new Map();         // phone -> {code, expiresAt, attempts}
const settingsLog = new Map();  // email -> [{at, reason, settings}]
const chats = new Map();        // chatId -> chat
const favorites = new Map();    // email -> [favorite]
const channels = new Map();     // channelId -> channel
const uploads = new Map();      // uploadId -> {email, fileName, fileSize, mime, parts, received}
const blobs = new Map();        // blob id -> {name, mime, buf}, served under /user-data/<id>/<name>
const callRecords = [];         // {email, peerEmail, chatId, fileName, mime, size, startedAt, durationMs, at}
const fcmTokens = new Map();    // email -> Map(token -> {token, platform, updatedAt})
const sockets = new Map();      // email -> Set(socket)
const calls = new Map();        // callId -> {callId, chatId, from, to, media, state, timer}
let nextUserId = 1;
let lastTick = 0;

// ---------------------------------------------------------------- helpers

/** Strictly increasing epoch ms, so `since` polling never misses two changes in one ms. */
function tick() {
  lastTick = Math.max(Date.now(), lastTick + 1);
  return lastTick;
}
const rid = (prefix, bytes = 8) => prefix + crypto.randomBytes(bytes).toString('hex');
const lower = (v) => String(v ?? '').trim().toLowerCase();
const str = (v) => (v === undefined || v === null ? '' : String(v));

class ApiError extends Error {
  constructor(code, status = 400, message = '') {
    super(message || code);
    this.code = code;
    this.status = status;
    this.userMessage = message;
  }
}
const fail = (code, status, message) => { throw new ApiError(code, status, message); };

function hashPassword(password, salt = crypto.randomBytes(16).toString('hex')) {
  return salt + ':' + crypto.scryptSync(String(password), salt, 32).toString('hex');
}
function checkPassword(password, stored) {
  if (!stored) return false;
  const [salt, hash] = stored.split(':');
  const probe = Buffer.from(hashPassword(password, salt).split(':')[1], 'hex');
  return crypto.timingSafeEqual(probe, Buffer.from(hash, 'hex'));
}

/** Stores bytes and returns the URL path they are served under. */
function storeBlob(name, mime, buf) {
  const id = rid('', 12);
  const safeName = str(name).replace(/[\/\\\0]/g, '_').slice(0, 120) || 'file';
  blobs.set(id, { name: safeName, mime: mime || 'application/octet-stream', buf });
  return `/user-data/${id}/${encodeURIComponent(safeName)}`;
}
function blobForUrl(url) {
  const m = /^\/user-data\/([0-9a-f]+)(\/|$)/.exec(str(url));
  return m ? blobs.get(m[1]) : undefined;
}
/** data:[mime][;base64],payload -> {mime, buf}, or null when it is not a data URL. */
function parseDataUrl(url) {
  const m = /^data:([^;,]*)((?:;[^;,]*)*),(.*)$/is.exec(str(url));
  if (!m) return null;
  let buf;
  try {
    buf = /;base64/i.test(m[2]) ? Buffer.from(m[3], 'base64') : Buffer.from(decodeURIComponent(m[3]), 'utf8');
  } catch {
    fail('BAD_DATA_URL', 400, 'Некорректный data: URL');
  }
  return { mime: m[1] || 'application/octet-stream', buf };
}
const extFor = (mime) => ({ 'image/jpeg': 'jpg', 'image/png': 'png', 'image/webp': 'webp', 'image/gif': 'gif' }[mime] || 'bin');

// ---------------------------------------------------------------- users

function slug(text) {
  return str(text).toLowerCase().replace(/[^a-z0-9_]/g, '').slice(0, 24);
}
const nicknameTaken = (nick) => [...users.values()].some((u) => u.nickname.toLowerCase() === nick.toLowerCase());
function uniqueNickname(name, email) {
  let base = slug(name) || slug(email.split('@')[0]) || 'user';
  if (/^[0-9]/.test(base)) base = 'u' + base;
  let nick = base;
  for (let i = 2; nicknameTaken(nick); i++) nick = base + i;
  return nick;
}
function createUser({ email, phone = '', name = '', password = null }) {
  const nickname = uniqueNickname(name, email);
  const user = {
    id: nextUserId++, email, phone, name, nickname, avatar: '', bio: '', theme: 'light',
    publicSlug: nickname, cardUrl: `/u/${nickname}`,
    contacts: { emails: [], phones: [], website: '' },
    passwordHash: password ? hashPassword(password) : '',
    createdAt: tick(),
  };
  users.set(email, user);
  return user;
}
function publicUser(u) {
  const { id, email, phone, name, nickname, avatar, bio, theme, publicSlug, cardUrl, contacts } = u;
  return { id, email, phone, name, nickname, avatar, bio, theme, publicSlug, cardUrl, contacts };
}
/** The caller: `email` in the body, else the x-user-email header. Unknown -> USER_NOT_FOUND. */
function caller(body, req) {
  const email = lower(body.email || req.headers['x-user-email']);
  if (!email) fail('FILL_FIELDS', 400);
  const user = users.get(email);
  if (!user) fail('USER_NOT_FOUND', 404);
  return user;
}
function normPhone(raw) {
  const digits = str(raw).replace(/\D/g, '');
  return digits.length >= 7 && digits.length <= 15 ? '+' + digits : '';
}
function normContacts(c) {
  const emails = Array.isArray(c?.emails) ? c.emails.slice(0, 3).map((e) => ({
    status: str(e?.status) || 'public', value: lower(e?.value),
  })) : [];
  return { emails, phones: Array.isArray(c?.phones) ? c.phones : [], website: str(c?.website) };
}
function addFcmToken(email, token, platform) {
  if (!email || !token) return;
  if (!fcmTokens.has(email)) fcmTokens.set(email, new Map());
  fcmTokens.get(email).set(token, { token, platform: platform || 'android', updatedAt: tick() });
}

// ---------------------------------------------------------------- chats

const isOnline = (email) => (sockets.get(email)?.size || 0) > 0;
const peerOf = (chat, email) => (chat.a === email ? chat.b : chat.a);
const chatBetween = (x, y) => [...chats.values()].find((c) => (c.a === x && c.b === y) || (c.a === y && c.b === x));

function chatFor(user, chatId) {
  const chat = chats.get(str(chatId));
  if (!chat || (chat.a !== user.email && chat.b !== user.email)) fail('CHAT_NOT_FOUND', 404);
  return chat;
}
function visibleMessages(chat, email) {
  const clearedAt = chat.side[email].clearedAt;
  return chat.messages.filter((m) => m.at > clearedAt && !m.hiddenFor.includes(email));
}
function messageFor(chat, user, messageId) {
  const m = visibleMessages(chat, user.email).find((x) => x.id === str(messageId));
  if (!m) fail('MESSAGE_NOT_FOUND', 404, 'Сообщение не найдено');
  return m;
}
/** "read" / "delivered" / "sent", from the recipient's markers. */
function messageStatus(chat, m) {
  const to = chat.side[peerOf(chat, m.from)];
  if (to.readAt >= m.at) return 'read';
  if (to.receivedAt >= m.at) return 'delivered';
  return 'sent';
}
function messageView(chat, m, email) {
  const showExpire = m.expireAt && (m.expireScope === 'all' || m.expireScope === email);
  return {
    id: m.id, dir: m.from === email ? 'out' : 'in', at: m.at, kind: m.kind, text: m.text,
    status: messageStatus(chat, m), reaction: m.reaction, system: false,
    expireAt: showExpire ? m.expireAt : 0,
    fileName: m.fileName, fileUrl: m.fileUrl, fileMime: m.fileMime, fileSize: m.fileSize,
  };
}
function chatView(chat, email) {
  const peer = users.get(peerOf(chat, email));
  const mine = chat.side[email];
  const theirs = chat.side[peer.email];
  return {
    id: chat.id, peerEmail: peer.email, nickname: peer.nickname, name: peer.name, peerAvatar: peer.avatar,
    peerOnline: isOnline(peer.email) && !theirs.hideMyOnline,
    updatedAt: chat.updatedAt, createdAt: chat.createdAt,
    lastReadMarker: mine.readMarker, peerReadMarker: theirs.readMarker,
    blockedIncoming: mine.blocked, hideMyOnline: mine.hideMyOnline,
    messages: visibleMessages(chat, email).map((m) => messageView(chat, m, email)),
  };
}
/** The user's full chat list (chats they deleted are left out), newest first. */
function chatList(email, since = 0) {
  return [...chats.values()]
    .filter((c) => (c.a === email || c.b === email) && !c.side[email].hidden && c.updatedAt > since)
    .sort((x, y) => y.updatedAt - x.updatedAt)
    .map((c) => chatView(c, email));
}
function emitTo(email, event, payload) {
  for (const s of sockets.get(email) || []) s.emit(event, payload);
}
function pushSync(email) {
  if (isOnline(email)) emitTo(email, 'chat:sync', { chats: chatList(email) });
}
/** Bumps the chat (unless unchanged) and pushes chat:sync to both sides, each with their own list. */
function syncChat(chat, changed = true) {
  if (changed) chat.updatedAt = tick();
  pushSync(chat.a);
  pushSync(chat.b);
}
/** syncChat, then the mutation answer: the chat and the requester's full list. */
function mutated(chat, user, changed = true) {
  syncChat(chat, changed);
  const out = { ok: true, chats: chatList(user.email) };
  if (!chat.side[user.email].hidden) out.chat = chatView(chat, user.email);
  return out;
}
function newSide() {
  return {
    hidden: false, clearedAt: 0, blocked: false, hideMyOnline: false,
    readMarker: '', readAt: 0, receivedMarker: '', receivedAt: 0, // marker = message id, *At = its time
  };
}
function newMessage(from, fields) {
  return {
    id: '', from, at: tick(), kind: 'text', text: '', reaction: '', expireAt: 0, expireScope: '',
    fileName: '', fileUrl: '', fileMime: '', fileSize: 0, hiddenFor: [], ...fields,
  };
}
/** A file entry of /api/chat/send -> message fields; data: URLs are stored and served. */
function fileFields(f) {
  const url = str(f?.url).trim();
  if (!url) fail('FILL_FIELDS', 400);
  const fileName = str(f.name).trim() || 'file';
  let fileMime = str(f.mime).trim() || 'application/octet-stream';
  let fileSize = Number(f.size) || 0;
  let fileUrl = url;
  const data = parseDataUrl(url);
  if (data) {
    if (!f.mime) fileMime = data.mime;
    fileUrl = storeBlob(fileName, fileMime, data.buf);
    fileSize = data.buf.length;
  } else if (blobForUrl(url)) {
    fileSize = blobForUrl(url).buf.length;
  }
  return { kind: 'file', fileName, fileUrl, fileMime, fileSize };
}

/** Removes or hides auto-delete messages that are due. */
function sweepExpired() {
  const now = Date.now();
  for (const chat of chats.values()) {
    let changed = false;
    for (const m of [...chat.messages]) {
      if (!m.expireAt || m.expireAt > now) continue;
      if (m.expireScope === 'all') chat.messages.splice(chat.messages.indexOf(m), 1);
      else { m.hiddenFor.push(m.expireScope); m.expireAt = 0; }
      changed = true;
    }
    if (changed) syncChat(chat);
  }
}

// ---------------------------------------------------------------- channels

function channelFor(id) {
  const ch = channels.get(str(id));
  if (!ch) fail('CHANNEL_NOT_FOUND', 404);
  return ch;
}
const isChannelMember = (ch, email) => ch.ownerEmail === email || ch.members.includes(email);
const canSeeChannel = (ch, email) => ch.scope === 'public' || isChannelMember(ch, email);
function canWriteChannel(ch, email) {
  if (ch.ownerEmail === email) return true;
  if (ch.writePolicy === 'owner_only') return false;
  if (ch.writePolicy === 'members') return isChannelMember(ch, email);
  return canSeeChannel(ch, email);
}
function channelView(ch, email, withMessages = false) {
  const owner = users.get(ch.ownerEmail);
  const view = {
    id: ch.id, title: ch.title, description: ch.description, ownerEmail: ch.ownerEmail,
    ownerNickname: owner ? owner.nickname : '', scope: ch.scope, parentId: ch.parentId || null,
    indexed: ch.indexed, writePolicy: ch.writePolicy,
    isOwner: ch.ownerEmail === email, isMember: isChannelMember(ch, email), canWrite: canWriteChannel(ch, email),
    messagesCount: ch.messages.length,
    hasChildren: [...channels.values()].some((c) => c.parentId === ch.id && canSeeChannel(c, email)),
    membersCount: ch.members.length, createdAt: ch.createdAt, updatedAt: ch.updatedAt,
  };
  if (withMessages) view.messages = ch.messages;
  return view;
}
/** Flat list the user may see: their own and joined channels, plus indexed public ones. */
function channelList(email, query = '', scope = '') {
  const q = str(query).trim().toLowerCase();
  return [...channels.values()]
    .filter((ch) => isChannelMember(ch, email) || (ch.scope === 'public' && ch.indexed))
    .filter((ch) => !scope || ch.scope === scope)
    .filter((ch) => !q || ch.title.toLowerCase().includes(q) || ch.description.toLowerCase().includes(q))
    .sort((x, y) => y.updatedAt - x.updatedAt)
    .map((ch) => channelView(ch, email));
}

// ---------------------------------------------------------------- HTTP API

const routes = {}; // 'METHOD /path' -> handler(body, req, url) returning the JSON answer
const post = (path, fn) => { routes['POST ' + path] = fn; };
const get = (path, fn) => { routes['GET ' + path] = fn; };

// --- auth

post('/api/register', (b) => {
  const name = str(b.name).trim();
  const email = lower(b.email);
  const password = str(b.password);
  if (!name || !email || !password) fail('FILL_FIELDS', 400);
  if (!/^[^@\s]+@[^@\s]+$/.test(email)) fail('INVALID_EMAIL', 400, 'Некорректный email');
  if (users.has(email)) fail('USER_EXISTS', 409);
  return { ok: true, user: publicUser(createUser({ email, name, password })) };
});

post('/api/login', (b) => {
  const email = lower(b.email);
  if (!email || !b.password) fail('FILL_FIELDS', 400);
  const user = users.get(email);
  if (!user) fail('USER_NOT_FOUND', 404);
  if (!checkPassword(str(b.password), user.passwordHash)) fail('WRONG_PASSWORD', 401);
  return { ok: true, user: publicUser(user) };
});

const userByPhone = (phone) => [...users.values()].find((u) => u.phone === phone);

post('/api/auth/phone/request', (b) => {
  const phone = normPhone(b.phone);
  if (!phone) fail('INVALID_PHONE', 400);
  const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
  otps.set(phone, { code, expiresAt: Date.now() + OTP_TTL_SEC * 1000, attempts: 0 });
  return {
    ok: true, phone, expiresInSec: OTP_TTL_SEC, cooldownSec: OTP_COOLDOWN_SEC,
    deliveredVia: ['dev'], userExists: !!userByPhone(phone), devCode: code,
  };
});

post('/api/auth/phone/verify', (b) => {
  const phone = normPhone(b.phone);
  if (!phone) fail('INVALID_PHONE', 400);
  const otp = otps.get(phone);
  if (!otp) fail('OTP_NOT_REQUESTED', 400);
  if (otp.expiresAt < Date.now()) { otps.delete(phone); fail('OTP_EXPIRED', 400); }
  if (str(b.code).trim() !== otp.code) {
    if (++otp.attempts >= OTP_MAX_ATTEMPTS) { otps.delete(phone); fail('OTP_TOO_MANY_ATTEMPTS', 429); }
    fail('OTP_INVALID', 400);
  }
  otps.delete(phone);
  let user = userByPhone(phone);
  if (!user) {
    let email = phone.slice(1) + '@phone.local';
    for (let i = 2; users.has(email); i++) email = `${phone.slice(1)}.${i}@phone.local`;
    user = createUser({ email, phone, name: str(b.name).trim() });
  }
  addFcmToken(user.email, str(b.fcmToken).trim(), 'android');
  return { ok: true, user: publicUser(user) };
});

// --- profile, settings, nickname, devices

post('/api/profile/get', (b, req) => ({ ok: true, user: publicUser(caller(b, req)) }));

post('/api/profile/theme', (b, req) => {
  const user = caller(b, req);
  const theme = lower(b.theme);
  if (!THEMES.includes(theme)) fail('INVALID_THEME', 400, 'Неизвестная тема');
  user.theme = theme;
  return { ok: true, user: publicUser(user) };
});

post('/api/profile/update', (b, req) => {
  const user = caller(b, req);
  if (b.name !== undefined && str(b.name).trim()) user.name = str(b.name).trim();
  if (b.bio !== undefined) user.bio = str(b.bio).trim();
  if (b.avatar !== undefined) {
    const data = parseDataUrl(b.avatar);
    user.avatar = data ? storeBlob(`avatar.${extFor(data.mime)}`, data.mime, data.buf) : str(b.avatar).trim();
  }
  if (b.theme !== undefined && THEMES.includes(lower(b.theme))) user.theme = lower(b.theme);
  if (b.contacts && typeof b.contacts === 'object') user.contacts = normContacts(b.contacts);
  return { ok: true, user: publicUser(user) };
});

post('/api/user/settings-log', (b, req) => {
  const user = caller(b, req);
  if (!b.settings || typeof b.settings !== 'object') fail('FILL_FIELDS', 400);
  if (!settingsLog.has(user.email)) settingsLog.set(user.email, []);
  settingsLog.get(user.email).push({ at: tick(), reason: str(b.reason).slice(0, 120), settings: b.settings });
  return { ok: true };
});

post('/api/user/settings-current', (b, req) => {
  const log = settingsLog.get(caller(b, req).email) || [];
  return log.length ? { ok: true, record: log[log.length - 1] } : { ok: true };
});

post('/api/nickname/check', (b) => {
  const nick = str(b.nickname).trim().replace(/^@/, '');
  if (!nick) fail('FILL_FIELDS', 400);
  return { ok: true, exists: nicknameTaken(nick) };
});

post('/api/device/fcm-token', (b, req) => {
  const user = caller(b, req);
  const token = str(b.token).trim();
  if (!token) fail('FILL_FIELDS', 400);
  addFcmToken(user.email, token, str(b.platform).trim());
  return { ok: true };
});

get('/api/device/fcm-token', (b, req, url) => {
  const email = lower(url.searchParams.get('email'));
  return { ok: true, tokens: [...(fcmTokens.get(email)?.values() || [])] };
});

get('/api/app/android-version', (b, req, url) => {
  const v = parseInt(url.searchParams.get('v') || '0', 10) || 0;
  const hasApk = !!APK_FILE && fs.existsSync(APK_FILE);
  return {
    ok: true, needsUpdate: APK_VERSION_CODE > v, latestVersionCode: APK_VERSION_CODE || v,
    latestVersionName: APK_VERSION_NAME, apkUrl: '', apkPath: hasApk ? '/apk/latest.apk' : '',
  };
});

// --- chats

post('/api/chat/list', (b, req) => {
  const user = caller(b, req);
  return { ok: true, chats: chatList(user.email, Number(b.since) || 0) };
});

post('/api/chat/create', (b, req) => {
  const user = caller(b, req);
  const nick = str(b.nickname).trim().replace(/^@/, '').toLowerCase();
  if (!nick) fail('FILL_FIELDS', 400);
  const peer = [...users.values()].find((u) => u.nickname.toLowerCase() === nick || u.email === nick);
  if (!peer) fail('USER_NOT_FOUND', 404);
  if (peer.email === user.email) fail('SELF_CHAT', 400);
  let chat = chatBetween(user.email, peer.email);
  if (!chat) {
    const now = tick();
    chat = { id: rid('c_'), a: user.email, b: peer.email, createdAt: now, updatedAt: now, messages: [] };
    chat.side = { [user.email]: newSide(), [peer.email]: newSide() };
    chats.set(chat.id, chat);
  }
  chat.side[user.email].hidden = false;
  return mutated(chat, user);
});

post('/api/chat/send', (b, req) => {
  const user = caller(b, req);
  const chat = chatFor(user, b.chatId);
  const peerEmail = peerOf(chat, user.email);
  const text = str(b.text).trim();
  const files = Array.isArray(b.files) ? b.files : [];
  if (!text && !files.length) fail('FILL_FIELDS', 400);
  const cid = str(b.clientMessageId).trim();
  if (cid && chat.messages.some((m) => m.id === cid)) return mutated(chat, user, false); // a retry
  if (chat.side[peerEmail].blocked) fail('USER_BLOCKED', 403);
  // The text goes first as its own message (a forward's "from ..." line), then one message per file.
  const parts = [...(text ? [{ kind: 'text', text }] : []), ...files.map(fileFields)];
  parts.forEach((fields, i) => {
    const id = cid ? (i === 0 ? cid : `${cid}-${i}`) : rid('m_');
    chat.messages.push(newMessage(user.email, { ...fields, id }));
  });
  chat.side[user.email].hidden = false;
  chat.side[peerEmail].hidden = false;
  return mutated(chat, user);
});

post('/api/chat/delete', (b, req) => {
  const user = caller(b, req);
  const chat = chatFor(user, b.chatId);
  // Deleting is per user: the chat and its history so far vanish for the requester only.
  // The peer's view is unchanged, so the chat is not bumped.
  Object.assign(chat.side[user.email], { hidden: true, clearedAt: tick() });
  return mutated(chat, user, false);
});

post('/api/chat/message/react', (b, req) => {
  const user = caller(b, req);
  const chat = chatFor(user, b.chatId);
  messageFor(chat, user, b.messageId).reaction = str(b.reaction).trim().slice(0, 32);
  return mutated(chat, user);
});

post('/api/chat/message/delete', (b, req) => {
  const user = caller(b, req);
  const chat = chatFor(user, b.chatId);
  const m = messageFor(chat, user, b.messageId);
  const forPeer = b.deleteForPeer === true;
  if (forPeer && m.from !== user.email) fail('FORBIDDEN', 403);
  const delay = Number(b.delaySeconds) || 0;
  if (b.cancelAutoDelete === true) {
    m.expireAt = 0;
    m.expireScope = '';
  } else if (delay > 0) {
    m.expireAt = Date.now() + delay * 1000;
    m.expireScope = forPeer ? 'all' : user.email;
  } else if (forPeer) {
    chat.messages.splice(chat.messages.indexOf(m), 1);
  } else {
    m.hiddenFor.push(user.email);
  }
  return mutated(chat, user);
});

post('/api/chat/message/get', (b, req) => {
  const user = caller(b, req);
  const chat = chatFor(user, b.chatId);
  return { ok: true, message: messageView(chat, messageFor(chat, user, b.messageId), user.email) };
});

/** block: the requester refuses the peer's messages (their own blockedIncoming); privacy: hides their online state. */
const sideFlag = (flag, field) => (b, req) => {
  const user = caller(b, req);
  const chat = chatFor(user, b.chatId);
  chat.side[user.email][flag] = b[field] === true;
  return mutated(chat, user);
};
post('/api/chat/block', sideFlag('blocked', 'blocked'));
post('/api/chat/privacy', sideFlag('hideMyOnline', 'hideMyOnline'));

/** read / received: markers only move forward; a read marker also counts as received. */
function markerRoute(which) {
  return (b, req) => {
    const user = caller(b, req);
    const chat = chatFor(user, b.chatId);
    const marker = str(b.marker).trim();
    if (!marker) fail('FILL_FIELDS', 400);
    const m = chat.messages.find((x) => x.id === marker);
    if (!m) fail('MESSAGE_NOT_FOUND', 404, 'Сообщение не найдено');
    const side = chat.side[user.email];
    let changed = false;
    for (const k of which === 'read' ? ['read', 'received'] : ['received']) {
      if (side[k + 'At'] < m.at) { side[k + 'Marker'] = m.id; side[k + 'At'] = m.at; changed = true; }
    }
    return mutated(chat, user, changed);
  };
}
post('/api/chat/read', markerRoute('read'));
post('/api/chat/received', markerRoute('received'));

// --- favorites

const favoritesOf = (email) => (favorites.get(email) || []).slice().sort((x, y) => y.savedAt - x.savedAt);

post('/api/favorites/list', (b, req) => ({ ok: true, items: favoritesOf(caller(b, req).email) }));

post('/api/favorites/toggle', (b, req) => {
  const user = caller(b, req);
  const chat = chatFor(user, b.chatId);
  const m = messageFor(chat, user, b.messageId);
  const list = favorites.get(user.email) || [];
  const idx = list.findIndex((f) => f.chatId === chat.id && f.sourceMessageId === m.id);
  if (idx >= 0) list.splice(idx, 1);
  else {
    const peer = users.get(peerOf(chat, user.email));
    list.push({
      id: rid('f_'), chatId: chat.id, sourceMessageId: m.id, peerNickname: peer.nickname, peerEmail: peer.email,
      savedAt: tick(), snapshot: { kind: m.kind, text: m.text, fileName: m.fileName },
    });
  }
  favorites.set(user.email, list);
  return { ok: true, starred: idx < 0, items: favoritesOf(user.email) };
});

post('/api/favorites/remove', (b, req) => {
  const user = caller(b, req);
  favorites.set(user.email, (favorites.get(user.email) || []).filter((f) => f.id !== str(b.favoriteId)));
  return { ok: true, items: favoritesOf(user.email) };
});

// --- chunked upload

post('/api/upload/init', (b, req) => {
  const user = caller(b, req);
  const fileName = str(b.fileName).trim();
  const fileSize = Number(b.fileSize);
  if (!fileName || !Number.isFinite(fileSize) || fileSize < 0) fail('FILL_FIELDS', 400);
  const uploadId = rid('up_');
  uploads.set(uploadId, {
    email: user.email, fileName, fileSize, mime: str(b.mime).trim() || 'application/octet-stream', parts: [], received: 0,
  });
  return { ok: true, uploadId, chunkSize: UPLOAD_CHUNK_SIZE };
});

function uploadChunk(raw, req, url) {
  const up = uploads.get(decodeURIComponent(url.pathname.slice('/api/upload/chunk/'.length)));
  if (!up) fail('UPLOAD_NOT_FOUND', 404, 'Загрузка не найдена');
  if (lower(req.headers['x-user-email']) !== up.email) fail('FORBIDDEN', 403);
  if (up.received + raw.length > up.fileSize) fail('SIZE_MISMATCH', 413, 'Файл больше заявленного');
  up.parts.push(raw);
  up.received += raw.length;
  return { ok: true, received: up.received };
}

post('/api/upload/complete', (b, req) => {
  const user = caller(b, req);
  const up = uploads.get(str(b.uploadId));
  if (!up || up.email !== user.email) fail('UPLOAD_NOT_FOUND', 404, 'Загрузка не найдена');
  if (up.received !== up.fileSize) fail('SIZE_MISMATCH', 400, 'Файл передан не полностью');
  uploads.delete(str(b.uploadId));
  const url = storeBlob(up.fileName, up.mime, Buffer.concat(up.parts));
  return { ok: true, file: { name: up.fileName, mime: up.mime, size: up.fileSize, url } };
});

// --- call records

function callRecordUpload(raw, req) {
  const h = req.headers;
  const email = lower(h['x-user-email']);
  if (!users.has(email)) fail('USER_NOT_FOUND', 404);
  if (!raw.length) fail('EMPTY_FILE', 400, 'Пустая запись');
  let fileName = str(h['x-file-name']);
  try { fileName = decodeURIComponent(fileName.replace(/\+/g, ' ')); } catch { /* keep as sent */ }
  callRecords.push({
    email, peerEmail: lower(h['x-peer-email']), chatId: str(h['x-chat-id']), fileName: fileName || 'record',
    mime: str(h['x-file-mime'] || h['content-type']) || 'audio/mp4', size: raw.length,
    startedAt: Number(h['x-record-started-at']) || 0, durationMs: Number(h['x-record-duration-ms']) || 0, at: tick(),
  });
  return { ok: true };
}

get('/api/call-record/list', (b, req, url) => {
  const email = lower(url.searchParams.get('email'));
  return { ok: true, items: callRecords.filter((r) => r.email === email) };
});

// --- channels

post('/api/channel/list', (b, req) => {
  const user = caller(b, req);
  const scope = ['personal', 'public'].includes(b.scope) ? b.scope : '';
  return { ok: true, channels: channelList(user.email, b.query, scope) };
});

post('/api/channel/get', (b, req) => {
  const user = caller(b, req);
  const ch = channelFor(b.channelId);
  if (!canSeeChannel(ch, user.email)) fail('CHANNEL_FORBIDDEN', 403);
  return { ok: true, channel: channelView(ch, user.email, true) };
});

post('/api/channel/create', (b, req) => {
  const user = caller(b, req);
  const title = str(b.title).trim();
  if (!title) fail('TITLE_REQUIRED', 400);
  const parentId = str(b.parentId).trim();
  if (parentId && channelFor(parentId).ownerEmail !== user.email) fail('FORBIDDEN', 403);
  const now = tick();
  const ch = {
    id: rid('ch_'), title: title.slice(0, 200), description: str(b.description).trim(),
    ownerEmail: user.email, scope: b.scope === 'personal' ? 'personal' : 'public', parentId: parentId || null,
    indexed: b.indexed !== false,
    writePolicy: ['members', 'owner_only'].includes(b.writePolicy) ? b.writePolicy : 'everyone',
    members: [user.email], messages: [], createdAt: now, updatedAt: now,
  };
  channels.set(ch.id, ch);
  return { ok: true, channel: channelView(ch, user.email, true), channels: channelList(user.email) };
});

post('/api/channel/send', (b, req) => {
  const user = caller(b, req);
  const ch = channelFor(b.channelId);
  if (!canSeeChannel(ch, user.email)) fail('CHANNEL_FORBIDDEN', 403);
  if (ch.writePolicy === 'owner_only' && ch.ownerEmail !== user.email) fail('READ_ONLY', 403);
  if (!canWriteChannel(ch, user.email)) fail('CHANNEL_FORBIDDEN', 403);
  const text = str(b.text).trim();
  if (!text) fail('FILL_FIELDS', 400);
  const at = tick();
  ch.messages.push({
    id: rid('cm_'), text, at, authorName: user.name, authorNickname: user.nickname, authorEmail: user.email,
  });
  ch.updatedAt = at;
  return { ok: true, channel: channelView(ch, user.email, true), channels: channelList(user.email) };
});

post('/api/channel/delete', (b, req) => {
  const user = caller(b, req);
  const ch = channelFor(b.channelId);
  if (ch.ownerEmail !== user.email) fail('FORBIDDEN', 403);
  const drop = (id) => {
    channels.delete(id);
    for (const c of [...channels.values()]) if (c.parentId === id) drop(c.id);
  };
  drop(ch.id);
  return { ok: true, channels: channelList(user.email) };
});

post('/api/channel/members/add', (b, req) => {
  const user = caller(b, req);
  const ch = channelFor(b.channelId);
  if (ch.ownerEmail !== user.email) fail('FORBIDDEN', 403);
  if (ch.scope !== 'personal') fail('NOT_PERSONAL_CHANNEL', 400);
  const member = lower(b.memberEmail);
  if (!member) fail('FILL_FIELDS', 400);
  if (!users.has(member)) fail('MEMBER_NOT_FOUND', 404);
  // The app first puts the email into the owner's profile contacts, then adds the member.
  if (!user.contacts.emails.some((e) => e.value === member)) fail('NOT_IN_CONTACTS', 400);
  if (!ch.members.includes(member)) ch.members.push(member);
  ch.updatedAt = tick();
  return { ok: true, channel: channelView(ch, user.email, true) };
});

// ---------------------------------------------------------------- HTTP plumbing

const RAW_ROUTES = { '/api/call-record/temp': callRecordUpload }; // raw bodies, not JSON
const MAX_JSON = 32 * 1024 * 1024;
const MAX_RAW = 64 * 1024 * 1024;

function readBody(req, limit) {
  return new Promise((resolve, reject) => {
    const parts = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > limit) { reject(new ApiError('TOO_LARGE', 413, 'Слишком большой запрос')); req.destroy(); }
      else parts.push(c);
    });
    req.on('end', () => resolve(Buffer.concat(parts)));
    req.on('error', reject);
  });
}
function sendJson(res, status, obj) {
  const text = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}
function sendHtml(res, status, html) {
  res.writeHead(status, { 'Content-Type': 'text/html; charset=utf-8' });
  res.end(html);
}
const esc = (s) => str(s).replace(/[&<>"']/g, (c) => `&#${c.charCodeAt(0)};`);

function serveStatic(req, res, url) {
  const path = url.pathname;
  if (path === '/') {
    sendHtml(res, 200, `<!doctype html><html><head><meta charset="utf-8"><title>Elvinex stand-in server</title></head>
<body><h1>Elvinex stand-in server</h1><p>In-memory test server: ${users.size} users, ${chats.size} chats,
${channels.size} channels, ${[...sockets.values()].filter((s) => s.size).length} users online.</p></body></html>`);
    return true;
  }
  const blob = path.startsWith('/user-data/') && blobForUrl(path);
  if (blob) {
    res.writeHead(200, { 'Content-Type': blob.mime, 'Content-Length': blob.buf.length });
    res.end(blob.buf);
    return true;
  }
  if (path === '/apk/latest.apk' && APK_FILE && fs.existsSync(APK_FILE)) {
    res.writeHead(200, {
      'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': fs.statSync(APK_FILE).size,
      'Content-Disposition': 'attachment; filename="latest.apk"',
    });
    fs.createReadStream(APK_FILE).pipe(res);
    return true;
  }
  const card = /^\/u\/([^/]+)$/.exec(path);
  const cardUser = card && [...users.values()].find((u) => u.publicSlug === decodeURIComponent(card[1]));
  if (cardUser) {
    sendHtml(res, 200, `<!doctype html><html><head><meta charset="utf-8"><title>@${esc(cardUser.nickname)}</title></head>
<body><h1>${esc(cardUser.name || cardUser.nickname)}</h1><p>@${esc(cardUser.nickname)}</p><p>${esc(cardUser.bio)}</p></body></html>`);
    return true;
  }
  return false;
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  try {
    if (req.method === 'GET' && serveStatic(req, res, url)) return;
    const key = `${req.method} ${url.pathname}`;
    if (req.method === 'POST' && (RAW_ROUTES[url.pathname] || url.pathname.startsWith('/api/upload/chunk/'))) {
      const fn = RAW_ROUTES[url.pathname] || uploadChunk;
      return sendJson(res, 200, fn(await readBody(req, MAX_RAW), req, url));
    }
    const fn = routes[key];
    if (!fn) return sendJson(res, 404, { ok: false, code: 'NOT_FOUND' });
    let body = {};
    if (req.method === 'POST') {
      const raw = (await readBody(req, MAX_JSON)).toString('utf8');
      try { body = raw.trim() ? JSON.parse(raw) : {}; } catch { fail('BAD_JSON', 400, 'Некорректный JSON'); }
      if (!body || typeof body !== 'object' || Array.isArray(body)) fail('BAD_JSON', 400, 'Некорректный JSON');
    }
    sendJson(res, 200, fn(body, req, url));
  } catch (e) {
    if (!(e instanceof ApiError)) console.error(e);
    const out = { ok: false, code: e instanceof ApiError ? e.code : 'SERVER_ERROR' };
    if (e.userMessage) out.message = e.userMessage;
    if (!res.headersSent) sendJson(res, e instanceof ApiError ? e.status : 500, out);
  }
}

// ---------------------------------------------------------------- Socket.IO

const httpServer = http.createServer(handle);
const io = new Server(httpServer, { serveClient: false });

function bind(socket, email) {
  unbind(socket);
  socket.data.email = email;
  if (!sockets.has(email)) sockets.set(email, new Set());
  const wasOnline = isOnline(email);
  sockets.get(email).add(socket);
  if (!wasOnline) presenceChanged(email);
}
function unbind(socket) {
  const email = socket.data.email;
  if (!email) return;
  socket.data.email = '';
  sockets.get(email)?.delete(socket);
  if (!isOnline(email)) presenceChanged(email);
}
/** Peers see peerOnline change, so they get a fresh chat:sync. */
function presenceChanged(email) {
  for (const c of chats.values()) if (c.a === email || c.b === email) pushSync(peerOf(c, email));
}

function endCall(call, event, payload) {
  clearTimeout(call.timer);
  calls.delete(call.callId);
  for (const email of [call.from, call.to]) if (email !== payload.fromEmail) emitTo(email, event, payload);
}
/** The call named in the payload, if the sender takes part in it and toEmail is the other side. */
function callOf(socket, p) {
  const call = calls.get(str(p?.callId));
  const me = socket.data.email;
  if (!call || !me || (call.from !== me && call.to !== me)) return null;
  const other = call.from === me ? call.to : call.from;
  if (p.toEmail && lower(p.toEmail) !== other) return null;
  return { call, me, other };
}

io.on('connection', (socket) => {
  socket.on('register', (p) => {
    const email = lower(p?.email);
    if (!users.has(email)) return;
    if (socket.data.email !== email) bind(socket, email);
    socket.emit('chat:sync', { chats: chatList(email) });
  });

  socket.on('chat:typing', (p) => {
    const from = socket.data.email;
    const to = lower(p?.toEmail);
    const chat = from && chatBetween(from, to);
    if (!chat || chat.side[to].blocked) return;
    emitTo(to, 'chat:typing', { fromEmail: from, isTyping: p.isTyping === true, chatId: chat.id });
  });

  socket.on('call:start', (p) => {
    const from = socket.data.email;
    const to = lower(p?.toEmail);
    const callId = str(p?.callId).trim();
    if (!from || !callId || !users.has(to) || to === from || calls.has(callId)) return;
    const chat = chatBetween(from, to);
    if (chat && chat.side[to].blocked) {
      socket.emit('call:rejected', { callId, fromEmail: to, reason: 'blocked' });
      return;
    }
    const caller = users.get(from);
    const call = {
      callId, chatId: str(p.chatId) || chat?.id || '', from, to, media: p.media === 'video' ? 'video' : 'audio',
      state: 'ringing', expiresAt: Date.now() + CALL_TIMEOUT_MS,
    };
    call.timer = setTimeout(() => {
      if (calls.get(callId) !== call || call.state !== 'ringing') return;
      calls.delete(callId);
      for (const email of [from, to]) emitTo(email, 'call:timeout', { callId, chatId: call.chatId });
    }, CALL_TIMEOUT_MS);
    calls.set(callId, call);
    emitTo(to, 'call:incoming', {
      callId, chatId: call.chatId, fromEmail: from, fromName: str(p.fromName) || caller.name || caller.nickname,
      media: call.media, expiresAt: call.expiresAt,
    });
    socket.emit('call:waiting', { callId, toEmail: to, chatId: call.chatId, expiresAt: call.expiresAt });
  });

  socket.on('call:accept', (p) => {
    const c = callOf(socket, p);
    if (!c || c.call.state !== 'ringing' || c.me !== c.call.to) return;
    clearTimeout(c.call.timer);
    c.call.state = 'active';
    emitTo(c.other, 'call:accepted', { callId: c.call.callId, fromEmail: c.me });
  });

  socket.on('call:reject', (p) => {
    const c = callOf(socket, p);
    if (c) endCall(c.call, 'call:rejected', { callId: c.call.callId, fromEmail: c.me, reason: str(p.reason) || 'rejected' });
  });

  socket.on('call:end', (p) => {
    const c = callOf(socket, p);
    if (c) endCall(c.call, 'call:ended', { callId: c.call.callId, fromEmail: c.me });
  });

  socket.on('call:signal', (p) => {
    const c = callOf(socket, p);
    if (c) emitTo(c.other, 'call:signal', { callId: c.call.callId, fromEmail: c.me, signal: p.signal ?? null });
  });

  socket.on('call:record:request', (p) => {
    const c = callOf(socket, p);
    if (!c || c.call.state !== 'active') return;
    c.call.recordRequestedBy = c.me;
    emitTo(c.other, 'call:record:request', { callId: c.call.callId, fromEmail: c.me });
  });

  socket.on('call:record:approve', (p) => {
    const c = callOf(socket, p);
    if (!c || c.call.recordRequestedBy !== c.other) return;
    const { callId } = c.call;
    c.call.recordRequestedBy = '';
    emitTo(c.other, 'call:record:approved', { callId, fromEmail: c.me });
    const startedAt = tick();
    for (const email of [c.me, c.other]) {
      emitTo(email, 'call:record:all-approved', { callId, fromEmail: c.me });
      emitTo(email, 'call:record:started', { callId, fromEmail: c.me, startedAt });
    }
  });

  socket.on('disconnect', () => {
    const email = socket.data.email;
    unbind(socket);
    if (!email || isOnline(email)) return;
    // A caller who went away ends the call; a callee who is offline may still answer until timeout.
    for (const call of [...calls.values()]) {
      if (call.from === email || (call.to === email && call.state === 'active')) {
        endCall(call, 'call:ended', { callId: call.callId, fromEmail: email, reason: 'disconnected' });
      }
    }
  });
});

setInterval(sweepExpired, 250).unref();

if (APK_FILE && !fs.existsSync(APK_FILE)) console.error(`warning: APK_FILE ${APK_FILE} does not exist`);
httpServer.listen(PORT, HOST, () => {
  const addr = httpServer.address();
  const host = addr.family === 'IPv6' ? `[${addr.address}]` : addr.address;
  console.log(`listening on http://${host}:${addr.port}`);
});
