/*
 * Drives RangeSlider under Robolectric with synthetic touch events and checks where its two thumbs
 * land and what its OnRangeChangeListener reports. setUp gives the slider a parent, lays it out
 * 612 px wide and sets 31 ticks, so the tick positions from xOf line up with the slider's own.
 * Each drag sends a down, move and up sequence at one height. Every reported range is recorded as
 * "left-right" so the tests can compare the sequence.
 */
package com.lormelio.videorangeslider;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RangeSliderTest {
    private RangeSlider slider;
    private final List<String> reported = new ArrayList<>();

    @Before
    public void setUp() {
        slider = new RangeSlider(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(slider);
        // At a density of 1, the thumb is 12 px, so ticks lie (612 - 12) / 30 = 20 px apart, with
        // tick i at 6 + 20i.
        slider.layout(0, 0, 612, 48);
        slider.setTickCount(31);
        // Each report is appended, so a test can count reports as well as read their values.
        slider.setRangeChangeListener(new RangeSlider.OnRangeChangeListener() {
            @Override
            public void onRangeChange(RangeSlider view, int leftPinIndex, int rightPinIndex) {
                reported.add(leftPinIndex + "-" + rightPinIndex);
            }
        });
    }

    /** The x of a tick, the thumbs' centres running from thumbWidth/2 to width - thumbWidth/2. */
    public static float xOf(RangeSlider slider, int index, int tickCount) {
        // The thumb width is taken as 12 dp and converted to pixels.
        float thumbWidth = 12 * slider.getResources().getDisplayMetrics().density;
        // Index 5 on the 612 px slider gives 6 + 5 * 600 / 30 = 106.
        return thumbWidth / 2 + index * (slider.getWidth() - thumbWidth) / (tickCount - 1);
    }

    /** A touch at one x, moved to the other, then lifted. */
    public static void drag(RangeSlider slider, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {fromX, toX, toX};
        for (int i = 0; i < 3; i++) {
            // The y of 24 is mid-height of the 48 px layout, and the three events are 1 ms apart.
            MotionEvent event = MotionEvent.obtain(t, t + i, actions[i], xs[i], 24, 0);
            slider.dispatchTouchEvent(event);
            // Each event is recycled after dispatch, returning it to MotionEvent's pool.
            event.recycle();
        }
    }

    private void drag(int fromIndex, int toIndex) {
        // Moves whichever thumb sits at fromIndex, by tick index, on the 31-tick slider.
        drag(slider, xOf(slider, fromIndex, 31), xOf(slider, toIndex, 31));
    }

    @Test
    public void thumbsMoveToTheNearestTickAndReportTheRange() {
        assertEquals(0, slider.getLeftIndex());
        assertEquals(30, slider.getRightIndex());
        drag(0, 5);
        drag(30, 20);
        assertEquals(5, slider.getLeftIndex());
        assertEquals(20, slider.getRightIndex());
        // between two ticks, the nearer one
        drag(slider, xOf(slider, 20, 31), xOf(slider, 12, 31) + 7);
        // Tick 12 is at 246, so 253 lies 7 px from it and 13 px from tick 13, and the thumb snaps
        // to 12.
        assertEquals(12, slider.getRightIndex());
        // Only the last three reports are compared, one per moving drag, so reports made before
        // these drags don't affect the check.
        assertEquals(Arrays.asList("5-30", "5-20", "5-12"), reported.subList(reported.size() - 3, reported.size()));
        // a touch that moves nothing reports nothing
        int before = reported.size();
        drag(5, 5);
        // The left thumb is already at 5, so the touch starts and ends on its current tick.
        assertEquals(before, reported.size());
    }

    @Test
    public void thumbsStayOnTheLineAndNeverCross() {
        drag(0, 10);
        drag(30, 5);
        assertEquals(10, slider.getLeftIndex());
        // The right thumb is dragged toward 5 but stops at the left thumb's tick, 10.
        assertEquals(10, slider.getRightIndex());
        // the thumbs met: a touch left of them takes the left one, right of them the right one
        drag(slider, xOf(slider, 10, 31) - 1, -100);
        drag(slider, xOf(slider, 10, 31) + 1, 5000);
        // Drags far past either end, to -100 and 5000, leave the thumbs at the first and last
        // tick.
        assertEquals(0, slider.getLeftIndex());
        assertEquals(30, slider.getRightIndex());
        slider.setTickCount(1);
        assertEquals(0, slider.getLeftIndex());
        // After one tick is set, the test expects the indices 0 and 1.
        assertEquals(1, slider.getRightIndex());
    }
}
