/*
 * Integer constants identifying ad sources, declared on an annotation that can mark int values
 * holding one of them.
 */
package com.velvovik.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention drops the annotation at compile time, so it only guides tools and readers.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface AdSourceId {

    int GOOGLE_ADS = 0;

    int LIFTOFF_MONETIZE = 1;

    int KIDOZ = 2;

    int CHARTBOOST = 3;

    int APPLOVIN = 5;

    int UNITY_ADS = 4;

    int SUPER_AWESOME = 6;

    int STARTIO = 7;

    int CAS_EXCHANGE = 8;

    int AUDIENCE_NETWORK = 9;

    int INMOBI = 10;

    int DT_EXCHANGE = 11;

    int MYTARGET = 12;

    int CROSSPROMO = 13;

    int IRONSOURCE = 14;

    int YANGO_ADS = 15;

    int HYPRMX = 16;

    int SMAATO = 18;

    int BIGO = 19;

    int OGURY = 20;

    int MADEX = 21;

    int TALMEVEX = 22;

    int MINTEGRAL = 23;

    int PANGLE = 24;

    int YSO_NETWORK = 25;

    int PRADO = 26;

    int MATICOO = 27;

    int PUBMATIC = 28;

    int VERVE = 29;

    int DSP_EXCHANGE = 30;

    int LAST_PAGE_AD = 31;

    int CUSTOM = 32;

    int UNKNOWN = 33;

    /**
     * The values are not consecutive: 17 is unused and the list jumps from 33 to 73, so code
     * should not treat them as a dense range.
     */
    int DISPLAYIO = 73;

    int BIDEASE = 74;

    int MOLOCO = 76;
    int BLUESEA = 78;
}
