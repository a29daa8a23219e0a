package com.example.androidemptyproject.net.api

/**
 * 接口层与网络层的配置。
 *
 * - 前端 Retrofit 的 baseUrl 必须以 `/` 结尾。
 */
object ApiConfig {

    /** 默认基址 */
    const val BASE_URL = "https://service.example/api/"

    /** 调试域名 */
    const val DEBUG_BASE_URL = "https://service.example/api/"

    /** 生产域名 */
    const val RELEASE_BASE_URL = "https://service.example/api/"

    /**
     * 根据编译开关选择基址。
     */
    fun currentBaseUrl(isDebug: Boolean): String =
        if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL

    /** 连接超时（秒） */
    const val CONNECT_TIMEOUT_SECONDS = 10L

    /** 读超时（秒） */
    const val READ_TIMEOUT_SECONDS = 15L

    /** 写超时（秒） */
    const val WRITE_TIMEOUT_SECONDS = 15L

    /** 全局总超时（秒），用于 callTimeout */
    const val CALL_TIMEOUT_SECONDS = 30L

    // ---- Header 常量 ----
    const val HEADER_AUTHORIZATION = "Authorization"
    const val HEADER_USER_AGENT = "User-Agent"
    /**
     * Sent on every request, replacing any User-Agent a service method sets itself.
     */
    const val USER_AGENT_DEFAULT = "AndroidEmptyProject/1.0 (com.example.tackleapp; Android)"
    /**
     * The trailing space is required: "Bearer " + "abc" gives "Bearer abc".
     */
    const val BEARER_PREFIX = "Bearer "

    // ---- 返回码约定 ----
    const val CODE_SUCCESS = 0                    // 业务成功
    /**
     * Both 0 and 1 count as success for isSuccessV2, but only 1 does for isSuccessV2Strict.
     */
    const val CODE_SUCCESS_V2 = 1                 // 业务成功（与 0 等效）
    /**
     * A null code matches none of these, so both checks return false for it.
     */
    const val CODE_HTTP_OK = 200

    /**
     * 判断后端返回码是否"业务成功"。
     *
     * 现支持：0 / 1 / 200 都视为 OK
     */
    fun isSuccessV2(code: Int?): Boolean =
        code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK

    /** 仅 CODE_SUCCESS_V2 视为业务成功。 */
    fun isSuccessV2Strict(code: Int?): Boolean = code == CODE_SUCCESS_V2
}
