package com.elravo.giads.timers;

import android.content.Context;

import com.elravo.giads.GIAds;
import com.elravo.giads.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Limits how often each placement may show. Each placement has an ordered list of slots. The slot
 * at index viewCount gives the seconds that must pass after lastShown before the next show. Once
 * viewCount reaches the slot count, nothing shows until resetPeriod (86400 s) has passed since
 * windowStart.
 */
public class AdsTimer {
	/**
	 * Gameplay interval specification
	 */
	private final int[] gameplayIntervals = new int[]{
			0, 0,
			60, 0,
			420, 0,
			1680, 0,
			5100, 0,
			13560, 0,
			33540, 0,
			32040
	};

	/**
	 * Gi ads interval specification
	 */
	private final int[] giIntervals = new int[]{
			0, 3600, 7200, 10800
	};

	/**
	 * Reference to main GIAds object
	 */
	private GIAds ads;

	/**
	 * List of registered placements
	 */
	private Map<String, PlacementState> placements;

	/**
	 * Reset period
	 */
	private long resetPeriod;

	/**
	 * Default constructor
	 * @param _ads
	 */
	public AdsTimer(GIAds _ads) {
		// Store reference
		ads = _ads;

		// Allocate list of registered placements
		placements = new HashMap<String, PlacementState>();

		// Configure reset period
		this.resetPeriod = 60*60*24;
	}

	/**
	 * Registering some placement in timer system
	 * @param id Placement identifier
	 * @param strategy Strategy to check
	 */
	public void RegisterPlacement(String id, AdPlacementStrategy strategy, int[] _strategyIntervals) {
		// Check for already registered placement
		if(this.GetPlacement(id) != null) {
			// A repeat registration keeps the existing state and ignores the new strategy and
			// intervals.
			Logger.debug("Placement already registered: " + id);
			return;
		}

		// Strategy processing
		int[] intervals = _strategyIntervals;

		// Gameplay placements
		if(strategy == AdPlacementStrategy.GAMEPLAY_SMALL) { intervals = gameplayIntervals; }
		// These two strategies replace the passed intervals. For any other strategy,
		// _strategyIntervals must not be null, or intervals.length throws.
		if(strategy == AdPlacementStrategy.GI_INHOUSE) { intervals = giIntervals; }

		Logger.debug("Registering placement: " + id + " with strategy: " + strategy);

		// Allocate state for this new placement
		PlacementState placement = new PlacementState();
		// Zeroed times make the window look expired, since now minus 0 exceeds resetPeriod. The
		// first check or show therefore starts a fresh window.
		placement.id = id;
		placement.viewCount = 0;
		placement.windowStart = 0;
		placement.lastShown = 0;

		// Allocate slots
		placement.slots = new LinkedList<TimerSlot>();
		// One slot per interval entry, so the array length is the per-window show limit.
		// giIntervals allows 4 shows: the first at once, the second 3600 s after the previous
		// show, and so on.
		for(int i = 0; i<intervals.length; i++) {
			// Create new slot for this placement
			TimerSlot slot = new TimerSlot();
			slot.seconds = intervals[i];

			// Adding slot
			placement.slots.add(slot);
		}

		// Registering in system
		this.placements.put(id, placement);
	}

	/**
	 * After all placements are registered - load cached placements
	 */
	public void PlacementsRegistered() {
		// Read & assign
		loadPlacements(ads.GetContext());
	}

	/**
	 * Overwrites the cache file with one JSON line of the form
	 * {"placements":[{"id","vc","fw","lw"}]}. Any failure is only logged, and the in-memory state
	 * stays as it is.
	 */
	private void savePlacements(Context context) {
		// Trying to store current list to local fs
		try {
			JSONObject root = new JSONObject();
			JSONArray placementsJson = new JSONArray();

			for(Map.Entry<String, PlacementState> entry : this.placements.entrySet()) {
				// Allocate json object
				JSONObject pstate = new JSONObject();
				pstate.put("id", entry.getValue().id);
				pstate.put("vc", entry.getValue().viewCount);
				pstate.put("fw", entry.getValue().windowStart);
				pstate.put("lw", entry.getValue().lastShown);

				// Add to list
				placementsJson.put(pstate);
			}

			// Root
			root.put("placements", placementsJson);

			// Debug
			Logger.debug("Saving placements: " + root.toString());

			// Write response to file
			File file = new File(context.getCacheDir().getAbsolutePath(), "giads_timers.txt");

			// Saving file
			PrintWriter out = new PrintWriter(new FileOutputStream(file, false));
			// The whole object is one line, which loadPlacements relies on when it joins lines
			// without separators.
			out.println(root.toString());
			out.close();
		} catch (Exception e) {
			Logger.debug("Failed to save adstimers: " + e.getMessage());
		}
	}

	/**
	 * Loading current placement state
	 * @param context
	 */
	private void loadPlacements(Context context) {
		// Must run after every RegisterPlacement, because saved entries for ids not yet registered
		// are skipped. A missing file or bad JSON leaves the registered defaults in place.
		try {
			// Read timer information from cache folder
			File file = new File(context.getCacheDir().getAbsolutePath(), "giads_timers.txt");

			// Read contents of file
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			String result = "";
			while ((line = br.readLine()) != null) {
				result += line;
			}

			// Debug
			Logger.debug("Readed placements data: " + result);

			// Close file
			br.close();

			// Parse json and assigning
			JSONArray placements = new JSONObject(result).getJSONArray("placements");
			for(int i = 0; i<placements.length(); i++) {
				// Get json object
				JSONObject pstate = placements.getJSONObject(i);

				// Get placement
				PlacementState state = this.GetPlacement(pstate.getString("id"));

				// Assigning values
				if(state != null) {
					state.viewCount = pstate.getInt("vc");
					state.windowStart = pstate.getLong("fw");
					state.lastShown = pstate.getLong("lw");
				}
			}
		} catch (Exception e) {
			Logger.debug("Failed to read cache list: " + e.getMessage());
		}
	}

	/**
	 * Cheat detected in resolve
	 */
	public void OnCheat() {
		// Iterate over all placements
		for(Map.Entry<String, PlacementState> entry : this.placements.entrySet()) {
			// Get time to next
			long timeToNext = this.GetTimeToNext(entry.getValue().id);

			// Only waits longer than 10 s are shortened, so each opens in about 10 s. Example:
			// viewCount 1 with giIntervals gives lastShown = now - 3600 + 10, so GetTimeToNext
			// returns 10.
			if(timeToNext > 10) {
				// Current amount of displayed placements reached slots size
				if(entry.getValue().viewCount >= entry.getValue().slots.size()) {
					// User surpassed limit per day
					// Shift window so it resets in 10 seconds
					entry.getValue().windowStart = this.GetTime() - this.resetPeriod + 10;
				} else {
					// Shift lastShown so the next slot opens in 10 seconds
					entry.getValue().lastShown = this.GetTime() - entry.getValue().slots.get(entry.getValue().viewCount).seconds + 10;
				}
			}
		}
	}

	/**
	 * Retrieving placement
	 * @param id
	 */
	public PlacementState GetPlacement(String id) {
		// Check for availability
		if(this.placements.containsKey(id)) {
			return this.placements.get(id);
		}

		// No such placement
		return null;
	}

	/**
	 * Retrieving current time in seconds
	 */
	public long GetTime() {
		// Wall-clock epoch seconds, so changing the device clock moves every window and slot.
		return ( Calendar.getInstance().getTimeInMillis() / 1000);
	}


	/**
	 * Mark placement as shown - account for time, everything
	 */
	public void Shown(String id) {
		// Check for existence
		PlacementState placement = this.GetPlacement(id);

		if(placement != null) {
			// Do we need to shift window?
			if(GetTime() - placement.windowStart >= resetPeriod) {
				placement.windowStart = GetTime();
				placement.viewCount = 0;
			}

			// Assigning last show to current time
			placement.lastShown = GetTime();
			// After this increment viewCount may equal the slot count, which makes GetTimeToNext
			// wait for the window reset.
			placement.viewCount = placement.viewCount + 1;

			// Saving state
			Logger.debug("Saving placements");
			// State is persisted on every show.
			this.savePlacements(ads.GetContext());
		}
		else {
			Logger.debug("Unknown placement: " + id);
		}
	}

	/**
	 * Can we show ad for this placement?
	 * @param id
	 * @return
	 */
	public boolean CanShow(String id) {
		// Getting time to next display
		long timeToNext = this.GetTimeToNext(id);

		// Unregistered ids yield 0, so they can always show.
		return (timeToNext <= 0);
	}

	public int GetTodayAmount(String id) {
		// Getting placement
		PlacementState placement = this.GetPlacement(id);

		if(placement != null) {
			// Raw stored count. It drops to 0 only when GetTimeToNext or Shown notices an expired
			// window.
			return placement.viewCount;
		}

		return 0;
	}

	/**
	 * Receiving time to next display
	 * @param id
	 * @return
	 */
	public long GetTimeToNext(String id) {
		// Getting placement
		PlacementState placement = this.GetPlacement(id);
		long result = 0;

		// Check for availability
		if(placement != null) {
			// Receiving current window time
			long now = GetTime();
			// oldWindowStart is read before the reset below. Zeroing windowStart lets the next Shown start
			// the window at that time.
			long oldWindowStart = placement.windowStart;

			// Resetting time is reached
			if(now - oldWindowStart >= resetPeriod) {
				// Shifting window
				placement.viewCount = 0;
				placement.lastShown =  0;
				placement.windowStart = 0;
			}

			// All slots are used - wait for window reset
			if(placement.viewCount >= placement.slots.size()) {
				// durationToReset
				result = (resetPeriod - (now - oldWindowStart));

				// Seconds left in the window. Example: windowStart 1000, now 50000 gives 86400 -
				// 49000 = 37400.
				return result;
			}

			// We have limits per day, but not reached them yet. Let's check for last watch
			long sinceLastShown = GetTime() - placement.lastShown;
			// The check above keeps viewCount below slots.size(), so this index is in range.
			int interval = placement.slots.get(placement.viewCount).seconds;

			// Enough time passed since last show
			if(sinceLastShown >= interval) {
				return 0;
			} else {
				// Example: slot 420 s, last show 100 s ago, gives 320.
				return (interval - sinceLastShown);
			}
		}

		return result;
	}
}
