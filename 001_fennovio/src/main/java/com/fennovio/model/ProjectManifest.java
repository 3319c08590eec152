/*
 * Jackson data classes for a project's product.json. The top level holds an Info block, the image
 * list and the pack list. Every class ignores unknown JSON properties, so extra keys in the file
 * do not fail the read. Info and ProjectImageInfo expose only getters. The top level and PackInfo
 * also have setters, so their contents can be replaced after reading.
 */
package com.fennovio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The product.json of a project: order info, the images with their print size in millimetres,
 * and where each copy is placed on the roll.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectManifest {
    /**
     * Each of the three stays null when product.json has no such key, so callers must check before
     * use.
     */
    private Info info;
    private List<ProjectImageInfo> images;
    private List<PackInfo> pack;

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public List<ProjectImageInfo> getImages() {
        return images;
    }

    public void setImages(List<ProjectImageInfo> images) {
        this.images = images;
    }

    public List<PackInfo> getPack() {
        return pack;
    }

    public void setPack(List<PackInfo> pack) {
        this.pack = pack;
    }

    /**
     * Order-level figures read as they are stored; nothing in this class computes or checks them
     * against one another.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Info {
        private String customerName;
        private String productName;
        private double rollWidth;
        private double totalPrice;
        private double discount;
        private double userBasedDiscount;
        private double subtotal;
        private double margin;
        private double totalMeters;
        private double meterPrice;
        private int totalImageCount;

        public String getCustomerName() {
            return customerName;
        }

        public String getProductName() {
            return productName;
        }

        public double getRollWidth() {
            return rollWidth;
        }

        public double getTotalPrice() {
            return totalPrice;
        }

        public double getDiscount() {
            return discount;
        }

        public double getUserBasedDiscount() {
            return userBasedDiscount;
        }

        public double getSubtotal() {
            return subtotal;
        }

        public double getMargin() {
            return margin;
        }

        public double getTotalMeters() {
            return totalMeters;
        }

        public double getMeterPrice() {
            return meterPrice;
        }

        public int getTotalImageCount() {
            return totalImageCount;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProjectImageInfo {
        /**
         * The image's key: each placed copy in pack names its image through PackInfo.id.
         */
        private String id;
        private String filename;
        private String extension;
        private int count;
        private int dpi;
        /**
         * Together with mmHeight, the print size in millimetres, in the same unit as PackInfo's x
         * and y.
         */
        private double mmWidth;
        private double mmHeight;

        public String getId() {
            return id;
        }

        public String getFilename() {
            return filename;
        }

        public String getExtension() {
            return extension;
        }

        public int getCount() {
            return count;
        }

        public int getDpi() {
            return dpi;
        }

        public double getMmWidth() {
            return mmWidth;
        }

        public double getMmHeight() {
            return mmHeight;
        }
    }

    /**
     * One placed copy of an image: its id and its top-left corner in millimetres from the roll's
     * top left.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PackInfo {
        private String id;
        private double x;
        private double y;

        public String getId() {
            return id;
        }

        /**
         * PackInfo is the only nested class with setters, so placements can be built or moved in
         * code, not only read from the file.
         */
        public void setId(String id) {
            this.id = id;
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }
    }
}
