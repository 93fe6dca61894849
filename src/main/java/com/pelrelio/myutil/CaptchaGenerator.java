/*
 * Draws a captcha image: a 165 by 52 gray bitmap that shows each character of the given text in a
 * random color, weight and slant, then five random lines across it. generateCaptcha calls
 * applyRandomTextStyle and advanceCursor once per character, then calls drawNoiseLine, all on one
 * Paint. The cursor, the last text and the Random are instance fields, so an instance (such as the
 * one getInstance shares) carries state between calls. getText returns the text of the latest
 * image.
 */
package com.pelrelio.myutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

public class CaptchaGenerator {
    private int width = 165;
    private int height = 52;
    private static final char [] DIGITS =
            new char[]{'0','1','2','3','4','5','6','7','8','9'};
    private String text;
    private int cursorX;
    private int cursorY;
    private int minCharGap = 15;//字符间最小间距
    private int charGapRange = 15;//字符间距范围
    private int baseY = height - 22;//字符绘制时候初始坐标y
    private int baseYRange = 20;//字符起始点y范围
    private int cursorPadding = 6;
    private int noiseLineCount = 5;//验证码干扰线条数
    private int textSize = 30;
    private Random random;
    private static CaptchaGenerator instance;

    public CaptchaGenerator(){
        random = new Random();
    }

    public static CaptchaGenerator getInstance(){
        if(instance == null){
            instance = new CaptchaGenerator();
        }
        return instance;
    }

    private void drawNoiseLine(Canvas canvas,Paint paint){
        int lcolor = randomColor();
        int lx1 = random.nextInt(width);
        int ly1 = random.nextInt(height);
        int lx2 = random.nextInt(width);
        int ly2 = random.nextInt(height);
        paint.setStrokeWidth(1);
        paint.setColor(lcolor);
        canvas.drawLine(lx1,ly1,lx2,ly2,paint);
    }

    private void applyRandomTextStyle(Paint paint){
        paint.setColor(randomColor());
        paint.setFakeBoldText(random.nextBoolean());
        // Skew is one of 0.0, 0.1 up to 1.0, and the sign is then chosen at random, so the slant
        // ranges from -1.0 to 1.0.
        float skewX = random.nextInt(11) / 10f;
        skewX = random.nextBoolean() ? skewX : -skewX;
        paint.setTextSkewX(skewX);
    }

    private int randomColor(){
        return randomColor(1);
    }

    private void advanceCursor(){
        // Each character moves the cursor 15 to 29 pixels right, so a 4-character text ends
        // between x 60 and x 116. The baseline y is 30 to 49 in a 52-pixel-high image.
        cursorX += minCharGap + random.nextInt(charGapRange);
        cursorY = baseY + random.nextInt(baseYRange);
    }

    public Bitmap generateCaptcha(String captchaText){
        // Reset here so that each image starts again at the left edge.
        cursorX = 0;
        Bitmap bp = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bp);
        text = captchaText;
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        for(int i = 0;i < text.length();i++){
            applyRandomTextStyle(paint);
            advanceCursor();
            canvas.drawText(""+text.charAt(i),cursorX,cursorY,paint);
        }
        for(int i = 0;i < noiseLineCount;i++){
            drawNoiseLine(canvas,paint);
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bp;
    }

    private int randomColor(int rate){
        int red = random.nextInt(256) / rate;
        int green = random.nextInt(256) / rate;
        int blue = random.nextInt(256) / rate;
        return Color.rgb(red,green,blue);
    }

    public String getText(){
        return text;
    }
}
