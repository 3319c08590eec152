/*
 * Runs fetchOrders against the JDK's HttpServer on the loopback address, started before and
 * stopped after each test. The handler answers 200 with one order only when X-API-KEY is "secret",
 * and otherwise 401 with a failure message. This covers both the input-stream and error-stream
 * branches of fetchOrders. Each test sets the static API_URL and API_KEY itself, because those
 * fields are shared by all callers.
 */
package com.fennovio.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennovio.model.Order;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApiClientTest {
    private HttpServer server;
    private String url;

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/orders", ex -> {
            boolean ok = "secret".equals(ex.getRequestHeaders().getFirst("X-API-KEY"));
            String body = ok
                    ? "{\"success\":true,\"orders\":[{\"id\":\"7\",\"customerName\":\"Ana\",\"extra\":1,"
                            + "\"products\":[{\"name\":\"Sheet\",\"projectID\":\"P-7\",\"fileSize\":2048}]}]}"
                    : "{\"success\":false,\"message\":\"Invalid API key.\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Passing the body length sends a Content-Length header with the exact size.
            ex.sendResponseHeaders(ok ? 200 : 401, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/api/orders";
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void fetchOrdersReadsTheOrders() throws Exception {
        ApiClient.API_URL = url;
        ApiClient.API_KEY = "secret";
        ApiClient.ApiResponse resp = ApiClient.fetchOrders();

        assertTrue(resp.isSuccess());
        Order order = resp.getOrders().get(0);
        assertEquals("Ana", order.getCustomerName());
        assertEquals("P-7", order.getProducts().get(0).getProjectID());
        assertEquals(2048, order.getProducts().get(0).getFileSize());
    }

    @Test
    void aRefusedKeyComesBackWithTheServersMessage() throws Exception {
        ApiClient.API_URL = url;
        ApiClient.API_KEY = "wrong";
        ApiClient.ApiResponse resp = ApiClient.fetchOrders();

        assertFalse(resp.isSuccess());
        assertEquals("Invalid API key.", resp.getMessage());
    }

    @Test
    void anUnreachableServerThrows() {
        // With the server stopped, getResponseCode cannot connect and throws before any stream is
        // read, so the ConnectException reaches the caller unwrapped.
        server.stop(0);
        ApiClient.API_URL = url;
        ApiClient.API_KEY = "secret";
        assertThrows(ConnectException.class, ApiClient::fetchOrders);
    }
}
