/*
 * Declares a reset plus paired set and accept methods for a float array, one indexed int point and
 * a float matrix.
 */
package com.pelrelio.activity.iot;

public interface TouchCallback {
    void reset();
    void setValues(float[] values);
    void setPoint(int index, int value);
    void setMatrix(float[][] matrix);
    boolean acceptValues(float[] values);
    boolean acceptPoint(int index, int value);
    boolean acceptMatrix(float[][] matrix);
}
