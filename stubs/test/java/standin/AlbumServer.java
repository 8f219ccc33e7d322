/*
 * Stand-in for the album server (tests and the start only): HTTPS with a self-signed certificate
 * on a local port. GET /snaptales/album/subscribe/{name} answers the album's JSON from its folder,
 * 404 with "Album not found" for an unknown name, and 401 without the securitytoken header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AlbumServer {
    private static final String PATH = "/snaptales/album/subscribe/";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static File sKeyStore;

    private final HttpsServer mServer;
    private final AlbumFolders mAlbums;

    public AlbumServer(File albumsRoot) throws Exception {
        mAlbums = new AlbumFolders(albumsRoot);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    public String url() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        File folder = mAlbums.find("albumName", name);
        if (exchange.getRequestHeaders().getFirst("securitytoken") == null) {
            send(exchange, 401, "Unauthorized");
        } else if (folder == null) {
            send(exchange, 404, "Album not found: " + name);
        } else {
            send(exchange, 200, AlbumFolders.album(folder).toString());
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A self-signed certificate, made once by the JDK's keytool.
     */
    private static synchronized SSLContext sslContext() throws Exception {
        if (sKeyStore == null) {
            File file = File.createTempFile("album-server", ".p12");
            file.delete();
            file.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=album-server", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            sKeyStore = file;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(sKeyStore)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
