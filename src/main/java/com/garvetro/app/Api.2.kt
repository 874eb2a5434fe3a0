package com.garvetro.app

// ── 错误文案 ──────────────────────────────
fun apiMessage(error: Throwable): String = when ((error as? ApiException)?.code) {
    // Any error that is not an ApiException lands here, because the safe cast yields null; unknown
    // codes go to else.
    null -> "没有完成，可以再试一次。"
    "unauthorized" -> "登录已失效，请重新登记。"
    "expired" -> "这份分享已经过期。"
    "revoked" -> "这份分享已经撤销。"
    "quota" -> "空间已经用完。"
    "too_large" -> "照片太多，或单张超过 50MB。"
    "name_required" -> "先登记一个名称。"
    "bad_request" -> "填写的内容不符合要求。"
    "not_found" -> "没有找到。"
    "access_denied" -> "链接不完整，或密钥对不上。"
    "apple_required" -> "创建分享还需要绑定 Apple。安卓目前可以查看和保存。"
    "name_taken" -> "这个名称已经有人用了，换一个。"
    else -> "请求没有完成。"
}
