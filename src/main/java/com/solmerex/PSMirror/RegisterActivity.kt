/*
 * Screen where the user enters an email and password and signs in against a remote login endpoint
 * through Ion. A response with errno 0 returns RESULT_OK with a URL carrying the uid and email in
 * the "result" extra, then finishes; any other errno shows the server's info text. The close
 * button returns RESULT_CANCELED. Analytics sessions are bracketed by onResume and onPause.
 */
package com.solmerex.PSMirror

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.solmerex.PSMirror.Utils.Tools
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.umeng.analytics.MobclickAgent

class RegisterActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val closeBtn = findViewById(R.id.close_btn) as Button
        closeBtn.setOnClickListener { v ->
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        val startBtn = findViewById(R.id.start_btn) as Button
        startBtn.setOnClickListener { view ->
            val email = (findViewById(R.id.account_input) as EditText).text.toString()
            val password = (findViewById(R.id.password_input) as EditText).text.toString()
            // An empty email or password sends no request and shows nothing.
            if (email != "" && password != "") {
                // The endpoint can be overridden through a JVM system property; the hard-coded
                // address is only the fallback.
                Ion.with(this).load(System.getProperty("psmirror.login.url", "https://www.app-server.example/client/login"))
                        .setBodyParameter("email", email)
                        .setBodyParameter("password", password)
                        .setBodyParameter("app", "PsMirror.Android")
                        .setBodyParameter("version", Tools.getVersion())
                        .asJsonObject()
                        .setCallback(object : FutureCallback<JsonObject> {
                            override fun onCompleted(e: Exception?, result: JsonObject?) {
                                // 请求失败时没有返回结果
                                if (result == null) {
                                    // A failed request leaves result null and the handler returns
                                    // without feedback; e is not read.
                                    return
                                }
                                // errno must be present and numeric; 0 means success, and any
                                // other value is an error whose text comes from info.
                                val errno = result.get("errno").asInt
                                if (errno == 0) {
                                    Log.d("DevLog", "login success, uid: " + result.get("uid") + ", email: " + result.get("email"))
                                    val toast = Toast.makeText(this@RegisterActivity, getString(R.string.register_login_success), Toast.LENGTH_SHORT)
                                    toast.show()
                                    val email = result.get("email").toString().replace("\"", "")
                                    val intent = Intent()
                                    // uid also goes through toString but without quote removal, so
                                    // a numeric uid such as 42 gives uid=42.
                                    intent.putExtra("result", "http://172.16.10.140:53330/index?uid=" + result.get("uid").toString() + "&email=" + email)
                                    setResult(Activity.RESULT_OK, intent)
                                    finish()
                                } else {
                                    val toast = Toast.makeText(this@RegisterActivity, result.get("info").asString, Toast.LENGTH_SHORT)
                                    toast.show()
                                }
                            }
                        })
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the onPause call below so the analytics SDK can measure how long this screen
        // is visible.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

}
