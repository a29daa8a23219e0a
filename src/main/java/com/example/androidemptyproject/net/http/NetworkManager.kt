package com.example.androidemptyproject.net.http

import android.content.Context
import com.example.androidemptyproject.net.api.ApiConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 全局网络管理器：
 * - OkHttpClient + Retrofit 在 [init] 一次性装配
 * - 业务侧通过 [createService] 拿 Service 实例，不要自己 new Retrofit
 * - **线程安全初始化**：`init` 只会生效一次，多线程并发调用安全
 *
 * 典型接入方式（在 Application.onCreate 里）：
 * ```kotlin
 * NetworkManager.init(
 *     context = this,
 *     baseUrl = ApiConfig.currentBaseUrl(BuildConfig.DEBUG),
 *     enableLog = BuildConfig.DEBUG
 * )
 * ```
 *
 * 业务侧取接口：
 * ```kotlin
 * val authApi = NetworkManager.createService<AuthApi>()
 * ```
 */
object NetworkManager {

    /**
     * createService and gson() read this flag without the lock. Volatile makes the write from init
     * visible to them.
     */
    @Volatile
    private var initialized = false
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var retrofit: Retrofit
    private lateinit var gson: Gson

    /**
     * 初始化网络栈。多次重复调用无副作用（首次为准）。
     *
     * @param context Application 上下文
     * @param baseUrl 完整 baseUrl（必须以 `/` 结尾）
     * @param enableLog 是否启用 HTTP 日志拦截器
     */
    @Synchronized
    fun init(
        context: Context,
        baseUrl: String = ApiConfig.BASE_URL,
        enableLog: Boolean = true
    ) {
        // The first call wins: a later baseUrl or enableLog is ignored until resetForTest.
        if (initialized) return

        // Gson：lenient 容忍不规范的 JSON
        gson = GsonBuilder()
            .setLenient()
            .create()

        val builder = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)

        // 拦截器顺序：日志 -> 公共头
        if (enableLog) {
            // Interceptors run in the order they are added, so HttpLogger receives the request
            // before the User-Agent and Authorization headers are set.
            builder.addInterceptor(HttpLogger())
        }
        builder.addInterceptor(CommonHeaderInterceptor())

        okHttpClient = builder.build()

        // Retrofit.Builder rejects a baseUrl whose path does not end with "/".
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // Set last, so any thread that sees true also sees the fields assigned above.
        initialized = true
    }

    /**
     * 创建 Retrofit 化的 Service。
     *
     * @throws IllegalStateException 若未先 [init]
     */
    fun <T> createService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        return retrofit.create(serviceClass)
    }

    /** 类型化便利方法：`NetworkManager.createService<SpotApi>()` */
    inline fun <reified T : Any> createService(): T =
        createService(T::class.java)

    /** 仅供测试使用：允许重置后再次 init */
    @Synchronized
    fun resetForTest() {
        // Only the flag is cleared. The next init rebuilds the Gson, client and Retrofit
        // instances.
        initialized = false
    }

    /** Gson 透出（需要手工 fromJson 时使用） */
    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
