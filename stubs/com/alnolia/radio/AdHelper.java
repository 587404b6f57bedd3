package com.alnolia.radio;

/**
 * Stand-in for the ad service, which is not rebuilt here: the screens call it as they would the
 * real one, and it shows no ad.
 */
public class AdHelper
{
    public static void init()
    {
    }

    public static void refresh()
    {
    }

    public static void reload()
    {
    }

    public static void updateContentAd()
    {
    }
}
