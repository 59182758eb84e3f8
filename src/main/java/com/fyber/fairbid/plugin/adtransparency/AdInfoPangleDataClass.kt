package com.fyber.fairbid.plugin.adtransparency

import javassist.CtClass

/**
 * Holds the javassist class of the Pangle AdInfo and the names of its getters.
 */
data class AdInfoPangleDataClass(
    val ctClassAdInfo: CtClass,
    val adInfoClassName: String,
    val fieldToAccessAdList: String?,
    val fieldToAccessJson: String?,
    val fieldToAccessCreative: String?,
    val creativeClassName: String?,
)
