// Stand-in for the Vungle/Liftoff SDK: the native media view.
package com.vungle.ads.internal.ui.view

import android.content.Context
import android.widget.FrameLayout

class MediaView(context: Context) : FrameLayout(context)
