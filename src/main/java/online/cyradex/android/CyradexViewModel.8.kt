package online.cyradex.android

import android.os.Build
import androidx.lifecycle.AndroidViewModel
import org.json.JSONArray
import org.json.JSONObject

class CyradexViewModel : AndroidViewModel {
    internal val api: Api
    private val vault: LocalVault
    internal var token: String
    internal var userId: String

    fun register(email: String, name: String, password: String, done: () -> Unit) = run {
        val body = JSONObject().put("email", email).put("username", name).put("password", password)
        api.request("auth/register", "POST", body)
        // The verification code may be requested again after one minute
        setVerificationResendAt(System.currentTimeMillis() + 60_000)
        setNotice("Проверьте почту и введите код из письма")
        done()
    }

    fun resendVerification(email: String) = run {
        val body = JSONObject().put("email", email)
        api.request("auth/resend-email", "POST", body)
        // Each resend restarts the one-minute wait.
        setVerificationResendAt(System.currentTimeMillis() + 60_000)
        setNotice("Если адрес ожидает подтверждения, код отправлен. Проверьте входящие и папку «Спам»")
    }

    fun verify(code: String, done: () -> Unit) = run {
        // Trimming drops spaces or newlines picked up when the code is pasted from the email.
        val body = JSONObject().put("token", code.trim())
        api.request("auth/verify-email", "POST", body)
        setNotice("Email подтверждён. Войдите в аккаунт")
        done()
    }

    fun recover(email: String, done: () -> Unit) = run {
        val body = JSONObject().put("email", email)
        api.request("auth/recovery", "POST", body)
        // The notice does not depend on the address, so it does not reveal whether an account
        // exists.
        setNotice("Если аккаунт существует, письмо с кодом отправлено")
        done()
    }

    fun resetPassword(code: String, password: String, done: () -> Unit) = run {
        val body = JSONObject().put("token", code.trim()).put("password", password)
        api.request("auth/reset-password", "POST", body)
        setNotice("Пароль изменён. Войдите снова")
        done()
    }

    fun login(email: String, password: String, done: () -> Unit = {}) = run {
        val body = JSONObject().put("email", email).put("password", password).put("deviceName", Build.MANUFACTURER + " " + Build.MODEL)
        val response = JSONObject(api.request("auth/login", "POST", body))
        token = response.string("token")
        // The session token is stored before the UI is marked signed in.
        vault.write("session", token)
        setSignedIn(true)
        val user = response.getJSONObject("user")
        vault.write("me", user.toString())
        setUsername(user.string("username"))
        userId = user.string("id")
        // Cached chats are keyed per user, so userId must be set first; with no cached row the
        // list starts empty from "[]".
        setChats(chats(JSONArray(vault.readStrict("chat.sync.rows.$userId") ?: "[]")))
        configureMessaging()
        done()
    }

}
