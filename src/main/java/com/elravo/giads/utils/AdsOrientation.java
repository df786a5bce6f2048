package com.elravo.giads.utils;

/**
 * Orientations the ads may use
 */
public enum AdsOrientation {
	All,
	Portrait,
	Landscape,
	Rotate
}
