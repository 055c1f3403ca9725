// Stand-in for the app's web API (http://api.example/lhkmb/2016-09-12/...), which can't be had here: a small
// HTTP server on 127.0.0.1, at the port of the JVM's proxy setting (http.proxyPort), that computes every
// answer from the request and the made-up notices in notices.tsv beside it.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiServer {
    static final String ROOT = "/lhkmb/2016-09-12/";
    static final int PAGE_SIZE = 10;

    final List<String> regions = new ArrayList<String>();
    final List<String[]> rows = new ArrayList<String[]>();

    /** Starts the stand-in on 127.0.0.1 at the proxy port; the caller stops it. */
    public static HttpServer start() throws IOException {
        final ApiServer api = new ApiServer();
        for (String line : Files.readAllLines(Paths.get("stubs/api/notices.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isEmpty()) continue;
            String[] f = line.split("\t");
            if (f[0].equals("regions")) api.regions.addAll(Arrays.asList(f).subList(1, f.length));
            else api.rows.add(f);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", exchange -> api.answer(exchange));
        server.start();
        return server;
    }

    void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), pair.substring(eq + 1).trim());
        }
        String path = exchange.getRequestURI().getPath();
        String page = path.startsWith(ROOT) ? path.substring(ROOT.length()) : path;
        String body;
        try {
            switch (page) {
                case "get_list_imdae.php": body = list("I", form).toString(); break;
                case "get_list_bun.php": body = list("B", form).toString(); break;
                case "get_detail.php": body = detail(find(form.get("gubun"), 5, form.get("seq"))); break;
                case "apt2u/get_search_info.php": body = searchInfo().toString(); break;
                case "apt2u/apt2u.php": body = apt2u(form).toString(); break;
                case "apt2u/get_detail.php": body = detail(find("A", 3, form.get("no"))); break;
                default: body = null;
            }
        } catch (Exception e) {
            body = null;
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (page.endsWith("get_detail.php") ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Rental (I) or sale (B) rows of region position `location` (empty: all), 10 a page. */
    JSONObject list(String kind, Map<String, String> form) throws Exception {
        String location = form.getOrDefault("location", "");
        String region = location.isEmpty() ? null : regions.get(Integer.parseInt(location));
        List<JSONArray> found = new ArrayList<JSONArray>();
        for (String[] r : rows) {
            if (r[0].equals(kind) && (region == null || r[3].equals(region))) {
                found.add(new JSONArray(Arrays.asList(r).subList(1, 8)));
            }
        }
        int from = (Integer.parseInt(form.getOrDefault("page", "1")) - 1) * PAGE_SIZE;
        return result(found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size())));
    }

    JSONObject apt2u(Map<String, String> form) throws Exception {
        List<JSONArray> found = new ArrayList<JSONArray>();
        for (String[] r : rows) {
            if (r[0].equals("A") && matches(form.get("date"), r[7]) && matches(form.get("type"), r[1])
                    && matches(form.get("sido"), r[8])) {
                found.add(new JSONArray(Arrays.asList(r).subList(1, 7)));
            }
        }
        return result(found);
    }

    static boolean matches(String wanted, String value) {
        return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }

    static JSONObject result(List<JSONArray> found) throws Exception {
        return new JSONObject().put("status", found.isEmpty() ? "fail" : "success").put("data", new JSONArray(found));
    }

    /** The months, types and regions of the apt2u rows as [label, value]; types and regions open with "all". */
    JSONObject searchInfo() throws Exception {
        Set<String> months = new LinkedHashSet<String>();
        Set<String> types = new LinkedHashSet<String>();
        Set<String> sidos = new LinkedHashSet<String>();
        for (String[] r : rows) {
            if (!r[0].equals("A")) continue;
            months.add(r[7]);
            types.add(r[1]);
            sidos.add(r[8]);
        }
        JSONArray dates = new JSONArray();
        for (String m : months) dates.put(new JSONArray(Arrays.asList(m.substring(0, 4) + "년 " + m.substring(4) + "월", m)));
        return new JSONObject().put("status", "success").put("data_date", dates)
                .put("data_type", labelled(types)).put("data_sido", labelled(sidos));
    }

    static JSONArray labelled(Set<String> values) {
        JSONArray a = new JSONArray().put(new JSONArray(Arrays.asList("전체", "")));
        for (String v : values) a.put(new JSONArray(Arrays.asList(v, v)));
        return a;
    }

    String[] find(String kind, int column, String key) {
        for (String[] r : rows) {
            if (r[0].equals(kind) && r[column].equals(key)) return r;
        }
        return null;
    }

    /** The notice's page; null (not found) for an unknown one. */
    static String detail(String[] r) {
        if (r == null) return null;
        return "<html><head><meta charset=\"utf-8\"></head><body><h1>" + r[r[0].equals("A") ? 2 : 4] + "</h1><p>"
                + String.join(" | ", Arrays.asList(r).subList(1, r.length)) + "</p></body></html>";
    }
}
