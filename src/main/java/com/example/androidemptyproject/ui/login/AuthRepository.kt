/*
 * Each call runs on Dispatchers.IO and reports its outcome as a Result instead of throwing. A
 * rejected response becomes an ApiException carrying the server code and message, or a fallback
 * text when the message is blank. Any other throwable is turned into an ApiException whose text
 * comes from friendlyMessage.
 */
package com.example.androidemptyproject.ui.login

import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.net.api.ApiException
import com.example.androidemptyproject.net.api.AuthApiService
import com.example.androidemptyproject.net.api.LoginData
import com.example.androidemptyproject.net.api.LoginReq
import com.example.androidemptyproject.net.api.SendCodeReq
import com.example.androidemptyproject.net.http.NetworkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 认证模块仓库
 *
 * 说明：
 * - 认证模块直连 AuthApiService；
 * - 业务成功判定统一使用 ApiConfig.isSuccessV2Strict(resp.code)；
 * - 网络异常/协程取消统一优先包装成可读的业务异常消息。
 */
class AuthRepository {

    /**
     * Created once per repository instance and shared by sendCode and login.
     */
    private val api = NetworkManager.createService(AuthApiService::class.java)

    /**
     * 发送验证码
     */
    suspend fun sendCode(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        return@withContext try {
            val resp = api.sendCode(SendCodeReq(phone, "YOUR_APP_ID"))
            if (ApiConfig.isSuccessV2Strict(resp.code)) {
                Result.success(Unit)
            } else {
                Result.failure(ApiException(resp.code, resp.message.ifBlank { "发送验证码失败" }))
            }
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(ApiException(friendlyMessage(e)))
        }
    }

    /**
     * 手机号 + 验证码登录
     */
    suspend fun login(phone: String, code: String): Result<LoginData> = withContext(Dispatchers.IO) {
        return@withContext try {
            val resp = api.login(LoginReq(phone, code, "示例钓鱼应用", "YOUR_APP_ID"))
            val data = resp.data
            // A success code with null data still counts as a failure.
            if (ApiConfig.isSuccessV2Strict(resp.code) && data != null) {
                Result.success(data)
            } else {
                Result.failure(ApiException(resp.code, resp.message.ifBlank { "登录失败" }))
            }
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(ApiException(friendlyMessage(e)))
        }
    }

    /**
     * Checks run in order, and the first case-insensitive substring match wins. A message
     * containing both "connect timed out" and "Failed to connect" gets the timeout text. A null or
     * blank message gives the generic network text, and an unmatched message is returned
     * unchanged.
     */
    private fun friendlyMessage(e: Throwable): String {
        val raw = e.message?.takeIf { it.isNotBlank() }
        return when {
            raw == null -> "网络请求失败"
            raw.contains("argument type mismatch", ignoreCase = true) -> "请求参数类型错误"
            raw.contains("connect timed out", ignoreCase = true) -> "网络连接超时"
            raw.contains("Failed to connect", ignoreCase = true) -> "网络连接失败"
            raw.contains("Unable to resolve host", ignoreCase = true) -> "无法解析服务器地址"
            raw.contains("JSON", ignoreCase = true) -> "服务器返回数据异常"
            else -> raw
        }
    }
}
