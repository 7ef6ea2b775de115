// Stand-in for the backend, which cannot be had here. It serves the REST calls of ApiService
// (paths under api/, ApiResponse envelope) and Socket.IO on one port, with all state in memory.
// Start: node server.js [port]   (or PORT=8787 node server.js); prints "listening on <port>".
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.argv[2] || process.env.PORT || 8787);
const HOST = process.env.HOST || '0.0.0.0';
const MAX_BODY = 20 * 1024 * 1024;
const OFFLINE_MS = 3 * 60000;
const INVITE_HOURS = 24;

// ---------- state ----------
const users = new Map(), byName = new Map(), tokens = new Map(); // uid -> user, name -> uid, token -> uid
const invites = new Map(), kids = new Map(), sessions = new Map(), plans = new Map(); // plans: childUid|unitId
const adjustments = [], messages = [], notifications = [], submissions = [], crashes = [], crumbs = [];
const seq = { adj: 0, msg: 0, note: 0, session: 0, sub: 0, crash: 0, crumb: 0 };

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'english-units.json'), 'utf8'));
let itemSeq = 0;
const units = data.units.map((u) => {
  const mk = (module) => (pair, i) => ({ id: ++itemSeq, unitId: u.unitId, module, english: pair[0], chinese: pair[1], orderNo: i + 1 });
  return { unitId: u.unitId, book: u.book, unitNo: u.unitNo, title: u.title,
    words: u.words.map(mk('word')), sentences: u.sentences.map(mk('sentence')) };
});

// The downloadable release: a small placeholder file made at start, served at its `path`.
const releaseFiles = new Map(); // url path -> Buffer
const releases = {};
for (const app of ['child', 'parent']) {
  const versionName = '1.0.1';
  const file = Buffer.from(`Stand-in release file for the "${app}" app, version ${versionName}.\n` +
    'The backend cannot be had here; this is not an installable package.\n');
  const p = `/downloads/${app}-${versionName}.apk`;
  releaseFiles.set(p, file);
  releases[app] = { app, versionCode: 2, versionName, path: p,
    sha256: crypto.createHash('sha256').update(file).digest('hex'), sizeBytes: file.length,
    mandatory: false, notes: 'Stand-in release entry served by the local stand-in server.',
    publishedAt: new Date().toISOString() };
}

// ---------- helpers ----------
class Fail extends Error { constructor(msg, status = 200) { super(msg); this.status = status; } }
const fail = (msg, status) => { throw new Fail(msg, status); };
const iso = (d = new Date()) => d.toISOString();
const pad = (n) => String(n).padStart(2, '0');
const localDate = (d = new Date()) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())}`;
const isInt = (v) => Number.isInteger(v);
const hashPw = (salt, pw) => crypto.createHash('sha256').update(salt + '\0' + pw).digest('hex');
const newUid = (role) => `${role === 'parent' ? 'p' : 'c'}-${crypto.randomBytes(4).toString('hex')}`;
const userDto = (u) => ({ uid: u.uid, username: u.username, displayName: u.displayName, role: u.role });
const str = (v) => (typeof v === 'string' ? v.trim() : '');
const num = (v, def) => Math.min(200, Math.max(1, parseInt(v, 10) || def));
const DATE = /^\d{4}-\d{2}-\d{2}$/;

function kid(uid) {
  if (!kids.has(uid)) {
    kids.set(uid, {
      parentUid: null, boundAt: null, guardReleased: false,
      policy: { totalDailyLimitMinutes: 120, timeSlots: [], appLimits: {}, appLimitRules: {},
        blacklist: [], whitelist: [], downtime: [], updatedAt: iso() },
      pause: { paused: false, until: null, note: null },
      usage: new Map(),  // date -> {apps: Map pkg -> {packageName, appName, ms, system}, slots: Map id -> minutes}
      apps: new Map(),   // pkg -> {packageName, appName, icon, installedAt}
      health: null,      // last heartbeat body + at
    });
  }
  return kids.get(uid);
}

function pauseState(k) {
  const p = k.pause;
  if (p.paused && p.until && p.until <= Date.now()) Object.assign(p, { paused: false, until: null, note: null });
  return { paused: p.paused, pausedUntil: p.until ? iso(new Date(p.until)) : null,
    pauseRemainingSeconds: !p.paused ? 0 : p.until ? Math.max(0, Math.ceil((p.until - Date.now()) / 1000)) : -1,
    pauseNote: p.note };
}

function dayAdjust(childUid, date) {
  let bonus = 0, penalty = 0, count = 0;
  for (const a of adjustments) {
    if (a.childUid !== childUid || a.date !== date || a.cancelledAt) continue;
    count++;
    if (a.kind === 'bonus') bonus += a.minutes + a.extraMinutes; else penalty += a.minutes;
  }
  return { bonus, penalty, count };
}

function dayUsage(k, date) {
  const u = k.usage.get(date);
  if (!u) return { minutes: 0, slots: new Map() };
  let ms = 0;
  for (const a of u.apps.values()) if (!a.system) ms += a.ms;
  return { minutes: ms / 60000, slots: u.slots };
}

function policyDto(childUid) {
  const k = kid(childUid);
  const adj = dayAdjust(childUid, localDate());
  return { childUid, ...k.policy, bonusMinutesToday: adj.bonus, penaltyMinutesToday: adj.penalty, pause: pauseState(k) };
}

// Same rules and reason codes as the app's OfflinePolicy.computeStatus, in StatusDto's field names,
// for the server's local clock: pause, downtime, no slots -> daily, outside slot, slot limit, daily.
function computeStatus(childUid, now = new Date()) {
  const k = kid(childUid);
  const pol = k.policy;
  const date = localDate(now);
  const dayOfWeek = now.getDay() || 7;
  const minuteOfDay = now.getHours() * 60 + now.getMinutes();
  const adj = dayAdjust(childUid, date);
  const use = dayUsage(k, date);
  const dailyLimit = Math.max(0, pol.totalDailyLimitMinutes + adj.bonus - adj.penalty);
  const used = Math.max(0, use.minutes);
  const remaining = Math.max(0, dailyLimit - used);
  const pause = pauseState(k);
  const base = { date, dayOfWeek, minuteOfDay, totalDailyLimitMinutes: pol.totalDailyLimitMinutes,
    bonusMinutesToday: adj.bonus, penaltyMinutesToday: adj.penalty, totalAvailableMinutes: dailyLimit,
    totalUsedMinutes: Math.floor(used), totalRemainingMinutes: Math.floor(remaining),
    totalRemainingSeconds: Math.round(remaining * 60), usesDowntime: pol.downtime.length > 0,
    currentSlot: null, slotUsedMinutes: 0, slotRemainingMinutes: null, nextSlotStartMinuteOfDay: null,
    locked: false, reason: null, pause };
  const depleted = remaining <= 0;
  if (pause.paused) return { ...base, locked: true, reason: 'paused_by_parent' };
  if (pol.downtime.some((d) => d.dayOfWeek === dayOfWeek && minuteOfDay >= d.startMinuteOfDay && minuteOfDay < d.endMinuteOfDay)) {
    return { ...base, locked: true, reason: 'downtime' };
  }
  if (pol.timeSlots.length === 0) return { ...base, locked: depleted, reason: depleted ? 'daily_limit_reached' : null };
  const slot = pol.timeSlots.find((s) => s.dayOfWeek === dayOfWeek && minuteOfDay >= s.startMinuteOfDay && minuteOfDay < s.endMinuteOfDay);
  if (!slot) {
    const next = pol.timeSlots.filter((s) => s.dayOfWeek === dayOfWeek && s.startMinuteOfDay > minuteOfDay)
      .sort((a, b) => a.startMinuteOfDay - b.startMinuteOfDay)[0];
    return { ...base, locked: true, reason: 'outside_slot', nextSlotStartMinuteOfDay: next ? next.startMinuteOfDay : null };
  }
  const hasSub = slot.hasSubLimit && slot.subLimitMinutes > 0;
  const slotUsed = Math.floor(Number(use.slots.get(slot.id)) || 0);
  const shown = { ...base, currentSlot: slot, slotUsedMinutes: slotUsed,
    slotRemainingMinutes: hasSub ? Math.max(0, slot.subLimitMinutes - slotUsed) : null };
  if (hasSub && shown.slotRemainingMinutes <= 0) return { ...shown, locked: true, reason: 'slot_limit_reached' };
  if (depleted) return { ...shown, locked: true, reason: 'daily_limit_reached' };
  return shown;
}

// ---------- Socket.IO fan-out ----------
let io = null;
const emitTo = (uid, event, payload) => { if (io && uid) io.to('user:' + uid).emit(event, payload); };

function notify(uid, type, payload) {
  const n = { id: ++seq.note, uid, type, payload, read: false, createdAt: iso() };
  notifications.push(n);
  const { uid: _u, ...dto } = n;
  emitTo(uid, 'notification', dto);
  return n;
}

// ---------- auth / access ----------
function authUser(req) {
  const m = /^Bearer\s+(.+)$/i.exec(req.headers.authorization || '');
  const uid = m && tokens.get(m[1].trim());
  return uid ? users.get(uid) : null;
}
function need(ctx, role) {
  if (!ctx.user) fail('未登录或登录已失效，请重新登录', 401);
  if (role && ctx.user.role !== role) fail(role === 'parent' ? '该操作需要家长账号' : '该操作需要孩子账号', 403);
  return ctx.user;
}
function ownChild(ctx, childUid) {
  const parent = need(ctx, 'parent');
  const u = users.get(childUid);
  if (!u || u.role !== 'child') fail('找不到这个孩子', 404);
  if (kid(childUid).parentUid !== parent.uid) fail('这个孩子没有绑定到你的账号', 403);
  return kid(childUid);
}
function issueToken(u) {
  const t = crypto.randomBytes(24).toString('hex');
  tokens.set(t, u.uid);
  return { token: t, user: userDto(u) };
}

// ---------- view builders ----------
function childCard(uid) {
  const u = users.get(uid), k = kid(uid), s = computeStatus(uid);
  return { ...s, uid, username: u.username, displayName: u.displayName || u.username, boundAt: k.boundAt,
    todayUsedMinutes: s.totalUsedMinutes, guardReleased: k.guardReleased, health: healthDto(k),
    timeSlotCount: k.policy.timeSlots.filter((t) => t.dayOfWeek === s.dayOfWeek).length };
}

const FLAGS = ['accessibilityEnabled', 'overlayGranted', 'usageAccessGranted', 'adminActive', 'deviceOwner',
  'batteryIgnored', 'blockingActive', 'exactAlarmGranted'];
function healthDto(k) {
  const h = k.health;
  if (!h) return null;
  const ms = Date.now() - h.at, online = ms < OFFLINE_MS, d = {};
  for (const f of FLAGS) d[f] = h[f] === true;
  const full = FLAGS.slice(0, 4).every((f) => d[f]) && d.blockingActive;
  return { ...d, online, lastHeartbeatAt: iso(new Date(h.at)), secondsSinceHeartbeat: Math.floor(ms / 1000),
    appVersion: h.appVersion ?? null, appVersionCode: h.appVersionCode ?? null, screenOn: h.screenOn ?? null,
    offlineThresholdMs: OFFLINE_MS, protectionLevel: !online ? 'offline' : full ? 'full' : d.accessibilityEnabled ? 'partial' : 'weak' };
}

function bonusEvent(childUid, added) {
  const s = computeStatus(childUid);
  return { bonusMinutesAdded: added.bonus || 0, penaltyMinutesAdded: added.penalty || 0,
    bonusMinutesToday: s.bonusMinutesToday, penaltyMinutesToday: s.penaltyMinutesToday,
    totalAvailableToday: s.totalAvailableMinutes, totalUsedMinutes: s.totalUsedMinutes,
    totalRemainingMinutes: s.totalRemainingMinutes, date: s.date };
}

function adjustmentsView(childUid, date, extra = {}) {
  const k = kid(childUid);
  const adj = dayAdjust(childUid, date);
  const list = adjustments.filter((a) => a.childUid === childUid && a.date === date)
    .map(({ childUid: _c, ...a }) => a);
  return { childUid, date, adjustments: list,
    summary: { bonusMinutes: adj.bonus, penaltyMinutes: adj.penalty,
      effectiveMinutes: Math.max(0, k.policy.totalDailyLimitMinutes + adj.bonus - adj.penalty),
      entryCount: adj.count, dailyLimitMinutes: k.policy.totalDailyLimitMinutes }, ...extra };
}

function addAdjustment(childUid, kind, minutes) {
  const a = { id: ++seq.adj, childUid, kind, minutes, extraMinutes: 0, date: localDate(), createdAt: iso(),
    cancelledAt: null, cancelNote: null };
  adjustments.push(a);
  return a;
}

const msgDto = (m) => ({ id: m.id, fromUid: m.fromUid, fromRole: m.fromRole, body: m.body, createdAt: m.createdAt, readAt: m.readAt });
const subDto = ({ photo, photoType, ...s }) => ({ ...s, hasPhoto: !!photo });
const unitOf = (unitId) => units.find((u) => u.unitId === unitId) || fail('找不到这个单元', 404);

function peerOf(user, peerUid, required) {
  if (user.role === 'child') {
    const p = kid(user.uid).parentUid;
    if (!p) fail('还没有绑定家长');
    return p;
  }
  const mine = [...kids.entries()].filter(([, k]) => k.parentUid === user.uid).map(([uid]) => uid);
  if (peerUid) {
    if (!mine.includes(peerUid)) fail('这个孩子没有绑定到你的账号', 403);
    return peerUid;
  }
  if (mine.length === 1) return mine[0];
  if (!required) return null;
  fail(mine.length ? '请指定要发给哪个孩子（toUid）' : '还没有绑定孩子');
}

function planDto(childUid, unit) {
  const p = plans.get(childUid + '|' + unit.unitId);
  if (!p) return null;
  const totalDays = 3;
  const days = Math.floor((new Date(localDate()) - new Date(p.startedDate)) / 86400000);
  const day = Math.min(totalDays, Math.max(1, days + 1));
  const items = [...unit.words, ...unit.sentences];
  const per = Math.ceil(items.length / totalDays);
  const due = new Date(p.startedDate + 'T23:59:59');
  due.setDate(due.getDate() + totalDays - 1);
  return { unitId: unit.unitId, mode: p.mode, day, totalDays, dueAt: iso(due),
    todayItemIds: p.mode === 'auto' ? items.slice((day - 1) * per, day * per).map((i) => i.id) : [] };
}

function unitDto(childUid, u) {
  const plan = plans.get(childUid + '|' + u.unitId);
  const today = localDate();
  return { unitId: u.unitId, book: u.book, unitNo: u.unitNo, title: u.title, wordCount: u.words.length,
    sentenceCount: u.sentences.length, mode: plan ? plan.mode : 'auto',
    doneToday: submissions.some((s) => s.childUid === childUid && s.unitId === u.unitId && localDate(new Date(s.createdAt)) === today) };
}

// Minimal multipart/form-data parser: returns [{name, filename, type, data}].
function parseMultipart(buf, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
  if (!m) fail('缺少 multipart boundary', 400);
  const delim = Buffer.from('--' + (m[1] || m[2]).trim());
  const parts = [];
  let pos = buf.indexOf(delim);
  while (pos >= 0) {
    const start = pos + delim.length;
    if (buf.slice(start, start + 2).toString() === '--') break;
    const next = buf.indexOf(delim, start);
    if (next < 0) break;
    const part = buf.slice(start + 2, next - 2); // skip CRLF after the delimiter and before the next one
    const he = part.indexOf('\r\n\r\n');
    if (he >= 0) {
      const head = part.slice(0, he).toString('utf8');
      const name = /(?:^|[;\s])name="([^"]*)"/i.exec(head), file = /filename="([^"]*)"/i.exec(head);
      const type = /content-type:\s*([^\r\n]+)/i.exec(head);
      parts.push({ name: name && name[1], filename: file && file[1], type: type ? type[1].trim() : null, data: part.slice(he + 4) });
    }
    pos = next;
  }
  return parts;
}

// ---------- routes ----------
const routes = [];
const route = (method, pattern, fn) => routes.push({ method, re: new RegExp('^' + pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)') + '$'), fn });

route('POST', '/api/auth/register', ({ body }) => {
  const username = str(body.username), password = typeof body.password === 'string' ? body.password : '';
  const role = str(body.role);
  if (!username) fail('请输入用户名');
  if (username.length > 32) fail('用户名不能超过 32 个字符');
  if (password.length < 4) fail('密码至少 4 位');
  if (role !== 'parent' && role !== 'child') fail('角色只能是 parent 或 child');
  if (byName.has(username.toLowerCase())) fail('用户名已被注册');
  const salt = crypto.randomBytes(8).toString('hex');
  const displayName = str(body.displayName) || str(body.nickname) || null;
  const u = { uid: newUid(role), username, displayName, role, salt, hash: hashPw(salt, password), createdAt: iso() };
  users.set(u.uid, u);
  byName.set(username.toLowerCase(), u.uid);
  if (role === 'child') kid(u.uid);
  return issueToken(u);
});

route('POST', '/api/auth/login', ({ body }) => {
  const uid = byName.get(str(body.username).toLowerCase());
  const u = uid && users.get(uid);
  if (!u || u.hash !== hashPw(u.salt, typeof body.password === 'string' ? body.password : '')) fail('用户名或密码错误');
  return issueToken(u);
});

route('GET', '/api/auth/me', (ctx) => userDto(need(ctx)));

route('POST', '/api/parent/generate-invite', (ctx) => {
  const parent = need(ctx, 'parent');
  let code;
  do code = String(crypto.randomInt(0, 1000000)).padStart(6, '0'); while (invites.has(code) && !invites.get(code).usedBy && invites.get(code).expiresAt > Date.now());
  const inv = { code, parentUid: parent.uid, expiresAt: Date.now() + INVITE_HOURS * 3600000, usedBy: null };
  invites.set(code, inv);
  return { code, expiresAt: iso(new Date(inv.expiresAt)), validHours: INVITE_HOURS };
});

route('POST', '/api/child/bind', (ctx) => {
  const child = need(ctx, 'child');
  const code = str(ctx.body.code ?? ctx.body.inviteCode);
  if (!/^\d{6}$/.test(code)) fail('邀请码应为 6 位数字');
  const inv = invites.get(code);
  if (!inv) fail('邀请码无效，请向家长确认');
  if (inv.usedBy) fail('邀请码已被使用，请让家长重新生成');
  if (inv.expiresAt <= Date.now()) fail('邀请码已过期，请让家长重新生成');
  inv.usedBy = child.uid;
  const k = kid(child.uid);
  Object.assign(k, { parentUid: inv.parentUid, boundAt: iso(), guardReleased: false });
  notify(inv.parentUid, 'child_bound', { childUid: child.uid, username: child.username });
  return { childUid: child.uid, parentUid: inv.parentUid, boundAt: k.boundAt };
});

route('GET', '/api/child/status', (ctx) => {
  const child = need(ctx, 'child');
  const k = kid(child.uid);
  const parent = k.parentUid ? users.get(k.parentUid) : null;
  return { status: computeStatus(child.uid), childUid: child.uid, bound: !!parent,
    parentUid: parent ? parent.uid : null, parentName: parent ? parent.displayName || parent.username : null,
    whitelist: k.policy.whitelist, blacklist: k.policy.blacklist, appLimits: k.policy.appLimits,
    appLimitRules: k.policy.appLimitRules };
});

route('GET', '/api/child/policy', (ctx) => {
  const child = need(ctx, 'child');
  return { policy: policyDto(child.uid), status: computeStatus(child.uid) };
});

route('GET', '/api/parent/children', (ctx) => {
  const parent = need(ctx, 'parent');
  const list = [...kids.entries()].filter(([, k]) => k.parentUid === parent.uid).map(([uid]) => childCard(uid));
  return { date: localDate(), children: list };
});

route('GET', '/api/parent/policy/:childUid', (ctx) => { ownChild(ctx, ctx.params.childUid); return policyDto(ctx.params.childUid); });

function ranges(list, what) {
  if (!Array.isArray(list)) fail(`${what} 应为数组`);
  return list.map((o, i) => {
    const { dayOfWeek: d, startMinuteOfDay: s, endMinuteOfDay: e } = o || {};
    if (![d, s, e].every(isInt) || d < 1 || d > 7 || s < 0 || e > 1440 || s >= e) {
      fail(`${what} 第 ${i + 1} 项无效：dayOfWeek 1..7，0 <= startMinuteOfDay < endMinuteOfDay <= 1440`);
    }
    return { id: o.id ? String(o.id) : `${what}-${d}-${s}-${e}`, dayOfWeek: d, startMinuteOfDay: s, endMinuteOfDay: e };
  });
}

function savePolicy(uid, k, p) {
  k.policy = { ...p, updatedAt: iso() };
  const dto = policyDto(uid);
  emitTo(uid, 'policy_update', dto);
  return dto;
}

route('PUT', '/api/parent/policy/:childUid', (ctx) => {
  const uid = ctx.params.childUid, k = ownChild(ctx, uid), b = ctx.body, p = { ...k.policy }, lim = b.totalDailyLimitMinutes;
  if (lim != null) p.totalDailyLimitMinutes = isInt(lim) && lim >= 0 && lim <= 1440 ? lim : fail('每日总时长应为 0 到 1440 分钟');
  if (b.timeSlots != null) {
    p.timeSlots = ranges(b.timeSlots, 'slot').map((t, i) => {
      const sub = b.timeSlots[i].subLimitMinutes, has = isInt(sub) && sub > 0;
      return { ...t, subLimitMinutes: has ? sub : 0, hasSubLimit: has && !!b.timeSlots[i].hasSubLimit };
    });
  }
  if (b.downtime != null) p.downtime = ranges(b.downtime, 'downtime');
  if (b.appLimitRules != null) {
    if (typeof b.appLimitRules !== 'object') fail('appLimitRules 应为对象');
    p.appLimitRules = Object.fromEntries(Object.entries(b.appLimitRules).map(([pkg, rules]) => [pkg, (Array.isArray(rules) ? rules : [])
      .map((r) => ({ daysOfWeek: (Array.isArray(r?.daysOfWeek) ? r.daysOfWeek : []).filter((d) => isInt(d) && d >= 1 && d <= 7),
        limitMinutes: Math.max(0, isInt(r?.limitMinutes) ? r.limitMinutes : 0) }))]));
  }
  for (const key of ['blacklist', 'whitelist']) {
    if (b[key] != null) p[key] = Array.isArray(b[key]) ? [...new Set(b[key].filter((x) => typeof x === 'string' && x))] : fail(`${key} 应为包名数组`);
  }
  return savePolicy(uid, k, p);
});

route('PUT', '/api/parent/policy/:childUid/app-limit', (ctx) => {
  const uid = ctx.params.childUid, k = ownChild(ctx, uid), b = ctx.body, pkg = str(b.packageName), lim = b.limitMinutes;
  if (!pkg) fail('缺少 packageName');
  const p = { ...k.policy, appLimits: { ...k.policy.appLimits } };
  if (lim != null && !(isInt(lim) && lim >= 0 && lim <= 1440)) fail('limitMinutes 应为 0 到 1440');
  if (lim > 0) p.appLimits[pkg] = { limitMinutes: lim }; else if (lim != null || b.listAction == null) delete p.appLimits[pkg];
  if (b.listAction != null) {
    const act = String(b.listAction).toLowerCase();
    p.whitelist = p.whitelist.filter((x) => x !== pkg); p.blacklist = p.blacklist.filter((x) => x !== pkg);
    if (act.includes('white')) p.whitelist.push(pkg);
    else if (act.includes('black')) p.blacklist.push(pkg);
    else if (!['none', 'clear', 'remove', 'unlist', 'normal'].includes(act)) fail('listAction 只能是 whitelist、blacklist 或 none');
  }
  return savePolicy(uid, k, p);
});

route('POST', '/api/parent/children/:childUid/release', (ctx) => {
  const k = ownChild(ctx, ctx.params.childUid);
  k.guardReleased = true;
  const r = { childUid: ctx.params.childUid, releasedAt: iso(), reason: null };
  emitTo(ctx.params.childUid, 'guard_released', r);
  return r;
});

route('POST', '/api/parent/children/:childUid/resume', (ctx) => {
  const k = ownChild(ctx, ctx.params.childUid);
  k.guardReleased = false;
  const r = { childUid: ctx.params.childUid, resumedAt: iso(), reason: null };
  emitTo(ctx.params.childUid, 'guard_resumed', r);
  return r;
});

route('POST', '/api/parent/children/:childUid/pause', (ctx) => {
  const k = ownChild(ctx, ctx.params.childUid), b = ctx.body;
  if (b.minutes != null && (!isInt(b.minutes) || b.minutes <= 0 || b.minutes > 1440)) fail('暂停分钟数应为 1 到 1440，不填则一直暂停到恢复');
  k.pause = { paused: true, until: b.minutes ? Date.now() + b.minutes * 60000 : null, note: str(b.note) || null };
  const s = pauseState(k);
  emitTo(ctx.params.childUid, 'pause_changed', s);
  return s;
});

route('POST', '/api/parent/children/:childUid/pause/resume', (ctx) => {
  const k = ownChild(ctx, ctx.params.childUid);
  k.pause = { paused: false, until: null, note: null };
  const s = pauseState(k);
  emitTo(ctx.params.childUid, 'pause_changed', s);
  return s;
});

route('POST', '/api/parent/children/:childUid/adjust-time', (ctx) => {
  const uid = ctx.params.childUid, bonus = ctx.body.bonusMinutes ?? 0, penalty = ctx.body.penaltyMinutes ?? 0;
  ownChild(ctx, uid);
  if (![bonus, penalty].every((m) => isInt(m) && m >= 0 && m <= 1440)) fail('分钟数应为 0 到 1440 的整数');
  if (!bonus && !penalty) fail('请填写要奖励或扣除的分钟数');
  let last;
  if (bonus) { last = addAdjustment(uid, 'bonus', bonus); emitTo(uid, 'bonus_time_added', bonusEvent(uid, { bonus })); }
  if (penalty) { last = addAdjustment(uid, 'penalty', penalty); emitTo(uid, 'penalty_time_added', bonusEvent(uid, { penalty })); }
  const said = [bonus && `奖励 ${bonus} 分钟`, penalty && `扣除 ${penalty} 分钟`].filter(Boolean).join('，');
  return { ...bonusEvent(uid, { bonus, penalty }), duplicated: false, message: `已${said}`, adjustmentId: last.id,
    requestedMinutes: bonus || penalty, extraMinutes: 0, appliedMinutes: bonus || penalty };
});

route('GET', '/api/parent/children/:childUid/adjustments', (ctx) => {
  ownChild(ctx, ctx.params.childUid);
  const date = str(ctx.query.get('date')) || localDate();
  if (!DATE.test(date)) fail('date 格式应为 yyyy-MM-dd');
  return adjustmentsView(ctx.params.childUid, date);
});

route('POST', '/api/parent/children/:childUid/adjustments/:id/cancel', (ctx) => {
  const uid = ctx.params.childUid; ownChild(ctx, uid);
  const a = adjustments.find((x) => x.childUid === uid && String(x.id) === ctx.params.id);
  if (!a) fail('找不到这条调整', 404);
  if (a.cancelledAt) fail('这条调整已经取消过了');
  Object.assign(a, { cancelledAt: iso(), cancelNote: str(ctx.body.note) || null });
  emitTo(uid, 'policy_update', policyDto(uid));
  return adjustmentsView(uid, a.date, { message: '已取消这条调整',
    cancelled: { adjustmentId: a.id, kind: a.kind, minutes: a.minutes, cancelledAt: a.cancelledAt, cancelNote: a.cancelNote } });
});

route('POST', '/api/parent/children/:childUid/adjustments/clear-today', (ctx) => {
  const uid = ctx.params.childUid; ownChild(ctx, uid);
  const today = localDate(), at = iso(), note = str(ctx.body.note) || null;
  let n = 0;
  for (const a of adjustments) if (a.childUid === uid && a.date === today && !a.cancelledAt) { Object.assign(a, { cancelledAt: at, cancelNote: note }); n++; }
  if (n) emitTo(uid, 'policy_update', policyDto(uid));
  return adjustmentsView(uid, today, { message: n ? `已清空今日 ${n} 条调整` : '今天没有可清空的调整', clearedCount: n });
});

route('GET', '/api/parent/children/:childUid/apps', (ctx) => {
  const k = ownChild(ctx, ctx.params.childUid), pol = k.policy;
  const apps = [...k.apps.values()].map((a) => ({ ...a, limitMinutes: pol.appLimits[a.packageName]?.limitMinutes ?? null,
    inWhitelist: pol.whitelist.includes(a.packageName), inBlacklist: pol.blacklist.includes(a.packageName) }))
    .sort((a, b) => a.appName.localeCompare(b.appName));
  return { apps };
});

route('POST', '/api/child/apps/report', (ctx) => {
  const k = kid(need(ctx, 'child').uid);
  if (!Array.isArray(ctx.body.apps)) fail('apps 应为数组');
  let n = 0;
  for (const a of ctx.body.apps) {
    const pkg = a && str(a.packageName);
    if (!pkg) continue;
    const old = k.apps.get(pkg);
    k.apps.set(pkg, { packageName: pkg, appName: str(a.appName) || pkg, installedAt: old ? old.installedAt : iso(),
      icon: typeof a.icon === 'string' ? a.icon : old ? old.icon : null });
    n++;
  }
  return { upserted: n };
});

route('POST', '/api/child/heartbeat', (ctx) => {
  const k = kid(need(ctx, 'child').uid);
  const recovered = !!k.health && Date.now() - k.health.at >= OFFLINE_MS;
  k.health = { ...ctx.body, at: Date.now() };
  return { received: true, recovered };
});

route('GET', '/api/parent/children/:childUid/health', (ctx) => {
  const k = ownChild(ctx, ctx.params.childUid);
  return { childUid: ctx.params.childUid, health: healthDto(k), offlineThresholdMs: OFFLINE_MS };
});

route('POST', '/api/usage/report', (ctx) => {
  const uid = need(ctx, 'child').uid, k = kid(uid), b = ctx.body;
  const date = str(b.date) || localDate();
  if (!DATE.test(date)) fail('date 格式应为 yyyy-MM-dd');
  if (!k.usage.has(date)) k.usage.set(date, { apps: new Map(), slots: new Map() });
  const day = k.usage.get(date);
  let apps = 0, slots = 0;
  for (const a of Array.isArray(b.apps) ? b.apps : []) {
    if (!a || !str(a.packageName) || !(Number(a.totalForegroundMs) >= 0)) continue;
    day.apps.set(a.packageName, { packageName: a.packageName, appName: str(a.appName) || k.apps.get(a.packageName)?.appName || null,
      ms: Number(a.totalForegroundMs), system: !!a.isSystemComponent });
    apps++;
  }
  for (const s of Array.isArray(b.slots) ? b.slots : []) {
    if (!s || !str(s.slotId) || !(Number(s.usedMinutes) >= 0)) continue;
    day.slots.set(s.slotId, Number(s.usedMinutes));
    slots++;
  }
  return { date, reportedApps: apps, reportedSlots: slots, totalUsedMinutes: Math.floor(dayUsage(k, date).minutes),
    status: date === localDate() ? computeStatus(uid) : null };
});

route('GET', '/api/usage/:childUid/daily', (ctx) => {
  const uid = ctx.params.childUid, k = ctx.user?.uid === uid ? kid(uid) : ownChild(ctx, uid);
  const start = str(ctx.query.get('start')), end = str(ctx.query.get('end'));
  const d0 = new Date(start + 'T12:00:00'), d1 = new Date(end + 'T12:00:00');
  if (!DATE.test(start) || !DATE.test(end) || isNaN(d0) || isNaN(d1) || d1 < d0) fail('start 与 end 应为 yyyy-MM-dd，且 start 不晚于 end');
  if (d1 - d0 > 92 * 86400000) fail('日期范围不能超过 93 天');
  const days = [], rank = new Map();
  const item = (a) => ({ packageName: a.packageName, minutes: Math.floor(a.ms / 60000), appName: a.appName });
  const byMinutes = (l) => l.map(item).sort((x, y) => y.minutes - x.minutes);
  for (const d = d0; d <= d1; d.setDate(d.getDate() + 1)) {
    const date = localDate(d), u = k.usage.get(date), apps = u ? [...u.apps.values()] : [];
    for (const a of apps) {
      const r = rank.get(a.packageName) || { ...a, ms: 0 };
      r.ms += a.ms; rank.set(a.packageName, r);
    }
    days.push({ date, totalMinutes: Math.floor(dayUsage(k, date).minutes), apps: byMinutes(apps.filter((a) => !a.system)),
      slots: u ? [...u.slots].map(([slotId, m]) => ({ slotId, usedMinutes: Math.floor(m) })) : [] });
  }
  const total = days.reduce((n, d) => n + d.totalMinutes, 0), all = [...rank.values()];
  return { start, end, totalMinutes: total, averageMinutes: Math.round(total / days.length),
    appRanking: byMinutes(all.filter((a) => !a.system)), systemRanking: byMinutes(all.filter((a) => a.system)), days };
});

route('GET', '/api/notifications', (ctx) => {
  const uid = need(ctx).uid;
  const limit = num(ctx.query.get('limit'), 50);
  const unreadOnly = ctx.query.get('unreadOnly') === 'true';
  const mine = notifications.filter((n) => n.uid === uid);
  const list = mine.filter((n) => !unreadOnly || !n.read).slice(-limit).reverse().map(({ uid: _u, ...n }) => n);
  return { unreadCount: mine.filter((n) => !n.read).length, notifications: list };
});

route('POST', '/api/notifications/read', (ctx) => {
  const uid = need(ctx).uid, ids = Array.isArray(ctx.body.ids) ? ctx.body.ids : null;
  let n = 0;
  for (const x of notifications) if (x.uid === uid && !x.read && (!ids || ids.includes(x.id))) { x.read = true; n++; }
  return { ok: true, updated: n > 0 };
});

route('POST', '/api/messages', (ctx) => {
  const user = need(ctx);
  const body = typeof ctx.body.body === 'string' ? ctx.body.body.trim() : '';
  if (!body) fail('消息不能为空');
  if (body.length > 500) fail('消息不能超过 500 字');
  const toUid = peerOf(user, str(ctx.query.get('toUid')) || null, true);
  const m = { id: ++seq.msg, fromUid: user.uid, toUid, fromRole: user.role, body, createdAt: iso(), readAt: null };
  messages.push(m);
  emitTo(toUid, 'message_new', msgDto(m));
  if (user.role === 'child') notify(toUid, 'message', { messageId: m.id, fromUid: user.uid, preview: body.slice(0, 50) });
  return { message: msgDto(m) };
});

route('GET', '/api/messages', (ctx) => {
  const user = need(ctx);
  const peer = peerOf(user, str(ctx.query.get('peerUid')) || null, false);
  const sinceId = Number(ctx.query.get('sinceId')) || 0;
  const limit = num(ctx.query.get('limit'), 50);
  const latest = ctx.query.get('latest') === 'true';
  const list = messages.filter((m) => m.id > sinceId && (peer
    ? (m.fromUid === user.uid && m.toUid === peer) || (m.fromUid === peer && m.toUid === user.uid)
    : m.fromUid === user.uid || m.toUid === user.uid));
  return { messages: (latest ? list.slice(-limit) : list.slice(0, limit)).map(msgDto) };
});

route('POST', '/api/messages/read', (ctx) => {
  const user = need(ctx);
  const lastId = Number(ctx.body.lastId);
  if (!Number.isFinite(lastId)) fail('缺少 lastId');
  const peer = str(ctx.query.get('peerUid')) || null;
  if (peer) peerOf(user, peer, false);
  let updated = 0;
  const at = iso();
  for (const m of messages) {
    if (m.toUid === user.uid && m.id <= lastId && !m.readAt && (!peer || m.fromUid === peer)) { m.readAt = at; updated++; }
  }
  return { updated };
});

route('GET', '/api/app/latest', (ctx) => {
  const app = str(ctx.query.get('app'));
  if (!app) fail('缺少 app 参数');
  return releases[app] || fail(`没有 ${app} 的发布版本`, 404);
});

function linkedChild(ctx) { return ctx.user && ctx.user.role === 'child' ? ctx.user.uid : null; }

const CRASH_KEYS = ['appVersionCode', 'appVersionName', 'brand', 'model', 'manufacturer', 'sdkInt', 'androidRelease',
  'processName', 'threadName', 'exceptionClass', 'exceptionMessage', 'occurredAt'];
route('POST', '/api/child/crash', (ctx) => {
  const b = ctx.body, stack = str(b.stack) || str(b.stacktrace);
  if (!stack) fail('缺少 stack');
  const c = { id: ++seq.crash, childUid: linkedChild(ctx), stack, receivedAt: iso() };
  for (const key of CRASH_KEYS) c[key] = b[key] ?? null;
  crashes.push(c);
  return { received: true, id: c.id, linked: !!c.childUid, occurredAt: c.occurredAt, serverTime: c.receivedAt };
});

route('POST', '/api/child/breadcrumbs', (ctx) => {
  const b = ctx.body;
  if (typeof b.trace !== 'string') fail('缺少 trace');
  const c = { id: ++seq.crumb, childUid: linkedChild(ctx), appVersionCode: b.appVersionCode ?? null,
    appVersionName: b.appVersionName ?? null, processName: b.processName ?? null, trace: b.trace,
    lastEntryAt: b.lastEntryAt ?? b.sessionStartedAt ?? null, receivedAt: iso() };
  crumbs.push(c);
  return { received: true, id: c.id, lines: b.trace ? b.trace.split('\n').length : 0, linked: !!c.childUid, serverTime: c.receivedAt };
});

// Uploads come without a token, so they are linked to no child; the parent's list shows the
// child's linked records and the unlinked ones this stand-in received.
route('GET', '/api/child/children/:childUid/crashes', (ctx) => {
  const uid = ctx.params.childUid;
  if (!(ctx.user && ctx.user.uid === uid)) ownChild(ctx, uid);
  const limit = num(ctx.query.get('limit'), 20);
  const mine = (r) => r.childUid === uid || r.childUid === null;
  const list = crashes.filter(mine).slice(-limit).reverse().map(({ childUid: _c, ...c }) => c);
  const last = crumbs.filter(mine).pop();
  let bc = null;
  if (last) { const { childUid: _c, ...rest } = last; bc = rest; }
  return { childUid: uid, limit, crashes: list, breadcrumbs: bc };
});

route('GET', '/api/child/english/units', (ctx) => {
  const uid = need(ctx, 'child').uid;
  return { units: units.map((u) => unitDto(uid, u)) };
});

route('GET', '/api/child/english/units/:unitId', (ctx) => {
  const uid = need(ctx, 'child').uid, u = unitOf(ctx.params.unitId);
  return { unit: unitDto(uid, u), words: u.words, sentences: u.sentences, plan: planDto(uid, u) };
});

route('POST', '/api/child/english/units/:unitId/plan', (ctx) => {
  const uid = need(ctx, 'child').uid, u = unitOf(ctx.params.unitId);
  const mode = str(ctx.body.mode);
  if (mode !== 'auto' && mode !== 'self') fail('mode 只能是 auto 或 self');
  const key = uid + '|' + u.unitId, old = plans.get(key);
  plans.set(key, { unitId: u.unitId, mode, startedDate: old ? old.startedDate : localDate() });
  return planDto(uid, u);
});

route('POST', '/api/child/english/sessions', (ctx) => {
  const uid = need(ctx, 'child').uid, u = unitOf(str(ctx.body.unitId));
  const all = [...u.words, ...u.sentences];
  let ids = (Array.isArray(ctx.body.itemIds) ? ctx.body.itemIds : []).filter((id) => all.some((i) => i.id === id));
  if (Array.isArray(ctx.body.itemIds) && ctx.body.itemIds.length && !ids.length) fail('所选条目不属于这个单元');
  if (!ids.length) { const p = planDto(uid, u); ids = p && p.todayItemIds.length ? p.todayItemIds : all.map((i) => i.id); }
  const s = { sessionId: ++seq.session, childUid: uid, unitId: u.unitId, itemIds: ids, startedAt: iso(), status: 'active' };
  sessions.set(s.sessionId, s);
  const { childUid: _c, ...dto } = s;
  return dto;
});

route('POST', '/api/child/english/sessions/:sessionId/photo', (ctx) => {
  const child = need(ctx, 'child');
  const s = sessions.get(Number(ctx.params.sessionId));
  if (!s || s.childUid !== child.uid) fail('找不到这次默写', 404);
  if (s.status !== 'active') fail('这次默写已经提交过了');
  const parts = parseMultipart(ctx.raw, ctx.req.headers['content-type']);
  const photo = parts.find((p) => p.name === 'photo') || parts.find((p) => p.filename);
  if (!photo || !photo.data.length) fail('没有收到照片（字段名 photo）', 400);
  const u = unitOf(s.unitId), k = kid(child.uid);
  const sub = { submissionId: ++seq.sub, childUid: child.uid, unitId: u.unitId, unitTitle: u.title,
    itemCount: s.itemIds.length, status: 'pending', rewardMinutes: null, note: null, createdAt: iso(),
    reviewedAt: null, photo: photo.data, photoType: photo.type || 'application/octet-stream' };
  submissions.push(sub);
  s.status = 'submitted';
  if (k.parentUid) notify(k.parentUid, 'english_submitted', { childUid: child.uid, submissionId: sub.submissionId, unitTitle: u.title });
  return { submissionId: sub.submissionId, status: sub.status, itemCount: sub.itemCount };
});

route('GET', '/api/child/english/submissions/latest', (ctx) => {
  const uid = need(ctx, 'child').uid;
  const s = submissions.filter((x) => x.childUid === uid).pop();
  return s ? subDto(s) : null;
});

route('GET', '/api/parent/children/:childUid/english/submissions', (ctx) => {
  ownChild(ctx, ctx.params.childUid);
  const status = str(ctx.query.get('status')) || 'pending';
  const limit = num(ctx.query.get('limit'), 20);
  const list = submissions.filter((s) => s.childUid === ctx.params.childUid && (status === 'all' || s.status === status));
  return { submissions: list.slice(-limit).reverse().map(subDto) };
});

function parentSubmission(ctx) {
  const parent = need(ctx, 'parent');
  const s = submissions.find((x) => String(x.submissionId) === ctx.params.submissionId);
  if (!s || kid(s.childUid).parentUid !== parent.uid) fail('找不到这次提交', 404);
  return s;
}

route('POST', '/api/parent/english/submissions/:submissionId/review', (ctx) => {
  const s = parentSubmission(ctx), b = ctx.body;
  if (s.status !== 'pending') fail('这次提交已经审核过了');
  if (typeof b.approved !== 'boolean') fail('缺少 approved');
  const reward = b.rewardMinutes ?? 30;
  if (!isInt(reward) || reward < 0 || reward > 1440) fail('rewardMinutes 应为 0 到 1440');
  Object.assign(s, { status: b.approved ? 'approved' : 'rejected', rewardMinutes: b.approved ? reward : null,
    note: str(b.note) || null, reviewedAt: iso() });
  if (b.approved && reward > 0) {
    addAdjustment(s.childUid, 'bonus', reward);
    emitTo(s.childUid, 'bonus_time_added', bonusEvent(s.childUid, { bonus: reward }));
  }
  notify(s.childUid, 'english_reviewed', { submissionId: s.submissionId, status: s.status, rewardMinutes: s.rewardMinutes, note: s.note });
  return subDto(s);
});

route('GET', '/api/parent/english/submissions/:submissionId/photo', (ctx) => {
  const s = parentSubmission(ctx);
  return { $raw: s.photo, type: s.photoType };
});

route('POST', '/api/child/ai/chat', (ctx) => {
  need(ctx, 'child');
  const msgs = Array.isArray(ctx.body.messages) ? ctx.body.messages : [];
  const last = [...msgs].reverse().find((m) => m && m.role === 'user' && typeof m.content === 'string' && m.content.trim());
  if (!last) fail('请先说点什么');
  const text = last.content.trim();
  const words = text.match(/[A-Za-z][A-Za-z']*/g) || [];
  const known = units.flatMap((u) => u.words).filter((w) => words.some((x) => x.toLowerCase() === w.english));
  const tip = known.length ? ` 你提到的单词：${known.map((w) => `${w.english}（${w.chinese}）`).join('、')}。` : '';
  return { reply: `（这是本地替身服务器的回复，不是真正的 AI 助教。）你刚才说：“${text.slice(0, 200)}”。${tip}` };
});

// ---------- HTTP plumbing ----------
function send(res, status, obj) {
  const body = Buffer.from(JSON.stringify(obj));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length });
  res.end(body);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => { size += c.length; if (size > MAX_BODY) { reject(new Fail('请求体太大', 413)); req.destroy(); } else chunks.push(c); });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

async function handle(req, res) {
  const url = new URL(req.url.replace(/^[^?]*/, (x) => x.replace(/\/{2,}/g, '/')), 'http://localhost');
  const p = url.pathname.replace(/(.)\/$/, '$1');
  // The app resolves a release's path under its saved server address, which may carry a path.
  const f = req.method === 'GET' && releaseFiles.get((/\/downloads\/[^/]+$/.exec(p) || [])[0]);
  if (f) {
    res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'Content-Length': f.length });
    return res.end(f);
  }
  let found = null, allowed = false;
  for (const r of routes) {
    const m = r.re.exec(p);
    if (!m) continue;
    allowed = true;
    if (r.method === req.method) { found = { r, m }; break; }
  }
  if (!found) return send(res, allowed ? 405 : 404, { success: false, data: null, error: allowed ? `不支持 ${req.method} ${p}` : `没有这个接口：${req.method} ${p}` });
  try {
    const raw = await readBody(req);
    const ct = req.headers['content-type'] || '';
    let body = {};
    if (raw.length && !/multipart\//i.test(ct)) {
      try { body = JSON.parse(raw.toString('utf8')) || {}; } catch { fail('请求体不是有效的 JSON', 400); }
      if (typeof body !== 'object') body = {};
    }
    const params = {};
    for (const [k, v] of Object.entries(found.m.groups || {})) params[k] = decodeURIComponent(v);
    const data = await found.r.fn({ req, raw, body, params, query: url.searchParams, user: authUser(req) });
    if (data && data.$raw) {
      res.writeHead(200, { 'Content-Type': data.type, 'Content-Length': data.$raw.length });
      return res.end(data.$raw);
    }
    send(res, 200, { success: true, data: data === undefined ? null : data, error: null });
  } catch (e) {
    if (!(e instanceof Fail)) console.error(e);
    // The app reads failures from the envelope, so those answer 200; only the photo download (a
    // raw body, read through its HTTP code and {"error"} body) answers with the failure's 4xx.
    const rawCall = req.method === 'GET' && /\/photo$/.test(p);
    const status = !(e instanceof Fail) ? 500 : rawCall ? Math.max(400, e.status) : 200;
    send(res, status, { success: false, data: null, error: e instanceof Fail ? e.message : '服务器内部错误' });
  }
}

const server = http.createServer((req, res) => { handle(req, res).catch((e) => { console.error(e); if (!res.headersSent) send(res, 500, { success: false, data: null, error: '服务器内部错误' }); }); });

io = new Server(server, { allowEIO3: true, cors: { origin: true } });
io.on('connection', (socket) => {
  socket.on('authenticate', (arg) => {
    const token = arg && typeof arg === 'object' ? arg.token : typeof arg === 'string' ? arg : null;
    const uid = token && tokens.get(String(token));
    const u = uid && users.get(uid);
    if (!u) return socket.emit('auth_error', { message: '认证失败：令牌无效或已过期' });
    for (const room of socket.rooms) if (room.startsWith('user:')) socket.leave(room);
    socket.join('user:' + u.uid);
    socket.emit('authenticated', { uid: u.uid, role: u.role });
  });
});

server.listen(PORT, HOST, () => console.log(`listening on ${server.address().port}`));
