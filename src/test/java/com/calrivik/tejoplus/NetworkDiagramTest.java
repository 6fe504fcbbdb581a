/*
 * Opens the network diagram screen and pinches its TouchImageView with synthetic touch events,
 * reading the zoom back from the image matrix. pinch sends one finger down, then a second finger
 * down, then ten moves that spread the fingers linearly from one distance to another, then both
 * fingers up. event places the two fingers symmetrically about a centre on one horizontal line.
 */
package com.calrivik.tejoplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;

public class NetworkDiagramTest extends AppTest {

    /** Two fingers move from one distance apart to another, as a pinch does. */
    private static void pinch(TouchImageView view, float from, float distance) {
        // Each move is 20 ms after the previous one, so the scale detector sees a gesture spread
        // over time.
        long t = SystemClock.uptimeMillis();
        float cx = 160, cy = 150;
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first finger keeps the default id 0, and the second finger gets id 1.
        fingers[1].id = 1;
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, fingers, 1, cx, cy, 0));
        // The shift puts pointer index 1 into the action, marking the second finger as the one
        // going down.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                fingers, 2, cx, cy, from));
        for (int step = 1; step <= 10; step++) {
            // Example: from 200 to 500, step 5 puts the fingers 350 apart.
            view.dispatchTouchEvent(event(t + step * 20, MotionEvent.ACTION_MOVE, fingers, 2, cx, cy, from + (distance - from) * step / 10));
        }
        view.dispatchTouchEvent(event(t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                fingers, 2, cx, cy, distance));
        view.dispatchTouchEvent(event(t + 240, MotionEvent.ACTION_UP, fingers, 1, cx, cy, 0));
    }

    private static MotionEvent event(long t, int action, MotionEvent.PointerProperties[] fingers, int count,
            float cx, float cy, float distance) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Fingers at cx ± distance / 2; for one-finger events, a distance of 0 puts the finger at
        // the centre.
        at[0].x = cx - distance / 2;
        at[0].y = cy;
        at[1].x = cx + distance / 2;
        at[1].y = cy;
        return MotionEvent.obtain(t, t, action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float zoom(TouchImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // The x scale is the zoom, because onScale always scales both axes by the same factor.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void diagramIsShownAndItsPinchZoomStopsAtFourTimes() {
        NetworkDiagramActivity screen = launchAndOpen(R.id.main_linear_network_diagram);
        FrameLayout layout = screen.findViewById(R.id.network_diagram_layout);
        TouchImageView diagram = (TouchImageView) layout.getChildAt(0);
        assertTrue(diagram.isShown());
        // The diagram's drawable is expected to be 480 pixels wide.
        assertEquals(480, diagram.getDrawable().getIntrinsicWidth());

        pinch(diagram, 200, 500);
        float zoom = zoom(diagram);
        // Spreading the fingers from 200 to 500, a ratio of 2.5, zooms somewhere between 1.5 and
        // 4.
        assertTrue(String.valueOf(zoom), zoom > 1.5 && zoom < 4);
        pinch(diagram, 200, 800);
        // A second spread, from 200 to 800, would pass four times, so the zoom is cut to exactly
        // 4.
        assertEquals(4f, zoom(diagram), 0.001);
        pinch(diagram, 600, 180);
        // Two pinches in, each with a ratio of 0.3, would reach about 0.36 from 4; onScale keeps
        // the zoom from falling below 1, so it ends at 1.
        pinch(diagram, 600, 180);
        assertEquals(1f, zoom(diagram), 0.001);
    }
}
