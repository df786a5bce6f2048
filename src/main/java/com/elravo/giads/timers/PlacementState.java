/*
 * Mutable record of one placement's view count, interval slots and timestamps.
 */
package com.elravo.giads.timers;

import java.util.List;

public class PlacementState {
	public String id;
	public int viewCount;
	public List<TimerSlot> slots;
	public long windowStart;
	public long lastShown;
}
