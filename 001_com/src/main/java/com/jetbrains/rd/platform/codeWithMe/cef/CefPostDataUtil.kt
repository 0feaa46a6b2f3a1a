package com.jetbrains.rd.platform.codeWithMe.cef

import org.cef.network.CefPostData

/** The bytes of all the post data's elements, in order; null without post data. */
fun CefPostData?.asByteArray(): ByteArray? = this?.elements?.fold(ByteArray(0)) { bytes, element -> bytes + element.bytes }
