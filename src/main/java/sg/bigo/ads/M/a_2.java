/*
 * Grants the reward for a b ad shown in this activity. x binds the ad from the content e. Both the
 * map callback and l0 route to n0, which reports the reward and calls onAdRewarded only while c0
 * is false. It then sets c0, so later calls do not notify again.
 */
package sg.bigo.ads.M;

import android.app.Activity;

import java.util.HashMap;
import java.util.Objects;

import sg.bigo.ads.api.RewardAdInteractionListener;
import sg.bigo.ads.j.b0;
import sg.bigo.ads.p.n0;

/**
 * 奖励回调器, 用于处理奖励请求、回调奖励交互.
 */
public final class a_2 extends n0 {

    /**
     * 关联的RewardAd, 仅包含Reward广告类型
     */
    public b b0;

    /**
     * 奖励是否已被回调, 防止重复回调onAdRewarded
     */
    public boolean c0;

    public a_2(Activity activity) {
        super(activity);
        c0 = false;
    }

    @Override
    public final boolean a(HashMap map) {
        Objects.toString(map);
        return n0();
    }

    @Override
    public final void l0() {
        n0();
    }

    /**
     * @return false: RewardVideoAd为空, 否则为true
     */
    public final boolean n0() {
        // Once c0 is set, this branch is skipped and the final return true applies with no new
        // callback.
        if (b0 != null && !c0) {
            c0 = true;

            sg.bigo.ads.x1.b.a(b0.l.a, b0);
            RewardAdInteractionListener rewardAdInteractionListener = b0.j0;
            if (rewardAdInteractionListener != null) {
                rewardAdInteractionListener.onAdRewarded();
            }
            return true;
        } else if (b0 == null) {
            // With no bound ad there is nothing to reward, so the failure is logged and false is
            // returned.
            sg.bigo.ads.A0.a_2.a(2, 6, "", "Failed to claim reward because of null RewardVideoAd.");

            return false;
        }
        return true;
    }

    @Override
    public final void x() {
        super.x();

        b0 content = this.e;
        if (content != null) {
            if (content instanceof b) {
                this.b0 = (b) content;
            }

            // Content that is not a b leaves b0 null and is reported as illegal, while null
            // content is passed over.
            if (b0 == null) {
                a("Illegal content.");
            }
        }
    }
}
