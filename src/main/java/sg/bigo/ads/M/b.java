/*
 * Reward video ad built from a config and a request. It names a_2 as the class that shows it,
 * except when given null or an n. It keeps the reward listener next to the generic one.
 */
package sg.bigo.ads.M;

import sg.bigo.ads.T.j;
import sg.bigo.ads.T.r;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.RewardAdInteractionListener;
import sg.bigo.ads.api.RewardVideoAd;
import sg.bigo.ads.g.c;
import sg.bigo.ads.p.P;
import sg.bigo.ads.p.n;

/**
 * RewardVideoAd广告
 */
public final class b extends P implements RewardVideoAd {

    public RewardAdInteractionListener j0;

    public b(j config, r request) {
        super(config, request);
    }

    @Override
    public final void destroyInMainThread() {
        super.destroyInMainThread();
        // Cleared so that a_2, which null-checks j0, sends no onAdRewarded after destroy.
        this.j0 = null;
    }

    @Override
    public final Class a(c c) {
        if (c == null || (c instanceof n)) {
            return null;
        }
        return a_2.class;
    }

    @Override
    public final void setAdInteractionListener(RewardAdInteractionListener rewardAdInteractionListener) {
        // Registered through the generic setter and also kept in j0, which a_2 reads to send
        // onAdRewarded.
        setAdInteractionListener((AdInteractionListener) rewardAdInteractionListener);
        this.j0 = rewardAdInteractionListener;
    }
}
