/*
 * Builds an Android Bundle of string pairs through chained calls; create returns the live Bundle
 * held in the field.
 */
package com.dramerex.support.models;

import android.os.Bundle;

public class SupportBundle
{
    private Bundle bundle =
            new Bundle();

    public SupportBundle addKeyValuePair(String key, String value)
    {
        bundle.putString(key, value);
        return this;
    }

    public Bundle create()
    {
        return bundle;
    }
}
