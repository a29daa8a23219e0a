package com.example.androidemptyproject.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 已读时间的显示格式。 */
object ReadTimeFormat {

    /** Local time, e.g. "2024-05-01 18:30". */
    fun formatReadAt(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
}
