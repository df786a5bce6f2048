/*
 * Declares the calls through which ad code reports statistics; it holds no state and fixes no call
 * order, so what each call records depends on the implementation.
 */
package com.elravo.giads.stats;

/**
 * Sink for ad statistics. The overloads differ only in how many string, int or boolean values go
 * with an event. The trackEvent, trackFailure, trackResult and trackDetail families share the same
 * userId and connection lead.
 */
public interface StatsReporter {
	/**
	 * Java picks an overload by the count and types of its arguments, so each trackEvent here is
	 * told apart by how many strings follow connection.
	 */
	void trackEvent(String userId, int connection, String keyHash);

	void trackEvent(String userId, int connection, String adSlot, String type, String bidder);

	void trackEvent(String userId, int connection, String adSlot, String type, String bidder, String reason);

	void trackFailure(String userId, int connection, String adSlot, String type, String bidder);

	void trackResult(String userId, int connection, String adSlot, String type, String bidder);

	void trackDetail(String userId, int connection, String adSlot, String bidder, String reason);

	/**
	 * Every parameter after connection is a String, so swapping adSlot and bidder still compiles;
	 * callers must keep the declared order themselves.
	 */
	void trackEvent(String userId, int connection, String adSlot, String bidder);

	void trackFailure(String userId, int connection, String adSlot, String bidder, String adId, String fileId);

	void trackEvent(String userId, int connection, String adSlot, String bidder, String reason, String adId, String fileId);

	void trackFailure(String userId, int connection, String itemId, String adSlot, String bidder, String adId, String fileId);

	void trackEventFull(String userId, int connection, String itemId, String adSlot, String bidder, boolean success, boolean clicked, String adId, String fileId, String impressionId);

	/**
	 * Takes seven counts and no userId, unlike the per-event calls.
	 */
	void trackCounts(int connection, int giCnt, int organicCnt, int totalCnt, int lifetimeCnt, int wonCnt, int lostCnt);

	void trackError(String userId, int connection, String itemId, String adSlot, String bidder);

	void track(int connection);

	void trackLevel(int connection);

	void trackFailure(String userId, int connection, String adSlot);

	void trackFailure(String userId, int connection, String adId, String adFid);

	void trackResult(String userId, int connection, String gameSlot);

	/**
	 * Takes an AdsEvent in place of connection and separate string fields.
	 */
	void trackAdsEvent(String userId, AdsEvent adsEvent);

	void trackEvent(String userId, int connection, String impressionId, String custom0, String custom1, String custom2, int confirmed);
}
