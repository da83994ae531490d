/*
 * Response wrapper that counts codes 100, 101 and 102 as valid even when the base class rejects
 * the response.
 */
package com.talmevex.adsdk.inner.config;

import com.talmevex.adsdk.engine.request.BaseResponse;

public final class SettingsRequest extends BaseResponse {
    public SettingsRequest(String request) {
        super(request);
    }

    @Override
    public final boolean isValid() {
        if (!super.isValid()) {
            int code = this.getCode();
            if (code == 100 || code == 101 || code == 102) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }
}
