/*
 * Static minimum and maximum helpers for ints and doubles, each using one comparison; on a tie
 * they return the second argument.
 */
package com.norvanix.bwe.remote;

public class MathUtils {

	
	static public int max(int a, int b) {
		return a>b ? a : b;
	}
	
	static public int min(int a, int b) {
		return a<b ? a : b;
	}
	
	static public double min(double a, double b) {
		return a<b ? a : b;
	}
}
