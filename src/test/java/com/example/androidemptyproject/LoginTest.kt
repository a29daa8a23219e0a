/*
 * Runs LoginActivity and MainActivity under Robolectric against a SignInStubServer that the
 * companion starts once for the whole class. The companion sets `auth.baseUrl` to the server's
 * local port and resets NetworkManager before any activity is built, so the app's HTTP calls reach
 * that server. The `sendCode` helper types a phone, taps send, waits for the countdown to start
 * and returns the code the server recorded, and the login tests build on it. The Mine test never
 * runs LoginActivity: it fakes the returned result and the stored token to drive logging in and
 * out.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.androidemptyproject.net.api.AuthApiService
import com.example.androidemptyproject.net.api.SendCodeReq
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.util.UserPrefs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import signin.SignInStubServer

/** Login through the sign-in stand-in, and logout in Mine. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * One server for the class's lifetime, shared by every test; codes and the last Authorization
     * header are read back from it.
     */
    companion object {
        private val server = SignInStubServer()

        /** Runs before Robolectric creates App, so App's own NetworkManager.init reads the property. */
        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            // The value from `server.start()` becomes the port in the base URL, and the property
            // is set before the reset so the rebuilt client sees it.
            System.setProperty("auth.baseUrl", "http://127.0.0.1:${server.start()}/api/")
            NetworkManager.resetForTest()
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            // The server is stopped first, then the property and the client are cleared, so a
            // later test class doesn't inherit this base URL.
            server.stop()
            System.clearProperty("auth.baseUrl")
            NetworkManager.resetForTest()
        }
    }

    /**
     * Each helper looks its view up by id on every call, so an id missing from the current layout
     * fails at the call rather than silently.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.error() = findViewById<TextView>(R.id.tv_error).text.toString()

    private fun sendCode(activity: Activity, phone: String): String {
        activity.type(R.id.et_phone, phone)
        activity.click(R.id.btn_send_code)
        val button = activity.findViewById<TextView>(R.id.btn_send_code)
        // The button reading the countdown at 60 shows the send request went out on IO and its
        // reply came back to the main thread.
        idleUntil { button.text == activity.getString(R.string.login_countdown, 60) }
        assertFalse(button.isEnabled)
        // The code comes from what the server recorded for this phone; `!!` fails the test if no
        // send request reached it.
        return server.lastCode(phone)!!
    }

    @Test
    fun loginSucceedsAndTheTokenIsSent() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // This phone doesn't have the usual mobile format, yet the test expects the whole login to
        // pass.
        val code = sendCode(activity, "0551-1234")
        activity.type(R.id.et_code, code)
        // Ticking the privacy box is required; without it the login is refused, as the next test
        // shows.
        activity.findViewById<CheckBox>(R.id.cb_privacy).isChecked = true
        activity.click(R.id.btn_login)
        // Login finishes asynchronously, so the test waits for the activity to finish instead of
        // asserting right away.
        idleUntil { activity.isFinishing }

        assertEquals(activity.getString(R.string.login_success_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // This extra is the flag the Mine screen's result handler receives in the third test.
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("extra_login_success", false))
        val token = UserPrefs.accessToken!!
        assertTrue(token.isNotEmpty())
        // A later request made through NetworkManager must carry the saved token as `Bearer
        // <token>`, which the server captures as `lastAuthorization`.
        io { NetworkManager.createService(AuthApiService::class.java).sendCode(SendCodeReq("0551-1234", "t")) }
        assertEquals("Bearer $token", server.lastAuthorization)
    }

    @Test
    fun emptyPhoneUntickedBoxAndWrongCodeAreRefused() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.click(R.id.btn_send_code)
        // The empty-phone error shows without idling, so this check happens before any request is
        // sent.
        assertEquals("请输入手机号", activity.error())

        val code = sendCode(activity, "13900139000")
        activity.type(R.id.et_code, code)
        // With a correct code but the box unticked, the privacy error shows instead of a login
        // attempt.
        activity.click(R.id.btn_login)
        assertEquals(activity.getString(R.string.login_privacy_required), activity.error())

        // The wrong code always differs from the real one: if the server sent "000000" the test
        // types "111111", otherwise "000000".
        activity.type(R.id.et_code, if (code == "000000") "111111" else "000000")
        activity.findViewById<CheckBox>(R.id.cb_privacy).isChecked = true
        activity.click(R.id.btn_login)
        // The server's rejection text reaches `tv_error` only after the async call returns, hence
        // the wait.
        idleUntil { activity.error() == "验证码错误或已失效" }
        assertFalse(activity.isFinishing)
        // A refused login leaves no token behind.
        assertFalse(UserPrefs.isLoggedIn)
    }

    @Test
    fun mineOpensLoginTakesItsResultAndLogsOut() {
        // MainActivity reads the journal database, which lives once per JVM and so is emptied
        // first.
        freshDatabase()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.id.tab_mine)
        idleUntil { true }
        val hint = activity.findViewById<TextView>(R.id.tv_login_hint)
        assertEquals(activity.getString(R.string.mine_login_now), hint.text.toString())

        hint.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        // The token is written by hand because LoginActivity never runs; the Mine screen reads it
        // when the result arrives.
        UserPrefs.accessToken = "t1"
        // Delivers the result as if the started LoginActivity had finished with OK and the success
        // extra.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("extra_login_success", true))
        assertEquals(activity.getString(R.string.mine_logout), hint.text.toString())

        activity.click(R.id.btn_logout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Logout asks for confirmation first; only the positive button logs out.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        assertFalse(UserPrefs.isLoggedIn)
        assertEquals(activity.getString(R.string.mine_login_now), hint.text.toString())
        // After logout the token is gone, the hint offers login again and the logout button is
        // hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_logout).visibility)
    }
}
