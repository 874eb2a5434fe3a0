package com.garvetro.app

internal suspend fun MeshModel.restoreSession(): Session? {
    // A saved session wins; otherwise resume by device id, and any failure gives null.
    val saved = vault.loadSession()
    if (saved != null) {
        return saved
    }
    val account = runCatching {
        api.resume(vault.deviceId())
    }.getOrNull()
    if (account == null) {
        return null
    }
    return storeAccount(account)
}
