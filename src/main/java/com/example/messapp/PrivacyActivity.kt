/*
 * Shows two privacy switches, fills them from the server's reply to a token check, and only then
 * attaches listeners that send each toggle back to the server. If the server rejects a change, a
 * toast appears and the switch flips back. The badge setting is also kept in the session, but only
 * with values the server has confirmed.
 */
package com.example.messapp

import android.os.Bundle
import android.widget.ImageButton
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.launch

class PrivacyActivity : BaseActivity() {

    private lateinit var session: SessionManager

    private lateinit var swShowLastSeen: MaterialSwitch
    private lateinit var swShowBadges: MaterialSwitch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        applyInsetsToTopBar()

        session = SessionManager(this)

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }

        swShowLastSeen = findViewById(R.id.swShowLastSeen)
        swShowBadges = findViewById(R.id.swShowBadges)

        // Загружаем актуальные значения с сервера
        lifecycleScope.launch {
            // With no saved token, the switches keep their layout defaults and no listeners are
            // ever attached, so toggling them sends nothing.
            val token = session.getToken() ?: return@launch
            val resp = MessagingClient.send(WsMessage(type = "validate_token", token = token))
            // A failed check returns here too, leaving the switches unwired for this screen
            // instance.
            if (resp.success != true) return@launch

            swShowLastSeen.isChecked = resp.showLastSeen != false   // default true
            swShowBadges.isChecked   = resp.showBadges == true       // default false
            session.saveShowBadges(resp.showBadges == true)

            // Listeners are attached only after the switches hold the server values, so setting
            // isChecked above does not send update requests.
            attachListeners()
        }
    }

    private fun attachListeners() {
        swShowLastSeen.setOnCheckedChangeListener(null)
        swShowBadges.setOnCheckedChangeListener(null)

        swShowLastSeen.setOnCheckedChangeListener { _, checked ->
            lifecycleScope.launch {
                val token = session.getToken() ?: return@launch
                val resp = MessagingClient.send(
                    WsMessage(type = "update_show_last_seen", showLastSeen = checked, token = token)
                )
                if (resp.success != true) {
                    Toast.makeText(this@PrivacyActivity, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                    // The listener is removed before the switch is flipped back, so the revert
                    // does not send a second update with the old value. attachListeners then wires
                    // both switches again.
                    swShowLastSeen.setOnCheckedChangeListener(null)
                    swShowLastSeen.isChecked = !checked
                    attachListeners()
                }
            }
        }

        swShowBadges.setOnCheckedChangeListener { _, checked ->
            lifecycleScope.launch {
                val token = session.getToken() ?: return@launch
                val resp = MessagingClient.send(
                    WsMessage(type = "update_show_badges", showBadges = checked, token = token)
                )
                if (resp.success != true) {
                    Toast.makeText(this@PrivacyActivity, resp.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                    swShowBadges.setOnCheckedChangeListener(null)
                    swShowBadges.isChecked = !checked
                    attachListeners()
                } else {
                    // The badge preference is saved locally only after the server accepts it, so
                    // the session never holds a value the server refused.
                    session.saveShowBadges(checked)
                }
            }
        }
    }
}
