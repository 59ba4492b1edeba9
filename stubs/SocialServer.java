/*
 * SocialServer: a plain stand-in for the game's social server, which can't be had. It is not game code.
 * It answers the POSTs of unnamed.GameMain to http://127.0.0.1:<port>/cmsdk (the address in /net.dat)
 * in their one wire format: form body with a, sid, ts, sign; answer = lines "code", "message", data,
 * fields split by tabs. It checks sign = sha1hex(params but sign, sorted by name then value, joined as
 * name=value with &, + "&key=cmsdk-standin") and answers 1001 when it is wrong. It stores, with no canned
 * answers: users (id, phone, nickname, best score, number of uploads), mutual friendships, challenges
 * (id, from, to, level, message) with each player's best score in them, and sessions.
 * Codes: 0 ok, 1001 bad sign, 1002 unknown sid, 1003 missing/bad parameter, 1004 unknown action,
 * 3001 no such (other) user in challenge/addfriend, 3002 no such challenge. A user is found by id or phone.
 *
 *   java stubs/SocialServer.java [port] [datafile]     port 18080 by default (0 = any free one), 127.0.0.1 only
 *
 * Without a data file it starts empty and keeps all in memory. With one, it loads the file at start (when
 * it exists) and rewrites it after each change. The file is UTF-8 text, one record a line, tab-separated:
 *   user <id> <phone> <nickname> <best> <uploads>      (ranked when uploads > 0; phone may be empty)
 *   friend <id> <id>
 *   challenge <id> <fromId> <toId> <levelId> <msg>
 *   cscore <challengeId> <userId> <best>
 *   session <sid> <userId>
 *
 * By hand: "sign" prints a signed form body (adding ts) for curl; the game signs by itself.
 *   U=http://127.0.0.1:18080/cmsdk; S="java stubs/SocialServer.java sign"
 *   SID=$(curl -s --data "$($S a=login phone=13800000001 nickname=Alice)" $U | sed -n 3p)
 *   curl -s --data "$($S a=upload sid=$SID score=5000 levelId=0)" $U
 *   curl -s --data "$($S a=top sid=$SID page=1 size=10)" $U
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SocialServer {
    static final String KEY = "cmsdk-standin";
    static final Set<String> READS = Set.of("top", "friendtop", "search", "arena");

    static class User { int id; String phone, nick; long best; int uploads; final Set<Integer> friends = new TreeSet<>(); }
    static class Challenge { int id, from, to; String level, msg; final Map<Integer, Long> scores = new TreeMap<>(); }
    static class Fail extends Exception { final String code; Fail(String code, String msg) { super(msg); this.code = code; } }

    static final Map<Integer, User> users = new TreeMap<>();
    static final Map<Integer, Challenge> challenges = new TreeMap<>();
    static final Map<String, Integer> sessions = new TreeMap<>();
    static final Random random = new Random();
    static int nextUser = 1, nextChallenge = 1;
    static Path dataFile;

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("sign")) {
            List<String[]> params = new ArrayList<>();
            for (int i = 1; i < args.length; i++) { int eq = args[i].indexOf('='); params.add(new String[]{args[i].substring(0, eq), args[i].substring(eq + 1)}); }
            if (params.stream().noneMatch(kv -> kv[0].equals("ts"))) params.add(new String[]{"ts", "" + System.currentTimeMillis()});
            params.add(new String[]{"sign", sign(params)});
            StringJoiner body = new StringJoiner("&");
            for (String[] kv : params) body.add(URLEncoder.encode(kv[0], UTF_8) + "=" + URLEncoder.encode(kv[1], UTF_8));
            System.out.println(body);
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        if (args.length > 1) { dataFile = Paths.get(args[1]); if (Files.exists(dataFile)) load(); }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/cmsdk", ex -> {
            byte[] out = answer(parse(new String(ex.getRequestBody().readAllBytes(), UTF_8))).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
        System.out.println("SocialServer on http://127.0.0.1:" + server.getAddress().getPort() + "/cmsdk" + (dataFile != null ? ", data " + dataFile : ""));
    }

    static List<String[]> parse(String body) {
        List<String[]> params = new ArrayList<>();
        for (String part : body.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            params.add(new String[]{URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), UTF_8)});
        }
        return params;
    }

    static String sign(List<String[]> params) {
        List<String[]> sorted = new ArrayList<>();
        for (String[] kv : params) if (!kv[0].equals("sign")) sorted.add(kv);
        sorted.sort((x, y) -> { int n = x[0].compareTo(y[0]); return n != 0 ? n : x[1].compareTo(y[1]); });
        StringJoiner s = new StringJoiner("&");
        for (String[] kv : sorted) s.add(kv[0] + "=" + kv[1]);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest((s + "&key=" + KEY).getBytes(UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static synchronized String answer(List<String[]> params) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String[] kv : params) p.put(kv[0], kv[1]);
        List<String> lines = new ArrayList<>(List.of("0", ""));
        try {
            if (!sign(params).equals(p.get("sign"))) throw new Fail("1001", "签名错误");
            String a = need(p, "a");
            switch (a) {
                case "login": {
                    String phone = clean(need(p, "phone"));
                    User u = null;
                    for (User k : users.values()) if (!phone.isEmpty() && phone.equals(k.phone)) u = k;
                    if (u == null) {
                        u = new User(); u.id = nextUser++; u.phone = phone; u.nick = clean(need(p, "nickname"));
                        users.put(u.id, u);
                    }
                    String sid = String.format("%016x", random.nextLong());
                    sessions.put(sid, u.id);
                    lines.addAll(List.of(sid, "" + u.id, u.nick));
                    break;
                }
                case "top": me(p); page(lines, p, ranking(users.values())); break;
                case "friendtop": {
                    User me = me(p);
                    List<User> who = new ArrayList<>(List.of(me));
                    for (int id : me.friends) who.add(users.get(id));
                    page(lines, p, ranking(who));
                    break;
                }
                case "search": {
                    User me = me(p);
                    String nick = need(p, "nickname"), tel = need(p, "tel");
                    List<String> rows = new ArrayList<>();
                    for (User u : users.values())
                        if (u != me && (tel.isEmpty() || tel.equals(u.phone)) && (nick.isEmpty() || u.nick.contains(nick)))
                            rows.add(u.id + "\t" + u.nick + "\t分数:\t" + u.best);
                    page(lines, p, rows);
                    break;
                }
                case "addfriend": {
                    User me = me(p), f = other(me, need(p, "friendId"));
                    lines.set(1, f.friends.contains(me.id) ? "已经是好友" : "已添加好友");
                    me.friends.add(f.id); f.friends.add(me.id);
                    break;
                }
                case "challenge": {
                    User me = me(p);
                    need(p, "userId");
                    Challenge c = new Challenge(); c.to = other(me, need(p, "friendId")).id;
                    c.id = nextChallenge++; c.from = me.id; c.level = clean(need(p, "levelId")); c.msg = clean(need(p, "msg"));
                    challenges.put(c.id, c);
                    lines.set(1, "挑战已发出");
                    lines.add("" + c.id);
                    break;
                }
                case "upload": {
                    User me = me(p);
                    long score = number(p, "score");
                    need(p, "levelId");
                    me.best = me.uploads == 0 ? score : Math.max(me.best, score); me.uploads++;
                    lines.set(1, "上传成功");
                    break;
                }
                case "challengescore": {
                    User me = me(p);
                    long score = number(p, "score");
                    challenge(need(p, "challengeId")).scores.merge(me.id, score, Math::max);
                    lines.set(1, "上传成功");
                    break;
                }
                case "arena": {
                    me(p);
                    Challenge c = challenge(need(p, "key"));
                    List<Map.Entry<Integer, Long>> list = new ArrayList<>(c.scores.entrySet());
                    list.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
                    List<String> rows = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) rows.add((i + 1) + "\t" + users.get(list.get(i).getKey()).nick + "\t" + list.get(i).getValue());
                    page(lines, p, rows);
                    break;
                }
                default: throw new Fail("1004", "未知操作: " + clean(a));
            }
            if (!READS.contains(a)) save();
        } catch (Fail f) {
            lines = List.of(f.code, f.getMessage());
        }
        System.out.println(p.get("a") + " -> " + lines.get(0));
        return String.join("\n", lines);
    }

    static String need(Map<String, String> p, String name) throws Fail {
        String v = p.get(name);
        if (v == null) throw new Fail("1003", "缺少参数 " + name);
        return v;
    }

    static long number(Map<String, String> p, String name) throws Fail {
        try { return Long.parseLong(need(p, name).trim()); } catch (NumberFormatException e) { throw new Fail("1003", "参数错误 " + name); }
    }

    static User me(Map<String, String> p) throws Fail {
        Integer id = sessions.get(need(p, "sid"));
        if (id == null) throw new Fail("1002", "请重新登录");
        return users.get(id);
    }

    static User find(String idOrPhone) {
        for (User u : users.values()) if (idOrPhone.equals("" + u.id)) return u;
        for (User u : users.values()) if (idOrPhone.equals(u.phone)) return u;
        return null;
    }

    static User other(User me, String idOrPhone) throws Fail {
        User u = find(idOrPhone.trim());
        if (u == null || u == me) throw new Fail("3001", "用户不存在");
        return u;
    }

    static Challenge challenge(String id) throws Fail {
        Challenge c = null;
        try { c = challenges.get(Integer.parseInt(id.trim())); } catch (NumberFormatException e) { }
        if (c == null) throw new Fail("3002", "挑战不存在");
        return c;
    }

    static List<String> ranking(Collection<User> who) {
        List<User> list = new ArrayList<>();
        for (User u : who) if (u.uploads > 0) list.add(u);
        list.sort((x, y) -> x.best != y.best ? Long.compare(y.best, x.best) : Integer.compare(x.id, y.id));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) { User u = list.get(i); rows.add(u.id + "\t" + (i + 1) + "\t" + u.nick + "\t" + u.best + "\t" + u.uploads); }
        return rows;
    }

    static void page(List<String> lines, Map<String, String> p, List<String> rows) throws Fail {
        int size = (int) Math.max(1, Math.min(number(p, "size"), Integer.MAX_VALUE)), total = rows.isEmpty() ? 1 : (rows.size() - 1) / size + 1;
        int page = (int) Math.max(1, Math.min(number(p, "page"), total));
        lines.add(total + "\t" + page);
        lines.addAll(rows.subList((page - 1) * size, Math.min(rows.size(), page * size)));
    }

    static String clean(String s) { return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '); }

    static void load() throws IOException {
        for (String line : Files.readAllLines(dataFile, UTF_8)) {
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "user": {
                    User u = new User(); u.id = Integer.parseInt(f[1]); u.phone = f[2]; u.nick = f[3]; u.best = Long.parseLong(f[4]); u.uploads = Integer.parseInt(f[5]);
                    users.put(u.id, u); nextUser = Math.max(nextUser, u.id + 1);
                    break;
                }
                case "friend": users.get(Integer.parseInt(f[1])).friends.add(Integer.parseInt(f[2])); users.get(Integer.parseInt(f[2])).friends.add(Integer.parseInt(f[1])); break;
                case "challenge": {
                    Challenge c = new Challenge(); c.id = Integer.parseInt(f[1]); c.from = Integer.parseInt(f[2]); c.to = Integer.parseInt(f[3]); c.level = f[4]; c.msg = f[5];
                    challenges.put(c.id, c); nextChallenge = Math.max(nextChallenge, c.id + 1);
                    break;
                }
                case "cscore": challenges.get(Integer.parseInt(f[1])).scores.put(Integer.parseInt(f[2]), Long.parseLong(f[3])); break;
                case "session": sessions.put(f[1], Integer.parseInt(f[2])); break;
            }
        }
    }

    static void save() throws IOException {
        if (dataFile == null) return;
        List<String> out = new ArrayList<>();
        for (User u : users.values()) out.add(String.join("\t", "user", "" + u.id, u.phone, u.nick, "" + u.best, "" + u.uploads));
        for (User u : users.values()) for (int f : u.friends) if (u.id < f) out.add("friend\t" + u.id + "\t" + f);
        for (Challenge c : challenges.values()) {
            out.add(String.join("\t", "challenge", "" + c.id, "" + c.from, "" + c.to, c.level, c.msg));
            for (Map.Entry<Integer, Long> s : c.scores.entrySet()) out.add("cscore\t" + c.id + "\t" + s.getKey() + "\t" + s.getValue());
        }
        for (Map.Entry<String, Integer> s : sessions.entrySet()) out.add("session\t" + s.getKey() + "\t" + s.getValue());
        Path tmp = Paths.get(dataFile + ".tmp");
        Files.write(tmp, out, UTF_8);
        Files.move(tmp, dataFile, StandardCopyOption.REPLACE_EXISTING);
    }
}
