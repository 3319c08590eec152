package com.fennovio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One shop order as the API returns it; url is the order's page in the shop.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order {
    private String id;
    private String date;
    private String customerName;
    private String url;
    /**
     * Stays null when the answer has no products key, so callers check for null before using it.
     */
    private List<Product> products;

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getUrl() {
        return url;
    }

    public List<Product> getProducts() {
        return products;
    }
}
