/*
 * Converts a pair of angles in degrees, {rotate, tilt}, into their offset from a device
 * orientation given in radians, and encodes the result as non-negative hundredths of a degree.
 * computeAngleOffset checks the array lengths, turns orientation[0] into the base tilt and
 * orientation[1] into the base rotation, clamps both differences to [-90, 90] and passes them to
 * encodeAngles.
 */
package com.pelrelio.myutil.angle;

import com.pelrelio.myutil.ArrayUtils;

public class OrientationUtils {
    // Encodes {rotate, tilt} in degrees as hundredths, with tilt shifted by 180
    private static long[] encodeAngles(float[] angles) {
        // Returns null when ArrayUtils.hasExpectedLength rejects the array; a negative rotate is
        // wrapped by adding 360 once, e.g. -30 becomes 330.
        if (!ArrayUtils.hasExpectedLength(angles,2))
            return null;
        long[] result = new long[2];
        float rotate = angles[0];
        float tilt = angles[1];
        if (rotate < 0.0F) {
            rotate += 360.0F;
        } else if (rotate > 360.0F) {
            rotate = 360.0F;
        }
        if (tilt < -90.0F) {
            tilt = -90.0F;
        } else if (tilt > 90.0F) {
            tilt = 90.0F;
        }
        // The casts truncate toward zero, so rotate 12.345 gives 1234; tilt -90..90 maps to
        // 9000..27000, e.g. tilt 10 gives 19000.
        result[0] = (long)(rotate * 100.0F);
        result[1] = (long)((tilt + 180.0F) * 100.0F);
        return result;
    }

    /**
     * Returns null on bad lengths or when either base angle is under one degree in magnitude.
     */
    public static long[] computeAngleOffset(float[] angles, float[] orientation, float factor) {
        if (!ArrayUtils.hasExpectedLength(angles, 2))
            return null;
        if (!ArrayUtils.hasExpectedLength(orientation, 3))
            return null;
        float rotate = angles[0];
        float tilt = angles[1];
        // Rotations above 90 move to the negative side, e.g. 350 becomes -10, so against a base of
        // 5 the difference is -15 rather than 345.
        if (rotate > 90.0F)
            rotate -= 360.0F;
        // orientation values are in radians
        float baseTilt = (float)(orientation[0] * 57.29577951308232D);
        float baseRotate = (float)(orientation[1] * 57.29577951308232D);
        // The int casts truncate, so a base angle in (-1, 1) degrees, including exactly 0, yields
        // null.
        if (Math.abs((int)baseTilt) == 0 || Math.abs((int)baseRotate) == 0)
            return null;
        // Example: rotate 20 against base 5 gives 15, encoded 1500; a clamped -90 is wrapped by
        // encodeAngles to 270, encoded 27000.
        float deltaRotate = rotate - baseRotate;
        if (deltaRotate < -90.0F) {
            deltaRotate = -90.0F;
        } else if (deltaRotate > 90.0F) {
            deltaRotate = 90.0F;
        }
        float deltaTilt = tilt - baseTilt;
        if (deltaTilt < -90.0F) {
            deltaTilt = -90.0F;
        } else if (deltaTilt > 90.0F) {
            deltaTilt = 90.0F;
        }
        float[] delta = new float[]{deltaRotate, deltaTilt};
        return encodeAngles(delta);
    }
}
