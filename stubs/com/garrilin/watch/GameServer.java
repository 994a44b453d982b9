/*
 * Stand-in for the game server, which is not to be had here: a plain in-memory server on the JDK's
 * HttpServer, bound to a loopback port, serving the JSON paths that the watch client calls. Every
 * answer is computed from the request and the state; errors are HTTP >= 400 with {"detail": ...}.
 * It is not the real server and keeps no data between runs.
 */
package com.garrilin.watch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
    static final int WORLD = 100, GIFT_MIN = 10, GIFT_MAX = 5000, GIFT_DAILY = 10000;

    static class Player {
        int id, coins = 1000, troops = 20, barracks = 1, alliance;
        String name, password;
        long created, lastSeen, lastCollect;
        double banked;
        Map<String, Long> read = new HashMap<>();
    }
    static class Land { int id, owner, x, y, size, hp, maxHp, level = 1; String name; }
    static class Arms { int id, plot, x, y; String type; }
    static class Move {
        int id, player, target, troops, fx, fy, tx, ty; String mode, status = "marching", result = "";
        long depart, arrive, returnAt;
    }
    static class Msg { long id; String channel, content; int player; }
    static class Gift { int from, to, amount; long at; }
    static class Alliance { int id, owner; String name; List<Integer> members = new ArrayList<>(); }
    static class Relation { String state; int from; }

    static class Fail extends Exception {
        final int code;
        Fail(int code, String detail) { super(detail); this.code = code; }
    }

    final List<Player> players = new ArrayList<>();
    final Map<String, Player> tokens = new HashMap<>();
    final List<Land> plots = new ArrayList<>();
    final List<Arms> weapons = new ArrayList<>();
    final List<Move> marches = new ArrayList<>();
    final List<Msg> chat = new ArrayList<>();
    final List<Gift> gifts = new ArrayList<>();
    final List<Alliance> alliances = new ArrayList<>();
    final Map<String, Relation> relations = new HashMap<>();
    /** Lowest X-Client-Version accepted; null turns the check off. */
    volatile String minVersion = null;
    /** Seconds added to the wall clock, so that time can be moved on. */
    volatile long skew = 0;
    private int nextId = 1;
    private final HttpServer http;

    public GameServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); }
    long now() { return System.currentTimeMillis() / 1000 + skew; }

    private void handle(HttpExchange ex) {
        int code = 200;
        String out;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            in.transferTo(bo);
            String text = bo.toString(StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String version = ex.getRequestHeaders().getFirst("X-Client-Version");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                if (minVersion != null && older(version, minVersion))
                    throw new Fail(426, "客户端版本过低，请更新到 " + minVersion);
                Player me = null;
                if (!path.equals("/api/login") && !path.equals("/api/register")) {
                    me = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
                    if (me == null) throw new Fail(401, "请先登录");
                    me.lastSeen = now();
                }
                tick();
                out = route(ex.getRequestMethod() + " " + path, me, body, q).toString();
            }
        } catch (Fail f) {
            code = f.code;
            out = "{\"detail\": " + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            code = 400;
            out = "{\"detail\": \"请求格式错误\"}";
        }
        try {
            byte[] data = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, data.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(data); }
        } catch (Exception ignored) {
        } finally { ex.close(); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static boolean older(String v, String min) {
        String[] a = (v == null ? "0" : v).split("\\."), b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0, y = i < b.length ? parse(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static int parse(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }

    JSONObject route(String key, Player me, JSONObject b, Map<String, String> q) throws Exception {
        switch (key) {
            case "POST /api/register": return register(b);
            case "POST /api/login": return login(b);
            case "GET /api/world": return world(me);
            case "POST /api/income/collect": return collect(me);
            case "POST /api/troops/recruit": return recruit(me, b.getInt("count"));
            case "POST /api/barracks/upgrade": return upgradeBarracks(me);
            case "POST /api/plots/buy": return buy(me, b);
            case "POST /api/plots/rename": return rename(me, b);
            case "POST /api/plots/upgrade": return upgradePlot(me, b.getInt("plot_id"));
            case "POST /api/weapons/place": return place(me, b);
            case "POST /api/march": return march(me, b);
            case "POST /api/march/retreat": return retreat(me, b.getInt("march_id"));
            case "GET /api/leaderboard": return playerList(me, false);
            case "GET /api/players/online": return playerList(me, true);
            case "GET /api/chat": return readChat(me, q);
            case "POST /api/chat": return sendChat(me, b);
            case "GET /api/chat/threads": return threads(me);
            case "GET /api/alliance/me": return allianceMe(me);
            case "POST /api/alliance/create": return createAlliance(me, b.optString("name").trim());
            case "POST /api/alliance/join": return joinAlliance(me, b.getInt("id"));
            case "POST /api/alliance/leave": return leaveAlliance(me);
            case "GET /api/alliances": return allianceList();
            case "GET /api/alliance/diplomacy": return diplomacy(me);
            case "POST /api/alliance/diplomacy/propose": return propose(me, b.getInt("target_id"), b.optString("action"));
            case "POST /api/alliance/diplomacy/respond": return respond(me, b.getInt("target_id"), b.getBoolean("accept"));
            case "POST /api/alliance/diplomacy/neutral": return neutral(me, b.getInt("target_id"));
            case "GET /api/gift/status": return giftStatus(me);
            case "GET /api/gift/log": return giftLog(me, parse(q.getOrDefault("limit", "20")));
            case "POST /api/gift": return gift(me, b.optString("to_name").trim(), b.getInt("amount"));
            default: throw new Fail(404, "接口不存在");
        }
    }

    // ---------- 账号 ----------
    Player byName(String name) {
        for (Player p : players) if (p.name.equals(name)) return p;
        return null;
    }

    Player byId(int id) {
        for (Player p : players) if (p.id == id) return p;
        return null;
    }

    private JSONObject register(JSONObject b) throws Exception {
        String name = b.optString("name").trim(), pw = b.optString("password");
        if (name.length() < 2) throw new Fail(400, "用户名至少 2 个字");
        if (pw.length() < 4) throw new Fail(400, "密码至少 4 位");
        if (byName(name) != null) throw new Fail(409, "用户名已被占用");
        Player p = new Player();
        p.id = nextId++; p.name = name; p.password = pw;
        p.created = p.lastSeen = p.lastCollect = now();
        players.add(p);
        return session(p);
    }

    private JSONObject login(JSONObject b) throws Exception {
        Player p = byName(b.optString("name").trim());
        if (p == null || !p.password.equals(b.optString("password"))) throw new Fail(403, "用户名或密码错误");
        p.lastSeen = now();
        return session(p);
    }

    private JSONObject session(Player p) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, p);
        return new JSONObject().put("token", token).put("me", meJson(p));
    }

    // ---------- 世界与收入 ----------
    int cells(Player p) {
        int c = 0;
        for (Land l : plots) if (l.owner == p.id) c += l.size * l.size;
        return c;
    }

    /** Coins a minute: each cell of a plot yields its level. */
    double rate(Player p) {
        double r = 0;
        for (Land l : plots) if (l.owner == p.id) r += l.size * l.size * l.level;
        return r;
    }

    int pending(Player p) { return (int) (p.banked + rate(p) * (now() - p.lastCollect) / 60.0); }

    /** Banks what the old rate earned before a change of plots. */
    void settle(Player p) {
        p.banked += rate(p) * (now() - p.lastCollect) / 60.0;
        p.lastCollect = now();
    }

    JSONObject meJson(Player p) throws Exception {
        JSONArray ws = new JSONArray();
        for (Arms a : weapons)
            if (land(a.plot) != null && land(a.plot).owner == p.id)
                ws.put(new JSONObject().put("id", a.id).put("plot_id", a.plot).put("x", a.x).put("y", a.y).put("type", a.type));
        return new JSONObject().put("id", p.id).put("name", p.name).put("coins", p.coins).put("troops", p.troops)
            .put("capacity", p.barracks * 50).put("barracks", p.barracks).put("cells", cells(p))
            .put("income_rate", rate(p)).put("pending", pending(p)).put("weapons", ws);
    }

    private JSONObject world(Player me) throws Exception {
        JSONArray ps = new JSONArray(), ms = new JSONArray();
        for (Land l : plots)
            ps.put(new JSONObject().put("id", l.id).put("owner_id", l.owner).put("owner", byId(l.owner).name)
                .put("x", l.x).put("y", l.y).put("size", l.size).put("name", l.name)
                .put("hp", l.hp).put("max_hp", l.maxHp).put("level", l.level));
        for (Move m : marches) {
            Land t = land(m.target);
            if (m.player != me.id && (t == null || t.owner != me.id)) continue;
            ms.put(new JSONObject().put("id", m.id).put("player", m.player).put("player_name", byId(m.player).name)
                .put("target", m.target).put("target_name", t == null ? "" : t.name).put("mode", m.mode)
                .put("troops", m.troops).put("fx", m.fx).put("fy", m.fy).put("tx", m.tx).put("ty", m.ty)
                .put("depart", m.depart).put("arrive", m.arrive).put("return_at", m.returnAt)
                .put("status", m.status).put("result", m.result));
        }
        return new JSONObject().put("me", meJson(me)).put("plots", ps).put("marches", ms);
    }

    private JSONObject collect(Player me) throws Exception {
        int got = pending(me);
        me.coins += got;
        me.banked = 0;
        me.lastCollect = now();
        return new JSONObject().put("collected", got).put("coins", me.coins);
    }

    private void pay(Player p, int cost) throws Exception {
        if (p.coins < cost) throw new Fail(400, "金币不足，需要 " + cost);
        p.coins -= cost;
    }

    private JSONObject recruit(Player me, int count) throws Exception {
        if (count < 1) throw new Fail(400, "数量至少 1");
        int n = Math.min(count, me.barracks * 50 - me.troops);
        if (n <= 0) throw new Fail(400, "兵营已满，请先升级兵营");
        pay(me, n * 10);
        me.troops += n;
        return new JSONObject().put("troops", me.troops).put("recruited", n);
    }

    private JSONObject upgradeBarracks(Player me) throws Exception {
        if (me.barracks >= 10) throw new Fail(400, "兵营已满级");
        pay(me, me.barracks * 200);
        me.barracks++;
        return new JSONObject().put("barracks", me.barracks);
    }

    // ---------- 地块 ----------
    Land land(int id) {
        for (Land l : plots) if (l.id == id) return l;
        return null;
    }

    private Land own(Player me, int id) throws Exception {
        Land l = land(id);
        if (l == null) throw new Fail(404, "地块不存在");
        if (l.owner != me.id) throw new Fail(403, "这不是你的地块");
        return l;
    }

    private static void checkName(String name) throws Exception {
        if (name.length() < 2 || name.length() > 10) throw new Fail(400, "名字需要 2-10 个字");
    }

    private JSONObject buy(Player me, JSONObject b) throws Exception {
        int x = b.getInt("x"), y = b.getInt("y"), size = b.getInt("size");
        String name = b.optString("name").trim();
        int cost = size == 2 ? 100 : size == 4 ? 300 : size == 6 ? 600 : -1;
        if (cost < 0) throw new Fail(400, "地块大小只能是 2、4、6");
        checkName(name);
        if (x < 0 || y < 0 || x + size > WORLD || y + size > WORLD) throw new Fail(400, "超出地图范围");
        for (Land l : plots)
            if (x < l.x + l.size && l.x < x + size && y < l.y + l.size && l.y < y + size)
                throw new Fail(400, "与已有地块重叠");
        pay(me, cost);
        settle(me);
        Land l = new Land();
        l.id = nextId++; l.owner = me.id; l.x = x; l.y = y; l.size = size; l.name = name;
        l.maxHp = l.hp = size * size * 50;
        plots.add(l);
        return new JSONObject().put("plot_id", l.id).put("coins", me.coins);
    }

    private JSONObject rename(Player me, JSONObject b) throws Exception {
        Land l = own(me, b.getInt("plot_id"));
        String name = b.optString("name").trim();
        checkName(name);
        l.name = name;
        return new JSONObject().put("name", name);
    }

    private JSONObject upgradePlot(Player me, int id) throws Exception {
        Land l = own(me, id);
        if (l.level >= 5) throw new Fail(400, "已满级");
        pay(me, l.level * 150);
        settle(me);
        l.level++;
        l.maxHp = l.hp = l.size * l.size * 50 * l.level;
        return new JSONObject().put("level", l.level);
    }

    static int weaponCost(String type) {
        return "mine".equals(type) ? 120 : "bomb".equals(type) ? 200 : "turret".equals(type) ? 350 : -1;
    }

    private JSONObject place(Player me, JSONObject b) throws Exception {
        Land l = own(me, b.getInt("plot_id"));
        int x = b.getInt("x"), y = b.getInt("y");
        String type = b.optString("type");
        int cost = weaponCost(type);
        if (cost < 0) throw new Fail(400, "未知武器");
        if (x < l.x || x >= l.x + l.size || y < l.y || y >= l.y + l.size) throw new Fail(400, "格子不在该地块内");
        int n = 0;
        for (Arms a : weapons) {
            if (a.plot != l.id) continue;
            n++;
            if (a.x == x && a.y == y) throw new Fail(400, "该格子已有武器");
        }
        if (n >= 3) throw new Fail(400, "每块地最多 3 个武器");
        pay(me, cost);
        Arms a = new Arms();
        a.id = nextId++; a.plot = l.id; a.x = x; a.y = y; a.type = type;
        weapons.add(a);
        return new JSONObject().put("weapon_id", a.id).put("coins", me.coins);
    }

    // ---------- 行军 ----------
    private JSONObject march(Player me, JSONObject b) throws Exception {
        Land t = land(b.getInt("target_plot"));
        int troops = b.getInt("troops");
        String mode = b.optString("mode");
        if (t == null) throw new Fail(404, "目标地块不存在");
        if (t.owner == me.id) throw new Fail(400, "不能攻击自己的地块");
        if (!List.of("scout", "raid", "assault", "occupy").contains(mode)) throw new Fail(400, "未知出兵方式");
        if (troops < 1) throw new Fail(400, "兵力至少 1");
        if (troops > me.troops) throw new Fail(400, "兵力不足，现有 " + me.troops);
        if ("scout".equals(mode)) pay(me, 30);
        me.troops -= troops;
        Move m = new Move();
        m.id = nextId++; m.player = me.id; m.target = t.id; m.troops = troops; m.mode = mode;
        m.tx = t.x; m.ty = t.y;
        for (Land l : plots) if (l.owner == me.id) { m.fx = l.x; m.fy = l.y; break; }
        long travel = 5 + (long) Math.hypot(m.tx - m.fx, m.ty - m.fy) / 4;
        m.depart = now(); m.arrive = m.depart + travel; m.returnAt = m.arrive + travel;
        marches.add(m);
        return new JSONObject().put("march_id", m.id).put("arrive", m.arrive);
    }

    private JSONObject retreat(Player me, int id) throws Exception {
        for (Move m : marches) {
            if (m.id != id) continue;
            if (m.player != me.id) throw new Fail(403, "这不是你的行军");
            if (!"marching".equals(m.status)) throw new Fail(400, "行军已无法撤退");
            m.status = "returning";
            m.result = "已撤退";
            m.returnAt = now() + (now() - m.depart);
            return new JSONObject().put("return_at", m.returnAt);
        }
        throw new Fail(404, "行军不存在");
    }

    /** Moves every march on: arrival fights, the return brings the survivors home. */
    void tick() {
        long now = now();
        for (Move m : marches) {
            if ("marching".equals(m.status) && now >= m.arrive) {
                fight(m);
                m.status = "returning";
            }
            if ("returning".equals(m.status) && now >= m.returnAt) {
                m.status = "done";
                Player p = byId(m.player);
                p.troops = Math.min(p.barracks * 50, p.troops + m.troops);
            }
        }
    }

    private void fight(Move m) {
        Land t = land(m.target);
        if (t == null) { m.result = "目标已消失"; return; }
        if ("scout".equals(m.mode)) {
            int n = 0;
            for (Arms a : weapons) if (a.plot == t.id) n++;
            m.result = "侦察：等级 " + t.level + "，HP " + t.hp + "/" + t.maxHp + "，武器 " + n + " 个";
            return;
        }
        int lost = 0;
        for (Arms a : weapons) if (a.plot == t.id) lost += a.type.equals("mine") ? 5 : a.type.equals("bomb") ? 10 : 20;
        lost = Math.min(m.troops, lost);
        m.troops -= lost;
        Player def = byId(t.owner);
        String head = lost > 0 ? "损失 " + lost + " 兵，" : "";
        if ("raid".equals(m.mode)) {
            int loot = Math.min(def.coins / 10, m.troops * 5);
            def.coins -= loot;
            byId(m.player).coins += loot;
            m.result = head + "掠夺 " + loot + " 金币";
        } else if ("occupy".equals(m.mode) && m.troops * 10 >= t.hp) {
            settle(def);
            settle(byId(m.player));
            t.owner = m.player;
            t.hp = t.maxHp / 2;
            weapons.removeIf(a -> a.plot == t.id);
            m.result = head + "占领成功";
        } else {
            int dmg = Math.min(t.hp, m.troops * 10);
            t.hp -= dmg;
            m.result = head + ("occupy".equals(m.mode) ? "占领失败，" : "") + "造成 " + dmg + " 伤害";
        }
    }

    // ---------- 榜单 ----------
    private JSONObject playerList(Player me, boolean onlineOnly) throws Exception {
        List<Player> ps = new ArrayList<>();
        for (Player p : players) if (!onlineOnly || now() - p.lastSeen <= 300) ps.add(p);
        ps.sort((a, b) -> cells(b) - cells(a));
        JSONArray items = new JSONArray();
        for (Player p : ps)
            items.put(new JSONObject().put("id", p.id).put("name", p.name).put("cells", cells(p))
                .put("coins", p.coins).put("troops", p.troops));
        return new JSONObject().put("items", items);
    }

    // ---------- 聊天 ----------
    /** Checks a channel: global, or dm_<min>_<max> that names the caller and another player. */
    private void channel(Player me, String ch) throws Exception {
        if ("global".equals(ch)) return;
        String[] p = ch == null ? new String[0] : ch.split("_");
        if (p.length == 3 && p[0].equals("dm")) {
            int a = parse(p[1]), b = parse(p[2]);
            if (a < b && byId(a) != null && byId(b) != null && (a == me.id || b == me.id)) return;
        }
        throw new Fail(403, "无权访问该频道");
    }

    private JSONObject readChat(Player me, Map<String, String> q) throws Exception {
        String ch = q.get("channel");
        channel(me, ch);
        long since = Long.parseLong(q.getOrDefault("since_id", "0"));
        int limit = Math.max(1, Math.min(100, parse(q.getOrDefault("limit", "60"))));
        List<Msg> hit = new ArrayList<>();
        for (Msg m : chat) if (m.channel.equals(ch) && m.id > since) hit.add(m);
        hit = hit.subList(Math.max(0, hit.size() - limit), hit.size());
        JSONArray items = new JSONArray();
        for (Msg m : hit) {
            items.put(new JSONObject().put("id", m.id).put("player", m.player)
                .put("player_name", byId(m.player).name).put("content", m.content));
            me.read.merge(ch, m.id, Math::max);
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject sendChat(Player me, JSONObject b) throws Exception {
        String ch = b.optString("channel"), content = b.optString("content").trim();
        channel(me, ch);
        if (content.isEmpty() || content.length() > 200) throw new Fail(400, "消息需要 1-200 个字");
        Msg m = new Msg();
        m.id = nextId++; m.channel = ch; m.content = content; m.player = me.id;
        chat.add(m);
        me.read.merge(ch, m.id, Math::max);
        return new JSONObject().put("id", m.id);
    }

    private JSONObject threads(Player me) throws Exception {
        Map<Integer, JSONObject> byOther = new LinkedHashMap<>();
        for (int i = chat.size() - 1; i >= 0; i--) {
            Msg m = chat.get(i);
            if (!m.channel.startsWith("dm_")) continue;
            String[] p = m.channel.split("_");
            int a = parse(p[1]), b = parse(p[2]);
            if (a != me.id && b != me.id) continue;
            int other = a == me.id ? b : a;
            JSONObject t = byOther.get(other);
            if (t == null) {
                t = new JSONObject().put("player_id", other).put("player_name", byId(other).name).put("unread", 0)
                    .put("last", new JSONObject().put("content", m.content));
                byOther.put(other, t);
            }
            if (m.player != me.id && m.id > me.read.getOrDefault(m.channel, 0L)) t.put("unread", t.getInt("unread") + 1);
        }
        return new JSONObject().put("items", new JSONArray(byOther.values()));
    }

    // ---------- 同盟 ----------
    Alliance alliance(int id) {
        for (Alliance a : alliances) if (a.id == id) return a;
        return null;
    }

    private JSONObject allianceMe(Player me) throws Exception {
        Alliance a = alliance(me.alliance);
        JSONArray members = new JSONArray();
        if (a == null) return new JSONObject().put("alliance", JSONObject.NULL).put("members", members);
        for (int id : a.members) {
            Player p = byId(id);
            members.put(new JSONObject().put("player_id", id).put("name", p.name)
                .put("role", id == a.owner ? "owner" : "member").put("online", now() - p.lastSeen <= 300 ? 1 : 0));
        }
        return new JSONObject().put("alliance", new JSONObject().put("id", a.id).put("name", a.name)
            .put("role", a.owner == me.id ? "owner" : "member")).put("members", members);
    }

    private JSONObject createAlliance(Player me, String name) throws Exception {
        if (me.alliance != 0) throw new Fail(400, "已在同盟中");
        if (name.length() < 2 || name.length() > 12) throw new Fail(400, "同盟名称需 2-12 字");
        for (Alliance a : alliances) if (a.name.equals(name)) throw new Fail(409, "同盟名称已被占用");
        Alliance a = new Alliance();
        a.id = nextId++; a.name = name; a.owner = me.id; a.members.add(me.id);
        alliances.add(a);
        me.alliance = a.id;
        return new JSONObject().put("id", a.id);
    }

    private JSONObject joinAlliance(Player me, int id) throws Exception {
        if (me.alliance != 0) throw new Fail(400, "已在同盟中");
        Alliance a = alliance(id);
        if (a == null) throw new Fail(404, "同盟不存在");
        a.members.add(me.id);
        me.alliance = a.id;
        return new JSONObject().put("id", a.id);
    }

    private JSONObject leaveAlliance(Player me) throws Exception {
        Alliance a = alliance(me.alliance);
        if (a == null) throw new Fail(400, "尚未加入同盟");
        a.members.remove((Integer) me.id);
        me.alliance = 0;
        if (a.members.isEmpty()) {
            alliances.remove(a);
            relations.keySet().removeIf(k -> List.of(k.split("_")).contains(String.valueOf(a.id)));
        } else if (a.owner == me.id) a.owner = a.members.get(0);
        return new JSONObject();
    }

    private JSONObject allianceList() throws Exception {
        JSONArray items = new JSONArray();
        for (Alliance a : alliances)
            items.put(new JSONObject().put("id", a.id).put("name", a.name).put("members", a.members.size()));
        return new JSONObject().put("items", items);
    }

    // ---------- 外交 ----------
    static String pair(int a, int b) { return Math.min(a, b) + "_" + Math.max(a, b); }

    private Alliance mine(Player me, boolean owner) throws Exception {
        Alliance a = alliance(me.alliance);
        if (a == null) throw new Fail(400, "尚未加入同盟");
        if (owner && a.owner != me.id) throw new Fail(403, "只有盟主可以操作外交");
        return a;
    }

    private Alliance other(Alliance mine, int id) throws Exception {
        Alliance t = alliance(id);
        if (t == null || t == mine) throw new Fail(404, "目标同盟无效");
        return t;
    }

    private JSONObject diplomacy(Player me) throws Exception {
        Alliance a = mine(me, false);
        JSONArray items = new JSONArray();
        for (Alliance t : alliances) {
            Relation r = relations.get(pair(a.id, t.id));
            String rel = t == a ? "self" : r == null ? "none"
                : "pending".equals(r.state) ? (r.from == a.id ? "pending_out" : "pending_in") : r.state;
            items.put(new JSONObject().put("id", t.id).put("name", t.name).put("relation", rel));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject propose(Player me, int target, String action) throws Exception {
        Alliance a = mine(me, true), t = other(a, target);
        Relation r = relations.get(pair(a.id, t.id));
        Relation n = new Relation();
        n.from = a.id;
        if ("enemy".equals(action)) {
            n.state = "enemy";
            relations.put(pair(a.id, t.id), n);
            return new JSONObject().put("msg", "已向「" + t.name + "」宣战");
        }
        if (!"ally".equals(action)) throw new Fail(400, "未知外交操作");
        if (r != null && "ally".equals(r.state)) throw new Fail(400, "已是盟友");
        boolean theyAsked = r != null && "pending".equals(r.state) && r.from == t.id;
        n.state = theyAsked ? "ally" : "pending";
        relations.put(pair(a.id, t.id), n);
        return new JSONObject().put("msg", theyAsked ? "已与「" + t.name + "」结盟" : "已向「" + t.name + "」发出结盟申请");
    }

    private JSONObject respond(Player me, int target, boolean accept) throws Exception {
        Alliance a = mine(me, true), t = other(a, target);
        Relation r = relations.get(pair(a.id, t.id));
        if (r == null || !"pending".equals(r.state) || r.from != t.id) throw new Fail(400, "没有待处理的结盟申请");
        if (accept) r.state = "ally"; else relations.remove(pair(a.id, t.id));
        return new JSONObject().put("msg", accept ? "已与「" + t.name + "」结盟" : "已拒绝结盟申请");
    }

    private JSONObject neutral(Player me, int target) throws Exception {
        Alliance a = mine(me, true), t = other(a, target);
        if (relations.remove(pair(a.id, t.id)) == null) throw new Fail(400, "当前已是中立");
        return new JSONObject().put("msg", "已与「" + t.name + "」恢复中立");
    }

    // ---------- 赠送 ----------
    private int today(Player p, boolean out) {
        long day = now() / 86400;
        int s = 0;
        for (Gift g : gifts) if (g.at / 86400 == day && (out ? g.from : g.to) == p.id) s += g.amount;
        return s;
    }

    private boolean canGift(Player p) { return now() - p.created >= 8 * 3600; }

    private JSONObject giftStatus(Player me) throws Exception {
        return new JSONObject().put("coins", me.coins).put("out_today", today(me, true))
            .put("daily_out_limit", GIFT_DAILY).put("in_today", today(me, false))
            .put("min", GIFT_MIN).put("max", GIFT_MAX).put("can_gift", canGift(me));
    }

    private JSONObject giftLog(Player me, int limit) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = gifts.size() - 1; i >= 0 && items.length() < limit; i--) {
            Gift g = gifts.get(i);
            if (g.from != me.id && g.to != me.id) continue;
            items.put(new JSONObject().put("direction", g.from == me.id ? "out" : "in").put("amount", g.amount)
                .put("to_name", byId(g.to).name).put("from_name", byId(g.from).name));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject gift(Player me, String toName, int amount) throws Exception {
        if (!canGift(me)) throw new Fail(403, "账号需注册满 8 小时才能赠送");
        if (amount < GIFT_MIN || amount > GIFT_MAX) throw new Fail(400, "单次可送 " + GIFT_MIN + "-" + GIFT_MAX + " 金币");
        Player to = byName(toName);
        if (to == null) throw new Fail(404, "找不到该玩家");
        if (to == me) throw new Fail(400, "不能送给自己");
        if (today(me, true) + amount > GIFT_DAILY) throw new Fail(400, "超过今日赠送上限");
        pay(me, amount);
        to.coins += amount;
        Gift g = new Gift();
        g.from = me.id; g.to = to.id; g.amount = amount; g.at = now();
        gifts.add(g);
        return new JSONObject().put("amount", amount).put("coins", me.coins);
    }
}
