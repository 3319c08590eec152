/*
 * Packs rectangular images onto a roll of fixed width, possibly split over several bins. Each bin
 * keeps a binary tree of free rectangles: findNode searches it, splitNode marks a node used and
 * adds the space below and to the right, and pack records the placement. findBestLayout repeats
 * the whole packing with different item orders, putting each item in the best-scoring bin allowed
 * by the optional size and height caps. It keeps the run with the smallest summed bin height.
 */
package com.fennovio.pdf;

import com.fennovio.model.ProjectManifest;
import com.fennovio.util.Translator;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class LayoutEngine {

    public static class PackItem {
        public String id;
        public double w, h, sizeMb;

        public PackItem(String id, double w, double h, double sizeMb) {
            this.id = id;
            this.w = w;
            this.h = h;
            this.sizeMb = sizeMb;
        }
    }

    /**
     * A used node always has both children, since splitNode creates them together; findNode relies
     * on that when it recurses.
     */
    public static class Node {
        public double x, y, width, height;
        public Node down, right;
        public boolean used;

        public Node(double x, double y, double width, double height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public static class Bin {
        public List<ProjectManifest.PackInfo> items = new ArrayList<>();
        public Node root;
        public double rollWidth;
        public double currentHeight;
        public double currentWeightMb;

        public Bin(double rollWidth) {
            this.rollWidth = rollWidth;
            // Start with an effectively unbounded height
            this.root = new Node(0, 0, rollWidth, 9999999);
            this.currentHeight = 0;
            this.currentWeightMb = 0;
        }

        /**
         * Searches depth-first: a used node tries its right child first, then its down child, and
         * a free node is returned when the size fits, so the first fit in that order wins.
         */
        public Node findNode(Node root, double w, double h) {
            if (root.used) {
                Node right = findNode(root.right, w, h);
                if (right != null)
                    return right;
                return findNode(root.down, w, h);
            } else if (w <= root.width && h <= root.height) {
                return root;
            }
            return null;
        }

        /**
         * For example, a free 1000 × 9999999 node at (0,0) taking 300 × 200 gets a down child at
         * (0,200) sized 1000 × 9999799 and a right child at (300,0) sized 700 × 200.
         */
        public Node splitNode(Node node, double w, double h) {
            node.used = true;
            node.down = new Node(node.x, node.y + h, node.width, node.height - h);
            node.right = new Node(node.x + w, node.y, node.width - w, h);
            return node;
        }

        /**
         * The gap is added to both dimensions of the slot, so it sits to the right of and below
         * each item. The returned placement is the slot's top-left corner, and null means no free
         * node fits.
         */
        public ProjectManifest.PackInfo pack(String id, double w, double h, double gap) {
            Node node = findNode(root, w + gap, h + gap);
            if (node != null) {
                Node fit = splitNode(node, w + gap, h + gap);
                ProjectManifest.PackInfo pi = new ProjectManifest.PackInfo();
                pi.setId(id);
                pi.setX(fit.x);
                pi.setY(fit.y);
                items.add(pi);
                double maxY = fit.y + h + gap;
                if (maxY > currentHeight) {
                    currentHeight = maxY;
                }
                return pi;
            }
            return null;
        }
    }

    public static class LayoutResult {
        public List<Bin> bins;
        public double totalLengthMm;

        public LayoutResult(List<Bin> bins, double totalLengthMm) {
            this.bins = bins;
            this.totalLengthMm = totalLengthMm;
        }
    }

    /**
     * A limit of 0 or below turns off the size or height cap, and a target of 0 or below turns off
     * early stopping.
     */
    public static LayoutResult findBestLayout(List<PackItem> items, double rollWidth, double gap,
            double maxWeightMb, double maxHeightMm, double targetMeters, int minIterations, int maxIterations,
            Runnable onIterationDone) {
        List<Bin> bestBins = null;
        double bestTotalLength = Double.MAX_VALUE;

        for (int i = 0; i < maxIterations; i++) {
            // Interrupting the calling thread cancels the search with a RuntimeException at the
            // start of the next iteration.
            if (Thread.currentThread().isInterrupted()) {
                throw new RuntimeException("Cancelled");
            }
            
            List<PackItem> shuffled = new ArrayList<>(items);
            if (i == 0) {
                shuffled.sort((a, b) -> Double.compare(b.h, a.h));
            } else if (i == 1) {
                shuffled.sort((a, b) -> Double.compare(b.w * b.h, a.w * a.h));
            } else {
                final Map<PackItem, Double> noises = new IdentityHashMap<>();
                for (PackItem item : shuffled) {
                    // Each sort key is the height plus up to 20% random noise, so a 100 mm item
                    // scores between 100 and 120 and can swap places with a 110 mm one.
                    noises.put(item, item.h + Math.random() * (item.h * 0.2));
                }
                shuffled.sort((a, b) -> Double.compare(noises.get(b), noises.get(a)));
            }

            List<Bin> currentBins = new ArrayList<>();
            currentBins.add(new Bin(rollWidth));

            for (PackItem item : shuffled) {
                Bin bestBin = null;
                double minPlacement = Double.MAX_VALUE;

                for (Bin bin : currentBins) {
                    // pack finds this same node again, because the tree is unchanged until then,
                    // so the scored slot is the one actually used.
                    Node node = bin.findNode(bin.root, item.w + gap, item.h + gap);
                    if (node != null) {
                        // Weight and Height check
                        if (maxWeightMb > 0 && bin.currentWeightMb + item.sizeMb > maxWeightMb && !bin.items.isEmpty()) {
                            continue;
                        }
                        if (maxHeightMm > 0 && Math.max(bin.currentHeight, node.y + (item.h + gap)) > maxHeightMm
                                && !bin.items.isEmpty()) {
                            continue;
                        }

                        // Score placement: minimize Y + (X / rollWidth) so it tries to fill width before
                        // extending height
                        double score = node.y * rollWidth + node.x;
                        if (score < minPlacement) {
                            minPlacement = score;
                            bestBin = bin;
                        }
                    }
                }

                if (bestBin == null) {
                    bestBin = new Bin(rollWidth);
                    currentBins.add(bestBin);
                }

                // An item wider than the roll fits no part, not even a new one, so the layout stops
                // rather than leave it out.
                if (bestBin.pack(item.id, item.w, item.h, gap) == null) {
                    throw new IllegalArgumentException(Translator.get(
                            "Image {0} ({1} mm with spacing) is wider than the {2} mm roll.", item.id,
                            item.w + gap, rollWidth));
                }
                bestBin.currentWeightMb += item.sizeMb;
            }

            double totalLength = 0;
            for (Bin b : currentBins) {
                totalLength += b.currentHeight;
            }

            // Only a strictly smaller total wins, so on a tie the earlier run is kept.
            if (totalLength < bestTotalLength) {
                bestTotalLength = totalLength;
                bestBins = currentBins;
            }

            if (onIterationDone != null) {
                onIterationDone.run();
            }

            // Stop if target limit is reached
            if (i >= minIterations - 1) {
                if (targetMeters > 0 && (bestTotalLength / 1000.0) <= targetMeters) {
                    break;
                }
            }
        }

        return new LayoutResult(bestBins, bestTotalLength);
    }
}
