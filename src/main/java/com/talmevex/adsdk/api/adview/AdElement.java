package com.talmevex.adsdk.api.adview;

/**
 * Integer ids that tag each area of a rendered ad. The values are not in declaration order, so
 * code should compare them only for equality.
 */
public interface AdElement {

  int TalmevexWarning = 103; // 警告信息
  int TalmevexOtherNoneAd = 108; // 其他非广告区域
  int TalmevexIcon = 100; // 图标
  int TalmevexTitle = 105; // 标题
  int TalmevexDescription = 112; // 描述
  int TalmevexCTA = 120; // 行动按钮
  int TalmevexOther = 118; // 广告其他
  int TalmevexMediaView = 130; // 媒体
  int TalmevexDefaultCard = 131; // 默认卡片
  int TalmevexPlayable = 138; // Playable
  int TalmevexOption = 145; // 广告选项
  int TalmevexClickGuide = 160; // 点击引导
  int TalmevexNativeAdView = 150; // 原生广告视图
  int TalmevexRenderCompanion = 185; // 伴随广告
  int TalmevexPlayableBlankArea = 240; // Playable 空白区域
  int TalmevexCompanionBlankArea = 250; // 伴随广告空白区域
  int TalmevexUpArea = 280; // 上方区域
  int TalmevexBelowArea = 290; // 下方区域
  int TalmevexAppDownloadMsg = 300; // 应用下载信息
  int TalmevexCloseButton = 370; // 关闭按钮
  int TalmevexLayerIcon = 210; // 图层图标
  int TalmevexLayerCta = 211; // 图层行动按钮
}
