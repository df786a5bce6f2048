/*
 * Triggers incentive displays from ad events. loadHooks parses a JSON hook list into hooksByEvent,
 * grouped by event name. onEvent then looks up the event's name, tests that name's hooks in load
 * order, and on the first match hands the listener a new GIInhouseDisplayer built from the current
 * mediator. Nothing fires until setListener and setMediator have both been called and the
 * mediator's loader reports ready. Events that arrive earlier are dropped rather than queued.
 */
package com.elravo.giads;

import com.elravo.giads.mediators.gi.GIInhouseDisplayer;
import com.elravo.giads.mediators.gi.GIInhouseIntegration;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.stats.AdsEvent;
import com.elravo.giads.utils.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HookManager
{
    private GIAds giAds;
    private InsentiveListener listener;
    private GIInhouseIntegration mediator;

    /**
     * One trigger: an event name plus optional filters. A null filter list adds no condition, and
     * every filter that is present must hold.
     */
    public class Hook
    {
        public String eventName;
        public List<AdsEvent.Attribute> attributeFilters;
        public List<AdsEvent.Metric> metricFilters;

        // Only the first event entry with a matching name is compared
        public boolean matches(AdsEvent ev)
        {
            // A filter whose name never appears in the event fails the whole hook, because isOk
            // stays false. Example: filter screen=shop passes against attributes [screen=shop] and
            // fails against [mode=shop].
            if (attributeFilters != null)
            {
                for (int i = 0 ; i < attributeFilters.size() ; i++)
                {
                    boolean isOk = false;
                    for (int j = 0 ; j < ev.mAttributes.size() ; j++)
                    {
                        if (ev.mAttributes.get(j).name.equals(attributeFilters.get(i).name))
                        {
                            if (ev.mAttributes.get(j).value.equals(attributeFilters.get(i).value))
                            {
                                isOk = true;
                            }
                            break;
                        }
                    }
                    if (!isOk) return false;
                }
            }

            if (metricFilters != null)
            {
                for (int i = 0 ; i < metricFilters.size() ; i++)
                {
                    boolean isOk = false;
                    for (int j = 0 ; j < ev.mMetrics.size() ; j++)
                    {
                        if (ev.mMetrics.get(j).name.equals(metricFilters.get(i).name))
                        {
                            if (ev.mMetrics.get(j).value == metricFilters.get(i).value)
                            {
                                isOk = true;
                            }
                            break;
                        }
                    }
                    if (!isOk) return false;
                }
            }

            return true;
        }
    }


    public HookManager(GIAds ads)
    {
        giAds = ads;
        // hooksByEvent is declared further down, but it must exist before loadHooks or onEvent
        // runs.
        hooksByEvent = new HashMap<String, LinkedList<Hook>>();
        mediator = null;
    }

    public void onEvent(AdsEvent ev)
    {
        // Without a listener or a ready mediator the event is dropped silently, not even logged.
        if (listener == null) return;
        if (!isMediatorReady()) return;

        if (hooksByEvent.containsKey(ev.mEventName))
        {
            List<Hook> hlist = hooksByEvent.get(ev.mEventName);
            // Only the first matching hook shows an incentive before the method returns, so later
            // matching hooks for the same event never fire.
            for (int i = 0 ; i < hlist.size() ; i++)
            {
                if (hlist.get(i).matches(ev))
                {
                    Logger.debug("!!!! Hook triggered, starting to show insentive");
                    listener.ShowInsentive(createDisplayer());
                    return;
                }
            }
        }

        // Also reached when hooks exist for this name but none of them match.
        Logger.debug("No hook for " + ev.mEventName);
    }

    /*
        Runtime: set listener to catch hook -> listener.ShowInsentive(..)
     */
    public void setListener(InsentiveListener l)
    {
        listener = l;
    }

    /*
        Hooks are stored by event name
     */
    public Map<String, LinkedList<Hook>> hooksByEvent;

    /**
     * Reads a "hooks" array whose entries hold "event", an optional "a" list of n/v string pairs
     * and an optional "m" list of n plus integer v. Hooks are appended to whatever hooksByEvent
     * already holds, so loading the same data twice creates duplicates. A parse error stops the
     * rest of the list: hooks finished before it stay registered, and the failing hook is dropped
     * because it is stored only after all of its filters parse.
     */
    public void loadHooks(JSONObject data)
    {
        try
        {
            JSONArray hooks = data.getJSONArray("hooks");
            for (int i = 0 ; i < hooks.length() ; i++)
            {
                JSONObject hook = hooks.getJSONObject(i);

                Hook rHook = new Hook();
                rHook.eventName = hook.getString("event");
                if (hook.has("a"))
                {
                    JSONArray attribs = hook.getJSONArray("a");
                    rHook.attributeFilters = new LinkedList<AdsEvent.Attribute>();
                    for (int j = 0 ; j < attribs.length() ; j++)
                    {
                        AdsEvent.Attribute attr = new AdsEvent.Attribute(attribs.getJSONObject(j).getString("n"), attribs.getJSONObject(j).getString("v"));
                        rHook.attributeFilters.add(attr);
                    }
                }
                if (hook.has("m"))
                {
                    JSONArray metrics = hook.getJSONArray("m");
                    rHook.metricFilters = new LinkedList<AdsEvent.Metric>();
                    for (int j = 0 ; j < metrics.length() ; j++)
                    {
                        AdsEvent.Metric metr = new AdsEvent.Metric(metrics.getJSONObject(j).getString("n"), metrics.getJSONObject(j).getInt("v"));
                        rHook.metricFilters.add(metr);
                    }
                }

                if (hooksByEvent.containsKey(rHook.eventName))
                {
                    hooksByEvent.get(rHook.eventName).add(rHook);
                }
                else
                {
                    LinkedList<Hook> nl = new LinkedList<Hook>();
                    nl.add(rHook);
                    hooksByEvent.put(rHook.eventName, nl);
                }
                Logger.debug("Hook at " + rHook.eventName);
            }
        }
        catch(Exception ex)
        {
            Logger.debug("Failed to load hooks: " + ex.getMessage());
        }
    }

    public void setMediator(GIInhouseIntegration m)
    {
        mediator = m;
    }

    public boolean isMediatorReady()
    {
        // The loader's readiness is checked again on every event, not cached when the mediator is
        // set.
        return (mediator != null && mediator.getLoader().isReady());
    }

    // Creates GI inhouse displayer
    public AdsDisplayer createDisplayer()
    {
        // Builds a new displayer for each trigger. onEvent calls this only after isMediatorReady,
        // so mediator is non-null on that path.
        return new GIInhouseDisplayer(mediator);
    }
}
