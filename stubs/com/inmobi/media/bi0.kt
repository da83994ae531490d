// Stand-in for an InMobi SDK internal: the base class of its error models.
package com.inmobi.media

open class bi0
