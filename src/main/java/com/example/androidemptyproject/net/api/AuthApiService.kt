package com.example.androidemptyproject.net.api

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 认证接口。路径相对 baseUrl（以 "/api/" 结尾），不要以 "/" 开头，否则会丢掉 "/api"。
 */
interface AuthApiService {

    /** 发送短信验证码；data 不使用。 */
    @POST("auth/send_code")
    suspend fun sendCode(@Body req: SendCodeReq): ApiResponse<Any>

    /** 手机号 + 验证码登录，成功时 data 带 token。 */
    @POST("auth/login")
    suspend fun login(@Body req: LoginReq): ApiResponse<LoginData>
}
