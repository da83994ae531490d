// Stand-in for the ad SDK's express template data (only passed through callbacks here).
package com.bytedance.sdk.component.adexpress.data;

public class ExpressData {
}
