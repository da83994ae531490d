package com.talmevex.adsdk.base.common;

/**
 * 空值检查工具，简单的替代品 {@code java.util.Objects.requireNonNull}。
 */
public final class NullChecks {

    /**
     * 确认对像不是null。
     *
     * @param obj 检查对象。
     * @param <T> 对象类型。
     * @return 如果确认为非空的，返回对象本身。
     */
    public static <T> T requireNonNull(final T obj) {
        // Same contract as Objects.requireNonNull: throws without a message, otherwise returns the
        // argument unchanged.
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

}
