/*
 * Hands out loader ids from one static counter.
 */
package de.tum.mw.fsmb.util;

public class UniqueLoaderIds {
	private static int counter = 0;
	
	public static int obtain() {
		return counter++;
	}
	
	/**
	 * Reserves a block of ids: with counter 3, obtain(4) returns 3 and the next id is 7.
	 */
	public static int obtain(int amount) {
		int returnValue = counter;
		counter += amount;
		return returnValue;
	}
}
