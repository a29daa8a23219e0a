/*
 * A titled item list with a note and creation/update times, keyed by id.
 */
package com.example.androidemptyproject.data.mikan

data class PocketRow(
    val id: String,
    val title: String,
    val note: String,
    val items: List<PocketItemRow>,
    val createdAt: Long,
    val updatedAt: Long
)
