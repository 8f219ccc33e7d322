/*
 * Stand-in for the storage service's buckets (tests and the start only): HTTP on a local port.
 * GET /<bucket>/<albumId>/<albumId> answers the album's data set files (<albumId>.*) zipped, and
 * /<bucket>/<albumId>/<video>.mp4 the video, from the album's folder. A request whose signature
 * does not match, or whose Date is more than 15 minutes from this clock, gets 403.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StorageBucket {
    private static final long MAX_SKEW_MS = 15 * 60 * 1000;

    private final HttpServer mServer;
    private final AlbumFolders mAlbums;
    private final String mAccessKeyId;
    private final String mSecretAccessKey;

    public StorageBucket(File albumsRoot, String accessKeyId, String secretAccessKey) throws IOException {
        mAlbums = new AlbumFolders(albumsRoot);
        mAccessKeyId = accessKeyId;
        mSecretAccessKey = secretAccessKey;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String[] parts = path.substring(1).split("/");
        if (!signed(exchange, path)) {
            // Errors are sent as plain text, whereas S3 answers with an XML error document.
            send(exchange, 403, "Forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File folder = parts.length == 3 ? mAlbums.find("albumId", parts[1]) : null;
        if (folder == null || !parts[0].equals(AlbumFolders.album(folder).get("storageBucket").getAsString())) {
            send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
        } else if (parts[2].equals(parts[1])) {
            send(exchange, 200, zipDataSet(folder, parts[1]));
        } else if (parts[2].endsWith(".mp4") && new File(folder, parts[2]).isFile()) {
            send(exchange, 200, Files.readAllBytes(new File(folder, parts[2]).toPath()));
        } else {
            send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean signed(HttpExchange exchange, String path) {
        // Only the Date header is read; S3 also accepts x-amz-date in its place, which gets 403
        // here.
        String date = exchange.getRequestHeaders().getFirst("Date");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (date == null || authorization == null) {
            return false;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            if (Math.abs(format.parse(date).getTime() - System.currentTimeMillis()) > MAX_SKEW_MS) {
                return false;
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(mSecretAccessKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // Content-MD5, Content-Type, x-amz- headers and subresources are always treated as
            // empty in the string to sign, so a request that carries any of them fails here even
            // though S3 would include them in the signature.
            byte[] signature = mac.doFinal(("GET\n\n\n" + date + "\n" + path).getBytes(StandardCharsets.UTF_8));
            return authorization.equals("AWS " + mAccessKeyId + ":" + Base64.getEncoder().encodeToString(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] zipDataSet(File folder, String albumId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : folder.listFiles()) {
                if (file.getName().startsWith(albumId + ".")) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
