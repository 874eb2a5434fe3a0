package com.garvetro.app

data class Session(
    val token: String,
    val displayName: String,
    val bio: String,
    val city: String,
    val contact: String,
    val appleLinked: Boolean,
    val deviceId: String
)
