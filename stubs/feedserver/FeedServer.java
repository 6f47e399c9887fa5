// Replaces the newspaper feed's host (cdn.newspaper-feed.example) for running here: an HTTPS
// server on 127.0.0.1 that serves the feed and the newspaper files from stubs/feedserver/data.
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {
    static final String KEYSTORE = "target/feedserver.p12";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Path DATA = Paths.get("stubs/feedserver/data").toAbsolutePath().normalize();

    private final HttpsServer server;

    private FeedServer(HttpsServer server) {
        this.server = server;
    }

    public static FeedServer start(int port) throws Exception {
        File keystore = new File(KEYSTORE);
        if (!keystore.exists()) {
            keystore.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "feed", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=cdn.newspaper-feed.example",
                    "-ext", "SAN=dns:cdn.newspaper-feed.example", "-storetype", "PKCS12",
                    "-keystore", KEYSTORE, "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IllegalStateException("keytool failed to create " + KEYSTORE);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", FeedServer::handle);
        server.start();
        return new FeedServer(server);
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        // Resolve the request path inside DATA; anything escaping it, or not a file, is a 404.
        Path file;
        try {
            file = DATA.resolve("." + exchange.getRequestURI().getPath()).normalize();
        } catch (InvalidPathException e) {
            file = DATA.resolve("missing");
        }
        boolean found = "GET".equals(exchange.getRequestMethod())
                && file.startsWith(DATA) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes();
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        String type = !found ? "text/plain"
                : name.endsWith(".json") ? "application/json"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".nogzip") ? "application/pdf"
                : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        FeedServer feed = start(443);
        System.out.println("Feed server listening on https://127.0.0.1:" + feed.port() + "/ serving " + DATA);
    }
}
