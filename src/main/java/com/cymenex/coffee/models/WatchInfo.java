/*
 * Serializable record of a watch's OS name, app version, form factor, manufacturer and model.
 */
package com.cymenex.coffee.models;

import java.io.Serializable;

public class WatchInfo implements Serializable {
    public String androidOSDisplayName;
    public Integer appVersion;
    public WatchType formFactor;
    public String manufacturer;
    public String model;
}
