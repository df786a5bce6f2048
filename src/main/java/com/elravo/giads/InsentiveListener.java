package com.elravo.giads;

import com.elravo.giads.rewarded.AdsDisplayer;

/**
 * Told when a recorded event matches an incentive hook; implemented by the library's caller.
 */
public interface InsentiveListener
{
    void ShowInsentive(AdsDisplayer displayer);
}
