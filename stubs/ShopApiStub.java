/*
 * Stand-in for the shop's API (the maker's web plug-in) and for the update server, neither of
 * which can be had here. Run from the project's root after the build, which puts Jackson and
 * Commons Compress in the app's jar:
 *
 *   java -cp build/ConfigLabPro.jar stubs/ShopApiStub.java [port]
 *
 * The shop answers on 127.0.0.1 (port 8765 unless given). Its state is the data under stubs/data:
 * api-key.txt, orders.json (read again on every request) and one folder per project, served as a
 * tar made at request time. The update server answers https://updates.example/... on port 443 of
 * this machine, with a self-signed certificate that keytool makes under stubs/run on first start;
 * the app reaches it through stubs/hosts and stubs/run/truststore.p12 (see the README).
 */

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class ShopApiStub {
    static final Path DATA = Path.of("stubs", "data");
    static final Path RUN = Path.of("stubs", "run");
    static final String STORE_PASSWORD = "changeit";
    static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer shop = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        String base = "http://" + loopback.getHostAddress() + ":" + port;
        shop.createContext("/api/orders", ex -> handle(ex, () -> orders(ex, base)));
        shop.createContext("/projects/", ex -> handle(ex, () -> project(ex)));
        shop.createContext("/order/", ex -> handle(ex, () -> send(ex, 200, "text/html; charset=utf-8",
                ("<html><body><h1>Order " + last(ex) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8))));
        shop.start();
        System.out.println("Shop API stand-in: API URL " + base + "/api/orders  API key "
                + Files.readString(DATA.resolve("api-key.txt")).trim());

        try {
            HttpsServer updates = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            updates.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            updates.createContext("/files/downloads/desktop/latest/version.php", ex -> handle(ex, () -> send(ex, 200,
                    "text/plain", Files.readAllBytes(DATA.resolve("version.txt")))));
            updates.createContext("/files/downloads/desktop/latest/AppUpdate.zip", ex -> handle(ex, () -> send(ex, 200,
                    "application/zip", zip(DATA.resolve("update")))));
            updates.start();
            System.out.println("Update server stand-in: https://updates.example/ (port 443), version "
                    + Files.readString(DATA.resolve("version.txt")).trim());
        } catch (Exception e) {
            System.out.println("Update server stand-in not started (port 443 needs root): " + e);
        }
    }

    interface Action {
        void run() throws Exception;
    }

    static void handle(HttpExchange ex, Action action) {
        try {
            action.run();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static String last(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The orders, with each product's file URL, name and size pointing back at this server. */
    static void orders(HttpExchange ex, String base) throws Exception {
        ObjectNode answer = MAPPER.createObjectNode();
        String key = Files.readString(DATA.resolve("api-key.txt")).trim();
        if (!key.equals(ex.getRequestHeaders().getFirst("X-API-KEY"))) {
            answer.put("success", false).put("message", "Invalid API key.");
            send(ex, 401, "application/json", MAPPER.writeValueAsBytes(answer));
            return;
        }
        ArrayNode orders = (ArrayNode) MAPPER.readTree(DATA.resolve("orders.json").toFile());
        for (var order : orders) {
            ((ObjectNode) order).put("url", base + "/order/" + order.path("id").asText());
            for (var product : order.path("products")) {
                String project = product.path("projectID").asText();
                ((ObjectNode) product).put("fileName", project + ".tar")
                        .put("fileUrl", base + "/projects/" + project + ".tar")
                        .put("fileSize", tar(DATA.resolve("projects").resolve(project)).length);
            }
        }
        answer.put("success", true).put("message", "OK").set("orders", orders);
        send(ex, 200, "application/json", MAPPER.writeValueAsBytes(answer));
    }

    static void project(HttpExchange ex) throws Exception {
        String name = last(ex).replaceAll("\\.tar$", "");
        Path dir = DATA.resolve("projects").resolve(name);
        if (name.isEmpty() || name.contains("..") || !Files.isDirectory(dir)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/x-tar", tar(dir));
    }

    /** A tar of the folder's files, at its top level as the app unpacks them. */
    static byte[] tar(Path dir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes); Stream<Path> files = Files.list(dir)) {
            for (Path f : files.sorted().toList()) {
                tar.putArchiveEntry(new TarArchiveEntry(f.toFile(), f.getFileName().toString()));
                Files.copy(f, tar);
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    static byte[] zip(Path dir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path f : files.filter(Files::isRegularFile).sorted().toList()) {
                zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Makes the key pair and the app's trust store with keytool on first start. */
    static SSLContext sslContext() throws Exception {
        Path keyStore = RUN.resolve("updates.p12");
        if (!Files.exists(keyStore)) {
            Files.createDirectories(RUN);
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Path cert = RUN.resolve("updates.crt");
            keytool(List.of(keytool, "-genkeypair", "-alias", "updates", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example",
                    "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD));
            keytool(List.of(keytool, "-exportcert", "-alias", "updates", "-keystore", keyStore.toString(),
                    "-storepass", STORE_PASSWORD, "-rfc", "-file", cert.toString()));
            Files.deleteIfExists(RUN.resolve("truststore.p12"));
            keytool(List.of(keytool, "-importcert", "-noprompt", "-alias", "updates", "-file", cert.toString(),
                    "-storetype", "PKCS12", "-keystore", RUN.resolve("truststore.p12").toString(),
                    "-storepass", STORE_PASSWORD));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(List<String> command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new Exception("keytool failed: " + command);
    }
}
