// A plain stand-in for the sign-in service: a loopback HTTP server answering the two endpoints AuthApiService declares.
package signin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers `POST /api/auth/send_code` and `POST /api/auth/login` on 127.0.0.1 with the app's
 * response shape `{"code": Int, "message": String, "data": ...}`. Business results, failures
 * included, go out with HTTP 200 so the app reads the code and message from the body; only an
 * unknown path (404) or method (405) gets another HTTP status.
 *
 * Send code remembers a fresh 6-digit code per phone and prints it, as an SMS gateway would
 * deliver it. Login accepts that code once and hands out a random token.
 */
class SignInStubServer(private val port: Int = 0) {

    private val gson = Gson()
    private val random = SecureRandom()

    /** Codes that can still be used to log in, by phone. */
    private val pendingCodes = ConcurrentHashMap<String, String>()

    /** The last code "texted" to each phone, kept after it is used, like the SMS in an inbox. */
    private val sentCodes = ConcurrentHashMap<String, String>()

    private var server: HttpServer? = null

    /** Authorization header of the latest request (null when it had none). */
    @Volatile
    var lastAuthorization: String? = null
        private set

    /** Starts listening and returns the bound port (a free one when constructed with 0). */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The last code sent to [phone], or null if none was sent. */
    fun lastCode(phone: String): String? = sentCodes[phone]

    private fun handle(exchange: HttpExchange) {
        lastAuthorization = exchange.requestHeaders.getFirst("Authorization")
        val path = exchange.requestURI.path
        if (path != SEND_CODE_PATH && path != LOGIN_PATH) {
            reply(exchange, 404, mapOf("code" to 404, "message" to "接口不存在"))
            return
        }
        if (exchange.requestMethod != "POST") {
            reply(exchange, 405, mapOf("code" to 405, "message" to "请求方法不支持"))
            return
        }
        val body = try {
            JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            reply(exchange, 200, mapOf("code" to 400, "message" to "请求格式错误"))
            return
        }
        val result = if (path == SEND_CODE_PATH) sendCode(body) else login(body)
        reply(exchange, 200, result)
    }

    private fun sendCode(body: JsonObject): Map<String, Any> {
        val phone = body.string("phone")
        val code = String.format("%06d", random.nextInt(1_000_000))
        pendingCodes[phone] = code
        sentCodes[phone] = code
        println("[sign-in stand-in] SMS to $phone: 验证码 $code")
        return mapOf("code" to SUCCESS, "message" to "验证码已发送")
    }

    private fun login(body: JsonObject): Map<String, Any> {
        val phone = body.string("phone")
        val code = body.string("code")
        // remove(key, value) drops the code only when it matches, so a code works once and a
        // wrong guess leaves it valid.
        if (code.isEmpty() || !pendingCodes.remove(phone, code)) {
            return mapOf("code" to 401, "message" to "验证码错误或已失效")
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        return mapOf(
            "code" to SUCCESS,
            "message" to "登录成功",
            "data" to mapOf("token" to token),
        )
    }

    private fun JsonObject.string(name: String): String {
        val element = get(name)
        return if (element != null && element.isJsonPrimitive) element.asString.trim() else ""
    }

    private fun reply(exchange: HttpExchange, status: Int, payload: Map<String, Any>) {
        val bytes = gson.toJson(payload).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        const val SEND_CODE_PATH = "/api/auth/send_code"
        const val LOGIN_PATH = "/api/auth/login"

        /** The only code ApiConfig.isSuccessV2Strict accepts. */
        const val SUCCESS = 1
    }
}

/** Runs the stand-in on args[0] or 8765 until the process is killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8765
    val bound = SignInStubServer(port).start()
    println("[sign-in stand-in] listening on http://127.0.0.1:$bound/api/")
    // The server's dispatcher thread is not a daemon, so the JVM stays up after main returns.
}
