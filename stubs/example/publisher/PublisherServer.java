// Stand-in for the publisher's server, which can't be had here: a small HTTP server on 127.0.0.1
// that answers the app's two requests from the request itself and the catalogue of apps it is
// given (app code -> Android package):
//   POST /link with the body "wanted/asking": the store link of the wanted app;
//   GET /banners/<asking app>-<placement>?xlarge=<bool>: a page of banners for the other apps.
// Anything else, and an app it doesn't know or has no banners for, answers 404.
package example.publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

public class PublisherServer {
    private final HttpServer server;
    private final Map<String, String> apps;

    public PublisherServer(Map<String, String> apps) throws IOException {
        this.apps = apps;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer = answer(exchange);
                byte[] body = (answer == null ? "not found" : answer).getBytes("UTF-8");
                exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String storeLink(String app, String asking) {
        return "https://play.google.com/store/apps/details?id=" + apps.get(app)
                + "&referrer=utm_source%3D" + asking;
    }

    private String answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/link") && exchange.getRequestMethod().equals("POST")) {
            InputStream in = exchange.getRequestBody();
            String[] pair = new String(in.readAllBytes(), "UTF-8").trim().split("/");
            if (pair.length == 2 && apps.containsKey(pair[0]) && apps.containsKey(pair[1])) {
                return storeLink(pair[0], pair[1]);
            }
        } else if (path.startsWith("/banners/") && path.lastIndexOf('-') > 9) {
            String asking = path.substring(9, path.lastIndexOf('-'));
            String query = exchange.getRequestURI().getQuery();
            int size = "xlarge=true".equals(query) ? 32 : 18;
            StringBuilder page = new StringBuilder();
            for (String app : apps.keySet()) {
                if (!app.equals(asking)) {
                    page.append("<a style='display:block;margin:8px;padding:" + size
                            + "px;font-size:" + size + "px;background:#1565C0;color:#FFFFFF' href='"
                            + storeLink(app, asking) + "'>" + app + "</a>");
                }
            }
            if (apps.containsKey(asking) && page.length() > 0) {
                return "<html><body style='background:#FFF8E1'>" + page + "</body></html>";
            }
        }
        return null;
    }
}
