/*
 * StandInServer: a stand-in for the Cairn storage server, NOT the real server. It exists so that
 * the app's tests (and the stand-in core in stubs/core) have something small and plain to talk to.
 * It runs on the JDK alone (com.sun.net.httpserver) and serves the directories below one root:
 *
 *   java stubs/server/StandInServer.java --root DIR --user NAME --token TOKEN [--port N] [--read F]...
 *
 * prints the URL it listens on ("http://127.0.0.1:PORT") and serves until killed. From a test:
 *
 *   StandInServer s = StandInServer.start(root, "ann", "secret", 0, Set.of("photos"));
 *   ... s.url() ... s.stop();
 *
 * Model: each subdirectory of the root is a folder (id and name = its directory name, access
 * "write", or "read" when named with --read). Object ids are paths relative to the folder
 * ("a/b/c.jpg"), "root" for the folder itself. A revision is 32 hex digits: the size and the
 * modification time in nanoseconds, 16 hex digits each.
 *
 * Protocol (every request carries "Authorization: Bearer TOKEN", else 401). Query values and the
 * fields of answer lines are percent-encoded UTF-8 (everything but A-Z a-z 0-9 - . _ ~ / is %XX);
 * an answer is text lines of tab-separated fields; a 4xx/5xx answer's body is the reason text.
 *   GET  /me                                  user USER / folder ID NAME ACCESS (one per folder)
 *   GET  /list?folder=F&dir=OBJ               access A / dir ENTRY / step OBJ DISPLAY (root down to
 *                                             dir itself) / entry ENTRY (one per child, by name)
 *   GET  /item?folder=F&object=OBJ            access A / item ENTRY / step OBJ DISPLAY (folders above)
 *   POST /mkdir?folder=F&parent=OBJ&name=N    entry ENTRY / seq N          (409 when taken)
 *   GET  /content?folder=F&object=OBJ[&revision=R]   the bytes; Range honoured; a revision
 *                                             that is no longer current is 404
 *   PUT  /upload?folder=F&dir=PATH&name=N     body = bytes; PATH "" is the folder's root and
 *                                             missing directories are made; a taken name gets
 *                                             "name (2).ext" etc.: sent OBJ REVISION NAME SEQ
 *   ENTRY = OBJ REVISION KIND(file|dir|symlink) NAME SIZE(empty for a dir) MTIME_SEC MTIME_NSEC
 *           MODE(octal permission bits as decimal) TARGET(empty unless a symlink)
 */
package storage.cairn.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class StandInServer {
    private static final LinkOption NOFOLLOW = LinkOption.NOFOLLOW_LINKS;

    private final Path root;
    private final String user;
    private final String token;
    private final Set<String> readOnly;
    private final HttpServer http;
    private final ExecutorService pool;
    private final AtomicLong seq = new AtomicLong();
    /** Held while an upload picks its free name and moves into place, and while mkdir makes one. */
    private final Object names = new Object();

    private StandInServer(Path root, String user, String token, int port, Set<String> readOnly)
            throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.user = user;
        this.token = token;
        this.readOnly = readOnly == null ? Set.of() : Set.copyOf(readOnly);
        if (!Files.isDirectory(this.root)) throw new IOException("no directory " + this.root);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server over {@code root} on 127.0.0.1:{@code port} (0 = a free port). */
    public static StandInServer start(Path root, String user, String token, int port, Set<String> readOnly)
            throws IOException {
        StandInServer s = new StandInServer(root, user, token, port, readOnly);
        s.http.start();
        return s;
    }

    /** Starts a server on a free port, every folder writable. */
    public static StandInServer start(Path root, String user, String token) throws IOException {
        return start(root, user, token, 0, Set.of());
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public Path root() { return root; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Path root = null;
        String user = null, token = null;
        int port = 0;
        Set<String> read = new HashSet<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            switch (a) {
                case "--root": root = Path.of(need(a, v)); i++; break;
                case "--user": user = need(a, v); i++; break;
                case "--token": token = need(a, v); i++; break;
                case "--port": port = Integer.parseInt(need(a, v)); i++; break;
                case "--read":
                    for (String f : need(a, v).split(",")) if (!f.isEmpty()) read.add(f);
                    i++;
                    break;
                default: usage("unknown argument " + a);
            }
        }
        if (root == null || user == null || token == null) usage("--root, --user and --token are needed");
        StandInServer s = start(root, user, token, port, read);
        System.out.println(s.url());
        System.out.flush();
        Thread.currentThread().join();
    }

    private static String need(String flag, String v) {
        if (v == null) usage(flag + " needs a value");
        return v;
    }

    private static void usage(String why) {
        System.err.println(why);
        System.err.println("usage: java StandInServer.java --root DIR --user NAME --token TOKEN [--port N] [--read FOLDER]...");
        System.exit(2);
    }

    // ---- requests ----------------------------------------------------------------------------

    /** An answer other than success: status and reason. */
    private static final class Answer extends Exception {
        final int status;
        Answer(int status, String reason) { super(reason, null, false, false); this.status = status; }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (auth == null) throw new Answer(401, "a token is needed (Authorization: Bearer TOKEN)");
            if (!auth.equals("Bearer " + token)) throw new Answer(401, "the token is not known here");
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            switch (path) {
                case "/me": only(method, "GET"); me(x); break;
                case "/list": only(method, "GET"); list(x, q); break;
                case "/item": only(method, "GET"); item(x, q); break;
                case "/mkdir": only(method, "POST"); mkdir(x, q); break;
                case "/content": only(method, "GET"); content(x, q); break;
                case "/upload": only(method, "PUT"); upload(x, q); break;
                default: throw new Answer(404, "no such call: " + path);
            }
        } catch (Answer a) {
            // A refused upload's bytes are read (and dropped) first, so the client, still
            // sending, gets the answer rather than a connection reset.
            if (!x.getRequestMethod().equals("GET")) {
                try (InputStream in = x.getRequestBody()) { in.transferTo(OutputStream.nullOutputStream()); }
                catch (IOException ignored) { }
            }
            reply(x, a.status, a.getMessage());
        } catch (IOException e) {
            // Mostly a client that went away; answer if we still can.
            try { reply(x, 500, "server: " + e); } catch (IOException | RuntimeException ignored) { }
        } catch (RuntimeException e) {
            System.err.println("stand-in server: " + e);
            try { reply(x, 500, "server: " + e); } catch (IOException | RuntimeException ignored) { }
        } finally {
            x.close();
        }
    }

    private static void only(String method, String... allowed) throws Answer {
        for (String m : allowed) if (m.equals(method)) return;
        throw new Answer(405, method + " is not answered here");
    }

    private static void reply(HttpExchange x, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private void me(HttpExchange x) throws IOException {
        StringBuilder out = new StringBuilder();
        line(out, "user", user);
        List<String> folders = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(root)) {
            for (Path p : ds) if (Files.isDirectory(p)) folders.add(p.getFileName().toString());
        }
        folders.sort(null);
        for (String f : folders) line(out, "folder", f, f, access(f));
        reply(x, 200, out.toString());
    }

    private void list(HttpExchange x, Map<String, String> q) throws Answer, IOException {
        String folder = arg(q, "folder");
        Path top = folder(folder);
        String dir = id(arg(q, "dir"));
        Path p = resolve(top, dir);
        BasicFileAttributes a = attrs(p, dir);
        if (!a.isDirectory()) throw new Answer(404, dir + " is not a directory");
        StringBuilder out = new StringBuilder();
        line(out, "access", access(folder));
        line(out, join("dir", entry(p, dir, display(folder, dir), a)));
        for (String[] s : steps(folder, dir, true)) line(out, "step", s[0], s[1]);
        List<Path> kids = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(p)) {
            for (Path k : ds) kids.add(k);
        }
        kids.sort((m, n) -> m.getFileName().toString().compareTo(n.getFileName().toString()));
        for (Path k : kids) {
            BasicFileAttributes ka;
            try { ka = Files.readAttributes(k, BasicFileAttributes.class, NOFOLLOW); }
            catch (IOException e) { continue; } // gone meanwhile
            if (ka.isOther()) continue;
            String name = k.getFileName().toString();
            line(out, join("entry", entry(k, child(dir, name), name, ka)));
        }
        reply(x, 200, out.toString());
    }

    private void item(HttpExchange x, Map<String, String> q) throws Answer, IOException {
        String folder = arg(q, "folder");
        Path top = folder(folder);
        String obj = id(arg(q, "object"));
        Path p = resolve(top, obj);
        BasicFileAttributes a = attrs(p, obj);
        StringBuilder out = new StringBuilder();
        line(out, "access", access(folder));
        line(out, join("item", entry(p, obj, display(folder, obj), a)));
        for (String[] s : steps(folder, obj, false)) line(out, "step", s[0], s[1]);
        reply(x, 200, out.toString());
    }

    private void mkdir(HttpExchange x, Map<String, String> q) throws Answer, IOException {
        String folder = arg(q, "folder");
        Path top = folder(folder);
        writable(folder);
        String parent = id(arg(q, "parent"));
        String name = name(arg(q, "name"));
        Path pp = resolve(top, parent);
        if (!attrs(pp, parent).isDirectory()) throw new Answer(404, parent + " is not a directory");
        Path p = pp.resolve(name);
        long n;
        synchronized (names) {
            try {
                Files.createDirectory(p);
            } catch (FileAlreadyExistsException e) {
                throw new Answer(409, "\"" + name + "\" is taken in " + display(folder, parent));
            }
            n = seq.incrementAndGet();
        }
        String obj = child(parent, name);
        StringBuilder out = new StringBuilder();
        line(out, join("entry", entry(p, obj, name, attrs(p, obj))));
        line(out, "seq", Long.toString(n));
        reply(x, 200, out.toString());
    }

    private void content(HttpExchange x, Map<String, String> q) throws Answer, IOException {
        String folder = arg(q, "folder");
        Path top = folder(folder);
        String obj = id(arg(q, "object"));
        Path p = resolve(top, obj);
        BasicFileAttributes a = attrs(p, obj);
        if (!a.isRegularFile()) throw new Answer(404, obj + " is not a file");
        String want = q.get("revision");
        if (want != null && !want.isEmpty() && !want.equalsIgnoreCase(revision(a)))
            throw new Answer(404, "revision " + want + " of " + obj + " is no longer current");
        long size = a.size();
        long from = 0, to = size - 1;
        int status = 200;
        Headers h = x.getResponseHeaders();
        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring(6).split(",")[0].trim();
            int dash = spec.indexOf('-');
            try {
                if (dash < 0) throw new NumberFormatException();
                String s = spec.substring(0, dash).trim(), e = spec.substring(dash + 1).trim();
                if (s.isEmpty()) {                       // bytes=-N: the last N
                    long last = Long.parseLong(e);
                    from = Math.max(0, size - last);
                } else {
                    from = Long.parseLong(s);
                    if (!e.isEmpty()) to = Math.min(Long.parseLong(e), size - 1);
                }
                if (from >= size || from > to) {
                    h.set("Content-Range", "bytes */" + size);
                    throw new Answer(416, "range " + spec + " is outside the " + size + " bytes");
                }
                status = 206;
                h.set("Content-Range", "bytes " + from + "-" + to + "/" + size);
            } catch (NumberFormatException bad) {
                from = 0; to = size - 1; // a range we cannot read: the whole
            }
        }
        long len = Math.max(0, to - from + 1);
        String type = URLConnection.guessContentTypeFromName(p.getFileName().toString());
        h.set("Content-Type", type != null ? type : "application/octet-stream");
        h.set("Accept-Ranges", "bytes");
        x.sendResponseHeaders(status, len == 0 ? -1 : len);
        if (len == 0) return;
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "r");
             OutputStream o = x.getResponseBody()) {
            f.seek(from);
            byte[] buf = new byte[64 * 1024];
            long left = len;
            int n;
            while (left > 0 && (n = f.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                o.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private void upload(HttpExchange x, Map<String, String> q) throws Answer, IOException {
        String folder = arg(q, "folder");
        Path top = folder(folder);
        writable(folder);
        String dir = q.getOrDefault("dir", "");
        if (dir.equals("root")) dir = "";
        dir = trimSlashes(dir);
        String name = name(arg(q, "name"));
        List<String> parts = new ArrayList<>();
        for (String part : dir.split("/")) if (!part.isEmpty()) parts.add(name(part));
        long expected = -1;
        String cl = x.getRequestHeaders().getFirst("Content-Length");
        if (cl != null) try { expected = Long.parseLong(cl.trim()); } catch (NumberFormatException ignored) { }
        Path tmp = Files.createTempFile("stand-in-upload-", ".part");
        try {
            long got = 0;
            try (InputStream in = x.getRequestBody(); OutputStream o = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) { o.write(buf, 0, n); got += n; }
            }
            if (expected >= 0 && got != expected)
                throw new Answer(400, "the upload was cut short: " + got + " of " + expected + " bytes");
            String finalName, dirId = "";
            Path target;
            long n;
            synchronized (names) {
                // The directories of the path, made when missing (only once the bytes are here).
                Path d = top;
                for (String part : parts) {
                    d = d.resolve(part);
                    dirId = dirId.isEmpty() ? part : dirId + "/" + part;
                    if (!Files.exists(d, NOFOLLOW)) Files.createDirectory(d);
                    if (!Files.isDirectory(d, NOFOLLOW)) throw new Answer(409, dirId + " is not a directory");
                }
                finalName = name;
                for (int i = 2; Files.exists(d.resolve(finalName), NOFOLLOW); i++) finalName = numbered(name, i);
                target = d.resolve(finalName);
                Files.move(tmp, target);
                n = seq.incrementAndGet();
            }
            String obj = dirId.isEmpty() ? finalName : dirId + "/" + finalName;
            BasicFileAttributes a = Files.readAttributes(target, BasicFileAttributes.class, NOFOLLOW);
            StringBuilder out = new StringBuilder();
            line(out, "sent", obj, revision(a), finalName, Long.toString(n));
            reply(x, 200, out.toString());
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    // ---- model -------------------------------------------------------------------------------

    private String access(String folder) { return readOnly.contains(folder) ? "read" : "write"; }

    private void writable(String folder) throws Answer {
        if (readOnly.contains(folder)) throw new Answer(403, "folder " + folder + " is read-only for " + user);
    }

    private Path folder(String folder) throws Answer {
        if (folder.isEmpty() || folder.contains("/") || folder.equals(".") || folder.equals(".."))
            throw new Answer(404, "no folder " + folder);
        Path p = root.resolve(folder);
        if (!Files.isDirectory(p)) throw new Answer(404, "no folder " + folder);
        return p;
    }

    /** An object id in its canonical form: "root", or a path without leading/trailing slashes. */
    private static String id(String obj) throws Answer {
        String t = trimSlashes(obj);
        if (t.isEmpty() || t.equals("root")) return "root";
        for (String part : t.split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                throw new Answer(404, "no object " + obj);
        }
        return t;
    }

    private static String trimSlashes(String s) {
        int a = 0, b = s.length();
        while (a < b && s.charAt(a) == '/') a++;
        while (b > a && s.charAt(b - 1) == '/') b--;
        return s.substring(a, b);
    }

    private static String name(String name) throws Answer {
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..") || name.indexOf('\0') >= 0)
            throw new Answer(400, "\"" + name + "\" cannot be a name");
        return name;
    }

    /** The path of an object; directories on the way must be real directories, not links. */
    private static Path resolve(Path top, String obj) throws Answer {
        if (obj.equals("root")) return top;
        Path p = top;
        String[] parts = obj.split("/");
        for (int i = 0; i < parts.length; i++) {
            p = p.resolve(parts[i]);
            if (i < parts.length - 1 && !Files.isDirectory(p, NOFOLLOW)) throw new Answer(404, "no object " + obj);
        }
        return p;
    }

    private static BasicFileAttributes attrs(Path p, String obj) throws Answer {
        try {
            return Files.readAttributes(p, BasicFileAttributes.class, NOFOLLOW);
        } catch (IOException e) {
            throw new Answer(404, "no object " + obj);
        }
    }

    private static String child(String dir, String name) {
        return dir.equals("root") || dir.isEmpty() ? name : dir + "/" + name;
    }

    private static String display(String folder, String obj) {
        if (obj.equals("root")) return folder;
        int i = obj.lastIndexOf('/');
        return i < 0 ? obj : obj.substring(i + 1);
    }

    /** Steps from the folder's root down to obj itself (self) or to its parent. */
    private static List<String[]> steps(String folder, String obj, boolean self) {
        List<String[]> out = new ArrayList<>();
        if (obj.equals("root")) {
            if (self) out.add(new String[] {"root", folder});
            return out;
        }
        out.add(new String[] {"root", folder});
        String[] parts = obj.split("/");
        String at = "";
        int n = self ? parts.length : parts.length - 1;
        for (int i = 0; i < n; i++) {
            at = at.isEmpty() ? parts[i] : at + "/" + parts[i];
            out.add(new String[] {at, parts[i]});
        }
        return out;
    }

    static String revision(BasicFileAttributes a) {
        Instant t = a.lastModifiedTime().toInstant();
        long ns = t.getEpochSecond() * 1_000_000_000L + t.getNano();
        return String.format("%016x%016x", a.size(), ns);
    }

    private static String[] entry(Path p, String obj, String name, BasicFileAttributes a) {
        String kind = a.isSymbolicLink() ? "symlink" : a.isDirectory() ? "dir" : "file";
        Instant t = a.lastModifiedTime().toInstant();
        int mode;
        try {
            mode = ((Integer) Files.getAttribute(p, "unix:mode", NOFOLLOW)) & 07777;
        } catch (IOException | RuntimeException e) {
            mode = a.isDirectory() ? 0755 : 0644;
        }
        String target = "";
        if (a.isSymbolicLink()) {
            try { target = Files.readSymbolicLink(p).toString(); } catch (IOException ignored) { }
        }
        return new String[] {
            obj, revision(a), kind, name, a.isDirectory() ? "" : Long.toString(a.size()),
            Long.toString(t.getEpochSecond()), Integer.toString(t.getNano()), Integer.toString(mode), target,
        };
    }

    /** "name (i).ext" for a taken "name.ext"; a leading dot is not an extension. */
    static String numbered(String name, int i) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0) return name + " (" + i + ")";
        return name.substring(0, dot) + " (" + i + ")" + name.substring(dot);
    }

    // ---- the line format ---------------------------------------------------------------------

    private static String[] join(String head, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = head;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    private static void line(StringBuilder out, String... fields) {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) out.append('\t');
            out.append(enc(fields[i]));
        }
        out.append('\n');
    }

    private static String arg(Map<String, String> q, String key) throws Answer {
        String v = q.get(key);
        if (v == null) throw new Answer(400, "missing " + key);
        return v;
    }

    private static boolean plain(int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '-' || c == '.' || c == '_' || c == '~' || c == '/';
    }

    /** Percent-encodes s's UTF-8 bytes (the same rule as the stand-in core's). */
    public static String enc(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xff;
            if (plain(c)) b.append((char) c);
            else b.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
        }
        return b.toString();
    }

    /** Decodes %XX into bytes, then UTF-8; '+' stays '+'. */
    public static String dec(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                o.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 3;
            } else {
                int cp = s.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                o.write(b, 0, b.length);
                i += Character.charCount(cp);
            }
        }
        return o.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            if (eq < 0) q.put(dec(kv), "");
            else q.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
        }
        return q;
    }
}
