/*
 * Tests LayoutEngine.findBestLayout on rectangles of equal size. It checks that placements stay
 * inside the roll width, that a length limit (fifth argument, mm) or a size limit (fourth
 * argument, MB) splits the layout into several bins while every item is still placed, and that an
 * item wider than the roll raises IllegalArgumentException naming that item.
 */
package com.fennovio.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennovio.model.ProjectManifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LayoutEngineTest {

    /**
     * Ids alternate between img0 and img1, so the items come from two images with the same size.
     */
    static List<LayoutEngine.PackItem> items(int count, double w, double h, double sizeMb) {
        List<LayoutEngine.PackItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) items.add(new LayoutEngine.PackItem("img" + (i % 2), w, h, sizeMb));
        return items;
    }

    /**
     * Sums placements across all bins, which the tests compare with the number of items given.
     */
    static int placed(LayoutEngine.LayoutResult result) {
        return result.bins.stream().mapToInt(b -> b.items.size()).sum();
    }

    @Test
    void everyItemStaysWithinTheRollWidth() {
        List<LayoutEngine.PackItem> items = items(7, 90, 80, 1);
        items.addAll(items(3, 90, 150, 1));
        LayoutEngine.LayoutResult result = LayoutEngine.findBestLayout(items, 300, 5, 0, 0, 0, 5, 5, null);

        assertEquals(1, result.bins.size());
        assertEquals(10, placed(result));
        assertEquals(300, result.bins.get(0).rollWidth);
        // The x of each placement plus the 90 mm width and the 5 mm third argument must fit in
        // 300; for example, a third column at x 190 ends at 285.
        for (ProjectManifest.PackInfo p : result.bins.get(0).items) assertTrue(p.getX() + 90 + 5 <= 300, "x " + p.getX());
        // Three 95 mm columns fill the 300 mm roll before the layout grows down.
        assertEquals(3, result.bins.get(0).items.stream().filter(p -> p.getY() == 0).count());
    }

    @Test
    void aMeterLimitSplitsIntoParts() {
        // Two 100 mm items fit a row of 210 mm; a 250 mm limit holds two rows of 105 mm.
        LayoutEngine.LayoutResult result = LayoutEngine.findBestLayout(items(6, 100, 100, 1), 210, 5, 0, 250, 0, 5, 5, null);

        assertEquals(2, result.bins.size());
        assertEquals(6, placed(result));
        for (LayoutEngine.Bin bin : result.bins) assertTrue(bin.currentHeight <= 250, "height " + bin.currentHeight);
        // Six items at two per row give three 105 mm rows. The 250 mm limit takes two rows (210
        // mm) in the first bin and one row in the second, so the total is 210 + 105 = 315.
        assertEquals(315, result.totalLengthMm, 0.001);
    }

    @Test
    void aWeightLimitSplitsIntoParts() {
        // Five items of 30 MB under a 70 MB limit fit two per bin (60 MB), since three would be
        // 90. That splits them 2 + 2 + 1 into three bins.
        LayoutEngine.LayoutResult result = LayoutEngine.findBestLayout(items(5, 50, 50, 30), 600, 5, 70, 0, 0, 5, 5, null);

        assertEquals(3, result.bins.size());
        assertEquals(5, placed(result));
        for (LayoutEngine.Bin bin : result.bins) assertTrue(bin.currentWeightMb <= 70);
    }

    @Test
    void anImageWiderThanTheRollStopsTheLayout() {
        List<LayoutEngine.PackItem> items = items(2, 100, 100, 1);
        items.add(new LayoutEngine.PackItem("wide", 400, 50, 1));
        // The 400 mm item can't fit the 300 mm roll in any layout, so the whole call fails instead
        // of leaving that item out.
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> LayoutEngine.findBestLayout(items, 300, 5, 0, 0, 0, 1, 1, null));
        assertTrue(e.getMessage().contains("wide"), e.getMessage());
    }
}
