/*
 * Empty final class with no members or behavior.
 */
package com.ads.viewability.sdk.library.utils;

public final class EmptyUtils {
}
