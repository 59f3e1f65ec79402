// Sample source of the stand-in Melnevo server's data (the real server cannot be had).
package com.example.util;

/** Statistics over arrays of numbers. */
public class Statistics {

	/** Returns the total of the values. */
	public static int total(int[] values) {
		if (values == null) {
			throw new IllegalArgumentException("values must not be null");
		}
		int result = 0;
		for (int value : values) {
			result += value;
		}
		return result;
	}

	/** Returns the mean of the values. */
	public static double mean(int[] values) {
		return (double) total(values) / values.length;
	}
}
