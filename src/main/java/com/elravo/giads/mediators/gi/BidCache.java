/*
 * Keeps one in-house ad ready to play. A bid from InhouseBidder yields a request id, and
 * VideoCache uses it to fetch the video and end card. The state field moves from INITED through
 * LOADING to READY or FAILED as this happens. The constructor starts preparation at once, and
 * reset deletes the files and starts a new round. Other classes poll isReady and read the ids that
 * the video cache holds.
 */
package com.elravo.giads.mediators.gi;

import com.elravo.giads.ResultListener;
import com.elravo.giads.utils.Logger;

public class BidCache {

    private GIInhouseIntegration mediator;
    private InhouseBidder bidder;
    private VideoCache videoCache;

    private CacheState state;
    private boolean enabled;

    public BidCache(GIInhouseIntegration mediator) {
        this.mediator = mediator;
        this.bidder = new InhouseBidder(this.mediator);
        this.videoCache = new VideoCache(this.mediator);
        this.state = CacheState.INITED;
        this.enabled = true;
        // Preparation starts right away, because enabled is already true here. setEnabled(false)
        // only stops later calls, such as the one that reset makes.
        prepareCache();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void prepareCache() {
        if(!this.enabled) {
            Logger.debug("CACHE: Not preparing as we can't load");
            return;
        }
        // READY and LOADING block a new round, so repeated calls don't stack bid requests. INITED
        // and FAILED let a round proceed.
        if(this.state == CacheState.READY || this.state == CacheState.LOADING) {
            Logger.debug("CACHE: Not preparing cache due to its state: " + this.state);
            return;
        }
        Logger.debug("CACHE: Preparing cache");
        this.state = CacheState.LOADING;
        // The bid and video callbacks write the state later, outside this method's lock.
        this.bidder.requestBids(new BidCallback() {
            @Override
            public void onBidResult(int ecpm, String requestId, String bidId) {
                Logger.debug("CACHE: BidResult: " + ecpm + " req id: " + requestId);
                videoCache.requestVideo(mediator.getAds().GetContext(), requestId, new ResultListener() {
                    public void onSuccess() {
                        Logger.debug("CACHE: OnRequestCompleted");
                        state = CacheState.READY;
                    }

                    public void onError(String err) {
                        Logger.debug("CACHE: RequestFailed: " + err);
                        state = CacheState.FAILED;
                    }
                });
            }

            @Override
            public void onBidFailed(String error) {
                Logger.debug("CACHE: BidFailed: " + error);
                // A failed bid leaves the state at FAILED, so the next prepareCache call may start
                // a new round.
                state = CacheState.FAILED;
            }
        });
    }

    public InhouseBidder getBidder() {
        return this.bidder;
    }

    public void reset() {
        // Deletes the tracked files and overwrites the stored metadata, so the next round doesn't
        // find the previous ad's metadata.
        videoCache.clearCache();
        videoCache.resetCache();
        // INITED is set first because prepareCache refuses to start from READY or LOADING.
        this.state = CacheState.INITED;
        prepareCache();
    }

    public boolean isReady() {
        return this.state == CacheState.READY;
    }

    public String getVideoId() {
        return this.videoCache.getVideoId();
    }

    public String getFinalId() {
        return this.videoCache.getFinalId();
    }

    public String getRequest() {
        return this.videoCache.getRequest();
    }
}
