/*
 * Logs each HTTP call's method, URL, status code and elapsed time at debug level, passing the
 * request and response through unchanged.
 */
package com.example.androidemptyproject.net.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * HTTP 日志拦截器：记录方法、URL、状态码与耗时，请求原样放行。
 */
class HttpLogger : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.d(TAG, "--> ${request.method} ${request.url}")
        // nanoTime is a monotonic clock, so wall-clock changes cannot skew tookMs.
        val start = System.nanoTime()
        val response = chain.proceed(request)
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        Log.d(TAG, "<-- ${response.code} ${request.method} ${request.url} (${tookMs}ms)")
        return response
    }

    private companion object {
        const val TAG = "HttpLogger"
    }
}
