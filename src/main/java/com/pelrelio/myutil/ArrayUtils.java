/*
 * Checks that a float array exists and holds exactly the given number of elements.
 */
package com.pelrelio.myutil;

public class ArrayUtils {

    /**
     * 数组不为null，并且有{@code expectedLength}个元素
     */
    public static boolean hasExpectedLength(float arr[],int expectedLength){
        return arr != null && arr.length == expectedLength;
    }
}
