/*
 * One queued impression: its id and custom values, of which ImpressionSender sends at most three.
 */
package com.elravo.giads.impressions;

import java.util.List;

public class PendingConfirm
{
    public String id;
    public List<String> customValues;

    public PendingConfirm(String id, List<String> customValues)
    {
        this.id = id;
        this.customValues = customValues;
    }
}
