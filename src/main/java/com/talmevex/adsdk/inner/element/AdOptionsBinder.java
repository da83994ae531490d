/*
 * Fills an ad view with a small tappable info icon when the campaign carries privacy info, and
 * hides the view otherwise. A tap builds a FeedbackDialogHelper and shows its full-screen dialog,
 * guarded by the helper's static dialogShowing flag so that only one opens at a time. Before the
 * icon is attached it is tinted according to mode. In automatic mode the binder climbs the ad
 * view's ancestors, takes the first non-transparent background color, and darkens the icon only
 * when that color's relative luminance is above one half.
 */
package com.talmevex.adsdk.inner.element;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.talmevex.adsdk.R;
import com.talmevex.adsdk.api.adview.AdViewBase;
import com.talmevex.adsdk.base.common.utils.ActivityUtils;
import com.talmevex.adsdk.base.common.utils.DensityUtils;
import com.talmevex.adsdk.base.view.AdImageView;
import com.talmevex.adsdk.inner.campaign.Campaign2;

public final class AdOptionsBinder extends AdElementHolder {
    /**
     * applyColorFilter reads this during bind, so set it before calling bind.
     */
    public int mode = 0;

    public AdOptionsBinder(AdViewBase<?> adView) {
        super(adView);
    }

    /**
     * mode = 1, 始终保持图标原色
     * mode = 2, 始终给图标叠加半透明黑色
     * mode = 其它, 根据广告view及其父容器的背景亮度自动选择
     */
    public final void applyColorFilter(AdImageView adImageView) {
        if (this.mode == 1) {
            // 保持图标原色
            adImageView.clearColorFilter();
        } else if (this.mode == 2) {
            // 图标叠加半透明黑色
            adImageView.setColorFilter(0x99000000, PorterDuff.Mode.SRC_IN);
        } else {
            // The adView itself is checked first, then up to nine of its ancestors.
            Integer color = findOpaqueBackground(adView);
            if (color != null && isLightColor(color)) {
                // 亮色背景上让图标变为半透明黑色
                adImageView.setColorFilter(0x99000000, PorterDuff.Mode.SRC_IN);
            } else {
                // 深色背景上，或找不到背景色时保持图标原色
                adImageView.clearColorFilter();
            }
        }
    }

    /**
     * 判断颜色是否是较亮的颜色
     *
     * @param color 需要进行判断的颜色
     * @return 是否是较亮的颜色
     */
    private static boolean isLightColor(int color) {
        // 在 RGB 中，0 表示最黑，255 表示最白（最亮）
        // HSV 的 V 是 RGB 中最大值的概念，而不是平均数
        // 而人眼主观感觉到颜色的亮度，与原始颜色的 HSL 中 L 更相近，而不是 V
        // 人眼对不同颜色的主观亮度感知也有不同
        // 其中：人眼感觉最亮的绿色（G），亮度权重为 71.52%，红色（R）权重为 21.26%，蓝色（B）权重为 7.22%

        // B1: sRGB 归一化
        double r = Color.red(color) / 255.0;
        double g = Color.green(color) / 255.0;
        double b = Color.blue(color) / 255.0;

        // B2: sRGB 线性化（gamma expansion）
        r = linearize(r);
        g = linearize(g);
        b = linearize(b);

        // B3: 计算相对亮度 Y（ITU-R BT.709 系数）
        double luminance = 0.2126 * r + 0.7152 * g + 0.0722 * b;

        // 相对亮度 > 0.5 时视为亮色
        return luminance > 0.5;
    }

    /**
     * Standard sRGB transfer curve: small values are scaled linearly and the rest are raised to
     * 2.4. Example: mid-gray 128 gives 0.502, then ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216, so a
     * gray background scores well below 0.5 and the icon keeps its own colors.
     */
    private static double linearize(double channel) {
        // B2: sRGB 线性化（gamma expansion）
        return channel <= 0.03928 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    /**
     * 在 View 树中向父节点追溯寻找一个较明显的背景色
     *
     * @param view View
     * @return 若未找到则返回 null
     */
    private static Integer findOpaqueBackground(View view) {
        // The walk also ends early when a parent is not a View, which happens at the top of the
        // hierarchy.
        int maxTracks = 10; // 最多追溯 10 层
        while (view != null && maxTracks > 0) {
            Drawable drawable = view.getBackground();
            Integer color = detectBackgroundColor(drawable);
            // Any alpha above zero is accepted as-is: a half-transparent color is judged by its
            // RGB alone, without blending it with what lies beneath.
            if (color != null && Color.alpha(color) > 0) {
                // 不是完全透明的背景，则选用
                return color;
            }
            // 尝试找父节点
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
            --maxTracks;
        }
        return null;
    }

    /**
     * Tries the cheapest source first: a ColorDrawable's color, then a GradientDrawable's solid
     * color, and only then renders the drawable; null means no visible color was found.
     */
    private static Integer detectBackgroundColor(Drawable drawable) {
        if (drawable == null)
            return null;

        // 最理想状态，直接是用纯色背景
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }

        // 较理想状态，渐变背景
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) drawable;
            ColorStateList colors = gd.getColor();
            // getColor is null when the GradientDrawable uses gradient colors, and a transparent
            // solid color also falls through to the rendering step.
            if (colors != null) {
                int color = colors.getDefaultColor();
                if (Color.alpha(color) > 0) {
                    return color;
                }
            }
        }

        // 非理想状态，无法直接获得颜色（或透明），强制绘制到小位图上，取背景中心的像素颜色
        Rect oldBounds = drawable.copyBounds();
        Bitmap bitmap = null;
        try {
            // With 8 x 8 pixels the sampled center is (4, 4), which is enough for a single color
            // reading.
            int sz = 8; // 8 x 8 即可
            bitmap = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(canvas);

            int centerX = bitmap.getWidth() / 2;
            int centerY = bitmap.getHeight() / 2;
            int color = bitmap.getPixel(centerX, centerY);
            if (Color.alpha(color) > 0) {
                return color;
            } else {
                return null;
            }
        } catch (Exception e) {
            // A failure while drawing or sampling counts as a missing color, so the icon keeps its
            // original colors.
            return null;
        } finally {
            drawable.setBounds(oldBounds);
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    public final void bind(Campaign2 campaign) {
        // Clearing earlier children keeps rebinding from stacking icons.
        adView.removeAllViews();

        final Campaign2.Privacy privacy = campaign != null ? campaign.getPrivacy() : null;

        if (privacy != null && privacy.hasInfo()) {
            adView.setVisibility(View.VISIBLE);

            AdImageView adImageView = new AdImageView(adView.getContext());
            adImageView.init();
            adImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedbackDialogHelper helper = new FeedbackDialogHelper(adView, privacy);
                    Activity activity = ActivityUtils.getActivity(helper.container);
                    // dialogShowing is static, so an open dialog from any ad blocks a second one;
                    // a context with no Activity shows nothing.
                    if (activity == null || FeedbackDialogHelper.dialogShowing) {
                        return;
                    }
                    FeedbackDialogHelper.FeedbackDialog dialog = helper.new FeedbackDialog(activity);
                    // The flag is set only when the dialog is actually shown, and
                    // FeedbackDialog.dismiss clears it again.
                    if (helper.feedbackInfo.hasInfo()) {
                        dialog.show();
                        FeedbackDialogHelper.dialogShowing = true;
                    }
                }
            });

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    DensityUtils.dpToPx(adView.getContext(), (int) (16)),
                    DensityUtils.dpToPx(adView.getContext(), (int) (16)),
                    Gravity.CENTER);
            adImageView.setLayoutParams(layoutParams);
            adImageView.setTag("ad_options_real_view");
            adImageView.setImageResource(R.drawable.talmevex_icon_ad_info);
            // The tint is chosen from the ad view's ancestors as they are now, so a background
            // changed after bind is not reflected.
            applyColorFilter(adImageView);

            bindView(adImageView);
        } else {
            adView.setVisibility(View.GONE);
        }
    }
}
