// Stand-in for the Vungle Publisher SDK's VungleInitListener: init outcome callbacks.
package com.vungle.publisher;

public interface VungleInitListener {
    void onSuccess();

    void onFailure(Throwable throwable);
}
