/*
 * Stand-in for the tracker site that FLScraper reads, which can't be reached here: an HTTP server
 * on 127.0.0.1 that serves the pages FLScraper asks for, computed from a data file of torrents
 * (id, category id, title, size, genres, FreeLeech 1/0, thumbnail, YouTube id, themoviedb id; tab
 * separated) and one account. Run: java -cp target/classes tracker.TrackerSite PORT USER PASSWORD FILE
 */
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TrackerSite implements HttpHandler {
    private static final int PAGE_SIZE = 2;
    private final String username;
    private final String password;
    private final List<String[]> torrents = new ArrayList<>();
    private final Set<String> validators = ConcurrentHashMap.newKeySet();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private TrackerSite(String username, String password, List<String> lines) {
        this.username = username;
        this.password = password;
        for (String line : lines) {
            if (!line.isEmpty()) {
                torrents.add(line.split("\t", -1));
            }
        }
    }

    public static HttpServer start(int port, String username, String password, String dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new TrackerSite(username, password, Files.readAllLines(Paths.get(dataFile))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Tracker site on http://127.0.0.1:" + args[0]);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (path.equals("/takelogin.php")) {
            login(exchange, parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            return;
        }
        String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        if (sessions.stream().noneMatch(sid -> cookies.contains("sid=" + sid))) {
            String validator = UUID.randomUUID().toString();
            validators.add(validator);
            send(exchange, 200, "<html><body><form method='post' action='takelogin.php'>"
                    + "<input type='hidden' name='validator' value='" + validator + "' />"
                    + "<input name='username' /><input type='password' name='password' /></form></body></html>");
            return;
        }
        String[] torrent = torrents.stream().filter(t -> t[0].equals(query.get("id"))).findFirst().orElse(null);
        if (path.equals("/")) {
            send(exchange, 200, "<html><body><h1>Bine ai venit, " + username + "!</h1></body></html>");
        } else if (path.equals("/browse.php")) {
            browse(exchange, query);
        } else if (torrent != null && path.equals("/details.php")) {
            send(exchange, 200, "<html><body><h1>" + escape(torrent[2]) + "</h1>"
                    + (torrent[7].isEmpty() ? "" : "<iframe src='https://www.youtube.com/embed/" + torrent[7] + "'></iframe>")
                    + (torrent[8].isEmpty() ? "" : "<a href='https://www.themoviedb.org/movie/" + torrent[8] + "'>TMDB</a>")
                    + "</body></html>");
        } else if (torrent != null && path.equals("/download.php")) {
            // The file served here holds only a comment string and an info dictionary with a name,
            // whereas a .torrent file under the BitTorrent metainfo format also carries piece
            // length, pieces and a length or file list in its info dictionary, so a BitTorrent
            // client cannot start a download from it.
            byte[] file = ("d7:comment" + bencode(torrent[4]) + "4:infod4:name" + bencode(torrent[2]) + "ee")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/x-bittorrent");
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        } else {
            send(exchange, 404, "Not found");
        }
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String user = form.getOrDefault("username", "");
        String pass = form.getOrDefault("password", "");
        if (!validators.remove(form.getOrDefault("validator", ""))) {
            send(exchange, 200, "Cerere invalida.");
        } else if (user.isEmpty() || pass.isEmpty()) {
            send(exchange, 200, "Completeaza utilizatorul si parola.");
        } else if (!user.equals(username) || !pass.equals(password)) {
            send(exchange, 200, "<html><body><h2>Login esuat</h2>"
                    + "<div style='margin-top:4px;font-size: 11px;color: #fff;'>Utilizator sau parola gresita.<br /></div>"
                    + "</body></html>");
        } else {
            String sid = UUID.randomUUID().toString();
            sessions.add(sid);
            exchange.getResponseHeaders().set("Set-Cookie", "sid=" + sid + "; path=/");
            exchange.getResponseHeaders().set("Location", "/");
            send(exchange, 302, "");
        }
    }

    private void browse(HttpExchange exchange, Map<String, String> query) throws IOException {
        String category = query.get("cat");
        List<String> words = Arrays.asList(query.getOrDefault("search", "").toLowerCase().split("\\s+"));
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        List<String[]> found = new ArrayList<>();
        for (String[] t : torrents) {
            if ((category == null || t[1].equals(category)) && words.stream().allMatch(t[2].toLowerCase()::contains)) {
                found.add(t);
            }
        }
        StringBuilder html = new StringBuilder("<html><body><div class='torrents'>");
        for (String[] t : found.subList(Math.min(found.size(), page * PAGE_SIZE), Math.min(found.size(), (page + 1) * PAGE_SIZE))) {
            String title = escape(t[2]);
            html.append("<div class='torrentrow'><div class='torrenttable'><img alt='cat' /></div>")
                    .append("<div class='torrenttable'><span title=\"<img src='").append(t[6]).append("'>\">")
                    .append("<a href='details.php?id=").append(t[0]).append("' title='").append(title).append("'><b>")
                    .append(title).append("</b></a></span>")
                    .append(t[5].equals("1") ? "<img src='freeleech.png' alt='FreeLeech' />" : "")
                    .append("<br /><font class='small'>").append(escape(t[4])).append("</font></div>")
                    .append("<div class='torrenttable'></div>")
                    .append("<div class='torrenttable'><a href='download.php?id=").append(t[0]).append("'>Download</a></div>")
                    .append("<div class='torrenttable'></div><div class='torrenttable'></div>")
                    .append("<div class='torrenttable'><font>").append(t[3]).append("</font></div></div>");
        }
        send(exchange, 200, html.append("</div></body></html>").toString());
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String bencode(String text) {
        return text.getBytes(StandardCharsets.UTF_8).length + ":" + text;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
