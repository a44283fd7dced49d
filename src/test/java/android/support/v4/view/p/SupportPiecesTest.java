/*
 * Robolectric tests for two support classes in this package: one writes max scroll values into an
 * AccessibilityRecord, the other maps inputs through a table of floats.
 */
package android.support.v4.view.p;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.o.c;
import android.view.accessibility.AccessibilityRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportPiecesTest {

    /**
     * Subclass that only supplies the five-value table.
     */
    static class TableInterpolator extends d {
        TableInterpolator() {
            super(new float[] { 0f, 0.1f, 0.3f, 0.8f, 1f });
        }
    }

    @Test
    public void maxScrollIsSetOnTheRecord() {
        AccessibilityRecord record = AccessibilityRecord.obtain();
        // After these calls the record must report 120 and 340 as its maximum X and Y scroll.
        c.a(record, 120);
        c.b(record, 340);
        assertEquals(120, record.getMaxScrollX());
        assertEquals(340, record.getMaxScrollY());
    }

    @Test
    public void interpolatesBetweenTableEntries() {
        TableInterpolator interpolator = new TableInterpolator();
        // The expected value works out to 0.3 + 0.4 × 0.5 = 0.5. The 1e-6 tolerance absorbs float
        // rounding.
        assertEquals(0.3f + 0.4f * (0.8f - 0.3f), interpolator.getInterpolation(0.6f), 1e-6f);
        // Inputs below 0 and above 1 must give exactly the first and last table values, so the
        // tolerance is 0.
        assertEquals(0f, interpolator.getInterpolation(-0.5f), 0f);
        assertEquals(1f, interpolator.getInterpolation(1.5f), 0f);
    }
}
