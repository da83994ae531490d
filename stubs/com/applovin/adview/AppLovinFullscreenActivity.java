// Stand-in for the AppLovin SDK: its full-screen Activity (the stand-in shows ads as a view over the app's Activity).
package com.applovin.adview;

import android.app.Activity;

public class AppLovinFullscreenActivity extends Activity {
}
