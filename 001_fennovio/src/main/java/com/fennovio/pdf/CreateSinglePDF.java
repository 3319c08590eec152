/*
 * Writes the whole manifest into one PDF, taking the length from the manifest's total meters and
 * the size from the file. The returned array always holds exactly one entry, even when the
 * generator returns null, in which case the size is 0.
 */
package com.fennovio.pdf;

import com.fennovio.model.ProjectManifest;
import com.fennovio.util.PDFGenerator;

import java.io.File;

public class CreateSinglePDF implements PDFPacker {

    @Override
    public PDFFile[] generate(ProjectManifest manifest, File imageFolder, String outputFileName,
            float lineOffsetMm,
            boolean includeTopLine, boolean includeBottomLine, String headerText, int fontSizePt, boolean useCaching,
            PDFGenerator.PDFLogListener logListener) throws Exception {

        File pdf = PDFGenerator.generatePDF(manifest, imageFolder, outputFileName, lineOffsetMm, includeTopLine,
                includeBottomLine, headerText, fontSizePt, useCaching, 0.0, logListener);
        float meters = 0;
        if (manifest.getInfo() != null) {
            meters = (float) manifest.getInfo().getTotalMeters();
        }
        double sizeBytes = pdf != null && pdf.exists() ? pdf.length() : 0;
        return new PDFFile[] { new PDFFile(pdf, meters, sizeBytes / (1024.0 * 1024.0)) };
    }
}
