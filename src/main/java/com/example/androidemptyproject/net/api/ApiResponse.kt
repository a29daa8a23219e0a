package com.example.androidemptyproject.net.api

/**
 * 后端统一返回体：`{"code": 1, "message": "...", "data": {...}}`。
 *
 * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson keeps the defaults
 * for fields missing from the JSON (message stays "" rather than null).
 */
data class ApiResponse<T>(
    val code: Int? = null,
    val message: String = "",
    val data: T? = null,
)
