/*
 * Runs an HTTP server on a free loopback port and points the JVM's http proxy properties at it.
 * Every plain-http request the app makes, whatever its host, is then answered by path from pages.
 * The handler reads pages, types and codes on every request, so tests can add or change entries at
 * any point before the app fetches. stop shuts the server and clears the proxy properties. Without
 * it, later tests would send traffic to a closed port.
 */
package com.mivorio.dev22397.app273762;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The web as the podcast tests see it: a server on this machine that the JVM's HTTP proxy
 * settings send every http URL to, so the app's own URLs stay as they are. It serves the
 * Podcast5626 feed; a path it doesn't know answers 404. A page is answered 200 with no
 * Content-Type unless types or codes say otherwise for its path.
 */
class PodcastServer {

    /**
     * Two items, newest first. Only the first has a pubDate and a duration, and the channel gives
     * the title, link and author the share text uses.
     */
    static final String FEED = "<?xml version=\"1.0\"?>\n"
        + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
        + "<title>Mivorio Podcast</title><link>http://podcast.example.com/</link><itunes:author>Ann</itunes:author>"
        + "<item><title>Second steps</title><description>Episode two.</description>"
        + "<pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate><itunes:duration>1:30</itunes:duration>"
        + "<enclosure url=\"http://podcast.example.com/5626/ep2.mp3\" type=\"audio/mpeg\"/></item>"
        + "<item><title>First steps</title><description>Episode one.</description>"
        + "<enclosure url=\"http://podcast.example.com/5626/ep1.mp3\" type=\"audio/mpeg\"/></item>"
        + "</channel></rss>";

    /**
     * Keyed by request path only, so the host and query string are ignored.
     */
    final Map<String, String> pages = new HashMap<String, String>();
    final Map<String, String> types = new HashMap<String, String>();
    final Map<String, Integer> codes = new HashMap<String, Integer>();
    private final HttpServer server;

    PodcastServer() throws IOException {
        pages.put("/5626/feed.xml", FEED);
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String page = pages.get(path);
            // A path with no page gets a plain "not found" body.
            byte[] body = (page == null ? "not found" : page).getBytes("UTF-8");
            if (types.containsKey(path)) {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
            }
            // Unknown paths always get 404 whatever codes holds. Known paths use their codes entry
            // or 200. The length is fixed up front, so the whole body must be written.
            exchange.sendResponseHeaders(page == null ? 404 : codes.getOrDefault(path, 200), body.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Set only after start, because only then is the chosen port known.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    void stop() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
