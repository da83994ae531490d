/*
 * Supplies a minimum and a maximum volume as integers.
 */
package com.bytedance.sdk.openadsdk.callback;

public interface VolumeRange {
  int getMinVolume();

  int getMaxVolume();

}
