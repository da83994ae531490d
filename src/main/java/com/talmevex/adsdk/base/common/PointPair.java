package com.talmevex.adsdk.base.common;

import android.graphics.Point;

/**
 * {@link Point Points} pares de início e fim.
 */
public final class PointPair {

    /**
     * Both points are public, mutable and start as null until assigned.
     */
    public Point start;
    public Point end;

}
