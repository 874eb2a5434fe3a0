package com.garvetro.seal

/** 「图」链接：id + 主密钥。 */
data class ShareLink(val id: String, val masterKey: String)
