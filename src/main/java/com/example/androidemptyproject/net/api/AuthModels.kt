package com.example.androidemptyproject.net.api

/** 发送验证码请求体 */
data class SendCodeReq(
    val phone: String,
    val appId: String,
)

/** 手机号 + 验证码登录请求体 */
data class LoginReq(
    val phone: String,
    val code: String,
    val appName: String,
    val appId: String,
)

/**
 * 登录成功返回的数据。Defaults give Gson a no-arg constructor, so an absent field reads as "".
 */
data class LoginData(
    val token: String = "",
)
