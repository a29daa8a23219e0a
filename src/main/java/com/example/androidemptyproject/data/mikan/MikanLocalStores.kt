/*
 * Returns a random UUID string, used here as a fresh row id.
 */
package com.example.androidemptyproject.data.mikan

import java.util.UUID

fun uuid(): String = UUID.randomUUID().toString()
