/*
 * Stand-in, not part of the program: a small HTTPS server on 127.0.0.1:443 that answers, on this
 * machine, for the two outside hosts the program reaches and that can't be reached here.
 *   - player.twitch.tv: any path gives a page that plays the PNG frames of a folder, in name
 *     order, each filling the page's viewport, one every SECONDS seconds; the last one stays.
 *     This is the "stream" that EmbedStream.html embeds.
 *   - www.updates.example: /currentVersion.txt holds VERSION.
 * Its certificate (names player.twitch.tv and www.updates.example) is made with the JDK's keytool
 * on first start in CERT_DIR: standin.p12 (the server's key), standin.crt (PEM, for Chrome's NSS
 * store) and truststore.p12 (for -Djavax.net.ssl.trustStore, password changeit).
 * Point the hosts at 127.0.0.1 with /etc/hosts or -Djdk.net.hosts.file.
 *
 * Run: java stubs/StandInServer.java FRAMES_DIR VERSION CERT_DIR [SECONDS]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        File frameDir = new File(args[0]);
        String version = args[1];
        File certDir = new File(args[2]);
        double seconds = args.length > 3 ? Double.parseDouble(args[3]) : 3;

        File keyStoreFile = new File(certDir, "standin.p12");
        if (!keyStoreFile.exists()) {
            makeCertificate(certDir, keyStoreFile);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        File[] frames = frameDir.listFiles((dir, name) -> name.endsWith(".png"));
        if (frames == null) {
            frames = new File[0];
        }
        Arrays.sort(frames);
        final File[] playlist = frames;

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // a thread per exchange: a browser's idle preconnected socket must not hold up the rest
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/currentVersion.txt",
                exchange -> send(exchange, "text/plain", (version + "\n").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/frames/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/frames/".length());
            int index = Integer.parseInt(name.replace(".png", ""));
            send(exchange, "image/png", Files.readAllBytes(playlist[index].toPath()));
        });
        server.createContext("/", exchange -> send(exchange, "text/html", player(playlist.length, seconds)));
        server.start();
        System.out.println("Stand-in serving " + playlist.length + " frames and version " + version + " on 127.0.0.1:443");
    }

    private static byte[] player(int count, double seconds) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Stand-in player</title>"
                + "<style>html,body{margin:0;width:100%;height:100%;overflow:hidden;background:#000}"
                + "img{display:block;width:100%;height:100%}</style></head><body><img id=\"frame\">"
                + "<script>var count = " + count + ", index = 0;"
                + "function next() { if (index < count) { document.getElementById('frame').src = '/frames/' + index++ + '.png'; } }"
                + "next(); setInterval(next, " + Math.round(seconds * 1000) + ");</script></body></html>";
        return page.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void makeCertificate(File certDir, File keyStoreFile) throws Exception {
        certDir.mkdirs();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String store = keyStoreFile.getPath();
        File crt = new File(certDir, "standin.crt");
        run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=player.twitch.tv", "-ext", "SAN=dns:player.twitch.tv,dns:www.updates.example",
                "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit");
        run(keytool, "-exportcert", "-rfc", "-alias", "standin", "-keystore", store, "-storepass", "changeit",
                "-file", crt.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", crt.getPath(), "-storetype", "PKCS12",
                "-keystore", new File(certDir, "truststore.p12").getPath(), "-storepass", "changeit");
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", command));
        }
    }
}
