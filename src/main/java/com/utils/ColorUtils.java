/*
 * Averages the colour of an array of ARGB pixels and rates the average on a weighted 0 to 255
 * brightness scale.
 */
package com.utils;

import android.graphics.Color;
import android.util.Log;

/**
 * Utility methods for calculating color averages and brightness.
 */
public class ColorUtils {

    public static int getAverageColor(int[] pixels) {
        int redBucket = 0;
        int greenBucket = 0;
        int blueBucket = 0;
        int pixelCount = 0;

        // An empty array leaves pixelCount at zero, so the divisions below throw
        // ArithmeticException.
        for (int pixel : pixels) {
            pixelCount++;
            redBucket += Color.red(pixel);
            greenBucket += Color.green(pixel);
            blueBucket += Color.blue(pixel);
        }

        // Packed RGB without an alpha component
        return redBucket/pixelCount << 16 | greenBucket/pixelCount << 8 | blueBucket/pixelCount;
    }

    public static boolean isBright(int[] pixels) {
        int brightnessSum = 0;

        int avgColor = getAverageColor(pixels);
        brightnessSum += brightness(avgColor);

        // A grey of 30,30,30 scores 30 and is not bright; a grey of 36,36,36 scores 36 and is.
        return brightnessSum > 35;
    }

    public static int brightness(int color) {
        int red = color>>16 & 0xFF;
        int green = color>>8 & 0xFF;
        int blue = color & 0xFF;
        return brightness(red, green, blue);
    }

    public static int brightness(int red, int green, int blue) {
        // Weights red twice, green three times and blue once, with integer division: pure red
        // 255,0,0 gives 510/6 = 85 and white gives 255.
        int brightness = (red + red + blue + green + green + green)/6;
        Log.d("EXAMPLEAPP DEBUG", "BRIGHTNESS: "+brightness);
        return brightness;
    }
}
