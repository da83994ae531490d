package com.cyderel.garage;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.cleversolutions.ads.android.CAS;

import com.galvedex.LaunchToastHelper;

import java.util.HashMap;
import java.util.Map;

import ru.rustore.sdk.pay.RuStorePayClientProvider;
import ru.rustore.sdk.pay.model.ConsoleApplicationId;

/** The app's launcher: sets each SDK going and shows the launch toast. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch toast is shown before either SDK starts.
        LaunchToastHelper.showLaunchToast(this);
        createPayClient();
        buildAdsManager();
    }

    /** The ad mediation's manager for the app (CAS id: the application id); its result goes to the log. */
    private void buildAdsManager() {
        // The CAS id follows the build's application id, so a build variant with another
        // application id uses another CAS id.
        CAS.buildManager()
                .withCasId(BuildConfig.APPLICATION_ID)
                .withCompletionListener(config -> Log.i("Garage", "Ads initialized: " + config))
                .build(this);
    }

    /** The pay SDK's client; the system property pay_api_url, when set, points it at another pay API host. */
    private void createPayClient() {
        Map<String, Object> payConfig = new HashMap<>();
        // Only a non-null property is put in the map; with none set, the pay SDK gets an empty
        // config.
        String payApiUrl = System.getProperty("pay_api_url");
        if (payApiUrl != null) payConfig.put("pay_api_url", payApiUrl);
        // The application context is used so the client does not hold on to this activity.
        new RuStorePayClientProvider().provide(getApplicationContext(),
                new ConsoleApplicationId(getString(R.string.pay_console_app_id)), payConfig);
    }
}
