/*
 * Renders a packed print layout into a single-page PDF. The page is as wide as the roll and as
 * tall as the deepest placed item, plus optional labelled cut-line bands at the top and bottom.
 * generatePDF scans the placements against the image list to find that depth and sizes the page
 * from it. It then embeds an output-intent colour profile and a font, draws the top label, places
 * each raster or PDF item, draws the bottom label and saves the result next to the sources.
 * Progress and timings go to the optional listener, and a failure on one item is logged and
 * skipped.
 */
package com.fennovio.util;

import com.fennovio.log.Debugger;
import com.fennovio.model.ProjectManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class PDFGenerator {
    
    /**
     * Points per millimetre, 72 / 25.4; a 610 mm roll becomes about 1729.1 pt wide.
     */
    private static final float MM_TO_POINTS = 2.8346457f;
    
    /**
     * Callback for status text and percent progress; progress has an empty default so implementers
     * may ignore it, and every call site checks the listener for null first.
     */
    public interface PDFLogListener {
        void log(String message);
        default void progress(int percentage) {}
    }

    public static File generatePDF(
            ProjectManifest manifest, 
            File sourceDir, 
            String tarName, 
            float lineOffsetMm, 
            boolean includeTopLine,
            boolean includeBottomLine,
            String headerText, 
            int fontSizePt, 
            boolean useCaching, 
            double rollLength,
            PDFLogListener listener
    ) throws Exception {
        // Roll width and images come from info and the manifest lists, so a manifest without info
        // cannot be sized and generation stops here.
        if (manifest == null || manifest.getInfo() == null) throw new Exception("Invalid manifest data.");
        
        long startTime = System.currentTimeMillis();
        
        float rollWidthMm = (float) manifest.getInfo().getRollWidth();
        float maxPrintDepthMm = 0;
        
        // Images are indexed by id for lookup per placement; with duplicate ids the later entry
        // wins.
        Map<String, ProjectManifest.ProjectImageInfo> imagesMap = new HashMap<>();
        if (manifest.getImages() != null) for (ProjectManifest.ProjectImageInfo i : manifest.getImages()) imagesMap.put(i.getId(), i);
        
        // Depth is the largest y + height among placements whose id has an image; placements with
        // unknown ids add nothing, and with no placements depth stays 0.
        if (manifest.getPack() != null) {
            for (ProjectManifest.PackInfo pack : manifest.getPack()) {
                ProjectManifest.ProjectImageInfo image = imagesMap.get(pack.getId());
                if (image != null) {
                    float bottomMm = (float) (pack.getY() + image.getMmHeight());
                    if (bottomMm > maxPrintDepthMm) maxPrintDepthMm = bottomMm;
                }
            }
        }

        if (listener != null) listener.log(Translator.get("Calculating dimensions..."));
        // Height reserved for one label band: the line offset, a 1 pt line, a 10 pt gap, the text
        // height and another 10 pt gap. A 5 mm offset and a 12 pt font give 14.17 + 1 + 10 + 12 +
        // 10 = 47.17 pt.
        float lineMarginPoints = lineOffsetMm * MM_TO_POINTS;
        float lineHeightPoints = lineMarginPoints + 1.0f + 10.0f + fontSizePt + 10.0f; 
        
        float topOffset = includeTopLine ? lineHeightPoints : 0;
        float bottomOffset = includeBottomLine ? lineHeightPoints : 0;

        // Two extra millimetres go below the deepest item; a 1000 mm depth gives 1002 mm, about
        // 2840.3 pt, before the label bands are added.
        float finalDepthMm = maxPrintDepthMm + 2.0f; 
        float pageWidth = rollWidthMm * MM_TO_POINTS;
        float pageHeight = (finalDepthMm * MM_TO_POINTS) + topOffset + bottomOffset;

        // Sizes below one point, such as from a zero roll width, fall back to 500 pt so the page
        // rectangle is never degenerate.
        if (pageWidth < 1) pageWidth = 500; if (pageHeight < 1) pageHeight = 500;
        
        long calcTime = System.currentTimeMillis() - startTime;
        if (listener != null) listener.log(Translator.get("Dimensions calculation took: {0} ms", calcTime));

        // The document is closed on every exit, and it is saved only at the end, so any exception
        // before that point leaves no output file.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(pageWidth, pageHeight));
            doc.addPage(page);

            // === EMBED ICC PROFILE ===
            if (listener != null) listener.log(Translator.get("Embedding profile..."));
            // Profile and font paths are relative to the working directory. A missing or
            // unreadable profile is only logged, and generation goes on without an output intent.
            File iccFile = new File("assets/icc/AdobeRGB1998.icc");
            if (iccFile.exists()) {
                try (InputStream colorProfile = new FileInputStream(iccFile)) {
                    PDOutputIntent oi = new PDOutputIntent(doc, colorProfile);
                    oi.setInfo("Adobe RGB (1998)");
                    oi.setOutputCondition("Adobe RGB (1998)");
                    oi.setOutputConditionIdentifier("Adobe RGB (1998)");
                    oi.setRegistryName("http://www.color.org");
                    doc.getDocumentCatalog().addOutputIntent(oi);
                    if (listener != null) listener.log(Translator.get("AdobeRGB1998 profile embedded."));
                } catch (Exception e) {
                    Debugger.error("PDFGenerator", "Failed to embed ICC profile: " + e.getMessage());
                }
            } else {
                Debugger.error("PDFGenerator", "ICC profile not found at: " + iccFile.getAbsolutePath());
            }
            
            PDType0Font font;
            File fontFile = new File("assets/fonts/Roboto-Bold.ttf");
            // Unlike the profile, a font failure is rethrown and ends generation, and the font is
            // loaded even when neither label is drawn.
            try {
                font = PDType0Font.load(doc, fontFile);
            } catch (Exception e) {
                Debugger.error("PDFGenerator", "Could not load TTF font. " + e.getMessage());
                throw e;
            }

            // All drawing goes through this one stream on the single page; PDF coordinates start
            // at the bottom-left, so positions near the top are measured down from pageHeight.
            try (PDPageContentStream contentStream = new PDPageContentStream(doc, page)) {
                
                if (includeTopLine) {
                    // The dashed line sits lineMarginPoints below the top edge, inset 10 pt on
                    // each side, and the text baseline lies 10 pt plus the font size below that
                    // line.
                    float lineY = pageHeight - lineMarginPoints;
                    contentStream.setLineWidth(1f);
                    contentStream.setLineDashPattern(new float[] { 3, 3 }, 0);
                    contentStream.moveTo(10f, lineY);
                    contentStream.lineTo(pageWidth - 10f, lineY);
                    contentStream.stroke();

                    float textY = lineY - 10 - fontSizePt;
                    contentStream.beginText();
                    contentStream.setFont(font, fontSizePt);
                    contentStream.newLineAtOffset(10f, textY); 
                    
                    String lengthInfo;
                    if (rollLength > 0) {
                        // Depth is shown in metres with two decimals in US number format, so 1002
                        // mm gives 1.00; a positive rollLength adds the roll total after a slash,
                        // as in 1.00 m / 50.00 m.
                        lengthInfo = Translator.get("Length: {0} m / {1} m", String.format(Locale.US, "%.2f", finalDepthMm / 1000f), String.format(Locale.US, "%.2f", rollLength));
                    } else {
                        lengthInfo = Translator.get("Length: {0} m", String.format(Locale.US, "%.2f", finalDepthMm / 1000f));
                    }

                    // A null or blank header leaves only the length text; otherwise the header and
                    // length are joined with a bar.
                    String fullLabel = (headerText != null && !headerText.trim().isEmpty()) ? headerText + " | " + lengthInfo : lengthInfo;
                    contentStream.showText(fullLabel);
                    contentStream.endText();
                }
                    
                if (manifest.getPack() != null && !manifest.getPack().isEmpty()) {
                    if (listener != null) listener.log(Translator.get("Drawing images..."));
                    
                    // Both caches are keyed by absolute file path and filled only when useCaching
                    // is set, so repeated placements of one file reuse one embedded object instead
                    // of importing it again.
                    Map<String, PDFormXObject> formCache = new HashMap<>();
                    Map<String, PDImageXObject> imageCache = new HashMap<>();
                    
                    long phaseStart = System.currentTimeMillis();
                    int total = manifest.getPack().size();
                    int count = 0;
                    
                    long lastSleep = System.currentTimeMillis();
                    
                    for (ProjectManifest.PackInfo pack : manifest.getPack()) {
                        count++;
                        
                        // Every 50 ms the loop sleeps for 5 ms, which is where an interrupt is
                        // noticed; it then restores the interrupt flag and throws, abandoning the
                        // whole document before saving.
                        if (System.currentTimeMillis() - lastSleep > 50) {
                            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new RuntimeException("Cancelled"); }
                            lastSleep = System.currentTimeMillis();
                        }
                        
                        // Percent of placements visited, counted before any skip; 3 of 8 gives 37.
                        if (listener != null) listener.progress((int)((double)count / total * 100.0));
                        
                        ProjectManifest.ProjectImageInfo img = imagesMap.get(pack.getId());
                        if (img == null) continue;

                        File imageFile = new File(sourceDir, img.getFilename());
                        if (!imageFile.exists()) { Debugger.error("PDFGenerator", "Image file missing: " + imageFile.getAbsolutePath()); continue; }

                        // Millimetres become points and y is flipped, because manifest y grows
                        // downward from below the top band while PDF y grows upward. With a page
                        // of 2934.65 pt, a top band of 47.17 pt, y of 0 and a height of 100 mm
                        // (283.46 pt), the bottom-left y is 2604.02 pt.
                        float wPt = (float) (img.getMmWidth() * MM_TO_POINTS);
                        float hPt = (float) (img.getMmHeight() * MM_TO_POINTS);
                        float xPt = (float) (pack.getX() * MM_TO_POINTS);
                        float yPtGeo = pageHeight - topOffset - (float) ((pack.getY() * MM_TO_POINTS) + hPt);

                        // Any failure while loading or drawing one item is logged and the loop
                        // moves on to the next placement.
                        try {
                            // Files ending in .pdf, in any case, are drawn as a form made from
                            // their first page; anything else goes through the image loader.
                            if (img.getFilename().toLowerCase().endsWith(".pdf")) {
                                PDFormXObject form;
                                if (useCaching && formCache.containsKey(imageFile.getAbsolutePath())) {
                                    form = formCache.get(imageFile.getAbsolutePath());
                                } else {
                                    try (PDDocument sourcePdf = PDDocument.load(imageFile)) {
                                        form = new LayerUtility(doc).importPageAsForm(sourcePdf, 0);
                                        if (useCaching) formCache.put(imageFile.getAbsolutePath(), form);
                                    }
                                }
                                contentStream.saveGraphicsState();
                                // The translate and then scale happen inside a saved graphics
                                // state, so the form's bounding box is stretched to exactly the
                                // item's width and height without affecting later drawing.
                                contentStream.transform(Matrix.getTranslateInstance(xPt, yPtGeo));
                                float sx = wPt / form.getBBox().getWidth(); float sy = hPt / form.getBBox().getHeight();
                                contentStream.transform(Matrix.getScaleInstance(sx, sy));
                                contentStream.drawForm(form);
                                contentStream.restoreGraphicsState();
                            } else {
                                PDImageXObject pdImg;
                                if (useCaching && imageCache.containsKey(imageFile.getAbsolutePath())) {
                                    pdImg = imageCache.get(imageFile.getAbsolutePath());
                                } else {
                                    pdImg = PDImageXObject.createFromFile(imageFile.getAbsolutePath(), doc);
                                    if (useCaching) imageCache.put(imageFile.getAbsolutePath(), pdImg);
                                }
                                contentStream.drawImage(pdImg, xPt, yPtGeo, wPt, hPt);
                            }
                        } catch (Exception e) { Debugger.error("PDFGenerator", "Failed to draw " + img.getFilename() + ": " + e.getMessage()); }
                    }
                    
                    long drawTime = System.currentTimeMillis() - phaseStart;
                    if (listener != null) listener.log(Translator.get("Drawing images took: {0} ms", drawTime));
                }

                // The bottom band mirrors the top one with the same label text: the baseline sits
                // lineMarginPoints + 11 pt above the page bottom, and the dashed line sits at
                // lineMarginPoints.
                if (includeBottomLine) {
                    String lengthInfo;
                    if (rollLength > 0) {
                        lengthInfo = Translator.get("Length: {0} m / {1} m", String.format(Locale.US, "%.2f", finalDepthMm / 1000f), String.format(Locale.US, "%.2f", rollLength));
                    } else {
                        lengthInfo = Translator.get("Length: {0} m", String.format(Locale.US, "%.2f", finalDepthMm / 1000f));
                    }
                    
                    String fullLabel = (headerText != null && !headerText.trim().isEmpty()) ? headerText + " | " + lengthInfo : lengthInfo;
                    
                    float textY = bottomOffset - 10 - fontSizePt;
                    contentStream.beginText();
                    contentStream.setFont(font, fontSizePt);
                    contentStream.newLineAtOffset(10f, textY);
                    contentStream.showText(fullLabel);
                    contentStream.endText();

                    float lineY = textY - 10 - 1;
                    contentStream.setLineWidth(1f);
                    contentStream.setLineDashPattern(new float[] { 3, 3 }, 0);
                    contentStream.moveTo(10f, lineY);
                    contentStream.lineTo(pageWidth - 10f, lineY);
                    contentStream.stroke();
                }
            }

            // Output naming: job.tar becomes job.pdf, or job_cached.pdf with caching, inside
            // sourceDir; the .tar check ignores case.
            String base = tarName;
            if (base.toLowerCase().endsWith(".tar")) base = base.substring(0, base.length() - 4);
            String suffix = useCaching ? "_cached" : "";
            String targetName = base + suffix + ".pdf";

            File targetPdf = new File(sourceDir, targetName);
            
            long saveStart = System.currentTimeMillis();
            if (listener != null) listener.log(Translator.get("Saving document to disk... Please wait."));
            
            // Saving happens while the document is still open inside the try block; the timings
            // logged afterwards are in milliseconds.
            doc.save(targetPdf);
            
            long saveTime = System.currentTimeMillis() - saveStart;
            if (listener != null) listener.log(Translator.get("Saving took: {0} ms", saveTime));
            
            long totalTime = System.currentTimeMillis() - startTime;
            if (listener != null) listener.log(Translator.get("Total generation time: {0} ms", totalTime));
            
            return targetPdf;
        }
    }
}
