// Stand-in for the YSO Network SDK: the Activity its ads open in.
package com.ysocorp.ysonetwork.webview

import android.app.Activity

class YNWebViewActivity : Activity()
