package com.example.androidemptyproject.data

import androidx.annotation.DrawableRes

/** 徽章：标题、说明、是否已解锁与图标。 */
data class Badge(
    val id: String,
    val title: String,
    val description: String,
    val unlocked: Boolean,
    @DrawableRes val iconRes: Int
)
