/*
 * Holds everything the screen shows in one immutable value, so each change produces a new copy and
 * the previous state is left untouched.
 */
package com.garvetro.app

/**
 * Every field has a default, so UiState() is the starting state: not ready, signed out, nothing
 * selected (-1), and empty lists and texts.
 */
data class UiState(
    val ready: Boolean = false,
    val session: Session? = null,
    val draftName: String = "",
    val bio: String = "",
    val city: String = "",
    val contact: String = "",
    val peopleQuery: String = "",
    val people: List<Api.PublicUser> = emptyList(),
    val status: String = "",
    val notice: String = "",
    val busy: Boolean = false,
    val shareUrl: String = "",
    val shares: List<LocalShare> = emptyList(),
    val openShare: LocalShare? = null,
    val gallery: List<GalleryPhoto> = emptyList(),
    val cards: Map<String, Api.PhotoCard> = emptyMap(),
    val activity: Api.Activity? = null,
    val selected: Int = -1
)
