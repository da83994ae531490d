// Stand-in for the AppLovin SDK: its app data; j is the package name it reports (null: the app's own).
package com.applovin.impl.sdk;

public final class m {
    private static String j;

    private m() {}

    public static String packageName(String appPackage) { return j != null ? j : appPackage; }
}
