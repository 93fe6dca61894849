/*
 * Converts between pixel points and polar coordinates about the center of a Rect. Angles are in
 * degrees, counterclockwise on screen from the positive x axis, and lengths are measured in
 * half-widths of the Rect. Both methods write into arrays the caller supplies, and leave them
 * untouched when an input check fails.
 */
package com.pelrelio.myutil;

import android.graphics.Rect;

/**
 * 极坐标转换工具类
 */

public class PolarUtils {
    /**
     * 像素坐标转极坐标（以极坐标中心的x轴正半轴为极轴）
     * @param rectRange 极坐标表示的最大范围
     * @param px 被转换坐标的x
     * @param py 被转换坐标的y
     * @param dest 存放转换的结果，结果会存放在dest[0]（角度angle）
     *             和dest[1]（长度length 恒小于等于1,在作用范围之外大于1）中。
     */
    public static final void toPolarCoordinates(Rect rectRange,
                     int px, int py, float[] dest){
        if(rectRange == null || rectRange.isEmpty()){
            return;
        }
        if(dest == null || dest.length < 2){
            return;
        }
        // Rect.contains excludes the right and bottom edges, so a point on either edge leaves dest
        // unchanged.
        if(!rectRange.contains(px,py)){
            return;
        }
        int cx = rectRange.centerX();
        int cy = rectRange.centerY();
        int dx = px - cx;
        int dy = py - cy;
        float length = (float)(Math.sqrt(Math.pow(dx,2) + Math.pow(dy,2)));
        float angle = length == 0 ? 0 : (float)Math.acos(dx / length) * 180;
        angle /= Math.PI;
        // Screen y grows downward, so points below the center get 360 minus the acos angle. In
        // (0,0,100,100), the point (50,99) gives angle 270 and length 0.98.
        angle = py > cy ? 360 - angle : angle;
        dest[0] = angle;
        dest[1] = (float)(length / (rectRange.width() / 2.0));
    }

    /**
     * 极坐标转像素坐标
     * @param rectRange 长度转换为像素的依据
     * @param polar 极坐标源数据数组（组成极坐标的是角度和与极点连线的长度，
     *              数组长度须不小于3）
     * @param pixel 转换完毕后的像素坐标存放处
     */
    public static final void toPixelCoordinates(Rect rectRange,
                                                   float[] polar, int pixel[]){
        if(rectRange == null || rectRange.isEmpty()){
            return;
        }
        if(polar == null || polar.length < 3){
            return;
        }
        if(pixel == null || pixel.length < 2){
            return;
        }
        int cx = rectRange.centerX();
        int cy = rectRange.centerY();
        float angle = (float) (((double)polar[0] / 180) * Math.PI);
        float angleCos = (float) Math.cos(angle);
        float angleSin = (float) Math.sin(angle);
        // Example: with width 100, polar (0, 0.5) gives length 25 and pixel (75, 50). y is
        // subtracted because screen y grows downward.
        float length = (float)(rectRange.width() / 2) * polar[1];
        //取整
        length = (int)length;
        pixel[0] = (int) (cx + (length * angleCos));
        pixel[1] = (int) (cy - (length * angleSin));
    }
}
