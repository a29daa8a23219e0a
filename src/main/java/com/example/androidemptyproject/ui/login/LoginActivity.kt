/*
 * Collects a phone number and a code, asks AuthRepository first to send the code and then to log
 * in, and shows each problem inline in tvError. Both request paths start with checkedPhone, clear
 * the error, disable their button and launch in lifecycleScope. A failure re-enables the button. A
 * send success hands the button to startCountdown, and a login success stores the token and closes
 * the screen with RESULT_OK. onCreate binds every view before it wires the click handlers, so no
 * handler can reach an unset lateinit field.
 */
package com.example.androidemptyproject.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.UserPrefs
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 手机号 + 验证码登录。成功后保存 token，并以 extra_login_success 返回调用方。
 */
class LoginActivity : AppCompatActivity() {

    /**
     * These lateinit views are assigned in onCreate, and reading one before that throws.
     */
    private lateinit var etPhone: TextInputEditText
    private lateinit var etCode: TextInputEditText
    private lateinit var btnSendCode: MaterialButton
    private lateinit var btnLogin: MaterialButton
    private lateinit var cbPrivacy: CheckBox
    private lateinit var tvError: TextView

    /**
     * Created on first use, after App.onCreate has initialized NetworkManager.
     */
    private val repository by lazy { AuthRepository() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        btnSendCode = findViewById(R.id.btn_send_code)
        btnLogin = findViewById(R.id.btn_login)
        cbPrivacy = findViewById(R.id.cb_privacy)
        tvError = findViewById(R.id.tv_error)

        // Leaving by the back arrow sets no result, so the caller gets the default
        // RESULT_CANCELED.
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        btnSendCode.setOnClickListener { sendCode() }
        btnLogin.setOnClickListener { login() }
    }

    private fun sendCode() {
        val phone = checkedPhone() ?: return
        hideError()
        // Disabled while the request runs, so one tap sends one code; the countdown keeps it
        // disabled after a success.
        btnSendCode.isEnabled = false
        lifecycleScope.launch {
            // The callbacks run in the lifecycleScope coroutine on the main thread, so they can
            // update views directly.
            repository.sendCode(phone)
                .onSuccess {
                    Toast.makeText(this@LoginActivity, R.string.login_code_sent, Toast.LENGTH_SHORT).show()
                    startCountdown()
                }
                .onFailure { e ->
                    showError(e.message ?: "发送验证码失败")
                    // The button comes back only on failure; on success the countdown keeps it
                    // disabled.
                    btnSendCode.isEnabled = true
                }
        }
    }

    private fun login() {
        val phone = checkedPhone() ?: return
        // A code made only of spaces trims to empty and is rejected without a request.
        val code = etCode.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) {
            showError("请输入验证码")
            return
        }
        // Privacy consent is checked only here, so a code can be sent before the box is ticked.
        if (!cbPrivacy.isChecked) {
            showError(getString(R.string.login_privacy_required))
            return
        }
        hideError()
        // The button is not re-enabled on success, because the activity finishes.
        btnLogin.isEnabled = false
        lifecycleScope.launch {
            repository.login(phone, code)
                .onSuccess { data ->
                    UserPrefs.accessToken = data.token
                    Toast.makeText(this@LoginActivity, R.string.login_success_toast, Toast.LENGTH_SHORT).show()
                    // setResult has to come before finish() for the result to reach the caller.
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_LOGIN_SUCCESS, true))
                    finish()
                }
                .onFailure { e ->
                    showError(e.message ?: "登录失败")
                    btnLogin.isEnabled = true
                }
        }
    }

    /**
     * Returns the trimmed phone, or null after showing that it is empty.
     */
    private fun checkedPhone(): String? {
        val phone = etPhone.text?.toString()?.trim().orEmpty()
        if (phone.isEmpty()) {
            showError("请输入手机号")
            return null
        }
        return phone
    }

    /**
     * Ticks once a second on the send button; the job ends with the activity.
     */
    private fun startCountdown() {
        btnSendCode.isEnabled = false
        lifecycleScope.launch {
            // With COUNTDOWN_SECONDS = 60 the label shows 60, 59, … 1, one second apart, for about
            // 60 seconds in all.
            for (left in COUNTDOWN_SECONDS downTo 1) {
                btnSendCode.text = getString(R.string.login_countdown, left)
                delay(1000L)
            }
            // This restores the normal label once the last tick has passed.
            btnSendCode.setText(R.string.login_send_code)
            btnSendCode.isEnabled = true
        }
    }

    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }

    private fun hideError() {
        // The text is cleared as well as hidden, so a later showError never shows a stale message.
        tvError.text = ""
        tvError.visibility = View.GONE
    }

    companion object {
        /** Read by MineFragment from the result intent. */
        const val EXTRA_LOGIN_SUCCESS = "extra_login_success"

        private const val COUNTDOWN_SECONDS = 60
    }
}
