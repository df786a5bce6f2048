package com.elravo.giads;

/**
 * Plain per-ad settings holder. Defaults are an empty name and tag, not loaded, auto show on and
 * priority 0. Setters store values as given.
 */
public class AdsOptions
{
    private String name = "";
    private boolean loaded = false;
    private boolean autoShow = true;
    private int priority = 0;
    private String tag = "";

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void setLoaded(boolean value)
    {
        this.loaded = value;
    }

    public boolean isLoaded()
    {
        return this.loaded;
    }

    public void setAutoShow(boolean value)
    {
        this.autoShow = value;
    }

    public boolean isAutoShow()
    {
        return this.autoShow;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public int getPriority()
    {
        return this.priority;
    }

    public void setTag(String tag) { this.tag = tag; }

    public String getTag() { return this.tag; }
}
