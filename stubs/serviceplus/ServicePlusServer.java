// Stand-in for the Service Plus backend: answers the app's config, library, product and report
// calls from a data folder, and serves each issue folder as a zip (the MIB).
package serviceplus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Run: java stubs/serviceplus/ServicePlusServer.java DATA_DIR PORT (tests: start(dir, port), stop()).
 * <p>
 * GET /config, /library, /issues?ids=1,2, /subscriptions?ids=1, /mib/ID.zip;
 * POST /subscriptions/remove?sku=S, /downloadcomplete?productId=P&amp;mibId=M.
 * <p>
 * DATA_DIR holds config.properties (the app config), issues/ID/export.xml and
 * subscriptions/ID/export.xml. Extra export attributes: expires="yyyy-MM-ddTHH:mm:ssZ",
 * entitled="true" (issue the user may read), featured="true", active="true" (subscription held).
 * Everything is read anew for each call; reports and removals live in memory only.
 */
public class ServicePlusServer {
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    private final File dataDir;
    private final HttpServer http;
    private final List<String> downloadCompletes = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> removedSubscriptions = ConcurrentHashMap.newKeySet();

    private ServicePlusServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Service Plus stand-in on http://127.0.0.1:" + args[1] + "/ serving " + args[0]);
    }

    public static ServicePlusServer start(File dataDir, int port) throws IOException {
        return new ServicePlusServer(dataDir, port);
    }

    public void stop() {
        http.stop(0);
    }

    /** @return "productId:mibId" of each download-complete report, in order */
    public List<String> getDownloadCompletes() {
        return new ArrayList<>(downloadCompletes);
    }

    /** @return Skus of the subscriptions the app removed */
    public Set<String> getRemovedSubscriptions() {
        return removedSubscriptions;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            if (path.equals("/config")) {
                body = utf8(config());
            } else if (path.equals("/library")) {
                body = utf8(library());
            } else if (path.equals("/issues")) {
                body = utf8(products("issues", query.get("ids")));
            } else if (path.equals("/subscriptions")) {
                body = utf8(products("subscriptions", query.get("ids")));
            } else if (path.equals("/subscriptions/remove")) {
                body = utf8("{\"success\":" + removeSubscription(query.get("sku")) + "}");
            } else if (path.equals("/downloadcomplete")) {
                downloadCompletes.add(query.get("productId") + ":" + query.get("mibId"));
                body = utf8("{\"success\":true}");
            } else if (path.matches("/mib/\\d+\\.zip") && new File(dataDir, "issues/" + path.substring(5, path.length() - 4)).isDirectory()) {
                type = "application/zip";
                body = zip(new File(dataDir, "issues/" + path.substring(5, path.length() - 4)).toPath());
            } else {
                status = 404;
                body = utf8("{\"error\":\"not found\"}");
            }
        } catch (IOException | RuntimeException e) {
            status = 500;
            body = utf8("{\"error\":" + str(e.toString()) + "}");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The app config: every property, numbers and true/false unquoted. */
    private String config() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "config.properties"))) {
            properties.load(in);
        }
        StringBuilder json = new StringBuilder();
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            String value = properties.getProperty(key);
            json.append(json.length() == 0 ? "{" : ",").append(str(key)).append(':')
                    .append(value.matches("-?\\d+|true|false") ? value : str(value));
        }
        return json.length() == 0 ? "{}" : json.append('}').toString();
    }

    /** The user's library, computed from the export.xml files. */
    private String library() throws IOException {
        List<String> available = new ArrayList<>();
        List<String> entitlements = new ArrayList<>();
        List<String> subscriptions = new ArrayList<>();
        List<String> active = new ArrayList<>();
        List<String> expiries = new ArrayList<>();
        String featured = "0";
        for (Map<String, String> issue : exports("issues").values()) {
            String id = issue.get("id");
            String expires = issue.get("expires");
            // Every issue with an expiry is listed with it; the app drops those past it.
            if (expires != null) {
                expiries.add(str(id) + ":" + str(expires));
            }
            if (expires == null || Instant.parse(expires).isAfter(Instant.now())) {
                available.add(id);
            }
            if ("true".equals(issue.get("entitled"))) {
                entitlements.add(id);
            }
            if ("true".equals(issue.get("featured"))) {
                featured = id;
            }
        }
        for (Map<String, String> subscription : exports("subscriptions").values()) {
            subscriptions.add(subscription.get("id"));
            if ("true".equals(subscription.get("active")) && !removedSubscriptions.contains(subscription.get("sku"))) {
                active.add(subscription.get("id"));
            }
        }
        return "{\"availableIssues\":[" + String.join(",", available)
                + "],\"availableSubscriptionProducts\":[" + String.join(",", subscriptions)
                + "],\"activeSubscriptionProducts\":[" + String.join(",", active)
                + "],\"entitlements\":[" + String.join(",", entitlements)
                + "],\"featuredContentId\":" + featured
                + ",\"expiredProducts\":{" + String.join(",", expiries) + "}}";
    }

    /** Issues or subscriptions with the given ids, each with its product id per store. */
    private String products(String folder, String ids) throws IOException {
        Map<Long, Map<String, String>> exports = exports(folder);
        List<String> json = new ArrayList<>();
        for (String id : ids == null || ids.isEmpty() ? new String[0] : ids.split(",")) {
            Map<String, String> product = exports.get(Long.valueOf(id));
            if (product != null) {
                String sku = str(product.get("sku"));
                json.add("{\"id\":" + id + ",\"title\":" + str(product.get("title"))
                        + (product.containsKey("mib-id") ? ",\"mibId\":" + product.get("mib-id") : "")
                        + ",\"productIdentifiers\":{\"google\":" + sku + ",\"amazon\":" + sku + "}}");
            }
        }
        return "[" + String.join(",", json) + "]";
    }

    private boolean removeSubscription(String sku) throws IOException {
        for (Map<String, String> subscription : exports("subscriptions").values()) {
            if ("true".equals(subscription.get("active")) && subscription.get("sku").equals(sku)) {
                return removedSubscriptions.add(sku);
            }
        }
        return false;
    }

    /** @return The attributes of DATA_DIR/folder/ID/export.xml, by id */
    private Map<Long, Map<String, String>> exports(String folder) throws IOException {
        Map<Long, Map<String, String>> exports = new TreeMap<>();
        File[] dirs = new File(dataDir, folder).listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            File export = new File(dir, "export.xml");
            if (export.isFile()) {
                Map<String, String> attributes = new HashMap<>();
                Matcher m = ATTRIBUTE.matcher(new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8));
                while (m.find()) {
                    attributes.put(m.group(1), m.group(2));
                }
                exports.put(Long.valueOf(attributes.get("id")), attributes);
            }
        }
        return exports;
    }

    /** @return The folder's files zipped, entries relative to the folder */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toArray(Path[]::new)) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** @return The text as a JSON string */
    private static String str(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
