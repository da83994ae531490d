package com.talmevex.adsdk.base.common.h;

/**
 * Marker interface for listeners registered with {@link TaskExecutor}.
 */
public interface TaskListener
{
}
