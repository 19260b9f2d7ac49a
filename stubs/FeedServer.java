/*
 * Stand-in for the remote servers that the app reads: the council's website API and RSS feed
 * (fsmbWebsiteUri plus the api and rss strings) and the C2 and IKOM feeds. None can be reached
 * here. This HTTP server listens on a loopback port, and the JVM's proxy settings (http.proxyHost,
 * http.proxyPort) point the app's HttpURLConnection at it. It answers GET http://HOST/PATH?QUERY
 * with the bytes of the file in its folder named by that URL without "http://", each character
 * other than a letter, a digit, '.' or '-' turned into '_', and 404 when there is none.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {

    private final HttpServer mServer;
    private final File mFolder;

    public FeedServer(int port, File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
    }

    /** Also points this JVM's HTTP proxy at the server. */
    public static FeedServer serveAsProxy(File folder) throws IOException {
        FeedServer server = new FeedServer(0, folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The name of the file that answers a URL. */
    public static String fileName(String url) {
        return url.replaceFirst("^http://", "").replaceAll("[^A-Za-z0-9.-]", "_");
    }

    private void answer(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        if (!url.startsWith("http://")) {
            url = "http://" + exchange.getRequestHeaders().getFirst("Host") + url;
        }
        File file = new File(mFolder, fileName(url));
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FeedServer server = new FeedServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on port " + server.getPort());
    }
}
