// Stand-in for the music API server, which can't be had here: it answers the app's calls
// (categories, songs?category=NAME, search?q=QUERY) with JSON computed from a tab-separated data
// file (category, title, username, stream_url, artwork_url where a song has one), on this machine.
// Run it by itself: java stubs/musicapi/MusicApiServer.java [port] [data file]
package musicapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiPredicate;

public class MusicApiServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/musicapi/songs.tsv");
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        List<String[]> songs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) {
                songs.add(line.split("\t"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/categories", exchange -> {
            Set<String> names = new LinkedHashSet<>();
            StringJoiner json = new StringJoiner(",", "[", "]");
            for (String[] song : songs) {
                if (names.add(song[0])) {
                    json.add("{\"name\":" + quote(song[0]) + "}");
                }
            }
            reply(exchange, 200, json.toString());
        });
        server.createContext("/songs", exchange -> replyWithSongs(exchange, songs, "category", (song, name) -> song[0].equals(name)));
        server.createContext("/search", exchange -> replyWithSongs(exchange, songs, "q", (song, query) ->
                contains(song[1], query) || contains(song[2], query)));
        server.start();
        return server;
    }

    private static void replyWithSongs(HttpExchange exchange, List<String[]> songs, String key, BiPredicate<String[], String> matches) throws IOException {
        String value = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                value = URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        if (value == null) {
            reply(exchange, 400, "{\"error\":\"missing " + key + "\"}");
            return;
        }
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (String[] song : songs) {
            if (matches.test(song, value)) {
                json.add("{\"title\":" + quote(song[1]) + ",\"user\":{\"username\":" + quote(song[2]) + "},\"stream_url\":"
                        + quote(song[3]) + (song.length > 4 ? ",\"artwork_url\":" + quote(song[4]) : "") + "}");
            }
        }
        reply(exchange, 200, json.toString());
    }

    private static boolean contains(String text, String query) {
        return text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
