/*
 * Describes an ad through getters only: format, unit ids and label, placement, CPM, revenue and
 * its precision, priority, network and creative.
 */
package com.velvovik.internal.content;

import com.velvovik.mediation.DebugUnit;
import com.velvovik.sdk.AdFormat;

public interface AdContentInfo2 extends DebugUnit {

    AdFormat getFormat();

    String getAdUnitId();

    String getUnitLabel();

    String getPlacement();

    double getCpm();

    double getRevenue();

    int getRevenuePrecision();

    int getPriority();

    String getNetworkName();

    String getCreativeId();

    String getSourceUnitId();

}
