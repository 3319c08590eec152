/*
 * Holds one generated PDF together with its printed length in meters and its size in MB, and all
 * three values can be replaced through setters. The file may be null, since CreateSinglePDF wraps
 * whatever the generator returns.
 */
package com.fennovio.pdf;

import java.io.File;

public class PDFFile {
    private File file;
    private float meters;
    private double sizeMb;

    public PDFFile(File file, float meters, double sizeMb) {
        this.file = file;
        this.meters = meters;
        this.sizeMb = sizeMb;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public float getMeters() {
        return meters;
    }

    public void setMeters(float meters) {
        this.meters = meters;
    }

    public double getSizeMb() {
        return sizeMb;
    }

    public void setSizeMb(double sizeMb) {
        this.sizeMb = sizeMb;
    }
}
