/*
 * Parses each POST body, JSON or multipart, into one object for answer, which handles sessionless
 * calls and passes the rest to sessionAnswer, where the uid and a session hash must match. A
 * refuse becomes status "false" (3 for getCardDetail) carrying its message, an unknown endpoint
 * becomes 404, and GETs render a gateway page for a pending id. Users, cards, codes and pending
 * fees, charges and transfers live in maps that dispatch and synchronized test calls such as
 * issueCard and payTransfer change under the instance's lock. Card balances count rial, ten per
 * requested toman, while the wallet counts toman.
 */
package standin

import android.icu.util.Calendar
import android.icu.util.ULocale
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the app's own server, which cannot be had here: answers the app's /api/v3 calls on
 * every host it names (HTTPS on 127.0.0.1:443, the test JVM maps the names there) from its own
 * state. Settings come from settings.json beside this file. Codes "sent by SMS" go to [outbox];
 * the bank's back office and the payment gateways' "paid" are calls that tests make.
 */
class StandInServer(settingsFile: File = File("stubs/server/settings.json")) : Dispatcher() {
    class Sms(val mobile: String, val code: String)
    class Transaction(val date: String, val time: String, val amount: Long, val available: Long)
    class Notification(val message: String, val createdAt: String, var read: Boolean = false)
    class Card(val number: String, val holder: String, var owner: User? = null, var status: Int = 1, var balance: Long = 0) {
        val transactions = mutableListOf<Transaction>()
    }
    class User(val mobile: String, var password: String, val uid: String, val recoverCode: String) {
        val sessions = mutableSetOf<String>()
        var address: String? = null
        var requestStatus = -1
        var amount = 0
        var payment = 0
        var receipt: ByteArray? = null
        var card: Card? = null
        var wallet = 0L
        val notifications = mutableListOf<Notification>()
    }
    private class Code(val code: String, val until: Long)
    private class Pending(val user: User, val amount: Long, val target: Card? = null)

    private val settings = JsonParser.parseString(settingsFile.readText()).asJsonObject
    private val chargeAmounts = settings.getAsJsonArray("chargeAmounts").map { it.asLong }
    private val random = SecureRandom()
    private val server = MockWebServer()
    val outbox = mutableListOf<Sms>()
    /** While set, every call is answered 503, as by a server that is down. */
    var outOfService = false
    val users = mutableMapOf<String, User>()
    val cards = mutableMapOf<String, Card>()
    private val loginCodes = mutableMapOf<String, Code>()
    private val verifyCodes = mutableMapOf<String, Code>()
    private val verified = mutableSetOf<String>()
    private val payments = mutableMapOf<Int, User>()
    private val charges = mutableMapOf<String, Pending>()
    private val transfers = mutableMapOf<String, Pending>()

    init {
        val paymentCard = settings.getAsJsonObject("paymentCard")
        openCard(paymentCard["number"].asString, paymentCard["holder"].asString, 0)
    }

    fun start() {
        val dir = File(System.getProperty("test.network.dir", "target/test-network"))
        val keyStore = KeyStore.getInstance("PKCS12")
        File(dir, "server.p12").inputStream().use { keyStore.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server.useHttps(tls.socketFactory, false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun stop() = server.shutdown()

    /** The last code the outbox holds for that mobile number. */
    @Synchronized
    fun lastCode(mobile: String) = outbox.last { it.mobile == mobile }.code

    // ------------------------------------------------------------ the bank's back office

    /** A card the bank knows, with no user of the app yet. */
    @Synchronized
    fun openCard(number: String, holder: String, balanceRial: Long) {
        cards[number] = Card(number, holder, balance = balanceRial)
    }

    /** Approves the user's card request: it then waits for the issuing fee (toman). */
    @Synchronized
    fun approveRequest(mobile: String, amount: Int): Int {
        val user = users.getValue(mobile)
        user.requestStatus = 1
        user.amount = amount
        user.payment = 7000 + payments.size + 1
        payments[user.payment] = user
        notify(user, "درخواست کارت شما تایید شد، هزینه صدور را پرداخت کنید")
        return user.payment
    }

    /** Confirms the fee of that payment and issues the card to the holder's name. */
    @Synchronized
    fun issueCard(payment: Int, holder: String): String {
        val user = payments.getValue(payment)
        var number: String
        do number = "6362144800" + (1..6).joinToString("") { random.nextInt(10).toString() } while (number in cards)
        val card = Card(number, holder, user, status = 0)
        cards[number] = card
        user.card = card
        user.requestStatus = 3
        notify(user, "کارت شما صادر شد، آن را تکمیل و احراز کنید")
        return number
    }

    /** Approves the user's card under review: it becomes active. */
    @Synchronized
    fun approveCard(mobile: String) {
        val user = users.getValue(mobile)
        user.card!!.status = 1
        notify(user, "کارت شما فعال شد")
    }

    // ------------------------------------------------------------ the gateways' "paid"

    @Synchronized
    fun payCardFee(payment: Int, holder: String) = issueCard(payment, holder)

    @Synchronized
    fun payCharge(chargeId: String) {
        val charge = charges.remove(chargeId)!!
        charge.user.wallet += charge.amount
    }

    @Synchronized
    fun payTransfer(payment: String) {
        val transfer = transfers.remove(payment)!!
        val from = transfer.user.card!!
        val rial = transfer.amount * 10
        if (from.balance < rial) throw IllegalStateException("the card no longer holds that amount")
        book(from, -rial)
        book(transfer.target!!, rial)
    }

    // ------------------------------------------------------------ the app's calls

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        if (outOfService) return MockResponse().setResponseCode(503)
        if (request.method == "GET") return page(path)
        val endpoint = path.removePrefix("/api/v3/")
        val type = request.getHeader("Content-Type") ?: ""
        val body = if (type.startsWith("multipart/")) multipart(request, type) else
            JsonParser.parseString(request.body.readUtf8().ifEmpty { "{}" }).asJsonObject
        val reply = JsonObject()
        val answer = try {
            answer(endpoint, body, reply)
        } catch (e: Refused) {
            if (endpoint == "getCardDetail") reply.addProperty("status", 3) else reply.addProperty("status", "false")
            e.message
        } ?: return MockResponse().setResponseCode(404)
        reply.addProperty("message", answer)
        if (!reply.has("status")) reply.addProperty("status", "true")
        return MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString())
    }

    private class Refused(message: String) : Exception(message)

    private fun refuse(message: String): Nothing = throw Refused(message)

    private fun JsonObject.text(name: String) = this[name]?.takeUnless { it.isJsonNull }?.asString ?: ""

    /** Fills the reply and returns its message; null for no such endpoint. */
    private fun answer(endpoint: String, body: JsonObject, reply: JsonObject): String? {
        fun put(name: String, value: Any) = reply.add(name, Gson().toJsonTree(value))
        when (endpoint) {
            "getSupportNumber" -> put("number", settings["supportNumber"].asString)
            "getPolicy" -> return settings["policy"].asString
            "getCardNumberForPayment" -> {
                val card = settings.getAsJsonObject("paymentCard")
                put("cardNumber", card["number"].asString)
                put("cardNumberName", card["holder"].asString)
            }
            "getDefaultAmount" -> put("results", chargeAmounts.mapIndexed { i, amount -> mapOf("id" to i + 1, "amount" to "$amount") })
            "loginWithOtp" -> {
                val mobile = body.text("mobileNumber")
                if (!mobile.matches(Regex("09[0-9]{9}"))) refuse("شماره موبایل معتبر نیست")
                if (users[mobile] != null) {
                    put("hasUser", "true")
                    return "رمز عبور خود را وارد کنید"
                }
                loginCodes[mobile] = sendCode(mobile, 4)
                put("hasUser", "false")
                return "کد تایید پیامک شد"
            }
            "checkOtp" -> {
                val otp = body.text("otp")
                if (body.has("uid")) {
                    val user = users.values.find { it.uid == body.text("uid") } ?: refuse("کاربر یافت نشد")
                    if (!live(verifyCodes.remove(user.uid), otp)) refuse("کد تایید اشتباه است")
                    session(user, reply)
                    put("reCoverCode", user.recoverCode)
                    return "کد تایید شد"
                }
                val mobile = body.text("mobileNumber")
                val user = users[mobile]
                if (user != null) {
                    if (user.password != otp) refuse("رمز عبور اشتباه است")
                    session(user, reply)
                    put("hasUser", "true")
                    return "خوش آمدید"
                }
                if (!live(loginCodes[mobile], otp)) refuse("کد تایید اشتباه است")
                loginCodes.remove(mobile)
                verified += mobile
                put("hasUser", "false")
                return "رمز عبور خود را تعیین کنید"
            }
            "resendSms" -> {
                val user = users.values.find { it.uid == body.text("uid") } ?: refuse("کاربر یافت نشد")
                verifyCodes[user.uid] = sendCode(user.mobile, 5)
                return "کد تایید پیامک شد"
            }
            "regist" -> {
                val mobile = body.text("mobile")
                if (mobile !in verified || mobile in users) refuse("ابتدا شماره موبایل خود را تایید کنید")
                val password = newPassword(body)
                val letters = { (1..6).map { 'A' + random.nextInt(26) }.joinToString("") }
                val user = User(mobile, password, "${1000 + users.size + 1}", (1..4).joinToString("-") { letters() })
                users[mobile] = user
                verified -= mobile
                session(user, reply)
                put("recoverCode", user.recoverCode)
                return "ثبت نام انجام شد"
            }
            "login" -> {
                val user = users[body.text("username")]
                if (user == null || user.password != body.text("password")) refuse("نام کاربری یا رمز عبور اشتباه است")
                session(user, reply)
                return "خوش آمدید"
            }
            "recoverAccount" -> {
                val user = users[body.text("username")]
                val code = listOf("recoverOne", "recoverTwo", "recoverTree", "recoverFour").joinToString("-") { body.text(it) }
                if (user == null || user.recoverCode != code) refuse("کد بازیابی اشتباه است")
                session(user, reply)
                return "کد بازیابی تایید شد"
            }
            "getCardName" -> {
                val card = cards[body.text("cardNumber")] ?: refuse("کارت یافت نشد")
                put("name", card.holder)
                put("cardId", card.number)
            }
            else -> return sessionAnswer(endpoint, body, reply)
        }
        return ""
    }

    /** The calls that need the hash and uid of a session. */
    private fun sessionAnswer(endpoint: String, body: JsonObject, reply: JsonObject): String? {
        fun put(name: String, value: Any) = reply.add(name, Gson().toJsonTree(value))
        val user = users.values.find { it.uid == body.text("uid") && body.text("hash") in it.sessions }
        val known = setOf("changePassword", "getCardDetail", "auth", "uploadImage", "invoiceImage", "addCard",
            "authenticateCard", "getAssetList", "giveMoney", "transferMoney", "getAsset", "chargeWallet",
            "witdrawFromWallet", "getNotifications", "notificationDetail")
        if (endpoint !in known) return null
        if (user == null) refuse("دوباره وارد شوید")
        val card = user.card
        when (endpoint) {
            "changePassword" -> {
                user.password = newPassword(body)
                put("hash", body.text("hash"))
                return "رمز عبور تغییر کرد"
            }
            "getCardDetail" -> {
                if (card != null) {
                    put("status", 1)
                    put("cardStatus", card.status)
                    put("cardNumber", if (card.status == 0) card.number.take(12) else card.number)
                    put("cardName", card.holder)
                    put("balance", "${card.balance}")
                    return listOf("کارت خود را تکمیل و احراز کنید", "کارت فعال", "کارت شما در حال بررسی است")[card.status]
                }
                put("status", 2)
                put("authStatus", user.requestStatus)
                put("amount", user.amount)
                put("payment", user.payment)
                return listOf("درخواست کارت", "در حال بررسی", "پرداخت هزینه صدور", "در انتظار تایید پرداخت")[user.requestStatus + 1]
            }
            "auth" -> {
                if (card != null || user.requestStatus != -1) refuse("درخواست شما قبلا ثبت شده است")
                user.address = body.text("address")
            }
            "uploadImage" -> {
                if (user.address == null || user.requestStatus != -1) refuse("ابتدا نشانی خود را ثبت کنید")
                user.requestStatus = 0
                notify(user, "درخواست کارت شما ثبت شد")
            }
            "invoiceImage" -> {
                if (user.requestStatus != 1 || body.text("payment") != "${user.payment}") refuse("پرداختی در انتظار نیست")
                user.receipt = body["image"].asString.toByteArray()
                user.requestStatus = 2
            }
            "addCard" -> {
                val number = body.text("cardNumber")
                val added = cards[number]
                if (!number.matches(Regex("[0-9]{16}")) || added == null || added.owner != null || card != null) refuse("این کارت قابل افزودن نیست")
                added.owner = user
                added.status = 2
                user.card = added
            }
            "authenticateCard" -> {
                if (card == null || card.status != 0 || card.number != body.text("cardNumber")) refuse("شماره کارت درست نیست")
                card.status = 2
            }
            "getAssetList" -> {
                if (card == null || card.number != body.text("cardNumber")) refuse("کارت یافت نشد")
                val range = body.text("fromDate")..body.text("toDate")
                put("list", card.transactions.filter { it.date in range }.map {
                    mapOf("local_date" to it.date, "local_time" to it.time, "amount" to "${it.amount}", "available" to "${it.available}")
                })
            }
            "giveMoney" -> {
                val rial = body.text("amount").toLong() * 10
                if (card == null || card.status != 1) refuse("کارت فعالی ندارید")
                if (card.balance < rial) refuse("موجودی کارت کافی نیست")
                book(card, -rial)
                notify(user, "برداشت ${rial / 10} تومان برای ${body.text("mobileNumber")} انجام شد")
                return "درخواست برداشت ثبت شد"
            }
            "transferMoney" -> {
                val amount = body.text("amount").toLong()
                val target = cards[body.text("cardNumber")] ?: refuse("کارت مقصد یافت نشد")
                if (card == null || card.status != 1 || target === card) refuse("انتقال به این کارت ممکن نیست")
                if (card.balance < amount * 10) refuse("موجودی کارت کافی نیست")
                val payment = "${8000 + transfers.size + 1}"
                transfers[payment] = Pending(user, amount, target)
                put("payment", payment)
            }
            "getAsset" -> put("amount", "${user.wallet}")
            "chargeWallet" -> {
                val amount = chargeAmounts.getOrNull(body.text("amountId").toInt() - 1) ?: refuse("مبلغ شارژ را انتخاب کنید")
                val chargeId = "${9000 + charges.size + 1}"
                charges[chargeId] = Pending(user, amount)
                put("chargeId", chargeId)
            }
            "witdrawFromWallet" -> {
                val amount = chargeAmounts.getOrNull(body.text("amountId").toInt() - 1) ?: refuse("مبلغ را انتخاب کنید")
                if (card == null || card.status != 1) refuse("کارت فعالی ندارید")
                if (user.wallet < amount) refuse("موجودی کیف پول کافی نیست")
                user.wallet -= amount
                book(card, amount * 10)
                return "مبلغ به کارت شما واریز شد"
            }
            "getNotifications" -> {
                put("count", "${user.notifications.count { !it.read }}")
                put("list", user.notifications.map { mapOf("message" to it.message, "created_at_str" to it.createdAt) })
            }
            "notificationDetail" -> {
                put("count", "${user.notifications.count { !it.read }}")
                put("list", user.notifications.reversed().map { mapOf("message" to it.message, "created_at_str" to it.createdAt) })
                user.notifications.forEach { it.read = true }
            }
        }
        return ""
    }

    /** The gateways' pages: what is due and a button that calls the app's changeActivity(). */
    private fun page(path: String): MockResponse {
        val id = path.substringAfterLast('/')
        val due = when {
            path.startsWith("/api/v3/cardOnlinePayment/paid/") -> payments[id.toIntOrNull()]?.amount?.toLong()
            path.startsWith("/api/v3/chargeWallet/") -> charges[id]?.amount
            path.startsWith("/api/v3/transferPort/") -> transfers[id]?.amount
            else -> null
        } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
            "<html><body dir=\"rtl\"><p>مبلغ قابل پرداخت: $due تومان</p>" +
                "<button onclick=\"changeActivity()\">بازگشت به برنامه</button></body></html>")
    }

    private fun multipart(request: RecordedRequest, type: String): JsonObject {
        val fields = JsonObject()
        MultipartReader(request.body, type.substringAfter("boundary=")).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')
                fields.addProperty(name, part.body.readUtf8())
            }
        }
        return fields
    }

    private fun newPassword(body: JsonObject): String {
        val password = body.text("password")
        if (!password.matches(Regex("[0-9]{6}"))) refuse("رمز عبور باید شش رقم باشد")
        if (password != body.text("passwordConfirm")) refuse("رمز عبور یکسان نمی باشد")
        return password
    }

    private fun session(user: User, reply: JsonObject) {
        val hash = (1..32).joinToString("") { "0123456789abcdef"[random.nextInt(16)].toString() }
        user.sessions += hash
        reply.addProperty("hash", hash)
        reply.addProperty("uid", user.uid)
    }

    private fun sendCode(mobile: String, digits: Int): Code {
        val code = (1..digits).joinToString("") { random.nextInt(10).toString() }
        outbox += Sms(mobile, code)
        return Code(code, System.currentTimeMillis() + 2 * 60 * 1000)
    }

    private fun live(code: Code?, typed: String) = code != null && code.code == typed && System.currentTimeMillis() < code.until

    private fun book(card: Card, rial: Long) {
        card.balance += rial
        val now = Calendar.getInstance(ULocale("fa_IR@calendar=persian"))
        val date = String.format(Locale.ROOT, "%02d%02d%02d", now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))
        val time = String.format(Locale.ROOT, "%02d%02d%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND))
        card.transactions += Transaction(date, time, rial, card.balance)
    }

    private fun notify(user: User, message: String) {
        val now = Calendar.getInstance(ULocale("fa_IR@calendar=persian"))
        user.notifications += Notification(message, "${now.get(Calendar.YEAR)}/${now.get(Calendar.MONTH) + 1}/${now.get(Calendar.DAY_OF_MONTH)}")
    }
}
