/*
 * Holds a mutable numerator/denominator pair and converts a timestamp from one such time base to
 * another, rounding to nearest. rescale returns a·(bq.num·cq.den)/(cq.num·bq.den).
 */
package com.norvanix.media.utils;

public class AVRational {

    private int numerator;

    private int denominator;

    public AVRational(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public int getNumerator() {
        return numerator;
    }

    public void setNumerator(int numerator) {
        this.numerator = numerator;
    }

    public int getDenominator() {
        return denominator;
    }

    public void setDenominator(int denominator) {
        this.denominator = denominator;
    }

    public static long rescale(long a, AVRational bq, AVRational cq) {
        // The multiplication is done in long, so large int components do not overflow.
        long b = (long) bq.numerator * cq.denominator;
        long c = (long) cq.numerator * bq.denominator;
        // Adding half the divisor before dividing rounds to nearest. For 3000 ticks from 1/90000
        // to 1/1000: b=1000, c=90000, r=45000, and (3000000+45000)/90000 gives 33.
        long r = c / 2;
        // When b, c and a all fit in 31 bits, a·b stays below 2^62. A larger a is split into
        // quotient and remainder of c, which keeps each product small.
        if (b <= 2147483647L && c <= 2147483647L) {
            if (a <= 2147483647L)
                return (a * b + r) / c;
            else
                return (a / c * b + (a % c * b + r) / c);
        } else {
            // 128-bit product a * b followed by long division by c
            long u0 = a & 0xFFFFFFFFL;
            long u1 = a >> 32;
            long v0 = b & 0xFFFFFFFFL;
            long v1 = b >> 32;
            long t1 = u0 * v1 + u1 * v0;
            long t1a = t1 << 32;

            long q = u0 * v0 + t1a;
            long hi;
            if (Long.compareUnsigned(q, t1a) < 0) {
                hi = u1 * v1 + (t1 >>> 32) + 1;
            } else {
                hi = u1 * v1 + (t1 >>> 32);
            }
            q += r;
            if (Long.compareUnsigned(q, r) < 0) {
                hi++;
            }
            // Shift-and-subtract division of the 128-bit value (hi:q) by c. The quotient is built
            // in t1, and its 64 doublings push out the cross term t1 held before the loop.
            for (int i = 63; i >= 0; i--) {
                hi += hi + ((q >> i) & 1);
                t1 += t1;
                if (c <= hi) {
                    hi -= c;
                    t1++;
                }
            }
            return t1;
        }
    }

    @Override
    public String toString() {
        return "AVRational{" +
                "numerator=" + numerator +
                ", denominator=" + denominator +
                '}';
    }
}
