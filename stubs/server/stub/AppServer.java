package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's web server (see README): one server for all of its host names, which
 * stubs/hosts points at this machine. It answers from_app.php (language words, search, one
 * picture, uploads) and serves upload/NAME.png and upload/NAMEg.png from the pictures it holds:
 * at first those of res/raw/startfile1 and startfile2, then also every upload, kept while it runs.
 * Words come from stubs/words.tsv; their language is the property stub.lang (ru by default).
 * It listens on port 80 and, with target/server.jks that build.sh makes, on 443.
 */
public class AppServer {
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)");
    private static final List<Map<String, String>> pictures = new ArrayList<>();

    private static Process process;

    /** Serves in this JVM until it ends. */
    public static void main(String[] args) throws Exception {
        for (String file : new String[]{"startfile1", "startfile2"}) {
            for (String line : Files.readAllLines(Paths.get("src/main/res/raw", file))) {
                Matcher m = OBJECT.matcher(line);
                while (m.find()) pictures.add(fields(m.group()));
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/", AppServer::handle);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(new FileInputStream("target/server.jks"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", AppServer::handle);
        https.start();
    }

    /**
     * Starts the server in a JVM of its own (the app's host adds its own security providers,
     * which a TLS server in the same JVM does not get on with) and waits until it answers; one
     * that already answers on this machine is used as it is.
     */
    public static synchronized void start() throws Exception {
        if (process != null || answers()) return;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "-Dstub.lang=" + System.getProperty("stub.lang", "ru"),
                "-cp", "target/test-classes", AppServer.class.getName()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100);
    }

    private static boolean answers() {
        try (Socket s = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized void stop() throws InterruptedException {
        if (process == null) return;
        process.destroy();
        process.waitFor();
        process = null;
    }

    private static Map<String, String> fields(String object) {
        Map<String, String> map = new HashMap<>();
        Matcher f = FIELD.matcher(object);
        while (f.find()) map.put(f.group(1), f.group(3) != null ? f.group(3) : f.group(2));
        return map;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out = null;
        String type = "application/json; charset=utf-8";
        synchronized (pictures) {
            if (path.startsWith("/upload/") && path.endsWith(".png")) {
                String name = path.substring(8, path.length() - 4);
                for (Map<String, String> p : pictures) {
                    if (name.equals(p.get("name"))) out = Base64.getMimeDecoder().decode(p.get("img"));
                    if (name.equals(p.get("name") + "g")) out = Base64.getMimeDecoder().decode(p.get("imgg"));
                }
                type = "image/png";
            } else if (path.endsWith("/from_app.php") && "POST".equals(ex.getRequestMethod())) {
                out = answer(form(ex)).getBytes(StandardCharsets.UTF_8);
            }
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The parts of a multipart/form-data body, as OkHttp's MultipartBody sends them. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9);
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> form = new HashMap<>();
        for (String part : new String(body, StandardCharsets.UTF_8).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find()) continue;
            form.put(name.group(1), part.substring(head + 4, part.length() - 2));
        }
        return form;
    }

    private static String answer(Map<String, String> form) throws IOException {
        List<String> rows = new ArrayList<>();
        if ("1".equals(form.get("get_lang"))) {
            int last = Integer.parseInt(form.get("last_id"));
            for (String line : Files.readAllLines(Paths.get("stubs/words.tsv"))) {
                String[] w = line.split("\t");
                if (!w[0].matches("\\d+") || Integer.parseInt(w[0]) <= last) continue;
                rows.add("{\"ids\":" + w[0] + ",\"ru\":" + quote(w[1]) + ",\"en\":" + quote(w[2])
                        + ",\"oth\":" + quote(w[3]) + ",\"kolvo\":" + w[4] + "}");
            }
            return "{\"kolvo\":" + rows.size() + ",\"lang\":" + quote(System.getProperty("stub.lang", "ru"))
                    + ",\"rupix\":[" + String.join(",", rows) + "]}";
        }
        if ("1".equals(form.get("find_pic"))) {
            String s = form.get("s");
            for (Map<String, String> p : pictures) {
                if (p.get("opis").contains(s) || p.get("name").contains(s)) {
                    rows.add("{\"ids\":" + p.get("ids") + ",\"name\":" + quote(p.get("name")) + ",\"vis\":"
                            + p.get("visible") + ",\"col\":" + p.get("colors") + "}");
                }
            }
            return list(rows);
        }
        if ("1".equals(form.get("get_one_pic"))) {
            String ids = form.get("ids");
            for (Map<String, String> p : pictures) {
                if (ids.equals(p.get("ids")) || ids.equals(p.get("short"))) {
                    StringBuilder o = new StringBuilder();
                    for (String k : new String[]{"ids", "name", "short", "xx", "yy", "colors", "visible", "img", "imgg", "opis"}) {
                        String v = p.get(k);
                        o.append(o.length() == 0 ? "{" : ",").append('"').append(k).append("\":")
                                .append(k.matches("ids|xx|yy|colors|visible") ? v : quote(v));
                    }
                    rows.add(o.append('}').toString());
                }
            }
            return list(rows);
        }
        if (form.containsKey("img") && form.containsKey("img1")) {
            int ids = 0;
            for (Map<String, String> p : pictures) ids = Math.max(ids, Integer.parseInt(p.get("ids")));
            ids++;
            Map<String, String> p = new HashMap<>();
            p.put("ids", String.valueOf(ids));
            p.put("name", "up" + ids);
            p.put("short", Integer.toString(ids * 1297 + 46656, 36));
            p.put("xx", form.get("xx"));
            p.put("yy", form.get("yy"));
            p.put("colors", form.get("colors"));
            p.put("visible", form.get("pic_v"));
            p.put("img", form.get("img").replace("\n", ""));
            p.put("imgg", form.get("img1").replace("\n", ""));
            p.put("opis", form.get("opis"));
            pictures.add(p);
            return "{\"ids\":" + ids + ",\"name\":" + quote(p.get("name")) + ",\"short\":" + quote(p.get("short")) + "}";
        }
        return list(rows);
    }

    /** The reply that lists rows: {"kolvo":N,"rupix":[...]}. */
    private static String list(List<String> rows) {
        return "{\"kolvo\":" + rows.size() + ",\"rupix\":[" + String.join(",", rows) + "]}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
