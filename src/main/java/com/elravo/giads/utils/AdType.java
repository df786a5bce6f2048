package com.elravo.giads.utils;

/**
 * Type of ad to show
 */
public enum AdType {
	REWARDED,
	PREROLL
}
