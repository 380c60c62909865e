/*
 * Replacement for the app's backend server, its file store (/files/<name>), its mail sending (send_mail)
 * and the SMS gateway that TActivityVerification posts to (/api/web2sms.php): plain JDK
 * (com.sun.net.httpserver), all state in memory. Seeded only with what the app takes as given: the house
 * class "arch1" with its teacher and the teacher's photo, and the quick messages that login hands out.
 *
 *   java stubs/server/ReplacementServer.java 8080
 *
 * and run the app with -Darch.server=http://localhost:8080 -Darch.sms=http://localhost:8080 (see Constants).
 * A test starts it with ReplacementServer.start(port), reads outbox and sms, and calls stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class ReplacementServer {
    static final String T_KEYS = "tid api_key reset_code referral_code timezone firstname middlename lastname display_name gender date_of_birth age qualification about_me teacher_code phone_number email_id address city country profile_photo_filename profile_photo_filepath created_at changed_at register_from status";
    static final String TD_KEYS = "tid timezone firstname middlename lastname display_name gender date_of_birth age qualification about_me phone_number email_id address city country profile_photo_filename profile_photo_filepath status";
    static final String S_KEYS = "sid api_key firstname middlename lastname gender date_of_birth age qualification phone_number email_id address city country profile_photo_filename profile_photo_filepath created_at changed_at register_from status";
    static final String B_KEYS = "bid batch_code password title reference verification created_at changed_at no_of_subscribers status";
    static final String M_KEYS = "mid tid batch_code type body feedback_reply filename filepath topic_id topic_title topic_body schedule_data created_at scheduled_at status";

    /** Mails that send_mail was asked to send (to, subject, body), and SMS texts the gateway took (to, sender, message). */
    public final List<Map<String, String>> outbox = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> sms = new CopyOnWriteArrayList<>();
    final List<Map<String, String>> teachers = new ArrayList<>(), students = new ArrayList<>(), batches = new ArrayList<>(),
            subs = new ArrayList<>(), messages = new ArrayList<>(), feedbacks = new ArrayList<>(), quick = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Random random = new Random();
    final HttpServer http;
    int ids;
    Map<String, String> p = new HashMap<>(); // the current request's parameters, as sent
    String authorization;

    public static ReplacementServer start(int port) throws IOException {
        return new ReplacementServer(port);
    }

    public ReplacementServer(int port) throws IOException {
        Map<String, String> t = add(teachers, "tid", T_KEYS, "api_key", key(), "firstname", "Arch", "display_name", "Arch", "teacher_code", "arch", "password", key(),
                "profile_photo_filename", "arch.png", "profile_photo_filepath", path("arch.png"), "status", "1");
        BufferedImage photo = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB); // the house teacher's photo: one blue square
        for (int i = 0; i < 64 * 64; i++) photo.setRGB(i % 64, i / 64, 0x3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(photo, "png", png);
        files.put("arch.png", png.toByteArray());
        add(batches, "bid", "", "tid", t.get("tid"), "batch_code", "arch1", "title", "Arch", "reference", "Arch", "status", "1");
        for (String m : new String[]{"Class is cancelled today.", "Please bring your homework tomorrow.", "Test on Monday, please revise.", "Well done, everyone!"})
            add(quick, "id", "", "message", m, "status", "1");
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Replacement server at " + start(Integer.parseInt(args[0])).url());
    }

    synchronized void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            byte[] in = x.getRequestBody().readAllBytes();
            p = new HashMap<>();
            authorization = x.getRequestHeaders().getFirst("Authorization");
            form(x.getRequestURI().getRawQuery());
            String uploaded = ct.startsWith("multipart/form-data") ? upload(in, ct) : form(new String(in, StandardCharsets.UTF_8));
            Object r = null;
            String type = "text/plain; charset=utf-8";
            if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                r = files.get(path.substring(7));
                type = URLConnection.guessContentTypeFromName(path);
                if (type == null) type = "application/octet-stream";
            } else if (path.endsWith("/web2sms.php")) {
                sms.add(Map.of("to", p.getOrDefault("to", ""), "sender", p.getOrDefault("sender", ""), "message", p.getOrDefault("message", "")));
                System.out.println("SMS to " + p.get("to") + ": " + p.get("message"));
                r = "Message GID=" + sms.size() + " submitted";
            } else if (path.startsWith("/ViewerJS/")) { // the viewer page opens the file named after '#'
                r = "<script>location.replace(location.hash.substring(1))</script>";
                type = "text/html";
            } else if (path.contains("/index.php/")) {
                String ep = path.substring(path.indexOf("/index.php/") + 11);
                r = path.contains("/teacher/") ? teacher(ep, uploaded) : path.contains("/student/") ? student(ep) : null;
                if (r instanceof Map) type = "application/json; charset=utf-8";
            }
            byte[] out = r instanceof byte[] ? (byte[]) r : (r instanceof Map ? json(r) : String.valueOf(r == null ? "Not found" : r)).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(r == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }

    Object teacher(String ep, String uploaded) {
        Map<String, String> t = find(teachers, "tid", q("tid")), b;
        if (ep.endsWith("_upload"))
            return uploaded == null ? err("No file was uploaded") : ok("File uploaded");
        switch (ep) {
            case "login":
                t = find(teachers, "email_id", q("username"));
                if (t == null || !t.get("password").equals(q("password"))) return err("Incorrect email or password");
                for (String k : "push_id unique_id platform version".split(" ")) t.put(k, q(k));
                return account(t, "Login successful");
            case "register":
                if (find(teachers, "email_id", q("email_id")) != null) return err("This email is already registered");
                t = add(teachers, "tid", T_KEYS + " password push_id unique_id platform version referred_by", "api_key", key(),
                        "profile_photo_filepath", path(q("profile_photo_filename")), "created_at", now(), "changed_at", now(),
                        "register_from", q("platform"), "status", "1", "referral_code", key().substring(0, 5).toUpperCase());
                t.put("teacher_code", "t" + t.get("tid") + "c");
                if (t.get("reset_code").isEmpty()) t.put("reset_code", String.format("%06d", random.nextInt(1000000)));
                return ok("Registration successful");
            case "verify_code.php": // plain text: empty when the code is the teacher's
                if (t == null || !t.get("reset_code").equals(q("reset_code"))) return "Invalid verification code";
                t.put("phone_number", q("phone_number"));
                return "";
            case "push_notification/nfuture_send_message.php":
                for (int k = 0; t != null && k < num(q("size"), 0); k++)
                    if (own(t, q("batch_code" + k)) == null) return Map.of("response", "Unknown class code " + q("batch_code" + k));
                for (int k = 0; t != null && k < num(q("size"), 0); k++)
                    message(t, "", own(t, q("batch_code" + k)), "created_at", q("timestamp"), "scheduled_at", q("stimestamp"));
                return Map.of("response", t == null ? "Unknown teacher" : "success");
        }
        String key = p.containsKey("api_key") ? q("api_key") : String.valueOf(authorization);
        if (t == null || !t.get("api_key").equals(key)) return err("Invalid api key");
        if (p.containsKey("password") && !t.get("password").equals(q("password")) || p.containsKey("username") && !t.get("email_id").equalsIgnoreCase(q("username")))
            return err("Incorrect email or password");
        Map<String, String> me = t;
        b = own(me, q("batch_code"));
        boolean all = q("batch_code").equalsIgnoreCase("ALL");
        switch (ep) {
            case "get_all_updates":
                return account(t, "Up to date");
            case "update_profile_details":
                set(t, "phone_number about_me timezone", "changed_at", now());
                return ok("Profile updated");
            case "profile_photo_update":
                set(t, "profile_photo_filename", "profile_photo_filepath", path(q("profile_photo_filename")), "changed_at", now());
                return ok("Profile photo updated");
            case "update_password":
                set(t, "", "password", q("npassword"), "changed_at", now());
                return ok("Password changed");
            case "create_new_batch":
                if (find(batches, "batch_code", q("batch_code")) != null) return err("Class code " + q("batch_code") + " already exists");
                add(batches, "bid", "batch_code title reference", "tid", t.get("tid"), "password", "", "verification", "0", "created_at", q("timestamp"), "changed_at", q("timestamp"), "status", "1");
                return ok("Class created");
            case "update_batch":
                if (b == null) return err("Unknown class code");
                set(b, "title reference", "changed_at", q("timestamp"));
                return ok("Class updated");
            case "delete_batch":
                if (b == null) return err("Unknown class code");
                batches.remove(b);
                subs.removeIf(s -> s.get("batch_code").equals(b.get("batch_code")));
                return ok("Class deleted");
            case "get_feedbacks":
                return page(filter(feedbacks, f -> f.get("tid").equals(me.get("tid")) && (all || f.get("batch_code").equalsIgnoreCase(q("batch_code")))),
                        "feedbacks", "fid sid firstname batch_code type body filename filepath created_at status");
            case "get_subscribers":
                return page(filter(subs, s -> s.get("tid").equals(me.get("tid")) && (all || s.get("batch_code").equalsIgnoreCase(q("batch_code")))),
                        "subscribers", "sid firstname batch_code subscribed_at status");
            case "get_messages":
                return page(filter(messages, m -> m.get("tid").equals(me.get("tid")) && (all || m.get("batch_code").equalsIgnoreCase(q("batch_code")))), "messages", M_KEYS);
            case "delete_subscriber":
                Map<String, String> subscriber = sub(q("sid"), q("batch_code"));
                if (b == null || subscriber == null) return err("Not a subscriber of this class");
                subs.remove(subscriber);
                return ok("Subscriber removed");
            case "send_message":
                for (String c : q("batch_codes").split(","))
                    if (own(t, c) == null) return err("Unknown class code " + c);
                for (String c : q("batch_codes").split(",")) {
                    Map<String, String> m = message(t, "", own(t, c));
                    if (!m.get("type").equals("schedule")) continue;
                    String[] d = q("topic_date_array").split(",", -1), h = q("topic_time_array").split(",", -1), i = q("topic_details_array").split(",", -1);
                    List<Object> items = new ArrayList<>();
                    for (int k = 0; !d[0].isEmpty() && k < d.length; k++)
                        items.add(Map.of("topic_id", m.get("mid"), "date", d[k], "time", k < h.length ? h[k] : "", "details", k < i.length ? i[k] : ""));
                    set(m, "", "topic_id", m.get("mid"), "schedule_data", json(items));
                }
                return ok("Message sent");
            case "send_message_to_student":
                if (b == null || find(students, "sid", q("sid")) == null) return err("Unknown student or class code");
                message(t, q("sid"), b);
                return ok("Message sent");
            case "send_mail":
                String subject = q("template").equals("teacherregister") ? "Welcome to Arch" : "Your class " + q("classname") + " is ready",
                        body = "Hello " + q("name") + ",\n\n" + (q("template").equals("teacherregister") ? "your teacher account is ready."
                                : "students subscribe to your class " + q("classname") + " with the class code " + q("classcode") + ".");
                outbox.add(Map.of("to", q("to"), "subject", subject, "body", body));
                System.out.println("MAIL to " + q("to") + ": " + subject + "\n" + body);
                return ok("Mail sent");
        }
        return null;
    }

    Object student(String ep) {
        Map<String, String> s = find(students, "sid", q("sid")), m;
        if (ep.equals("register")) {
            s = add(students, "sid", S_KEYS + " unique_id push_id platform version", "api_key", key(), "created_at", now(), "changed_at", now(), "register_from", q("platform"), "status", "1");
            Map<String, Object> r = ok("Registration successful");
            r.putAll(pick(s, S_KEYS));
            return r;
        }
        if (s == null || !s.get("api_key").equals(q("api_key"))) return err("Invalid api key");
        Map<String, String> st = s;
        switch (ep) {
            case "single_subscribe":
                return subscribe(s, q("batch_code"));
            case "multiple_subscribe":
                Map<String, Object> r = ok("Subscriptions processed");
                r.put("result", java.util.Arrays.stream(q("batch_codes").split(",", -1)).map(c -> c.isEmpty() ? err("No class code") : subscribe(st, c)).collect(Collectors.toList()));
                return r;
            case "single_unsubscribe":
                m = sub(s.get("sid"), q("batch_code"));
                if (m == null) return err("Not subscribed to class " + q("batch_code"));
                subs.remove(m);
                return ok("Unsubscribed from class " + q("batch_code"));
            case "message_synchronize":
                List<Object> out = new ArrayList<>();
                for (Map<String, String> x : messages)
                    if (x.get("batch_code").equalsIgnoreCase(q("batch_code")) && (q("tid").isEmpty() || x.get("tid").equals(q("tid")))
                            && (x.get("sid").isEmpty() ? sub(st.get("sid"), x.get("batch_code")) != null : x.get("sid").equals(st.get("sid")))) {
                        x.put("status", "2");
                        Map<String, Object> y = pick(x, M_KEYS);
                        y.put("sid", st.get("sid"));
                        out.add(y);
                    }
                r = ok("Messages synchronized");
                r.put("messages", out);
                return r;
            case "message_deliver":
                m = find(messages, "mid", q("mid"));
                if (m == null) return err("Unknown message");
                m.put("status", "2");
                return ok("Message delivered");
            case "send_feedback":
                Map<String, String> b = find(batches, "batch_code", q("batch_code"));
                if (b == null) return err("Unknown class code");
                add(feedbacks, "fid", "type body filename created_at", "sid", s.get("sid"), "tid", b.get("tid"), "firstname", s.get("firstname"),
                        "batch_code", b.get("batch_code"), "filepath", path(q("filename")), "status", "1");
                return ok("Feedback sent");
            case "get_teacher_details":
                Map<String, String> t = find(teachers, "tid", q("tid"));
                if (t == null) return err("Unknown teacher");
                r = ok("Teacher details");
                r.put("teacher_details", pick(t, TD_KEYS));
                return r;
        }
        return null;
    }

    Map<String, Object> account(Map<String, String> t, String message) {
        Map<String, Object> r = ok(message);
        r.putAll(pick(t, T_KEYS));
        r.put("no_of_subscribers", String.valueOf(filter(subs, s -> s.get("tid").equals(t.get("tid"))).size()));
        r.put("no_of_feedbacks", String.valueOf(filter(feedbacks, f -> f.get("tid").equals(t.get("tid"))).size()));
        r.put("quick_messages", quick.stream().map(m -> pick(m, "id message status")).collect(Collectors.toList()));
        r.put("batches", filter(batches, b -> b.get("tid").equals(t.get("tid"))).stream().map(b -> {
            b.put("no_of_subscribers", String.valueOf(filter(subs, s -> s.get("batch_code").equals(b.get("batch_code"))).size()));
            return pick(b, B_KEYS);
        }).collect(Collectors.toList()));
        return r;
    }

    Map<String, Object> subscribe(Map<String, String> s, String code) {
        Map<String, String> b = find(batches, "batch_code", code);
        if (b == null) return err("Invalid class code " + code);
        if (sub(s.get("sid"), code) != null) return err("Already subscribed to class " + code);
        add(subs, "id", "", "sid", s.get("sid"), "firstname", s.get("firstname"), "tid", b.get("tid"), "batch_code", b.get("batch_code"), "subscribed_at", now(), "status", "1");
        Map<String, Object> r = ok("Subscribed to class " + b.get("batch_code"));
        r.put("teacher_details", pick(find(teachers, "tid", b.get("tid")), TD_KEYS));
        r.put("batch_details", pick(b, "batch_code tid title reference status"));
        return r;
    }

    /** Stores a message of the current request from teacher t to class b, or to the one student sid in it. */
    Map<String, String> message(Map<String, String> t, String sid, Map<String, String> b, String... kv) {
        Map<String, String> m = add(messages, "mid", "type body feedback_reply filename topic_title topic_body created_at scheduled_at timezone",
                "tid", t.get("tid"), "sid", sid, "batch_code", b.get("batch_code"), "filepath", path(q("filename")), "topic_id", "0", "schedule_data", "[]", "status", "1");
        return set(m, "", kv);
    }

    Map<String, Object> page(List<Map<String, String>> all, String name, String keys) {
        List<Object> out = new ArrayList<>();
        for (int i = all.size() - 1 - num(q("lfirst"), 0); i >= 0 && out.size() < num(q("llimit"), 50); i--) out.add(pick(all.get(i), keys));
        Map<String, Object> r = ok("Found " + all.size());
        r.put("total", String.valueOf(all.size()));
        r.put(name, out);
        return r;
    }

    /** A new record: the named request parameters, then its id, then the given key/value pairs. */
    Map<String, String> add(List<Map<String, String>> list, String id, String keys, String... kv) {
        Map<String, String> m = set(new LinkedHashMap<>(), keys);
        m.put(id, String.valueOf(++ids));
        list.add(m);
        return set(m, "", kv);
    }

    Map<String, String> set(Map<String, String> m, String keys, String... kv) {
        for (String k : keys.split(" ")) if (!k.isEmpty()) m.put(k, q(k));
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> pick(Map<String, String> m, String keys) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : keys.split(" ")) r.put(k, m.getOrDefault(k, ""));
        return r;
    }

    static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
        for (Map<String, String> m : list) if (m.get(key).equalsIgnoreCase(value)) return m;
        return null;
    }

    static List<Map<String, String>> filter(List<Map<String, String>> list, java.util.function.Predicate<Map<String, String>> f) {
        return list.stream().filter(f).collect(Collectors.toList());
    }

    Map<String, String> own(Map<String, String> t, String code) {
        Map<String, String> b = find(batches, "batch_code", code);
        return b != null && b.get("tid").equals(t.get("tid")) ? b : null;
    }

    Map<String, String> sub(String sid, String code) {
        for (Map<String, String> s : subs) if (s.get("sid").equals(sid) && s.get("batch_code").equalsIgnoreCase(code)) return s;
        return null;
    }

    static Map<String, Object> ok(String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("error", false);
        r.put("message", message);
        return r;
    }

    static Map<String, Object> err(String message) {
        Map<String, Object> r = ok(message);
        r.put("error", true);
        return r;
    }

    /** A request parameter as the text that was typed: the app escapes text for SQL, read it as an SQL literal would. */
    String q(String k) {
        String s = p.getOrDefault(k, "");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                int e = "0bnrtZ".indexOf(n);
                if (n == '%' || n == '_') b.append('\\');
                b.append(e >= 0 ? "\0\b\n\r\t\032".charAt(e) : n);
            } else {
                b.append(c);
                if (c == '\'' && i + 1 < s.length() && s.charAt(i + 1) == '\'') i++;
            }
        }
        return b.toString();
    }

    String form(String s) {
        if (s != null && !s.isEmpty())
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return null;
    }

    /** Reads multipart/form-data: stores the part uploaded_file under its file name and returns that name. */
    String upload(byte[] in, String ct) {
        String s = new String(in, StandardCharsets.ISO_8859_1), bound = "--" + ct.replaceAll(".*boundary=\"?([^\";]*).*", "$1"), name = null;
        for (int i = s.indexOf(bound); i >= 0; ) {
            int h = s.indexOf("\r\n\r\n", i), e = s.indexOf("\r\n" + bound, h);
            if (h < 0 || e < 0) break;
            String head = s.substring(i, h);
            Matcher part = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (part.find() && part.group(1).equals("uploaded_file") && file.find()) {
                name = file.group(1).replaceAll(".*[/\\\\]", "");
                files.put(name, s.substring(h + 4, e).getBytes(StandardCharsets.ISO_8859_1));
            }
            i = e + 2;
        }
        return name;
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof List) {
            for (Object v : (List<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(v));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (o instanceof Boolean) return o.toString();
        for (char c : String.valueOf(o).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return "\"" + b + "\"";
    }

    static String path(String filename) {
        return filename.isEmpty() ? "" : "files/" + filename;
    }

    static String key() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
