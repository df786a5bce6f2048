package com.elravo.giads.stats;

/**
 * Sink for ad statistics. The overloads differ only in how many string, int or boolean values go
 * with an event. The track, report, logEvent, recordEvent and submitEvent families share the same
 * extraId, param and name lead.
 */
public interface StatsReporter {
	void track(int eventType);

	void track(int eventType, int val1, int val2, int val3, int val4, int val5, int val6);

	void track(String extraId, int param, String name);

	void track(String extraId, int param, String name, String val1);

	void track(String extraId, int param, String name, String val1, String val2);

	void track(String extraId, int param, String name, String val1, String val2, String val3);

	void track(String extraId, int param, String name, String val1, String val2, String val3, int val4);

	void track(String extraId, int param, String name, String val1, String val2, String val3, String val4);

	void track(String extraId, int param, String name, String val1, String val2, boolean flag1, boolean flag2, String val3, String val4, String val5);

	/**
	 * Takes a whole AdsEvent instead of loose values.
	 */
	void track(String extraId, AdsEvent event);

	void report(int eventType);

	void report(String extraId, int param, String name);

	void report(String extraId, int param, String name, String val1);

	void report(String extraId, int param, String name, String val1, String val2);

	void report(String extraId, int param, String name, String val1, String val2, String val3);

	void report(String extraId, int param, String name, String val1, String val2, String val3, String val4);

	void logEvent(String extraId, int param, String name);

	void logEvent(String extraId, int param, String name, String val1, String val2);

	void recordEvent(String extraId, int param, String name, String val1, String val2);

	void submitEvent(String extraId, int param, String name, String val1, String val2);
}
