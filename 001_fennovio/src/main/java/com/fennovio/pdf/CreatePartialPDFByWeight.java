/*
 * Splits a project into several PDFs whose images add up to no more than a set number of
 * megabytes. Sizes come from the image files on disk, and every copy of an image counts its full
 * file size. LayoutEngine then searches for the shortest layout with this size cap and no height
 * cap. Each bin becomes one PDF with its own part label, and progress runs from 0 to 50 for the
 * search and from 50 to 100 for writing.
 */
package com.fennovio.pdf;

import com.fennovio.model.ProjectManifest;
import com.fennovio.util.PDFGenerator;
import com.fennovio.util.Translator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreatePartialPDFByWeight implements PDFPacker {
    private double weightLimitMb;
    private int minIterations;
    private int maxIterations;

    public CreatePartialPDFByWeight(double weightLimitMb, int minIterations, int maxIterations) {
        this.weightLimitMb = weightLimitMb;
        this.minIterations = minIterations;
        this.maxIterations = maxIterations;
    }

    @Override
    public PDFFile[] generate(ProjectManifest manifest, File imageFolder, String outputFileName,
            float lineOffsetMm,
            boolean includeTopLine, boolean includeBottomLine, String headerText, int fontSizePt, boolean useCaching,
            PDFGenerator.PDFLogListener logListener) throws Exception {

        if (logListener != null)
            logListener.log(Translator.get("Preparing items for packing..."));
        List<LayoutEngine.PackItem> items = new ArrayList<>();
        if (manifest.getImages() != null) {
            for (ProjectManifest.ProjectImageInfo pImg : manifest.getImages()) {
                File imgFile = new File(imageFolder, pImg.getFilename());
                double sizeMb = 0;
                if (imgFile.exists()) {
                    // Bytes to MB: a 31,457,280-byte file is 30 MB, and each of its copies adds 30
                    // MB to whichever bin holds it.
                    sizeMb = imgFile.length() / (1024.0 * 1024.0);
                } else {
                    // One missing file stops the whole run before any layout or PDF is made.
                    throw new Exception(Translator.get("Error: Missing file {0}", imgFile.getAbsolutePath()));
                }

                for (int i = 0; i < pImg.getCount(); i++) {
                    items.add(new LayoutEngine.PackItem(pImg.getId(), pImg.getMmWidth(), pImg.getMmHeight(), sizeMb));
                }
            }
        }

        if (logListener != null)
            logListener.log(Translator.get("Optimizing layouts ({0} iterations)...", maxIterations));
        
        double rollWidthMm = manifest.getInfo().getRollWidth();

        final int[] iterationsRun = { 0 };
        // Passing 0 as the height limit turns off the length check, so only the size cap splits
        // parts. A bin that is still empty takes an item even past the cap, so a 150 MB image
        // under a 100 MB limit ends up in a part on its own.
        LayoutEngine.LayoutResult bestLayout = LayoutEngine.findBestLayout(items, rollWidthMm, (float) manifest
                .getInfo().getMargin(), this.weightLimitMb, 0, manifest.getInfo().getTotalMeters(), minIterations,
                maxIterations, () -> {
                    // Counts finished iterations; the array holder is needed because the lambda
                    // cannot assign a plain local.
                    iterationsRun[0]++;
                    if (logListener != null)
                        logListener.progress((int) ((double) iterationsRun[0] / maxIterations * 50.0));
                });

        if (logListener != null) {
            // An early stop happens only once at least minIterations runs are done and the best
            // total length is within the manifest's total meters.
            if (iterationsRun[0] < maxIterations) {
                logListener.log(Translator.get("Optimization stopped early at iteration {0} (Target length reached).",
                        iterationsRun[0]));
            } else {
                logListener.log(Translator.get("Optimization finished after reaching max limit of {0} iterations.",
                        maxIterations));
            }
        }

        List<PDFFile> generatedFiles = new ArrayList<>();
        List<LayoutEngine.Bin> bins = bestLayout.bins;
        double totalMeters = bestLayout.totalLengthMm / 1000.0;
        for (int i = 0; i < bins.size(); i++) {
            LayoutEngine.Bin bin = bins.get(i);
            int partIdx = i + 1;
            if (logListener != null) {
                logListener.log(Translator.get("Generating PDF part {0} of {1}...", partIdx, bins.size()));
                // Second half of progress: part 1 of 4 gives 62, and the last part gives 100.
                logListener.progress(50 + (int) ((double) partIdx / bins.size() * 50.0));
            }

            ProjectManifest subManifest = new ProjectManifest();
            subManifest.setInfo(manifest.getInfo());
            subManifest.setImages(manifest.getImages());
            subManifest.setPack(bin.items);
            String baseTar = outputFileName;
            if (baseTar.toLowerCase().endsWith(".tar")) {
                baseTar = baseTar.substring(0, baseTar.length() - 4);
            }

            String partName = baseTar + "_part" + partIdx;
            String partText = Translator.get("Part {0}/{1}", partIdx, bins.size());
            String partHeader = (headerText != null && !headerText.trim().isEmpty()) ? headerText + " | " + partText : partText;
            File pdf = PDFGenerator.generatePDF(subManifest, imageFolder, partName, lineOffsetMm, includeTopLine,
                    includeBottomLine, partHeader, fontSizePt, useCaching, totalMeters, new PDFGenerator.PDFLogListener() {
                        @Override
                        public void log(String message) {
                            if (logListener != null)
                                logListener.log(Translator.get("Part {0}: {1}", partIdx, message));
                        }
                    });

            // A missing PDF is skipped, so the returned parts may be fewer than the bins.
            if (pdf != null && pdf.exists()) {
                double partSizeMb = pdf.length() / (1024.0 * 1024.0);
                // The bin height in mm becomes meters, including the gap below the last item.
                float pdfMeters = (float) (bin.currentHeight / 1000.0);
                generatedFiles.add(new PDFFile(pdf, pdfMeters, partSizeMb));
            }
        }
        return generatedFiles.toArray(new PDFFile[0]);
    }
}
