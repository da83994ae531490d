// Stand-in for the ad SDK's ad model (only passed through callbacks here).
package com.bytedance.sdk.openadsdk.core.model;

public class AdModel {
}
