/*
 * Runs the single-file, by-weight and by-meter PDF strategies on a fresh copy of a sample project
 * and reads the written PDFs back with PDFBox. It checks the output file names, the page width and
 * height, and per-part limits. It checks that the parts together draw all seven placements, and
 * the error raised when an image file is gone.
 */
package com.fennovio.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennovio.model.ProjectManifest;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each strategy on the stand-in shop's sample project: four PNG and three PDF placements on
 * a 580 mm roll.
 */
class PackersTest {
    /**
     * 72 points per inch over 25.4 mm per inch, about 2.835 pt per mm, so the 580 mm roll is about
     * 1644.1 pt wide.
     */
    private static final float MM_TO_POINTS = 72 / 25.4f;

    /**
     * JUnit gives each test a new folder, so the generated PDFs and the deleted logo in one test
     * don't reach the others.
     */
    @TempDir
    File dir;
    ProjectManifest manifest;

    @BeforeEach
    void copySampleProject() throws Exception {
        for (String name : new String[] { "product.json", "logo.png", "badge.pdf" }) {
            // The source path is resolved against the working directory, so the tests must run
            // from the folder that holds the sample data.
            Files.copy(Path.of("stubs/data/projects/P-1001-A", name), dir.toPath().resolve(name));
        }
        // The manifest is read from the copy, so generate finds its images next to it in dir.
        manifest = new ObjectMapper().readValue(new File(dir, "product.json"), ProjectManifest.class);
    }

    /** The images drawn on the PDF's single page: one Do operator per placement. */
    static int drawnImages(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertEquals(1, doc.getNumberOfPages());
            PDPage page = doc.getPage(0);
            assertEquals(580 * MM_TO_POINTS, page.getMediaBox().getWidth(), 0.1);
            PDFStreamParser parser = new PDFStreamParser(page);
            int draws = 0;
            // parseNextToken returns null at the end of the page's content stream. Each Do
            // operator there draws one XObject, one per placement.
            for (Object token = parser.parseNextToken(); token != null; token = parser.parseNextToken()) {
                if (token instanceof Operator && "Do".equals(((Operator) token).getName())) draws++;
            }
            return draws;
        }
    }

    @Test
    void singleFileDrawsTheManifestsOwnPack() throws Exception {
        // With the ninth argument true the file name ends in _cached, as in the meter test. The
        // weight test passes false and gets plain _partN.pdf names.
        PDFFile[] files = new CreateSinglePDF().generate(manifest, dir, "P-1001-A.tar", 2, true, true, "Ana", 20, true, null);

        assertEquals(1, files.length);
        assertEquals(new File(dir, "P-1001-A_cached.pdf"), files[0].getFile());
        assertEquals(7, drawnImages(files[0].getFile()));
        try (PDDocument doc = PDDocument.load(files[0].getFile())) {
            // 185 mm of images, 2 mm below them, and two label bands of 2 + 1 + 10 + 20 + 10 pt.
            assertEquals((187 * MM_TO_POINTS) + 2 * (2 * MM_TO_POINTS + 41), doc.getPage(0).getMediaBox().getHeight(), 0.1);
            // The page carries exactly one output intent in its document catalog.
            assertEquals(1, doc.getDocumentCatalog().getOutputIntents().size());
        }
    }

    @Test
    void partsByWeightKeepEveryPlacement() throws Exception {
        // 0.0041 MB per logo and 0.0009 MB per badge: under a 0.01 MB limit the 0.019 MB splits.
        PDFFile[] files = new CreatePartialPDFByWeight(0.01, 3, 3).generate(manifest, dir, "P-1001-A.tar", 2, true,
                false, "Ana", 20, false, null);

        // Only a lower bound is checked, so the exact split into parts can change without breaking
        // the test.
        assertTrue(files.length >= 2, "parts " + files.length);
        int draws = 0;
        for (int i = 0; i < files.length; i++) {
            // Parts are numbered from 1 in the order returned.
            assertEquals("P-1001-A_part" + (i + 1) + ".pdf", files[i].getFile().getName());
            draws += drawnImages(files[i].getFile());
        }
        // Seven draws across all parts means the split drew every placement of the manifest.
        assertEquals(7, draws);
    }

    @Test
    void partsByMeterStayWithinTheLimit() throws Exception {
        // The 105 mm logo row fits 150 mm; the 85 mm badge row after it does not.
        PDFFile[] files = new CreatePartialPDFByMeter(0.15f, 3, 3).generate(manifest, dir, "P-1001-A.tar", 2, false,
                true, "Ana", 20, true, null);

        // Two parts, the logo rows and then the badge rows, as the comment above traces.
        assertEquals(2, files.length);
        int draws = 0;
        for (int i = 0; i < files.length; i++) {
            assertEquals("P-1001-A_part" + (i + 1) + "_cached.pdf", files[i].getFile().getName());
            // getMeters uses the constructor's unit, so 0.15 here is the 150 mm limit.
            assertTrue(files[i].getMeters() <= 0.15f, "meters " + files[i].getMeters());
            draws += drawnImages(files[i].getFile());
        }
        assertEquals(7, draws);
    }

    @Test
    void aMissingImageStopsTheWeightStrategy() throws Exception {
        Files.delete(dir.toPath().resolve("logo.png"));
        // A 100 MB limit is far above the project's size, so the missing image and not a split is
        // what stops this call.
        Exception e = assertThrows(Exception.class, () -> new CreatePartialPDFByWeight(100, 1, 1).generate(manifest, dir,
                "P-1001-A.tar", 2, true, true, "Ana", 20, true, null));
        // The message starts with the fixed text and ends with the missing file's path.
        assertTrue(e.getMessage().startsWith("Error: Missing file") && e.getMessage().endsWith("logo.png"), e.getMessage());
    }
}
