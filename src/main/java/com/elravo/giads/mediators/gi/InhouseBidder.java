/*
 * Chooses one in-house ad bid for the current user and reports it through a BidCallback.
 * requestBids first loads today's win count, then queries AdsConfig.giBidUrl with user attributes
 * and that count. From the JSON reply it keeps bids whose install state matches and whose daily
 * cap is not yet reached, then picks one at random weighted by "w". onWon raises the win count and
 * persists it. The count and its day stamp live in SharedPreferences under gi_wins and
 * gi_wins_day.
 */
package com.elravo.giads.mediators.gi;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.utils.HttpRequest;
import com.elravo.giads.utils.Logger;
import com.elravo.giads.utils.ResponseCallback;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InhouseBidder { 
	
	/**
	 * Number of wins on the day stored in winsToday.
	 */
	private int wins;
	/**
	 * Holds a day stamp from currentDay(), not a count.
	 */
	private int winsToday;
	private GIInhouseIntegration sdk;
	
	private class BidEntry {
		public String requestId;
		public int ecpm;
		public int weight;
		public int dailyCap;
		public String packageName;
		public int installed;
	}
	
	public InhouseBidder( GIInhouseIntegration sdk ) {
		this.sdk = sdk;
	}
	
	/**
	 * Synchronized with loadWins so the pair is read and written together; commit writes
	 * synchronously.
	 */
	synchronized public void saveWins(Context context) {
		try {
			SharedPreferences sp = context.getSharedPreferences(AdsConfig.sharedFile, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();			
			ed.putInt("gi_wins", wins );
			ed.putInt("gi_wins_day", winsToday );
			ed.commit();
		} catch ( Exception e ) {
			Logger.warning( "Failed to save wins: " + e.getMessage() );
		}
	}
	
	synchronized public void loadWins(Context context) {
		try {
			SharedPreferences sp = context.getSharedPreferences(AdsConfig.sharedFile, Context.MODE_PRIVATE);
			wins = sp.getInt( "gi_wins", 0 );
			winsToday = sp.getInt("gi_wins_day", 0);
			// Wins are counted per day; reset them when the day changed
			if ( winsToday != currentDay() ) {
				wins = 0;
				winsToday = currentDay();
			}
		} catch ( Exception e ) {
			Logger.warning( "Failed to load wins: " + e.getMessage() );
		}
	}
	
	/**
	 * Year Y and day D give Y*1000+D; since D never exceeds 366, two different days never share a
	 * stamp.
	 */
	public int currentDay() {
		// The year and the day of the year, so the same day number of a later month is a new day.
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * getPackageInfo throws when the package is absent. State 1 requires the app installed and 0
	 * requires it absent; any other state returns false.
	 */
	public boolean matchesInstallState( Context context, String packageName, int state ) {
		try {
			context.getPackageManager().getPackageInfo( packageName, 0 );
			if ( state == 1 )
				return true;
		} catch ( Exception e ) {
			if ( state == 0 )
				return true;
		}
		return false;
	}

	public void requestBids( final BidCallback callback ) {
		String country = sdk.getAds().GetUser().getCountry();

		// Loaded before the URL is built so the wins parameter belongs to today.
		loadWins( sdk.getAds().GetContext() );
		String url = AdsConfig.giBidUrl + "app=" + sdk.getAdId() + "&user_id=" + sdk.getAds().GetUser().getUserId() + "&payer=" + ( sdk.getAds().GetUser().isPayer() ? 1 : 0 ) + "&channel=" + ( sdk.getAds().GetUser().isOrganic() ? "organic" : "paid" ) + "&day=" + sdk.getAds().GetUser().getDay() + "&country=" + country + "&wins=" + wins;

		Logger.debug( "Inhouse bidder cache url: " + url );

		HttpRequest request = new HttpRequest( url );
		request.send( true, new ResponseCallback() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject root = new JSONObject( response );
					String bidId = "";
					// The reply id is optional and is passed to the callback as an empty string
					// when missing.
					if ( root.has("id") ) {
						bidId = root.getString("id");
					}
					JSONArray bids = root.getJSONArray("bids");
					List<BidEntry> list = new LinkedList<BidEntry>();
					int shown = 0;
					for ( int i = 0; i < bids.length(); i++ ) {
						JSONObject bid = bids.getJSONObject(i);
						// The ecpm is scaled to hundredths and truncated, so 1.239 becomes 123.
						int ecpm = (int) (bid.getDouble("ecpm") * 100.0);
						String rid = bid.getString("req_id");
						String pkg = bid.getString("package");
						int installed = bid.getInt("installed");
						int daily = bid.getInt("daily");
						int w = bid.getInt("w");
						
						Context context = sdk.getAds().GetContext();
						if ( matchesInstallState( context, pkg, installed ) ) {

							if ( sdk != null ) {
								int today = sdk.getShowCount( rid );
								// The sum includes bids that are skipped for reaching their daily
								// cap.
								shown += today;
								Logger.debug( rid + " shown " + today + " times today of " + daily );
								if ( today >= daily )
									continue;
							}
							
							BidEntry entry = new BidEntry();
							entry.requestId = rid;
							entry.weight = w;
							entry.ecpm = ecpm;
							entry.packageName = pkg;
							entry.installed = installed;
							entry.dailyCap = daily;
							list.add(entry);
						}
					}
					
					// Reaching the total limit fails the request even when bids remain eligible.
					if ( shown >= AdsConfig.giTotalMaxShow ) {
						callback.onBidFailed("No bid found");
						return;
					}
				
					boolean won = false;
					if ( list.size() > 0 ) {
						int weights = 0;
						for ( BidEntry e : list ) { weights += e.weight; }
						if ( weights > 0 ) {
							// Pick a bid at random, weighted by its "w" value
							int found = (int) Math.floor( Math.random() * weights );

							for ( BidEntry e : list ) {
								found -= e.weight;
								if ( found < 0 ) {
									callback.onBidResult( e.ecpm, e.requestId, bidId );
									won = true;
									break;
								}
							}
						}
					}
					
					// Also reached when no bid passed the filters.
					if ( !won )
						callback.onBidFailed( "No bid found" );
				} catch ( Exception e ) {
					// Malformed JSON or missing fields end as a failure carrying the exception
					// message.
					callback.onBidFailed( e.getMessage() );
				}
			}

			@Override
			public void onError(String error) { 
				callback.onBidFailed(error);
			}
		});
	}
	
	/**
	 * Counts against the day stamp set by the last loadWins, which requestBids runs before each
	 * request.
	 */
	public void onWon() {
		wins++;
		try {
			saveWins( sdk.getAds().GetContext() );
		} catch ( Exception e ) {
			Logger.warning( "Failed OnWon: " + e.getMessage() );
		}
	}

}
