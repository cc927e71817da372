/*
 * Checks ImageEnhancer's singleton after giving it RenderScript kernels once for the class. Level
 * 0 must return the very array passed in. Levels 1 to 4, each applied to a fresh copy of one
 * seeded speckle frame, must each lower the spread on the left half below that of the level
 * before. Each must also keep the step between the two halves above 90% of its input size and
 * leave the interior of a saturated block unchanged.
 */
package com.mimero.probe;

import android.support.v8.renderscript.RenderScript;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageEnhancerTest {

    // lineCount x sampleCount, as the controllers pass them
    private static final int ROWS = 128;
    private static final int COLUMNS = 256;

    @BeforeClass
    public static void initKernels() {
        // As ProbeManager.initRenderScript does
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        ImageEnhancer.init(rs, new EnhanceKernels(rs));
    }

    /** Speckle on grey 60 left of the middle column and 150 right of it, and a saturated block. */
    private static byte[] frame() {
        // Fixed seed, so every call builds the same frame.
        Random random = new Random(7);
        byte[] f = new byte[ROWS * COLUMNS];
        for (int y = 0; y < ROWS; y ++) {
            for (int x = 0; x < COLUMNS; x ++) {
                // Grey 60 or 150 times 0.6 + 0.4 * sqrt(-2 ln(1 - u)); u is below 1, so the log is
                // defined, the factor is at least 0.6, and values above 255 are clipped.
                int v = (int) ((x < COLUMNS / 2 ? 60 : 150) * (0.6 + 0.4 * Math.sqrt(-2 * Math.log(1 - random.nextDouble()))));
                // The block covers rows 80 to 111 and columns 180 to 229.
                f[y * COLUMNS + x] = (byte) (y >= 80 && y < 112 && x >= 180 && x < 230 ? 255 : Math.min(v, 255));
            }
        }
        return f;
    }

    private static double spread(byte[] f) {
        double sum = 0, sq = 0;
        int n = 0;
        // Standard deviation over rows and columns 16 to 111, which stays 16 away from the frame's
        // edges and from the step at column 128.
        for (int y = 16; y < ROWS - 16; y ++) {
            for (int x = 16; x < COLUMNS / 2 - 16; x ++) {
                int v = f[y * COLUMNS + x] & 0xFF;
                sum += v;
                sq += v * v;
                n ++;
            }
        }
        return Math.sqrt(sq / n - (sum / n) * (sum / n));
    }

    private static double column(byte[] f, int x) {
        double sum = 0;
        for (int y = 0; y < 64; y ++) sum += f[y * COLUMNS + x] & 0xFF;
        return sum / 64;
    }

    @Test
    public void levelZeroReturnsTheFrameItself() {
        ImageEnhancer enhancer = ImageEnhancer.getInstance();
        enhancer.setLevel(0);
        byte[] f = frame();
        assertSame(f, enhancer.enhance(f, ROWS, COLUMNS));
    }

    @Test
    public void levelsSmoothSpeckleKeepEdgeAndLeaveOverexposure() {
        ImageEnhancer enhancer = ImageEnhancer.getInstance();
        byte[] in = frame();
        // Columns 130 and 125 sit just either side of the step at 128; each mean covers rows 0 to
        // 63 only.
        double edgeIn = column(in, COLUMNS / 2 + 2) - column(in, COLUMNS / 2 - 3);
        double last = spread(in);
        for (int level = 1; level <= 4; level ++) {
            enhancer.setLevel(level);
            byte[] out = enhancer.enhance(in.clone(), ROWS, COLUMNS);
            assertEquals(ROWS * COLUMNS, out.length);
            double s = spread(out);
            assertTrue("level " + level + " spread " + s + " after " + last, s < last);
            last = s;
            double edge = column(out, COLUMNS / 2 + 2) - column(out, COLUMNS / 2 - 3);
            assertTrue("level " + level + " edge " + edge, edge > 0.9 * edgeIn);
            // Rows 86 to 105 and columns 187 to 222 stay at least 6 pixels inside the block, so
            // only its interior is compared.
            for (int y = 86; y < 106; y ++)
                for (int x = 187; x < 223; x ++)
                    assertEquals(in[y * COLUMNS + x], out[y * COLUMNS + x]);
        }
    }
}
