// Stand-in for the backend's public_api.php, which can't be had here: a small HTTP server on
// 127.0.0.1 that the app reaches through the system property api.base.url. It keeps users, OTPs
// and tokens in memory and answers the actions the app sends (register, check_login, verify_otp,
// login, farmers), the farmers from stubs/farmers.json. The SMS gateway is not here either: each
// OTP is printed on the console, and lastOtp() reads it. A subscription is billing: every user is
// unpaid until a test's own call to grantSubscription() gives one.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackendServer private constructor(private val server: HttpServer) : AutoCloseable {
    private class Subscription(val expireAt: String, val plan: String)

    private val random = SecureRandom()
    private val users = mutableMapOf<String, String>() // mobile to name
    private val pendingNames = mutableMapOf<String, String>() // mobile to name, until verified
    private val otps = mutableMapOf<String, String>() // mobile to the last OTP sent
    private val subscriptions = mutableMapOf<String, Subscription>()
    private val tokens = mutableMapOf<String, String>() // token to mobile
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    val baseUrl = "http://127.0.0.1:${server.address.port}/api/"

    /** The last OTP sent to this mobile, as the SMS would show it. */
    @Synchronized
    fun lastOtp(mobile: String): String? = otps[mobile]

    /** Billing: only a test's own call gives a user a subscription, until expireAt (yyyy-MM-dd HH:mm:ss). */
    @Synchronized
    fun grantSubscription(mobile: String, expireAt: String, plan: String = "Monthly") {
        subscriptions[mobile] = Subscription(expireAt, plan)
    }

    override fun close() = server.stop(0)

    private fun isActive(subscription: Subscription?) =
        subscription != null && dateFormat.parse(subscription.expireAt)!!.after(Date())

    private fun sendOtp(mobile: String) {
        val otp = (100000 + random.nextInt(900000)).toString()
        otps[mobile] = otp
        println("[backend] OTP for $mobile: $otp")
    }

    private fun reply(status: Int, vararg fields: Pair<String, Any>) = status to JSONObject(mapOf(*fields))

    @Synchronized
    private fun handle(body: JSONObject, authorization: String?): Pair<Int, JSONObject> {
        val mobile = body.optString("mobile").trim()
        val otp = body.optString("otp").trim()
        return when (body.optString("action")) {
            "register" -> when {
                mobile.isEmpty() || body.optString("name").isBlank() -> reply(400, "error" to "Name and mobile number are required.")
                mobile in users -> reply(200, "status" to "already_registered", "message" to "This mobile number is already registered. Please login.")
                else -> {
                    pendingNames[mobile] = body.optString("name").trim()
                    sendOtp(mobile)
                    reply(200, "status" to "otp_sent")
                }
            }
            "check_login" -> if (mobile in users) {
                sendOtp(mobile)
                reply(200, "status" to "otp_sent")
            } else {
                reply(404, "error" to "This mobile number is not registered. Please register first.")
            }
            "verify_otp" -> if (otp.isNotEmpty() && otps[mobile] == otp && mobile in pendingNames) {
                otps.remove(mobile)
                users[mobile] = pendingNames.remove(mobile)!!
                reply(200, "status" to "verified")
            } else {
                reply(400, "error" to "Invalid OTP. Please try again.")
            }
            "login" -> {
                val subscription = subscriptions[mobile]
                when {
                    mobile !in users || otp.isEmpty() || otps[mobile] != otp -> reply(400, "error" to "Invalid OTP. Please try again.")
                    subscription == null -> reply(
                        403, "error" to "No active subscription found for this number.",
                        "code" to "NO_SUBSCRIPTION", "renew_url" to baseUrl + "renew.php?mobile=$mobile"
                    )
                    !isActive(subscription) -> reply(
                        403, "error" to "Your subscription expired on ${subscription.expireAt}.",
                        "code" to "SUBSCRIPTION_EXPIRED", "renew_url" to baseUrl + "renew.php?mobile=$mobile"
                    )
                    else -> {
                        otps.remove(mobile)
                        val token = UUID.randomUUID().toString()
                        tokens[token] = mobile
                        reply(
                            200, "status" to "success", "token" to token, "name" to users.getValue(mobile),
                            "mobile" to mobile, "expire_at" to subscription.expireAt,
                            "has_subscription" to true, "plan" to subscription.plan
                        )
                    }
                }
            }
            "farmers" -> {
                val owner = tokens[authorization?.removePrefix("Bearer ")]
                if (owner != null && isActive(subscriptions[owner])) {
                    reply(200, "farmers" to JSONArray(File(System.getProperty("basedir", "."), "stubs/farmers.json").readText()))
                } else {
                    reply(401, "error" to "Unauthorized", "code" to "UNAUTHORIZED")
                }
            }
            else -> reply(400, "error" to "Unknown action.")
        }
    }

    private fun exchange(exchange: HttpExchange) {
        val (status, json) = try {
            if (exchange.requestMethod != "POST") reply(405, "error" to "POST only.")
            else handle(
                JSONObject(exchange.requestBody.readBytes().decodeToString()),
                exchange.requestHeaders.getFirst("Authorization")
            )
        } catch (e: Exception) {
            reply(400, "error" to "Bad request: ${e.message}")
        }
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts on a free port of 127.0.0.1 and points the app at it. */
        fun start(): BackendServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val backend = BackendServer(http)
            http.createContext("/api/public_api.php", backend::exchange)
            http.start()
            System.setProperty("api.base.url", backend.baseUrl)
            return backend
        }
    }
}
