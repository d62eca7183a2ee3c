// STUB — a small working replacement of the Privitec messenger backend, written from the app's own callers.
// It stands in for every host the app names (chat-api.example, api.chat-service.example, chat-server.example,
// chatapp.example, chat-backend.example, api.example, api.messenger.example, chat-service.example,
// media-host.example, app.example, media-server.example, and the archive "server 2" at the fixed IP): one process,
// REST on the paths the client code uses, socket.io 4 at /socket.io/. All state is in memory and is lost on exit.
//   Start: node stubs/server.js [port]   (127.0.0.1 only, default 4010, 0 = a free port; prints its URL first)
// Plain stand-ins, not rebuilt: the payment provider (a payment stays "pending"), OAuth providers (oauth/start
// returns a URL to a page on this server that completes nothing), e-mail (codes go to an in-memory outbox), push
// (FCM tokens are stored, never pushed).
// TEST-ONLY routes (the app never calls them):
//   POST /__test/payments/:id/paid    marks a payment succeeded and grants its plan (the provider's callback)
//   GET  /__test/email-codes/:key     last e-mail code sent to an address, a user id or a flowId
//   POST /__test/payments/confirmation-url {url}   the provider address the next created payment returns
//   GET  /__test/fcm-tokens/:uid      the FCM tokens stored for a user
// Own choices where the client leaves it open: a direct chat's id is the other user's id (each side sees its
// own); the saved chat is saved_<uid>; canViewDeleted (deletedContent) is true for Premium viewers.
'use strict'
const http = require('http'), crypto = require('crypto'), { Server } = require('socket.io')

const DAY = 864e5, now = () => Date.now(), iso = t => new Date(t).toISOString()
const rid = (n = 8) => crypto.randomBytes(n).toString('hex')
class E extends Error { constructor(c, m) { super(m); this.c = c } }
const fail = (c, m) => { throw new E(c, m) }
const str = v => (v == null ? '' : String(v)).trim()

// ---- state ----
const users = new Map(), sessions = new Map(), chats = new Map(), messages = [], archive = [], files = new Map()
const stories = new Map(), folders = new Map(), payments = new Map(), flows = new Map(), outbox = [], inbox = new Map()
const webReqs = new Map(), online = new Map(), calls = new Map()
let seq = 0
const PRIV = ['whoCanSeePhoneNumber', 'whoCanSeeLastSeen', 'whoCanSeeBirthday', 'whoCanCall', 'whoCanInviteToGroups']
const PLANS = [{ id: 'test2', title: 'Тестовый тариф (2 минуты)', amount: 1, days: 0, ms: 120e3 },
  { id: 'month', title: 'Premium на месяц', amount: 199, days: 30 }, { id: 'year', title: 'Premium на год', amount: 1490, days: 365 }]
const PROVIDERS = ['google', 'yandex', 'vk']

// ---- users and sessions ----
const hash = (pw, salt = rid()) => salt + ':' + crypto.scryptSync(String(pw), salt, 32).toString('hex')
const checkPw = (pw, h) => !!h && hash(pw, h.split(':')[0]) === h
const user = id => users.get(str(id)) || fail(404, 'Пользователь не найден')
const taken = (name, except) => [...users.values()].some(u => u.id !== except && u.username.toLowerCase() === name.toLowerCase())
function newUser({ username, name, phone = '', email = '', password }) {
  const u = { id: crypto.randomUUID(), username, name: name || username, phone, email, bio: '', avatarUrl: null, pass: password ? hash(password) : null,
    frame: 'none', appearance: {}, premiumUntil: 0, privacy: Object.fromEntries(PRIV.map(k => [k, 'EVERYONE'])), fcm: new Set(), lastSeen: 0 }
  users.set(u.id, u); return u
}
const contacts = uid => { const s = new Set(); for (const c of chats.values()) if (c.type !== 'SAVED' && c.members.has(uid)) for (const m of c.members.keys()) if (m !== uid) s.add(m); return s }
const allowed = (u, key, viewer) => viewer === u.id || ({ EVERYONE: true, NOBODY: false }[u.privacy[key]] ?? contacts(u.id).has(viewer))
const premium = u => u.premiumUntil > now()
const two = n => String(n).padStart(2, '0')
const seenText = t => { const d = new Date(t); return `был(а) ${now() - t < DAY ? '' : two(d.getDate()) + '.' + two(d.getMonth() + 1) + ' '}в ${two(d.getHours())}:${two(d.getMinutes())}` }
function pub(u, viewer) {
  const seen = allowed(u, 'whoCanSeeLastSeen', viewer), on = seen && online.get(u.id) > 0
  return { id: u.id, _id: u.id, userId: u.id, username: u.username, name: u.name, bio: u.bio, avatarUrl: u.avatarUrl,
    phone: allowed(u, 'whoCanSeePhoneNumber', viewer) ? u.phone : '', equippedFrame: premium(u) ? u.frame : 'none',
    status: on ? 'online' : 'offline', isOnline: on, lastSeen: on ? 'в сети' : seen && u.lastSeen ? seenText(u.lastSeen) : 'был(а) недавно' }
}
const me = u => ({ ...pub(u, u.id), email: u.email, ...u.privacy, isPremium: premium(u) })
const note = (uid, text) => { const l = inbox.get(uid) || []; l.push({ id: rid(), text, createdAt: iso(now()) }); inbox.set(uid, l) }
function issue(u, q, device) {
  const ua = str(q.req.headers['user-agent']), token = rid(32)
  const s = { id: rid(), token, userId: u.id, ua, device: str(device) || ua || 'Android', ip: q.req.socket.remoteAddress, createdAt: now(), lastSeen: now(),
    os: (/Windows|Android|iPhone|Mac OS X|Linux/.exec(ua) || ['Android'])[0], browser: (/(Firefox|Chrome|Safari|PrivitecAndroid|okhttp)\/[\d.]+/.exec(ua) || [ua])[0] }
  sessions.set(token, s); note(u.id, `Новый вход в аккаунт: ${s.device}, ${iso(s.createdAt).slice(0, 16).replace('T', ' ')} UTC`)
  return { accessToken: token, user: me(u) }
}
const bearer = q => sessions.get((/^Bearer (.+)$/.exec(q.req.headers.authorization || '') || [])[1])
function session(q, uid) { // 401 for no, unknown or foreign token
  const s = bearer(q); if (!s || (uid && s.userId !== uid)) fail(401, 'Сессия недействительна. Войдите в аккаунт заново.')
  s.lastSeen = now(); return s
}
const optAuth = (q, uid) => q.req.headers.authorization && session(q, uid)

// ---- chats and messages ----
function mkChat(id, type, uids, extra) {
  const c = { id, type, name: '', description: '', privacy: 'OPEN', avatarUrl: null, members: new Map(), updatedAt: now(), ...extra }
  uids.forEach((u, i) => c.members.set(u, { role: type === 'GROUP' && i === 0 ? 'ADMIN' : 'MEMBER', customTitle: '', read: 0 }))
  chats.set(id, c); return c
}
// The client names a chat by its own view: saved_<uid> (or its uid), a group id, or the other user's id.
function chatFor(cid, uid, create) {
  cid = str(cid)
  if (users.has(uid) && (cid === uid || cid === 'saved' || cid === 'saved_' + uid)) return chats.get('saved_' + uid) || mkChat('saved_' + uid, 'SAVED', [uid])
  const c = chats.get(cid); if (c) return c.members.has(uid) ? c : null
  if (!users.has(cid) || !users.has(uid)) return null
  const k = 'd:' + [cid, uid].sort().join(':')
  return chats.get(k) || (create ? mkChat(k, 'PRIVATE', [uid, cid]) : null)
}
const other = (c, uid) => [...c.members.keys()].find(m => m !== uid) || uid
const viewId = (c, uid) => (c.type === 'PRIVATE' ? other(c, uid) : c.id)
const visible = (c, uid) => messages.filter(m => m.chat === c.id && !m.hidden.has(uid))
const unread = (c, uid) => visible(c, uid).filter(m => m.n > (c.members.get(uid)?.read ?? Infinity) && m.senderId !== uid && !m.deleted).length
const AD = ['AD', 'ADVERTISEMENT', 'SPONSORED']
function msgJson(m, uid) {
  const c = chats.get(m.chat), s = users.get(m.senderId), see = m.deleted && premium(users.get(uid) || {})
  const readBy = [...c.members].some(([id, x]) => id !== m.senderId && x.read >= m.n)
  return { id: m.id, chatId: viewId(c, uid), senderId: m.senderId, receiverId: c.type === 'PRIVATE' ? other(c, m.senderId) : c.type === 'SAVED' ? m.senderId : c.id,
    senderName: s?.name, sender: s && { id: s.id, name: s.name, username: s.username, avatarUrl: s.avatarUrl },
    content: m.deleted ? null : m.content, text: m.deleted ? '' : m.content, type: m.type, caption: m.deleted ? null : m.caption || (AD.includes(m.type) ? m.content : ''),
    mediaUrl: m.deleted ? null : m.mediaUrl, url: m.deleted ? null : m.mediaUrl, fileName: m.fileName, replyToId: m.replyToId,
    createdAt: iso(m.at), timestamp: m.at, isAd: AD.includes(m.type), isDeleted: m.deleted, canViewDeleted: see ? 'true' : 'false',
    deletedContent: see ? m.content : undefined, isEdited: !!m.editedAt, editedAt: m.editedAt ? iso(m.editedAt) : null, isPinned: m.pinned,
    status: readBy ? 'READ' : 'SENT', directUserIds: c.type === 'PRIVATE' ? [...c.members.keys()] : undefined }
}
const emitTo = (uid, ev, data) => io.to('u:' + uid).emit(ev, data)
function postMessage(uid, b) {
  user(uid)
  const c = chatFor(b.chatId, uid, true) || fail(404, 'Чат не найден')
  const cm = str(b.clientMessageId), old = cm && messages.find(m => m.senderId === uid && m.cmid === cm)
  if (old) return old
  const m = { id: String(++seq), n: seq, chat: c.id, senderId: uid, content: String(b.content ?? ''), type: str(b.type).toUpperCase() || 'TEXT',
    caption: str(b.caption) || null, mediaUrl: str(b.mediaUrl || b.url) || null, fileName: str(b.fileName) || null,
    replyToId: b.replyToId ?? null, cmid: cm, at: now(), hidden: new Set(), deleted: false, pinned: false, editedAt: 0 }
  messages.push(m); c.updatedAt = m.at; c.members.get(uid).read = m.n
  for (const id of c.members.keys()) if (id !== uid) emitTo(id, 'newMessage', msgJson(m, id))
  return m
}
const findMsg = id => messages.find(m => m.id === str(id)) || fail(404, 'Сообщение не найдено')
function deleteMessage(uid, id, type) {
  const m = findMsg(id), c = chats.get(m.chat), mem = c.members.get(str(uid)) || fail(403, 'Нет доступа к чату')
  if (type === 'FOR_ME') return m.hidden.add(uid)
  if (m.senderId !== uid && mem.role !== 'ADMIN') fail(403, 'Удалить у всех может только автор')
  m.deleted = true
  for (const to of c.members.keys()) emitTo(to, 'deleteMessage', { messageId: m.id, id: m.id, chatId: viewId(c, to), type: 'FOR_EVERYONE' })
}
function markRead(uid, cid) {
  const c = chatFor(cid, uid) || fail(404, 'Чат не найден')
  c.members.get(uid).read = seq
  for (const to of c.members.keys()) if (to !== uid) emitTo(to, 'messagesRead', { chatId: viewId(c, to), userId: uid })
}
const memberJson = (c, viewer) => ([id, x]) => ({ ...pub(users.get(id), viewer), role: x.role, customTitle: x.customTitle })
function chatJson(c, uid) {
  const last = visible(c, uid).at(-1), p = c.type === 'PRIVATE' ? pub(users.get(other(c, uid)), uid) : null
  return { id: viewId(c, uid), _id: viewId(c, uid), type: c.type, name: p ? p.name : c.type === 'SAVED' ? 'Избранное' : c.name,
    avatarUrl: p ? p.avatarUrl : c.avatarUrl, description: c.description, privacy: c.privacy, isOnline: p ? p.isOnline : false,
    lastSeen: p ? p.lastSeen : null, lastMessage: last && !last.deleted ? last.caption || last.content : '', messages: last ? [msgJson(last, uid)] : [],
    members: [...c.members].map(memberJson(c, uid)), unreadCount: unread(c, uid), updatedAt: iso(c.updatedAt) }
}
const detailJson = (c, uid) => ({ ...chatJson(c, uid), isGroup: c.type === 'GROUP', participantIds: [...c.members.keys()],
  participants: [...c.members.keys()].map(id => pub(users.get(id), uid)) })

// ---- stories ----
const canSee = (s, uid) => now() - s.at < DAY && (s.userId === uid ||
  (s.audience === 'SELECTED' ? s.audienceIds.includes(uid) : s.audience !== 'ONLY_ME' && contacts(s.userId).has(uid)))
const story = (id, uid) => { const s = stories.get(str(id)); return s && canSee(s, uid) ? s : fail(404, 'История не найдена') }
const own = (s, uid) => s.userId === uid || fail(403, 'Это не ваша история')
const person = (id, extra) => { const u = users.get(id); return { id, name: u?.name, avatarUrl: u?.avatarUrl, ...extra } }
function storyJson(s, uid) {
  const u = users.get(s.userId), v = s.views.get(uid)
  return { id: s.id, userId: s.userId, name: u.name, username: u.username, avatarUrl: u.avatarUrl, mediaUrl: s.mediaUrl, mediaType: s.mediaType,
    caption: s.caption, createdAt: iso(s.at), viewed: s.userId === uid || v ? 1 : 0, musicUrl: s.musicUrl, musicStartMs: s.musicStartMs,
    musicDurationMs: s.musicDurationMs, posterUrl: s.posterUrl, audience: s.audience, audienceIds: s.userId === uid ? s.audienceIds : [],
    myReaction: v?.reaction || '', viewCount: s.userId === uid ? s.views.size : undefined }
}
const engagement = (s, uid) => ({ likeCount: s.likes.size, commentCount: s.comments.length, liked: s.likes.has(uid) })
const ids = a => (Array.isArray(a) ? a.map(str).filter(Boolean) : [])

// ---- payments (STAND-IN for the payment provider: a payment stays "pending" until the test-only route) ----
function premiumJson(u) {
  const left = u.premiumUntil - now()
  return { isPremium: left > 0, premiumUntil: left > 0 ? iso(u.premiumUntil) : null, daysLeft: left > 0 ? Math.ceil(left / DAY) : 0,
    equippedFrame: left > 0 ? u.frame : 'none', appearance: u.appearance }
}

// ---- e-mail codes (STAND-IN for mail: kept in the outbox, read only through the test-only route) ----
function sendCode(to, flow) { flow.code = String(crypto.randomInt(1e6)).padStart(6, '0'); flow.tries = 0; flow.exp = now() + 6e5; outbox.push({ to, flowId: flow.id, code: flow.code }) }
function checkCode(flowId, code, kind) {
  const f = flows.get(str(flowId)); if (!f || f.kind !== kind || f.done) fail(400, 'Запрос входа не найден или уже завершён')
  if (now() > f.exp || f.tries >= 5) fail(400, 'Код истёк. Запросите новый.')
  if (str(code) !== f.code) { f.tries++; fail(400, 'Неверный код') }
  f.done = true; return f
}
function finishEmail(q, f) {
  const u = [...users.values()].find(x => x.email.toLowerCase() === f.email.toLowerCase()) || (() => {
    let name = f.email.split('@')[0].replace(/[^\w.]/g, '') || 'user'; while (taken(name)) name += crypto.randomInt(10)
    return newUser({ username: name, name: f.name || name, email: f.email })
  })()
  return { status: 'done', flowId: f.id, ...issue(u, q, f.device), message: 'Вход выполнен' }
}

// ---- secure-auth flow: https://chat-backend.example/auth/flow/{path} (SecureAuthClient.call / inbox) ----
const userSessions = uid => [...sessions.values()].filter(s => s.userId === uid)
const endSession = (uid, id) => { const s = userSessions(uid).find(x => x.id === str(id)) || fail(404, 'Сеанс не найден'); sessions.delete(s.token); note(uid, `Предупреждение: сеанс «${s.device}» завершён`) }
const webReq = b => { const w = webReqs.get(str(b.requestId)) || fail(404, 'Запрос входа не найден'); if (w.challenge !== str(b.challenge)) fail(400, 'Неверный запрос входа'); return w }
const FLOW = {
  config: () => ({ providers: PROVIDERS, emailLogin: true, passwordLogin: true, webLogin: true, codeLength: 6, codeTtlSeconds: 600 }),
  'oauth/start': q => { // STAND-IN for OAuth providers: the URL opens a page of this server that completes nothing
    const p = str(q.body.provider).toLowerCase(); if (!PROVIDERS.includes(p)) fail(400, 'Неизвестный способ входа')
    const f = { id: rid(), kind: 'oauth', provider: p, device: str(q.body.device), status: 'pending' }; flows.set(f.id, f)
    return { flowId: f.id, status: f.status, provider: p, url: `${base(q)}/oauth/${p}?flowId=${f.id}` }
  },
  status: q => {
    const s = bearer(q); if (s) return { status: 'active', user: me(users.get(s.userId)) }
    const f = flows.get(str(q.query.flowId)); if (!f) fail(401, 'Требуется вход'); return { flowId: f.id, status: f.done ? 'done' : 'pending' }
  },
  'device/request-email': q => {
    const b = q.body; if (b.flowId && b.code) return finishEmail(q, checkCode(b.flowId, b.code, 'email'))
    const email = str(b.email).toLowerCase(); if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) fail(400, 'Введите корректный e-mail')
    const f = { id: rid(), kind: 'email', email, name: str(b.name), device: str(b.device) }; flows.set(f.id, f); sendCode(email, f)
    return { flowId: f.id, status: 'code_sent', email, message: `Код отправлен на ${email}` }
  },
  logout: q => { sessions.delete(session(q, q.uid).token); return { success: true } },
  sessions: q => { const cur = session(q, q.uid); return { items: userSessions(cur.userId).map(s => ({ id: s.id, device: s.device, os: s.os, platform: s.os,
    browser: s.browser, ua: s.ua, ip: s.ip, time_iso: iso(s.lastSeen), createdAt: iso(s.createdAt), current: s === cur })) } },
  'session.terminate': q => { endSession(session(q, q.uid).userId, q.body.session_id); return { success: true } },
  'sessions/revoke': q => { endSession(session(q, q.uid).userId, q.body.id); return { success: true } },
  'sessions/revoke-email/request': q => {
    const u = users.get(session(q, q.uid).userId), target = userSessions(u.id).find(x => x.id === str(q.body.id)) || fail(404, 'Сеанс не найден')
    const f = { id: rid(), kind: 'revoke', userId: u.id, sessionId: target.id }; flows.set(f.id, f); sendCode(u.email || u.id, f)
    return { flowId: f.id, message: `Код подтверждения отправлен${u.email ? ' на ' + u.email : ''}` }
  },
  'sessions/revoke-email/verify': q => { const uid = session(q, q.uid).userId, f = checkCode(q.body.flowId, q.body.code, 'revoke'); if (f.userId !== uid) fail(403, 'Нет доступа'); endSession(uid, f.sessionId); return { success: true } },
  inbox: q => (inbox.get(session(q).userId) || []).slice().reverse(),
  'web/me': q => ({ user: me(users.get(session(q, q.uid).userId)) }),
  'web/me/settings/privacy': q => {
    const u = users.get(session(q, q.uid).userId)
    for (const k of PRIV) if (k in q.body) { const v = str(q.body[k]); if (!['EVERYONE', 'ALLOWED_USERS', 'NOBODY'].includes(v)) fail(400, 'Неверное значение'); u.privacy[k] = v }
    return { user: me(u) }
  },
  // the web site's half of "log in on the site with the app": it starts a request, the app previews and approves it
  'web/start': q => { const w = { requestId: rid(), challenge: rid(16), code: String(crypto.randomInt(100, 1000)), status: 'pending',
    domain: str(q.body.domain) || 'privitec web', browser: str(q.body.browser) || str(q.req.headers['user-agent']) }; webReqs.set(w.requestId, w); return w },
  'web/preview': q => { session(q, q.uid); const w = webReq(q.body); return { requestId: w.requestId, status: w.status, domain: w.domain, browser: w.browser, code: w.code } },
  'web/approve': q => {
    const s = session(q, q.uid), w = webReq(q.body); if (w.status !== 'pending') fail(409, 'Запрос уже обработан')
    w.status = q.body.approve === true ? 'approved' : 'rejected'; if (w.status === 'approved') w.grant = issue(users.get(s.userId), q, w.browser)
    return { success: true, status: w.status }
  },
  'web/poll': q => { const w = webReq(q.query); const r = { status: w.status, ...w.grant }; delete w.grant; return r },
}

// ---- REST routes ----
const R = [], on = (m, p, f) => R.push([m, new RegExp('^' + p.replace(/:(\w+)/g, '(?<$1>[^/]+)') + '$'), f])
const RAW = Symbol('raw'), raw = (type, data) => ({ [RAW]: [type, data] })
const base = q => 'http://' + (q.req.headers.host || '127.0.0.1')
const uidOf = q => str(q.query.userId || q.body.userId)

on('POST', '/auth/register', q => {
  const b = q.body, username = str(b.username).replace(/^@/, ''), phone = str(b.phone)
  if (!/^[\p{L}\d_.]{3,32}$/u.test(username)) fail(400, 'Имя пользователя: 3–32 буквы, цифры, _ или .')
  if (!str(b.password)) fail(400, 'Введите пароль')
  if (taken(username)) fail(409, 'Это имя пользователя уже занято')
  if (phone && [...users.values()].some(u => u.phone === phone)) fail(409, 'Этот номер уже зарегистрирован')
  return issue(newUser({ username, name: str(b.name) || username, phone, password: b.password }), q)
})
on('POST', '/auth/login', q => {
  const l = str(q.body.login).replace(/^@/, '').toLowerCase(), digits = /^\+?[\d\s()-]{5,}$/.test(l) && l.replace(/\D/g, '')
  const u = [...users.values()].find(x => x.username.toLowerCase() === l || (x.email && x.email === l) || (digits && x.phone.replace(/\D/g, '') === digits))
  if (!u || !checkPw(q.body.password, u.pass)) fail(401, 'Неверный логин или пароль')
  return issue(u, q)
})
on('GET', '/auth/profile', q => pub(user(q.query.userId), bearer(q)?.userId))
on('PUT', '/auth/profile', q => {
  const uid = uidOf(q), u = user(uid), b = q.body; optAuth(q, uid)
  if ('username' in b) { const n = str(b.username).replace(/^@/, ''); if (!/^[\p{L}\d_.]{3,32}$/u.test(n)) fail(400, 'Неверное имя пользователя'); if (taken(n, uid)) fail(409, 'Это имя пользователя уже занято'); u.username = n }
  if ('name' in b && str(b.name)) u.name = str(b.name)
  if ('bio' in b) u.bio = str(b.bio)
  if ('avatarUrl' in b) u.avatarUrl = str(b.avatarUrl) || null
  return { success: true, user: me(u) }
})
on('POST', '/auth/fcm-token', q => { const t = str(q.body.fcmToken); if (!t) fail(400, 'fcmToken пуст'); user(q.body.userId).fcm.add(t); return { success: true } }) // stored, never pushed
on('GET', '/auth/users/all', q => {
  const s = str(q.query.search).replace(/^@/, '').toLowerCase(), v = bearer(q)?.userId
  return [...users.values()].filter(u => !s || [u.username, u.name, allowed(u, 'whoCanSeePhoneNumber', v) && u.phone].some(x => x && x.toLowerCase().includes(s))).slice(0, 50).map(u => pub(u, v))
})
on('*', '/auth/flow/(?<path>.+)', q => (FLOW[q.p.path] || fail(404, 'Неизвестный запрос'))({ ...q, uid: str(q.query.userId) || undefined }))
// app update check (UpdateManager): the version this server offers and its APK (filler bytes, not an installable package)
on('GET', '/app/update', q => ({ versionCode: 2, versionName: '1.1.0', changelog: 'Исправления и улучшения', forceUpdate: false, apkUrl: `${base(q)}/app/privitec.apk` }))
on('GET', '/app/privitec.apk', () => raw('application/vnd.android.package-archive', Buffer.alloc(300 * 1024)))
on('GET', '/oauth/:provider', q => raw('text/plain; charset=utf-8', `Stand-in OAuth page (${q.p.provider}): nothing completes the sign-in here.`))

on('GET', '/chats/detail/:id', q => {
  const uid = uidOf(q) || bearer(q)?.userId, c = chatFor(q.p.id, uid) || chats.get(q.p.id)
  // the app asks without its user id (getChatDetails(chatId)): a direct chat's id is the peer, so the peer is its participant
  if (!c && users.has(q.p.id)) { const p = pub(users.get(q.p.id)); return { ...p, type: 'PRIVATE', isGroup: false, participantIds: [p.id], participants: [p] } }
  return detailJson(c || fail(404, 'Чат не найден'), uid)
})
on('PUT', '/chats/detail/:id', q => {
  const c = chats.get(q.p.id); if (!c || c.type !== 'GROUP') fail(404, 'Группа не найдена')
  for (const k of ['name', 'description', 'avatarUrl']) if (k in q.body) c[k] = str(q.body[k]) || (k === 'name' ? c.name : null)
  if ('privacy' in q.body) c.privacy = q.body.privacy === 'CLOSED' ? 'CLOSED' : 'OPEN'
  return { success: true, id: c.id, name: c.name, description: c.description, privacy: c.privacy, avatarUrl: c.avatarUrl }
})
on('GET', '/chats/:id/members', q => { const c = chats.get(q.p.id) || fail(404, 'Чат не найден'); return [...c.members].map(memberJson(c)) })
on('PUT', '/chats/:id/members/:target/title', q => {
  const c = chats.get(q.p.id) || fail(404, 'Чат не найден'), m = c.members.get(q.p.target) || fail(404, 'Участник не найден')
  if (c.members.get(str(q.body.requesterId))?.role !== 'ADMIN') fail(403, 'Титулы меняет только администратор')
  m.customTitle = str(q.body.customTitle).slice(0, 32); return { success: true, customTitle: m.customTitle }
})
on('GET', '/chats/:userId', q => { const uid = user(q.p.userId).id; return [...chats.values()].filter(c => c.members.has(uid)).sort((a, b) => b.updatedAt - a.updatedAt).map(c => chatJson(c, uid)) })
on('POST', '/chats', q => {
  const b = q.body, list = [...new Set(ids(b.memberIds))], creator = optAuth(q)?.userId || list[0]
  if (b.type === 'SAVED') return chatJson(chatFor(user(creator).id, creator), creator)
  if (b.type !== 'GROUP') fail(400, 'Неизвестный тип чата')
  user(creator); if (!str(b.name)) fail(400, 'Введите название группы')
  const rest = list.filter(id => id !== creator && users.has(id) && allowed(users.get(id), 'whoCanInviteToGroups', creator))
  return chatJson(mkChat('g_' + rid(), 'GROUP', [creator, ...rest], { name: str(b.name) }), creator)
})
on('POST', '/chats/direct', q => { const uid = uidOf(q), peer = str(q.body.peerId || q.body.targetId); user(uid); user(peer); chatFor(peer, uid, true); return { success: true, id: peer, chatId: peer } })

on('GET', '/messages/:chatId', q => {
  const uid = uidOf(q); user(uid); optAuth(q, uid)
  const c = chatFor(q.p.chatId, uid); if (!c) return users.has(q.p.chatId) ? [] : fail(404, 'Чат не найден')
  return visible(c, uid).map(m => msgJson(m, uid))
})
on('POST', '/messages', q => { const m = postMessage(str(q.body.senderId), q.body); return msgJson(m, m.senderId) })
on('POST', '/messages/action/delete', q => { deleteMessage(str(q.body.userId), q.body.id, str(q.body.type) || 'FOR_EVERYONE'); return { success: true } })
on('POST', '/messages/read', q => { markRead(uidOf(q), q.body.chatId); return { success: true } })
on('PUT', '/messages/pin', q => { const m = findMsg(q.body.messageId); m.pinned = q.body.pin === true; return { success: true, isPinned: m.pinned } })
on('PUT', '/messages/:id', q => {
  const m = findMsg(q.p.id); if (m.senderId !== uidOf(q)) fail(403, 'Изменить можно только своё сообщение'); if (m.deleted) fail(409, 'Сообщение удалено')
  m.content = String(q.body.content ?? ''); m.editedAt = now(); return msgJson(m, m.senderId)
})
// archive ("server 2", https://203.0.113.10:4000 in the code): a separate store of copies the app posts
on('POST', '/api/archive/message', q => {
  const b = q.body, live = messages.find(m => m.id === str(b.id)), c = live ? chats.get(live.chat) : str(b.chatId) !== str(b.senderId) && chatFor(b.chatId, str(b.senderId), true)
  if (!archive.some(a => a.id === str(b.id))) archive.push({ key: c ? c.id : 'raw:' + str(b.chatId), id: str(b.id) || rid(), senderId: str(b.senderId),
    content: String(b.content ?? ''), type: str(b.type) || 'TEXT', caption: b.caption ?? null, replyToId: b.replyToId ?? null, createdAt: str(b.createdAt) || iso(now()) })
  return { success: true }
})
on('GET', '/api/archive/messages/:chatId', q => {
  const keys = [chatFor(q.p.chatId, str(q.query.userId))?.id, 'raw:' + q.p.chatId]
  return archive.filter(a => keys.includes(a.key)).map(({ id, senderId, content, createdAt, type, caption }) => ({ id, senderId, content, createdAt, type, caption }))
})

on('POST', '/files/upload', q => {
  const f = q.body.file; if (!f || !f.filename) fail(400, 'Нет файла')
  const name = rid() + (/\.[\w]{1,8}$/.exec(f.filename) || [''])[0].toLowerCase()
  files.set(name, { type: f.type || 'application/octet-stream', data: f.data, userId: str(q.body.userId), original: f.filename })
  return { url: `${base(q)}/files/${name}`, key: `files/${name}`, name: f.filename, size: f.data.length }
})
for (const dir of ['files', 'uploads']) on('GET', `/${dir}/:name`, q => { const f = files.get(q.p.name) || fail(404, 'Файл не найден'); return raw(f.type, f.data) })

on('GET', '/social/stories', q => { const uid = user(q.query.userId).id; return [...stories.values()].filter(s => canSee(s, uid)).map(s => storyJson(s, uid)) })
on('POST', '/social/stories', q => {
  const b = q.body, u = user(b.userId), url = str(b.mediaUrl); if (!/^https?:\/\//.test(url)) fail(400, 'Нет медиа')
  const s = { id: rid(), userId: u.id, mediaUrl: url, mediaType: str(b.mediaType) || 'IMAGE', caption: str(b.caption), musicUrl: str(b.musicUrl) || null,
    musicStartMs: Math.max(0, +b.musicStartMs || 0), musicDurationMs: Math.min(1e4, Math.max(200, +b.musicDurationMs || 1e4)), posterUrl: str(b.posterUrl) || null,
    audience: str(b.audience) || 'CONTACTS', audienceIds: ids(b.audienceIds), at: now(), views: new Map(), likes: new Set(), comments: [] }
  stories.set(s.id, s); return storyJson(s, u.id)
})
on('GET', '/social/stories/audience-options', q => [...contacts(user(q.query.userId).id)].map(id => person(id)))
on('DELETE', '/social/stories/:id', q => { const uid = uidOf(q); own(story(q.p.id, uid), uid); stories.delete(q.p.id); return { deleted: 1 } })
on('POST', '/social/stories/:id/view', q => { const uid = user(uidOf(q)).id, s = story(q.p.id, uid); if (s.userId !== uid && !s.views.has(uid)) s.views.set(uid, { at: now(), reaction: '' }); return { success: true } })
on('POST', '/social/stories/:id/reaction', q => {
  const uid = user(uidOf(q)).id, s = story(q.p.id, uid); if (s.userId === uid) fail(400, 'Нельзя реагировать на свою историю')
  s.views.set(uid, { at: s.views.get(uid)?.at || now(), reaction: str(q.body.emoji) }); return { success: true }
})
on('PUT', '/social/stories/:id/audience', q => { const uid = uidOf(q), s = story(q.p.id, uid); own(s, uid); s.audience = str(q.body.audience) || 'CONTACTS'; s.audienceIds = ids(q.body.audienceIds); return storyJson(s, uid) })
on('GET', '/social/stories/:id/viewers', q => { const uid = uidOf(q), s = story(q.p.id, uid); own(s, uid)
  return [...s.views].sort((a, b) => b[1].at - a[1].at).map(([id, v]) => person(id, { reaction: v.reaction, createdAt: iso(v.at) })) })
on('GET', '/social/stories/:id/engagement', q => engagement(story(q.p.id, uidOf(q)), uidOf(q)))
on('PUT', '/social/stories/:id/like', q => { const uid = user(uidOf(q)).id, s = story(q.p.id, uid); s.likes[q.body.liked === true ? 'add' : 'delete'](uid); return engagement(s, uid) })
on('GET', '/social/stories/:id/comments', q => {
  const uid = uidOf(q), s = story(q.p.id, uid), before = +q.query.before || Infinity
  const all = s.comments.filter(c => c.n < before).reverse(), page = all.slice(0, 20)
  return { items: page.map(c => ({ ...person(c.userId), id: c.id, userId: c.userId, text: c.text, createdAt: iso(c.at), canDelete: c.userId === uid || s.userId === uid })),
    nextCursor: all.length > 20 ? String(page.at(-1).n) : null }
})
on('POST', '/social/stories/:id/comments', q => {
  const uid = user(uidOf(q)).id, s = story(q.p.id, uid), text = str(q.body.text).slice(0, 1000), cid = str(q.body.clientId); if (!text) fail(400, 'Пустой комментарий')
  if (!(cid && s.comments.some(c => c.userId === uid && c.clientId === cid))) s.comments.push({ id: rid(), n: ++seq, userId: uid, text, clientId: cid, at: now() })
  return { success: true }
})
on('DELETE', '/social/stories/:id/comments/:cid', q => {
  const uid = uidOf(q), s = story(q.p.id, uid), n = s.comments.length
  s.comments = s.comments.filter(c => !(c.id === q.p.cid && (c.userId === uid || s.userId === uid))); return { deleted: n - s.comments.length }
})

const folderMap = uid => { user(uid); if (!folders.has(uid)) folders.set(uid, new Map()); return folders.get(uid) }
on('GET', '/social/chat-folders', q => [...folderMap(uidOf(q)).values()].sort((a, b) => a.position - b.position))
on('PUT', '/social/chat-folders/:id', q => {
  const m = folderMap(uidOf(q)), b = q.body, old = m.get(q.p.id), at = +b.updatedAt || now()
  if (old && old.updatedAt > at) return old // a newer edit is already stored
  if (b.deleted === true) { m.delete(q.p.id); return { deleted: 1 } }
  if (!str(b.name)) fail(400, 'Введите название папки')
  const f = { id: q.p.id, name: str(b.name).slice(0, 40), chatIds: [...new Set(ids(b.chatIds))], updatedAt: at, position: +b.position || at, dirty: false, deleted: false }
  m.set(f.id, f); return f
})
on('DELETE', '/social/chat-folders/:id', q => ({ deleted: +folderMap(uidOf(q)).delete(q.p.id) }))

// premium: https://api.example/payments/premium/{path} (PremiumClient)
const payUser = q => users.get(session(q).userId)
let nextConfirmationUrl = '' // set by a test-only route: the provider's address for the next payment
on('GET', '/payments/premium/plans', () => ({ plans: PLANS.map(({ id, title, amount, days }) => ({ id, title, amount, days })) }))
on('GET', '/payments/premium/me', q => premiumJson(payUser(q)))
on('POST', '/payments/premium/create', q => {
  const u = payUser(q), plan = PLANS.find(p => p.id === str(q.body.planId)) || fail(400, 'Тариф не найден')
  const p = { id: crypto.randomUUID(), userId: u.id, plan, status: 'pending', at: now() }; payments.set(p.id, p)
  const url = nextConfirmationUrl || `https://yoomoney.ru/checkout/payments/v2/contract?orderId=${p.id}`; nextConfirmationUrl = ''
  return { paymentId: p.id, status: p.status, amount: plan.amount, confirmationUrl: url }
})
on('GET', '/payments/premium/payment/:id', q => { const u = payUser(q), p = payments.get(q.p.id); return { status: p && p.userId === u.id ? p.status : 'not_found' } })
on('*', '/payments/premium/appearance', q => {
  const u = payUser(q); if (q.req.method === 'POST') { if (!premium(u)) fail(403, 'Оформление доступно с Premium'); u.appearance = q.body }
  return premiumJson(u)
})
on('POST', '/payments/premium/frame', q => {
  const u = payUser(q), f = str(q.body.frame) || 'none'; if (f !== 'none' && !premium(u)) fail(403, 'Рамки доступны с Premium'); u.frame = f; return premiumJson(u)
})

// TEST-ONLY routes (see the top of the file)
on('POST', '/__test/payments/:id/paid', q => {
  const p = payments.get(q.p.id) || fail(404, 'Платёж не найден'), u = users.get(p.userId)
  if (p.status !== 'succeeded') { p.status = 'succeeded'; u.premiumUntil = Math.max(u.premiumUntil, now()) + (p.plan.ms || p.plan.days * DAY) }
  return { status: p.status, ...premiumJson(u) }
})
on('POST', '/__test/payments/confirmation-url', q => { nextConfirmationUrl = str(q.body.url); return { success: true } })
on('GET', '/__test/fcm-tokens/:uid', q => ({ tokens: [...user(q.p.uid).fcm] }))
on('GET', '/__test/email-codes/:key', q => { const k = q.p.key.toLowerCase(), e = outbox.findLast(o => o.to === k || o.flowId === k); return e || fail(404, 'Писем нет') })

// ---- HTTP plumbing ----
function multipart(buf, ct) {
  const m = /boundary=(?:"([^"]+)"|([^;\s]+))/.exec(ct) || fail(400, 'Нет boundary'), sep = Buffer.from('--' + (m[1] || m[2])), out = {}
  for (let i = buf.indexOf(sep); i >= 0;) {
    const start = i + sep.length, next = buf.indexOf(sep, start); if (next < 0 || buf.toString('latin1', start, start + 2) === '--') break
    const part = buf.subarray(start + 2, next - 2), h = part.indexOf('\r\n\r\n'), head = part.toString('utf8', 0, h), data = part.subarray(h + 4)
    const name = (/[; ]name="([^"]*)"/.exec(head) || [])[1], fn = (/filename="([^"]*)"/.exec(head) || [])[1]
    out[name] = fn === undefined ? data.toString() : { filename: fn, type: (/content-type:\s*([^\r\n]+)/i.exec(head) || [])[1], data }
    i = next
  }
  return out
}
const server = http.createServer((req, res) => {
  const chunks = []
  req.on('data', c => chunks.push(c)).on('end', () => {
    let code = 200, type = 'application/json; charset=utf-8', out
    try {
      const url = new URL(req.url, 'http://x'), raw = Buffer.concat(chunks), ct = req.headers['content-type'] || ''
      let q
      for (const [m, re, f] of R) {
        const hit = (m === req.method || m === '*') && re.exec(url.pathname); if (!hit) continue
        const body = ct.startsWith('multipart/') ? multipart(raw, ct) : raw.length ? JSON.parse(raw) : {}
        q = { req, res, query: Object.fromEntries(url.searchParams), body: body && typeof body === 'object' ? body : {},
          p: Object.fromEntries(Object.entries(hit.groups || {}).map(([k, v]) => [k, decodeURIComponent(v)])) }
        out = f(q); break
      }
      if (!q) fail(404, 'Нет такого запроса')
      if (out?.[RAW]) [type, out] = out[RAW]
      else out = JSON.stringify(out ?? { success: true })
    } catch (e) {
      code = e instanceof E ? e.c : e instanceof SyntaxError ? 400 : 500
      out = JSON.stringify({ message: e.message, error: e.message })
      if (code === 500) console.error(e)
    }
    res.writeHead(code, { 'content-type': type }).end(out)
  })
})

// ---- socket.io (PrivitecSocketService) ----
const io = new Server(server, { cors: { origin: '*' } })
function presence(uid) {
  const u = users.get(uid); if (!u) return
  for (const s of io.sockets.sockets.values()) if (s.data.uid !== uid) {
    const p = pub(u, s.data.uid); s.emit('userStatus', { userId: uid, status: p.status, lastSeen: p.lastSeen })
  }
}
io.on('connection', s => {
  const uid = s.data.uid = str(s.handshake.query.userId)
  const safe = f => (...a) => { try { f(...a) } catch (e) { if (!(e instanceof E)) console.error(e) } }
  const touch = () => { const u = users.get(uid); if (u) u.lastSeen = now() }
  if (uid) { s.join('u:' + uid); online.set(uid, (online.get(uid) || 0) + 1); touch(); presence(uid) }
  s.on('heartbeat', touch)
  s.on('joinChat', safe(cid => { const c = chatFor(typeof cid === 'object' ? cid?.chatId : cid, uid); if (c) s.join('c:' + c.id) }))
  s.on('sendMessage', (b, ack) => {
    const reply = typeof ack === 'function' ? ack : () => {}
    try { const m = postMessage(uid || str(b?.senderId), b || {}); reply({ status: 'sent', id: m.id, createdAt: iso(m.at) }) } catch (e) { reply({ status: 'error', message: e.message }) }
  })
  s.on('typing', safe(b => { const c = chatFor(b?.chatId, uid); if (c) for (const to of c.members.keys()) if (to !== uid) emitTo(to, 'typing', { chatId: viewId(c, to), userId: uid, isTyping: b.isTyping !== false }) }))
  s.on('messagesRead', safe(b => markRead(uid, b?.chatId)))
  s.on('deleteMessage', safe(b => deleteMessage(uid, b?.messageId || b?.id, b?.type)))
  // calls: signals are passed to the user named in "to"; call_resp reaches the caller as call_status (and call_resp)
  const relay = ev => safe(b => {
    const to = str(b?.to), key = [uid, to].sort().join(':'); if (!users.has(to)) return
    const d = { ...b, from: uid }
    if (ev === 'call_resp') { if (['ended', 'rejected'].includes(b.status)) calls.delete(key); return ['call_status', 'call_resp'].forEach(e => emitTo(to, e, { ...d, sessionId: calls.get(key) })) }
    if (b.action === 'offer' && !allowed(users.get(to), 'whoCanCall', uid)) return ev === 'call_msg' && emitTo(uid, 'call_status', { from: to, to: uid, status: 'rejected', reason: 'privacy' })
    if (b.action === 'offer' && (ev === 'call_msg' || !calls.has(key))) calls.set(key, rid())
    if (b.action === 'end') calls.delete(key)
    emitTo(to, ev, { ...d, callerId: b.callerId || uid, sessionId: d.sessionId || calls.get(key) || rid() })
  })
  for (const ev of ['call_msg', 'incoming_call', 'call_resp']) s.on(ev, relay(ev))
  s.on('disconnect', () => { if (!uid) return; touch(); online.set(uid, online.get(uid) - 1); if (!online.get(uid)) presence(uid) })
})

const port = process.argv[2] === undefined ? 4010 : Number(process.argv[2])
server.listen(port, '127.0.0.1', () => console.log(`http://127.0.0.1:${server.address().port}`))
for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => process.exit(0))
