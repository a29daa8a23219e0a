/*
 * Carries an optional backend return code alongside the error message.
 */
package com.example.androidemptyproject.net.api

/**
 * 业务异常：[code] 为后端返回码，网络层错误没有返回码（null）。
 */
class ApiException(val code: Int?, message: String) : Exception(message) {

    constructor(message: String) : this(null, message)
}
