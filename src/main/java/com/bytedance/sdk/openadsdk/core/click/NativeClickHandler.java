package com.bytedance.sdk.openadsdk.core.click;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.bykv.vk.openvk.media.video.core.player.VideoPlayer;
import com.bytedance.sdk.component.adexpress.dynamic.DynamicTagKeys;
import com.bytedance.sdk.component.utils.ActivityUtils;
import com.bytedance.sdk.component.utils.ResourceHelper;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd;
import com.bytedance.sdk.openadsdk.core.AppContextHolder;
import com.bytedance.sdk.openadsdk.core.ClickActionHandler;
import com.bytedance.sdk.openadsdk.core.SdkSettings;
import com.bytedance.sdk.openadsdk.core.intercept.ClickInterceptor;
import com.bytedance.sdk.openadsdk.core.listener.AdInteractionListener;
import com.bytedance.sdk.openadsdk.core.model.AdExtension;
import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.model.AdModelUtils;
import com.bytedance.sdk.openadsdk.core.model.InteractionEvent;
import com.bytedance.sdk.openadsdk.core.model.PaySheetDismissAction;
import com.bytedance.sdk.openadsdk.core.tracker.ExtensionTracker;
import com.bytedance.sdk.openadsdk.download.api.core.DownloadHelper;
import com.bytedance.sdk.openadsdk.download.api.core.DownloadListener;
import com.bytedance.sdk.openadsdk.event.AdEventReporter;
import com.bytedance.sdk.openadsdk.event.EventPolicy;
import com.bytedance.sdk.openadsdk.stacktrace.TryCatchMonitor;
import com.bytedance.sdk.openadsdk.utils.AdTypeUtils;
import com.bytedance.sdk.openadsdk.utils.ViewIds;
import com.bytedance.sdk.openadsdk.utils.ViewMetrics;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NativeClickHandler extends ClickEventListener {
  // 静态变量：创意按钮 ID 的缓存
  private static int creativeButtonId = Integer.MIN_VALUE;

  // 广告上下文
  protected Context context;
  // 广告数据模型
  protected final AdModel adModel;
  // 广告位 ID
  protected final String codeId;
  // 广告类型
  protected final int adType;
  protected boolean clickEnabled = false;
  // 广告原生相关信息（扩展数据）
  public InteractionEvent nativeExtra;
  protected int sourceType = 0;
  // 是否直接点击（跳过拦截器）
  private boolean directClick = false;
  // 绑定的 Activity 弱引用
  private WeakReference<Activity> activityRef;
  // 广告原生对象
  protected PAGNativeAd nativeAd;
  // 媒体播放器
  protected VideoPlayer mediaPlayer;
  // 下载监听器
  protected DownloadListener downloadListener;
  // 广告交互监听器
  protected AdInteractionListener interactionListener;
  // 点击回调接口
  protected ClickCallback clickCallback;
  // 点击前的拦截器
  protected ClickInterceptor interceptor;
  // 点击监听的目标视图（弱引用）
  protected WeakReference<View> clickView;
  // 点击事件信息封装对象
  protected PaySheetDismissAction clickInfo;
  // 点击标记
  private String clickTag;
  // 额外的广告扩展参数
  protected Map<String, Object> extraParams;

  public NativeClickHandler(Context context, AdModel material, String codeId, int adType) {
    this.context = context;
    this.adModel = material;
    this.codeId = codeId;
    this.adType = adType;
  }

  public NativeClickHandler(Context context, AdModel material, String codeId, int adType, boolean directAction) {
    this(context, material, codeId, adType);
    this.directClick = directAction;
  }

  /**
   * 判断指定视图是否为"创意区域"。
   * <p>
   * 如果当前视图 ID 与预设的创意区域 ID 相匹配，则返回 true。
   *
   * @param view 当前视图
   * @return 如果视图是创意区域，则返回 true
   */
  public static boolean isCreativeView(View view) {
    return 520093705 == view.getId() || 520093707 == view.getId() || 520093703 == view.getId()
        || getCreativeButtonId(view.getContext()) == view.getId() || ViewIds.creativeAreaId == view.getId()
        || ViewIds.creativeContainerId == view.getId();
  }

  /**
   * 获得创意按钮的 ID。
   *
   * @param context 广告绑定的 Context
   * @return 资源名 btn_native_creative 对应的 ID，首次查询后缓存
   */
  private static int getCreativeButtonId(Context context) {
    if (creativeButtonId == Integer.MIN_VALUE) {
      creativeButtonId = ResourceHelper.getId(context, "btn_native_creative");
    }
    return creativeButtonId;
  }

  public static boolean checkClickable(View view, AdModel adModel, boolean isValidClick) {
    if (view == null || adModel == null) {
      return true; // 默认不拦截
    }

    try {
      // 优先检查视图上的 tag 标记设置
      String tag = String.valueOf(view.getTag(DynamicTagKeys.CLICK_AREA_TYPE));
      if (view.getTag(DynamicTagKeys.CLICK_AREA_TYPE) != null && !TextUtils.isEmpty(tag)) {
        return "click".equals(tag) ? isValidClick // 点击事件按有效点击状态决定是否放行
            : true; // 其余标记放行
      }
    } catch (Exception e) {
      // 防崩溃处理
      TryCatchMonitor.reportCaughtException(e, "", "", "", 302);
    }

    // 创意区域视图：由广告的创意区域点击配置决定
    if (isCreativeView(view)) {
      return adModel.getCreativeClickType() != 1 || isValidClick;
    }

    // 其他视图：配置为 1 且非有效点击时拦截
    if (adModel.getAreaClickType() == 1 && !isValidClick) {
      return false;
    }

    return true;
  }

  public View getContentView() {
    return activityRef != null && activityRef.get() != null ? activityRef.get().findViewById(android.R.id.content)
        : null;
  }

  public void setSourceType(int sourceType) {
    this.sourceType = sourceType;
  }

  protected void mergeExtraParams() {
    InteractionEvent extra = this.nativeExtra;
    if (extra != null && extra.extras != null && !extra.extras.isEmpty()) {
      if (extraParams == null) {
        extraParams = new HashMap<>();
      }
      for (Map.Entry<String, Object> entry : extra.extras.entrySet()) {
        String key = entry.getKey();
        if (!TextUtils.isEmpty(key) && !extraParams.containsKey(key) && entry.getValue() != null) {
          extraParams.put(key, entry.getValue());
        }
      }
    }
  }

  public String getClickTag() {
    return clickTag;
  }

  public void setClickEnabled(boolean clickEnabled) {
    this.clickEnabled = clickEnabled;
  }

  public void setSize(int size) {
    this.size = size;
  }

  protected PaySheetDismissAction buildClickInfo(float downX, float downY, float upX, float upY,
                                         SparseArray<ClickEventListener.TouchInfo> pointers, long downTime, long upTime,
                                         View view, String destructAction, float density, int densityDpi, float fontScale,
                                         int scene, JSONObject limitAppInfo, JSONObject preventRiderInfo) {
    return new PaySheetDismissAction.Builder().setDownX(downX)
        .setDownY(downY)
        .setUpX(upX)
        .setUpY(upY)
        .setDownTime(downTime)
        .setUpTime(upTime)
        .setViewLocation(ViewMetrics.getLocation(view))
        .setViewSize(ViewMetrics.getSize(view))
        .setSize(size)
        .setMaxCount(maxCount)
        .setInteractionType(interactionType)
        .setTouchInfos(pointers)
        .setFeatureFlag(SdkSettings.getInstance().isFeatureEnabled() ? 1 : 2)
        .setClickTag(destructAction)
        .setDensity(density)
        .setDensityDpi(densityDpi)
        .setFontScale(fontScale)
        .setScene(scene)
        .setLimitAppInfo(limitAppInfo)
        .setPreventRiderInfo(preventRiderInfo)
        .build();
  }

  public void setInteractionType(int interactionType) {
    this.interactionType = interactionType;
  }

  public void setActivity(Activity activity) {
    if (activity == null) {
      return;
    }
    this.activityRef = new WeakReference<>(activity);
  }

  @Override
  public void handleClick(View view, float downX, float downY, float upX, float upY, SparseArray<ClickEventListener.TouchInfo> pointers, boolean isValidClick) {
    if (context == null) {
      context = AppContextHolder.getContext();
    }
    if (!directClick && dispatchToInterceptor(view, 1, downX, downY, upX, upY, pointers, isValidClick)) {
      return;
    }

    if (context != null) {
      int scene = -1;
      JSONObject limitAppInfo = null;
      JSONObject preventRiderInfo = null;

      if (nativeExtra != null) {
        scene = nativeExtra.scene;
        limitAppInfo = nativeExtra.limitAppInfo;
        preventRiderInfo = nativeExtra.preventRiderInfo;
      }

      long clickDownTime = downTime;
      long clickUpTime = upTime;
      clickInfo = buildClickInfo(downX, downY, upX, upY, pointers, clickDownTime, clickUpTime, clickView == null ? null : clickView.get(), getClickTag(), ViewMetrics.getDensity(context), ViewMetrics.getDensityDpi(context), ViewMetrics.getFontScale(context), scene, limitAppInfo, preventRiderInfo);
      if (mediaPlayer != null) {
        if (extraParams == null) {
          extraParams = new HashMap<>();
        }

        extraParams.put("duration", mediaPlayer.getPlayedDuration());
      }

      mergeExtraParams();
      if (directClick) {
        AdEventReporter.reportClick("click", adModel, clickInfo, codeId, true, extraParams, !isValidClick ? 2 : 1);
        AdExtension adExt = adModel.getExtension();
        if (adExt != null && !adModel.isExtensionSkipped()) { // 有扩展数据时传入当前播放时长
          ExtensionTracker tracker = adExt.getTracker();
          if (tracker != null) {
            tracker.onClick(mediaPlayer != null ? mediaPlayer.getPlayedDuration() : 0L);
          }
        }
      } else {
        if (clickCallback != null) {
          clickCallback.onViewClick(view, -1);
        }

        if (checkClick(view, isValidClick)) {
          boolean isFromPlaque = AdModelUtils.isPlaque(adModel);
          String eventId = isFromPlaque ? codeId : AdTypeUtils.getEventTag(adType);
          if (view != null) {
            try {
              // 视图带有该标记时，在处理点击期间设置标志
              if (Boolean.TRUE.equals(view.getTag(520093762))) {
                ClickActionHandler.setTaggedClick(true);
              }
            } catch (Exception e) {
              TryCatchMonitor.reportCaughtException(e, "", "", "", 255);
            }
          }

          Activity activity = view != null ? ActivityUtils.findActivity(view) : null;
          boolean isSuccess = ClickActionHandler.performClick(activity == null ? context : activity, adModel, adType, nativeAd, interactionListener, eventId, downloadListener, isFromPlaque, 0);
          ClickActionHandler.setTaggedClick(false);
          boolean skipReport = !isSuccess && adModel != null && adModel.getOpenConfig() != null && adModel.getOpenConfig().getOpenType() == 2;
          if (!skipReport) {
            if (adModel != null && !isSuccess && TextUtils.isEmpty(adModel.getOpenUrl()) && EventPolicy.isEnabled(codeId)) {
              DownloadHelper.obtain(context, codeId).prepare(adModel);
            }

            AdEventReporter.reportClick("click", adModel, clickInfo, codeId, isSuccess, extraParams, !isValidClick ? 2 : 1);
          }
        }
      }
    }
  }

  @Override
  protected void trackClickEvent(View view, boolean isValidClick) {
    if (!directClick && interceptor == null && checkClick(view, isValidClick)) {
      AdEventReporter.reportStage(adModel, codeId, EventPolicy.Stage.CLICK);
    }
  }

  public interface ClickCallback {
    void onViewClick(View view, int type);
  }


  public void setMediaPlayer(VideoPlayer mediaPlayer) {
    this.mediaPlayer = mediaPlayer;
  }

  public void setNativeAd(PAGNativeAd nativeAd) {
    this.nativeAd = nativeAd;
  }

  public void setInterceptor(ClickInterceptor interceptor) {
    this.interceptor = interceptor;
  }

  public void setInteractionListener(AdInteractionListener listener) {
    this.interactionListener = listener;
  }

  public void setClickCallback(ClickCallback callback) {
    this.clickCallback = callback;
  }

  public void setDownloadListener(DownloadListener listener) {
    this.downloadListener = listener;
  }

  public void setClickTag(String tag) {
    this.clickTag = tag;
  }

  public void setExtraParams(Map<String, Object> params) {
    if (extraParams != null) {
      extraParams.putAll(params);
      params.putAll(extraParams);
    }
    extraParams = params;
  }

  protected boolean dispatchToInterceptor(View view, int type, float downX, float downY, float upX, float upY, SparseArray<ClickEventListener.TouchInfo> pointers, boolean isValidClick) {
    if (interceptor != null) {
      InteractionEvent clickArea = new InteractionEvent.Builder().setDownX(downX).setDownY(downY).setUpX(upX).setUpY(upY).setDownTime(downTime).setUpTime(upTime).setTouchInfos(pointers).setValidClick(isValidClick).build();
      interceptor.intercept(view, type, clickArea);
      return true;
    } else {
      return false;
    }
  }

  public void setMaxCount(int maxCount) {
    this.maxCount = maxCount;
  }

  public void setClickView(View clickView) {
    if (clickView == null) {
      return;
    }
    this.clickView = new WeakReference<>(clickView);
  }
  
  public boolean checkClick(View view, boolean isValidClick) {
    return checkClickable(view, adModel, isValidClick);
  }
}
