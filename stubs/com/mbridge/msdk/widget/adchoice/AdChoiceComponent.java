// Stand-in for the Mintegral SDK: what an AdChoice view implementation does.
package com.mbridge.msdk.widget.adchoice;

import com.mbridge.msdk.foundation.feedback.FeedbackDialogEventListener;
import com.mbridge.msdk.out.Campaign;

public interface AdChoiceComponent {
    void setFeedbackDialogEventListener(FeedbackDialogEventListener listener);

    void setCampaign(Campaign campaign);

    void destroy();
}
