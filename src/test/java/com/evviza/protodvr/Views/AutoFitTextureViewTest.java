/*
 * Checks that the texture view, measured inside a 1000 by 1000 exact spec, shrinks one side to
 * keep the aspect ratio it was given, and falls back to the full square when no usable ratio is
 * set.
 */
package com.evviza.protodvr.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoFitTextureViewTest {

    /**
     * Both specs are EXACTLY 1000, so any size other than 1000 by 1000 comes from the view's own
     * ratio logic.
     */
    private static void assertMeasured(AutoFitTextureView view, int width, int height) {
        int exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void measuringKeepsTheGivenRatio() {
        AutoFitTextureView view = new AutoFitTextureView(RuntimeEnvironment.getApplication());
        assertMeasured(view, 1000, 1000);
        view.setAspectRatio(16, 9);
        // A 16:9 ratio keeps the width: 1000 * 9 / 16 = 562.5, truncated to 562.
        assertMeasured(view, 1000, 562);
        view.setAspectRatio(9, 16);
        assertMeasured(view, 562, 1000);
        // A zero side is expected to count as no ratio, which gives the full square again; a
        // negative side is rejected outright.
        view.setAspectRatio(16, 0);
        assertMeasured(view, 1000, 1000);
        assertThrows(IllegalArgumentException.class, () -> view.setAspectRatio(-1, 9));
    }
}
