/*
 * Defines how a won rewarded ad is shown: readiness checks, a request step reported through a
 * ResultListener, a show step on an activity with display callbacks, and activity results passed
 * back in.
 */
package com.elravo.giads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravo.giads.GIAds;
import com.elravo.giads.ResultListener;

public interface AdsDisplayer {

    boolean IsVideoPrepared();

    void RequestVideo(Context context, ResultListener listener);

    void ShowVideo(GIAds ads, Activity activity, AdsDisplayListener listener);


    void OnActivityResult(int requestCode, int resultCode, Intent data);

    AdsSlot GetSlot();

    AdsBidder GetBidder();

    boolean IsOutofTime();

    String GetAdID();

    String GetFID();
}
