package com.garvetro.app

internal suspend fun MeshModel.runIo(block: suspend () -> Unit) {
    // Runs the block in the caller's coroutine without switching dispatcher.
    block()
}
