/*
 * Common entry point for turning a manifest into one or more PDF files; CreateSinglePDF,
 * CreatePartialPDFByMeter and CreatePartialPDFByWeight implement it.
 */
package com.fennovio.pdf;

import com.fennovio.model.ProjectManifest;
import com.fennovio.util.PDFGenerator;

import java.io.File;

public interface PDFPacker {
    PDFFile[] generate(ProjectManifest manifest, File imageFolder, String outputFileName, float lineOffsetMm, boolean includeTopLine, boolean includeBottomLine, String headerText, int fontSizePt, boolean useCaching, PDFGenerator.PDFLogListener logListener) throws Exception;
}
