/*
 * Compares FixedMath's acos, atan2, sin and cos against java.lang.Math. Inputs go into 20-bit
 * fixed point through fx, and results come back by dividing by ONE. EPS of 3e-5 is about 31 raw
 * fixed-point units.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FixedMathTest {
    private static final double ONE = 1048576.0;
    private static final double EPS = 3e-5;

    private static long fx(double v) {
        return Math.round(v * ONE);
    }

    @Test
    public void acosAtTheEndsTheMiddleAndBeyond() {
        double[] xs = {1, -1, 0, 0.5, 2, -2};
        for (int i = 0; i < xs.length; i++) {
            // Inputs 2 and -2 fall outside acos's domain, so only the expected value is clamped to
            // -1..1, while FixedMath.acos gets the raw value and must clamp it itself.
            double x = Math.max(-1, Math.min(1, xs[i]));
            assertEquals("acos " + xs[i], Math.acos(x), FixedMath.acos(fx(xs[i])) / ONE, EPS);
        }
    }

    @Test
    public void atan2InEveryQuadrantAndOnTheAxes() {
        // The last pair, (0, 0), expects 0, which is what Math.atan2 returns there.
        double[] ys = {1, 0, -1, 0, 1, 1, -3, -1, 0};
        double[] xs = {0, 1, 0, -1, 1, -2, -1, 2, 0};
        for (int i = 0; i < ys.length; i++) {
            assertEquals("atan2 " + ys[i] + "," + xs[i], Math.atan2(ys[i], xs[i]),
                    FixedMath.atan2(fx(ys[i]), fx(xs[i])) / ONE, EPS);
        }
        // With the smallest positive y and x 0, the result must be exactly π/2 in fixed point:
        // 1.5708 × 1048576 rounds to 1647099.
        assertEquals(1647099L, FixedMath.atan2(1L, 0L));
    }

    @Test
    public void sinAndCosOverNegativeAndSeveralTurns() {
        // Steps of 0.0731 from -13 to 20 radians cover negative angles and more than three whole
        // turns.
        for (double a = -13; a < 20; a += 0.0731) {
            long angle = fx(a);
            assertEquals("sin " + a, Math.sin(angle / ONE), FixedMath.sin(angle) / ONE, EPS);
            assertEquals("cos " + a, Math.cos(angle / ONE), FixedMath.cos(angle) / ONE, EPS);
        }
    }
}
