package com.inmobi.media.ads.common.models

import com.inmobi.media.bi0

/**
 *  Error that occurs while executing HTML video command
 */
class HtmlVideoCommandError(
    val errorCode: Short? = null,
    val errorMsg: String? = null,
    var command: String? = null,
    var params: Any? = null
) : bi0()
