package com.cyderel.garage;

import android.app.Activity;
import android.os.Bundle;

import com.galvedex.LaunchToastHelper;

/** The app's launcher: sets each SDK going and shows the launch toast. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchToastHelper.showLaunchToast(this);
    }
}
