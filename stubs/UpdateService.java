// Stand-in for the launcher's update service (https://launcher.example/downloads/), which this machine
// cannot reach. It serves the client manifest and the client jar given on the command line over HTTPS on
// 127.0.0.1:443, with stubs/launcher.example.p12 as its key store (run from the project's root):
//   java stubs/UpdateService.java <client jar> <version> [--whole-file]
// --whole-file answers every jar request with a plain 200 and the whole file, as a server without ranges.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Reads the client jar once and serves both paths from memory on an eight-thread pool, with the
 * manifest's size and SHA-256 taken from those same bytes. Only a Range header of the exact form
 * bytes=start-end gets a 206 slice, with its end cut to the last byte of the jar. A missing Range
 * header, any other form, or the --whole-file option gets a 200 with the whole jar.
 */
public class UpdateService {
    static final String MANIFEST_PATH = "/downloads/client-manifest.properties";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), args[1], !(args.length > 2 && args[2].equals("--whole-file")));
        System.out.println("Update service stand-in serving " + args[0] + " as " + args[1]
                + " on https://launcher.example/downloads/ (127.0.0.1:443)");
    }

    static HttpsServer start(Path jar, String version, boolean ranges) throws Exception {
        byte[] client = Files.readAllBytes(jar);
        String manifest = "client.version=" + version + "\n"
                + "client.url=https://launcher.example/downloads/obsidian-client.jar\n"
                + "client.size=" + client.length + "\n"
                + "client.sha256=" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(client)) + "\n";

        char[] password = "obsidian".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/launcher.example.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext(MANIFEST_PATH, exchange -> send(exchange, 200, manifest.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/downloads/obsidian-client.jar", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = RANGE.matcher(range == null ? "" : range);
            if (!ranges || !matcher.matches()) {
                send(exchange, 200, client);
                return;
            }
            int start = Integer.parseInt(matcher.group(1));
            int end = Math.min(Integer.parseInt(matcher.group(2)), client.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + client.length);
            send(exchange, 206, Arrays.copyOfRange(client, start, end + 1));
        });
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
