/*
 * Finds the unknown side of a rectangle similar to another, the zero argument marking it: b 100x50
 * with n_width 200 gives n_height 100; with no zero it returns 0.
 */
package com.sydalio.lib;

public class SimilarFigureLength {
	public static int getLength(int b_width, int b_height, int n_width, int n_height) {
		int return_value = 0;
		if(b_width == 0) {
			return_value = (int) ((float) b_height * n_width / n_height);
		} else if(b_height == 0) {
			return_value = (int) ((float) b_width * n_height / n_width);
		} else if(n_width == 0) {
			return_value = (int) ((float) n_height * b_width / b_height);
		} else if(n_height == 0) {
			return_value = (int) ((float) n_width * b_height / b_width);
		}
		return return_value;
	}
}
