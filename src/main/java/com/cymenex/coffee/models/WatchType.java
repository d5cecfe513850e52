/*
 * Form factors a WatchInfo can record: Rect, Round and Mystery.
 */
package com.cymenex.coffee.models;

public enum WatchType {
    Rect,
    Round,
    Mystery
}
