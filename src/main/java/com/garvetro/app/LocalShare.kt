/*
 * Describes a share with key, title, role and photo count; autoSave defaults to false and savedIDs
 * to empty.
 */
package com.garvetro.app

data class LocalShare(
    val id: String,
    val masterKey: String,
    val title: String,
    val role: String,
    val photoCount: Int,
    val createdAt: Long,
    val autoSave: Boolean = false,
    val savedIDs: List<String> = emptyList()
)
