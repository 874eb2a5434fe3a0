/*
 * Holds one photo's metadata; equality compares the preview ByteArray by reference, not by
 * content.
 */
package com.garvetro.app

data class GalleryPhoto(
    val id: String,
    val name: String,
    val mime: String,
    val byteCount: Int,
    val nonce: String,
    val sha256: String?,
    val thumbId: String?,
    val thumbNonce: String?,
    val thumbBytes: Int,
    val preview: ByteArray?
)
