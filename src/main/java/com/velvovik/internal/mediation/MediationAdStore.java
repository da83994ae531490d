/*
 * Indexed store of mediation ad entries: count them, read one by position, append, insert with a
 * sorting flag, or replace one entry.
 */
package com.velvovik.internal.mediation;

import com.velvovik.mediation.DebugUnit;

public interface MediationAdStore extends DebugUnit {

    int getAdCount();

    MediationAdEntry getAdAt(int index);

    void addAd(MediationAdEntry ad);

    void insertAd(MediationAdEntry ad, boolean sorting);

    void replaceAd(MediationAdEntry oldAd, MediationAdEntry ad);
}
