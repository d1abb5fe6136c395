// Stand-in for the web image-search API that utility/ImageSearchLoader asks: a loopback HTTP server that
// answers the same JSON ({"items":[{"link":...}]}) with links (names URL-encoded) to the image files of a
// folder whose names occur in the query. Point the app at getUrl() with the system property retrobox.imagesearch.url.
package imagesearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ImageSearchServer {

    private final HttpServer server;
    private final File folder;

    public ImageSearchServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/customsearch/v1", this::search);
        server.createContext("/images/", this::image);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/customsearch/v1";
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        String query = "";
        // Only q is read, and the key and cx parameters that the real search API requires are
        // ignored.
        for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
            if (param.startsWith("q=")) {
                query = URLDecoder.decode(param.substring(2), "UTF-8").toLowerCase();
            }
        }
        StringBuilder items = new StringBuilder();
        // Every matching file is returned, while the real API gives at most ten items per request.
        for (String name : folder.list()) {
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            if (query.contains(base.toLowerCase())) {
                items.append(items.length() == 0 ? "" : ",").append("{\"link\":\"http://127.0.0.1:")
                        .append(server.getAddress().getPort()).append("/images/")
                        .append(URLEncoder.encode(name, "UTF-8").replace("+", "%20")).append("\"}");
            }
        }
        // With no match this answers an empty items array, while the real API leaves the items
        // field out.
        send(exchange, ("{\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        // getPath() gives the link's name decoded
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
