/*
 * One list entry: a name, a quantity and a packed flag.
 */
package com.example.androidemptyproject.data.mikan

data class PocketItemRow(
    val name: String,
    val qty: Int,
    val packed: Boolean
)
