/*
 * Turns ARGB pixel arrays, laid out row by row as width x height, into new arrays. gray maps each
 * pixel to an opaque gray. otsu and sauvola read only the low byte, the blue channel, which equals
 * the gray level after gray, and set each pixel to black or white. otsu uses one threshold for the
 * whole image, while sauvola takes one per pixel from its neighbourhood, so it copes with uneven
 * lighting.
 */
package com.prilafen.app.plugin.utils;

import android.graphics.Color;

/**
 * Black-and-white filters; otsu and sauvola take what gray gives.
 */
public class ImageFilter {

    public static int[] gray(int[] pix, int width, int height) {
        int[] out = new int[width * height];
        for (int i = 0; i < out.length; i++) {
            int p = pix[i];
            // Weights in thousandths summing to 1000, truncated: (50, 60, 40) gives (14950 + 35220
            // + 4560) / 1000 = 54. Alpha is dropped.
            int g = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
            out[i] = Color.rgb(g, g, g);
        }
        return out;
    }

    /** Black up to Otsu's threshold, the level that best parts the two classes. */
    public static int[] otsu(int[] pix, int width, int height) {
        int total = width * height;
        long[] histogram = new long[256];
        long sum = 0;
        for (int i = 0; i < total; i++) {
            histogram[pix[i] & 0xFF]++;
            sum += pix[i] & 0xFF;
        }
        long countBelow = 0;
        long sumBelow = 0;
        double best = -1;
        int threshold = 0;
        for (int t = 0; t < 256; t++) {
            countBelow += histogram[t];
            sumBelow += t * histogram[t];
            long countAbove = total - countBelow;
            if (countBelow > 0 && countAbove > 0) {
                double gap = (double) sumBelow / countBelow - (double) (sum - sumBelow) / countAbove;
                // Proportional to the between-class variance; dividing by total squared would not
                // change which t wins. Strict > keeps the lowest of tied levels, so levels 54 and
                // 195 give threshold 54. If every pixel has one level, no t splits them and the
                // threshold stays 0.
                double between = (double) countBelow * countAbove * gap * gap;
                if (between > best) {
                    best = between;
                    threshold = t;
                }
            }
        }
        int[] out = new int[total];
        for (int i = 0; i < total; i++) {
            out[i] = (pix[i] & 0xFF) <= threshold ? Color.BLACK : Color.WHITE;
        }
        return out;
    }

    /**
     * Sauvola's threshold, mean * (1 + k * (deviation / 128 - 1)) over a window of the given side
     * round each pixel, k in tenths.
     */
    public static int[] sauvola(int[] pix, int width, int height, int k, int window) {
        int half = window / 2;
        int[] out = new int[width * height];
        long[] colSum = new long[width];
        long[] colSquares = new long[width];
        for (int y = 0; y < height; y++) {
            int rows = Math.min(height - 1, y + half) - Math.max(0, y - half) + 1;
            for (int x = 0; x < width; x++) {
                colSum[x] = 0;
                colSquares[x] = 0;
                for (int r = Math.max(0, y - half); r <= Math.min(height - 1, y + half); r++) {
                    int v = pix[r * width + x] & 0xFF;
                    colSum[x] += v;
                    colSquares[x] += v * v;
                }
            }
            for (int x = 0; x < width; x++) {
                long sum = 0;
                long squares = 0;
                for (int c = Math.max(0, x - half); c <= Math.min(width - 1, x + half); c++) {
                    sum += colSum[c];
                    squares += colSquares[c];
                }
                // The window is clipped to the image and n counts only the pixels inside it. With
                // window 20, pixel (5, 10) of a 40 x 20 image uses rows 0 to 19 and columns 0 to
                // 15, so n = 320.
                int n = rows * (Math.min(width - 1, x + half) - Math.max(0, x - half) + 1);
                double mean = (double) sum / n;
                // Clamped at 0 because rounding can make the variance slightly negative on flat
                // areas.
                double deviation = Math.sqrt(Math.max(0, (double) squares / n - mean * mean));
                int i = y * width + x;
                out[i] = (pix[i] & 0xFF) <= mean * (1 + k / 10.0 * (deviation / 128 - 1)) ? Color.BLACK : Color.WHITE;
            }
        }
        return out;
    }
}
