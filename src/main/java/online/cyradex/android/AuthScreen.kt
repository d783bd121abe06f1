package online.cyradex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Sign in, sign up with the e-mailed code, and password recovery; the root shows busy and notice.
@Composable
fun AuthScreen(vm: CyradexViewModel, onDemo: () -> Unit) {
    var mode by rememberSaveable { mutableStateOf("login") }
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(vm.verificationResendAt) {
        while (true) {
            now = System.currentTimeMillis()
            if (now >= vm.verificationResendAt) break
            delay(1_000)
        }
    }
    val wait = ((vm.verificationResendAt - now + 999) / 1000).coerceAtLeast(0)
    @Composable fun field(value: String, label: String, secret: Boolean = false, change: (String) -> Unit) = OutlinedTextField(
        value, change, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppMark(Mark.LOCK, null, Modifier.size(48.dp), MaterialTheme.colorScheme.primary)
        Text(
            when (mode) {
                "register" -> "Новый аккаунт"
                "verify" -> "Подтверждение почты"
                "recover", "reset" -> "Восстановление пароля"
                else -> "Вход"
            },
            style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
        )
        if (vm.emailDelivery == "disabled" && mode != "login") Text("Отправка писем сейчас недоступна", color = MaterialTheme.colorScheme.error)
        when (mode) {
            "register" -> {
                field(email, "Email") { email = it }
                field(name, "Имя пользователя") { name = it }
                field(password, "Пароль", true) { password = it }
                Button({ vm.register(email.trim(), name.trim(), password) { mode = "verify" } }, Modifier.fillMaxWidth(), !vm.busy) { Text("Создать аккаунт") }
                TextButton({ mode = "login" }) { Text("У меня уже есть аккаунт") }
            }
            "verify" -> {
                Text("Введите код из письма, отправленного на $email")
                field(code, "Код из письма") { code = it }
                Button({ vm.verify(code) { code = ""; mode = "login" } }, Modifier.fillMaxWidth(), !vm.busy) { Text("Подтвердить") }
                TextButton({ vm.resendVerification(email.trim()) }, enabled = wait == 0L && !vm.busy) {
                    Text(if (wait > 0) "Отправить код снова через $wait с" else "Отправить код снова")
                }
                TextButton({ mode = "login" }) { Text("Назад ко входу") }
            }
            "recover" -> {
                field(email, "Email") { email = it }
                Button({ vm.recover(email.trim()) { mode = "reset" } }, Modifier.fillMaxWidth(), !vm.busy) { Text("Получить код") }
                TextButton({ mode = "login" }) { Text("Назад ко входу") }
            }
            "reset" -> {
                field(code, "Код из письма") { code = it }
                field(password, "Новый пароль", true) { password = it }
                Button({ vm.resetPassword(code, password) { code = ""; password = ""; mode = "login" } }, Modifier.fillMaxWidth(), !vm.busy) { Text("Сменить пароль") }
                TextButton({ mode = "login" }) { Text("Назад ко входу") }
            }
            else -> {
                field(email, "Email") { email = it }
                field(password, "Пароль", true) { password = it }
                Button({ vm.login(email.trim(), password) }, Modifier.fillMaxWidth(), !vm.busy) { Text("Войти") }
                TextButton({ mode = "register" }) { Text("Создать аккаунт") }
                TextButton({ mode = "recover" }) { Text("Забыли пароль?") }
            }
        }
        TextButton(onDemo) { Text("Посмотреть демо") }
    }
}
