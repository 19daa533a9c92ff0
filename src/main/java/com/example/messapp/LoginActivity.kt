/*
 * Signs the user in with a login and password over a one-off TcpClient connection. On success the
 * token and the profile fields the other screens read are stored in SessionManager and the chat
 * list opens; an empty field or a refused login shows a message and the screen stays.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class LoginActivity : BaseActivity() {

    private lateinit var editTextUsername: EditText
    private lateinit var editTextPassword: EditText
    private lateinit var buttonLogin: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        editTextUsername = findViewById(R.id.editTextUsername)
        editTextPassword = findViewById(R.id.editTextPassword)
        buttonLogin = findViewById(R.id.buttonLogin)
        buttonLogin.setOnClickListener { login() }
    }

    private fun login() {
        val username = editTextUsername.text.toString().trim().lowercase()
        val password = editTextPassword.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Введите логин и пароль", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled while the request runs, so a second tap cannot send a second login.
        buttonLogin.isEnabled = false
        lifecycleScope.launch {
            val tcp = TcpClient()
            try {
                if (!tcp.connect()) {
                    Toast.makeText(this@LoginActivity, "Сервер недоступен", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val resp = tcp.send(WsMessage(type = "login", username = username, password = password))
                val token = resp.token
                if (resp.success != true || token.isNullOrBlank()) {
                    Toast.makeText(this@LoginActivity, resp.message ?: "Не удалось войти", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                val session = SessionManager(this@LoginActivity)
                session.saveToken(token)
                session.saveUsername(resp.username ?: username)
                resp.displayName?.let { session.saveDisplayName(it) }
                resp.bio?.let { session.saveBio(it) }
                resp.profileColor?.let { session.saveProfileColor(it) }
                resp.createdAt?.let { session.saveCreatedAt(it) }
                session.saveBadges(resp.badges)
                session.saveEquippedBadge(resp.equippedBadge)
                resp.showBadges?.let { session.saveShowBadges(it) }
                startActivity(Intent(this@LoginActivity, ChatListActivity::class.java))
                finish()
            } catch (e: Exception) {
                Toast.makeText(this@LoginActivity, "Ошибка: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            } finally {
                tcp.close()
                buttonLogin.isEnabled = true
            }
        }
    }
}
