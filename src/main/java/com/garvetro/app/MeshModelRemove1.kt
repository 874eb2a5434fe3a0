package com.garvetro.app

import com.garvetro.seal.Seal
import kotlinx.coroutines.flow.update

internal suspend fun MeshModel.removeShare(session: Session?, share: LocalShare) {
    if (session != null) {
        // The server event is best effort: if it fails, the share is still removed locally.
        runCatching {
            val shareId = Seal.decode(share.id)
            api.event(
                session.token,
                share.id,
                Seal.encode(Seal.accessTag(Seal.decode(share.masterKey), shareId)),
                "remove"
            )
        }
    }
    // Filters the stored list rather than the in-memory one, then saves the result.
    val updated = vault.loadShares().filterNot { it.id == share.id }
    vault.saveShares(updated)
    stateFlow.update {
        it.copy(
            shares = updated,
            openShare = null,
            gallery = emptyList(),
            notice = "已从这台手机的列表移除。相册里保存过的照片还在。"
        )
    }
    return
}
