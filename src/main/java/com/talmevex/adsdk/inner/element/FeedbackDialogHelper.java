/*
 * Shows the ad feedback screen as a full-screen dialog built from a layout resource. A helper
 * pairs the ad view container with the campaign's privacy data. Its inner FeedbackDialog reads
 * that data in onCreate to reveal an ad-info row and, when an ERID is present, a row that copies
 * the ERID to the clipboard. The static dialogShowing flag is shared by every helper:
 * AdOptionsBinder sets it after showing a dialog, and the dialog's dismiss clears it.
 */
package com.talmevex.adsdk.inner.element;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.talmevex.adsdk.R;
import com.talmevex.adsdk.base.common.utils.ActivityUtils;
import com.talmevex.adsdk.base.common.utils.ResourceUtils;
import com.talmevex.adsdk.base.common.utils.WindowUtils;
import com.talmevex.adsdk.inner.campaign.Campaign2;

public final class FeedbackDialogHelper {
    final ViewGroup container;
    final Campaign2.Privacy feedbackInfo;
    /**
     * Static, so one flag covers dialogs from all ad views; volatile makes its latest value
     * visible to every thread.
     */
    static volatile boolean dialogShowing;

    final class FeedbackDialog extends Dialog {

        public FeedbackDialog(Context context) {
            super(context, R.style.Talmevex_FeedBack_Dialog_FullScreen);
        }

        @Override
        protected final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View inflate = ResourceUtils.inflateView(getContext(),
                    R.layout.talmevex_fb_optionview, null, false);
            final View view = inflate;
            setContentView(view);
            Window window = getWindow();
            if (window != null) {
                WindowUtils.setImmersiveMode(window);
            }
            // Ad info
            if (!TextUtils.isEmpty(feedbackInfo.adInfo)) {
                View layout = findViewById(R.id.inter_option_layout_ad_info);
                layout.setVisibility(View.VISIBLE);
                TextView tv = findViewById(R.id.inter_option_text_ad_info);
                tv.setText(feedbackInfo.adInfo);
            }
            // ERID
            if (!TextUtils.isEmpty(feedbackInfo.erid)) {
                // 初始化 copyRuAdMarker 区域
                final View marker = findViewById(R.id.inter_option_button_copy_ru_ad_marker);
                // A layout without the marker row simply skips the ERID section.
                if (marker != null) {
                    TextView labelTextView = marker.findViewById(R.id.inter_option_label_copy_ru_ad_marker);
                    if (labelTextView != null) {
                        labelTextView.setText(ResourceUtils.getStringWithArgs(getContext(), R.string.talmevex_fb_erid, feedbackInfo.erid));
                    }
                    marker.setVisibility(View.VISIBLE);
                    marker.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The confirmation toast appears only if the copy succeeded, but the
                            // dialog closes either way.
                            if (ActivityUtils.copyToClipboard(marker.getContext(), feedbackInfo.erid)) {
                                Toast.makeText(marker.getContext(), ResourceUtils.getStringWithArgs(marker.getContext(), R.string.talmevex_fb_erid_copied), Toast.LENGTH_SHORT).show();
                            }
                            // 选择将其关闭
                            FeedbackDialog.this.dismiss();
                        }
                    });
                }
            }
            // 外边区域，点击后关闭
            view.findViewById(R.id.talmevex_feedback_backdrop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedbackDialog.this.dismiss();
                }
            });
        }

        /**
         * Every close path of this dialog goes through here, including a back-key cancel, which
         * Dialog routes through dismiss. Each one resets the flag so the info icon can open a
         * dialog again.
         */
        @Override
        public final void dismiss() {
            super.dismiss();
            dialogShowing = false;
        }
    }

    public FeedbackDialogHelper(ViewGroup container, Campaign2.Privacy feedbackInfo) {
        this.container = container;
        this.feedbackInfo = feedbackInfo;
    }
}
