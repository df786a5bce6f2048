package com.elravo.giads;

/**
 * Plain per-user settings holder. Defaults are an empty user id and country, not organic, payer on
 * and day 0. Setters store values as given.
 */
public class AdsOptions
{
    private String userId = "";
    private boolean organic = false;
    private boolean payer = true;
    private int day = 0;
    private String country = "";

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getUserId()
    {
        return this.userId;
    }

    public void setOrganic(boolean value)
    {
        this.organic = value;
    }

    public boolean isOrganic()
    {
        return this.organic;
    }

    public void setPayer(boolean value)
    {
        this.payer = value;
    }

    public boolean isPayer()
    {
        return this.payer;
    }

    public void setDay(int day)
    {
        this.day = day;
    }

    public int getDay()
    {
        return this.day;
    }

    public void setCountry(String country) { this.country = country; }

    public String getCountry() { return this.country; }
}
