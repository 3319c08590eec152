package com.fennovio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One ordered product and the project file (a tar) that holds its layout and images.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {
    private String name;
    private String projectID;
    private String fileUrl;
    private String fileName;
    /**
     * Used as a byte count. It sizes the progress bar when a download gives no length, and is 0
     * when the API omits it.
     */
    private long fileSize;

    public String getName() {
        return name;
    }

    public String getProjectID() {
        return projectID;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }
}
