package com.pelvatec.media;

/**
 * The speed adjustment algorithms a player can use. DEFAULT stands for the one the user chose in
 * the preferences.
 */
public class SpeedAdjustmentAlgorithm {
	public static final int DEFAULT = 0;
	public static final int SONIC = 1;
	public static final int WSOLA = 2;
}
