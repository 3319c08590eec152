package com.fennovio.api;

import com.fennovio.model.Order;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

/**
 * Reads the shop's orders. API_URL and API_KEY are shared by every caller; the settings dialog
 * swaps them while it tests a new pair.
 */
public class ApiClient {
    public static String API_URL;
    public static String API_KEY;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ApiResponse {
        private boolean success;
        private String message;
        private List<Order> orders;

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public List<Order> getOrders() {
            return orders;
        }
    }

    /**
     * A connection failure, or an answer that is not the API's JSON, throws; a key the server
     * refuses comes back as success=false with the server's message.
     */
    public static ApiResponse fetchOrders() throws Exception {
        // API_URL and API_KEY are read once per call, so a value the settings dialog swaps in
        // mid-request does not affect this request. A null API_URL makes URI.create throw.
        HttpURLConnection conn = (HttpURLConnection) URI.create(API_URL).toURL().openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept", "application/json");
        // A null key goes out as an empty header value.
        conn.setRequestProperty("X-API-KEY", API_KEY != null ? API_KEY : "");

        int code = conn.getResponseCode();
        // Refusals such as 401 still carry the API's JSON, in the error stream.
        try (InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            // getErrorStream can return null when the server sent no body, so the status line
            // becomes the error.
            if (is == null) throw new IOException("HTTP " + code + " - " + conn.getResponseMessage());
            try {
                return new ObjectMapper().readValue(is, ApiResponse.class);
            } catch (IOException e) {
                // The HTTP code is kept in the message, so a response that is not JSON still shows
                // which status came with it.
                throw new IOException("HTTP " + code + " - " + e.getMessage(), e);
            }
        } finally {
            conn.disconnect();
        }
    }
}
