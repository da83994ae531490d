/*
 * Base FrameLayout for ad element views. Each subclass supplies a holder through createViewImpl,
 * and getViewImpl builds it once and then reuses it. containsPoint uses that holder's handleTouch
 * for hit testing.
 */
package com.talmevex.adsdk.api.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.talmevex.adsdk.inner.element.AdElementHolder;

public abstract class AdViewBase<T extends AdElementHolder> extends FrameLayout {

  public AdViewBase(Context context) {
    super(context);
  }

  public AdViewBase(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AdViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  private T impl;

  protected abstract T createViewImpl();

  @Override
  public void setOnClickListener(OnClickListener l) {
    super.setOnClickListener(l);
  }

  public final boolean containsPoint(int x, int y) {
    return getViewImpl().handleTouch(x, y);
  }

  /**
   * Synchronized so that two threads calling at the same moment cannot each create a separate
   * holder.
   */
  protected final synchronized T getViewImpl() {
    if (impl == null) impl = createViewImpl();
    return impl;
  }
}
