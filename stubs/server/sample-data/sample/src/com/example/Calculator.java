// Sample source of the stand-in Melnevo server's data (the real server cannot be had).
package com.example;

/** A simple calculator. */
public class Calculator {

	/** Returns the sum of the values. */
	public int sum(int[] values) {
		if (values == null) {
			throw new IllegalArgumentException("values must not be null");
		}
		int result = 0;
		for (int value : values) {
			result += value;
		}
		return result;
	}

	public int divide(int dividend, int divisor) {
		return dividend / divisor;
	}
}
