/*
 * Rebuilds each outgoing request with the fixed user agent and, when an access token is stored, a
 * bearer Authorization header, then passes it down the chain.
 */
package com.example.androidemptyproject.net.http

import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 统一 Header 拦截器：
 * - 挂同一份 UA
 * - 如携带 Bearer Token，自动补 Authorization 头
 */
class CommonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder: Request.Builder = original.newBuilder()
            .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.USER_AGENT_DEFAULT)

        // The token is read on every call, so a changed token applies from the next request.
        val token = UserPrefs.accessToken
        // 只有 token 非空时才补
        if (!token.isNullOrEmpty()) {
            builder.header(ApiConfig.HEADER_AUTHORIZATION, ApiConfig.BEARER_PREFIX + token)
        }
        return chain.proceed(builder.build())
    }
}
