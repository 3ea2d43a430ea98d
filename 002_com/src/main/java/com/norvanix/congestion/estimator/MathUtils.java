/*
 * Min and max helpers for int and double; on a tie, each returns its second argument.
 */
package com.norvanix.congestion.estimator;

public class MathUtils {
    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static double min(double a, double b) {
        return a < b ? a : b;
    }
}
