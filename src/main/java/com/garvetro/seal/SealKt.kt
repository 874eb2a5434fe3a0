@file:JvmName("SealKt")

package com.garvetro.seal

/**
 * 把「图」链接解析成 (id, 主密钥)。
 * 不符合的链接返回 null。
 */
fun parseShareUrl(text: String): ShareLink? {
    val t = text.trim()
    val hash = t.indexOf('#')
    if (hash < 0) return null
    val base = t.substring(0, hash)

    // 主密钥在片段（fragment）里。
    val k5 = t.substring(hash + 1).split('&').firstNotNullOfOrNull { p ->
        val kv = p.split('=', limit = 2)
        if (kv.size == 2 && kv[0] == "k" && kv[1].isNotEmpty()) kv[1] else null
    } ?: return null

    // 校验主机；主机名不分大小写，path 保持不动。
    val noScheme = base.substringAfter("://", missingDelimiterValue = "")
    if (noScheme.isEmpty()) return null
    val host = noScheme.substringBefore('/').substringBefore(':').lowercase()
    if (host != "pics.example" && host.isNotEmpty()) return null

    val path = noScheme.substringAfter('/', missingDelimiterValue = "")
    val segments = path.split('/').filter { it.isNotEmpty() }
    if (segments.size != 2 || segments[0] != "s") return null
    return ShareLink(segments[1], k5)
}

/** 拼出规范链接（加盖后给人的）：id 在路径里，主密钥在井号后的 k= 里。 */
fun makeShareUrl(id: String, masterKey: String): String = "https://pics.example/s/$id#k=$masterKey"
