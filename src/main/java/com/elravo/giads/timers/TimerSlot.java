package com.elravo.giads.timers;

/**
 * One show of a placement's window: seconds that must pass after the previous show.
 */
public class TimerSlot {
	public int seconds;
}
