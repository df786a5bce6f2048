/*
 * Completion callback: onSuccess, or onError with a reason string.
 */
package com.elravo.giads;

public interface ResultListener
{
    void onSuccess();
    void onError(String reason);
}
