// Stand-in for the Mintegral SDK: listener of the ad feedback dialog (no dialog here).
package com.mbridge.msdk.foundation.feedback;

public interface FeedbackDialogEventListener {
}
