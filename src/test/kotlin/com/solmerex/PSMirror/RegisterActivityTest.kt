package com.solmerex.PSMirror

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var web: HttpServer

    @Before
    fun startWeb() {
        web = startWebServer(1, folder.root)
    }

    @After
    fun stopWeb() {
        web.stop(0)
    }

    private fun logIn(activity: RegisterActivity, email: String, password: String) {
        activity.findViewById<EditText>(R.id.account_input).setText(email)
        activity.findViewById<EditText>(R.id.password_input).setText(password)
        activity.findViewById<Button>(R.id.start_btn).performClick()
    }

    @Test
    fun logInReturnsTheAccountOrToastsTheServersInfo() {
        Robolectric.buildActivity(IndexActivity::class.java).setup()
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        logIn(activity, "a@b.example", "")
        // Any request runs off the main thread, so the sleep gives it time to answer, and waitFor
        // { true } then runs the main looper once; a toast posted by that answer would show before
        // the null check.
        Thread.sleep(300)
        waitFor { true }
        assertNull(ShadowToast.getLatestToast())

        logIn(activity, "a@b.example", "wrong")
        // waitFor polls the main looper for up to 15 seconds, so a slow answer is waited on rather
        // than missed.
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("wrong email or password", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        logIn(activity, "a@b.example", "secret")
        waitFor { activity.isFinishing }
        assertEquals(activity.getString(R.string.register_login_success), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The address carries the uid and the email the login used.
        assertEquals("http://172.16.10.140:53330/index?uid=1&email=a@b.example", shadowOf(activity).resultIntent.getStringExtra("result"))
    }
}
