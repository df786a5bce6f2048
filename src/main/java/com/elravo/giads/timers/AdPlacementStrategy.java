package com.elravo.giads.timers;

/**
 * Which intervals a placement uses. CUSTOM placements pass their own intervals.
 */
public enum AdPlacementStrategy {
	GAMEPLAY_SMALL,
	GI_INHOUSE,
	CUSTOM
}
