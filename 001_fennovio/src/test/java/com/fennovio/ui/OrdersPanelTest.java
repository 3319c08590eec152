/*
 * Tests OrdersPanel.downloadProject against a local JDK HttpServer. It downloads a product's tar,
 * unpacks it into a folder named after the project ID, and reports progress ending at 100. A
 * second call reuses the unpacked folder without downloading. An HTTP error surfaces as an
 * exception with the status in its message.
 */
package com.fennovio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennovio.model.Product;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrdersPanelTest {

    /**
     * Builds a one-entry tar in memory.
     */
    static byte[] tar(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry(name);
            // The tar header records the entry size before the data, so it is set from the byte
            // count before putArchiveEntry.
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    static Product product(String fileUrl) throws Exception {
        // The project ID "P 7/A" holds a space and a slash; the expected folder p_7_a shows it
        // lowercased with both replaced by underscores.
        return new ObjectMapper().readValue("{\"name\":\"Sheet\",\"projectID\":\"P 7/A\",\"fileName\":\"p7.tar\",\"fileUrl\":\""
                + fileUrl + "\"}", Product.class);
    }

    @Test
    void downloadsUnpacksAndReusesTheProject(@TempDir File projects) throws Exception {
        byte[] body = tar("product.json", "{\"info\":{}}");
        // Port 0 lets the system pick a free port on loopback; the real port is read back for the
        // URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/p7.tar", ex -> {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        List<Integer> progress = new ArrayList<>();
        try {
            // progress::add records every progress value reported during the download.
            File dir = OrdersPanel.downloadProject(product(base + "/p7.tar"), projects, progress::add);

            assertEquals(new File(projects, "p_7_a"), dir);
            assertEquals("{\"info\":{}}", Files.readString(new File(dir, "product.json").toPath()));
            // The downloaded tar is kept under the product's fileName, p7.tar, next to the
            // unpacked folder.
            assertTrue(new File(projects, "p7.tar").isFile());
            // Only the last value is checked, which must be 100 once the download is complete.
            assertEquals(100, progress.get(progress.size() - 1));
        } finally {
            // The server stops before the second call below, so that call can succeed only without
            // any request.
            server.stop(0);
        }
        // Already unpacked: opens without a new download, though the server is gone.
        assertEquals(new File(projects, "p_7_a"), OrdersPanel.downloadProject(product(base + "/p7.tar"), projects, p -> { }));
    }

    @Test
    void aFailedDownloadIsReported(@TempDir File projects) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server has no contexts, so the JDK server answers 404 for every path, including
        // /none.tar.
        server.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/none.tar";
            Exception e = assertThrows(Exception.class, () -> OrdersPanel.downloadProject(product(url), projects, p -> { }));
            // The message must start with the status, so an HTTP failure is not reported as some
            // other error.
            assertTrue(e.getMessage().startsWith("Failed to download project: HTTP 404"), e.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
