/*
 * Shows a screen with a back button and three cards. Two cards only open information dialogs and
 * start no purchase. The third card hands a web address to whatever app handles ACTION_VIEW.
 */
package com.example.messapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import com.google.android.material.card.MaterialCardView

class MessAppPlusActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messapp_plus)
        applyInsetsToTopBar()

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }

        findViewById<MaterialCardView>(R.id.cardBolts).setOnClickListener {
            showBuyDialog(
                "Молнии",
                "Молнии — внутренняя валюта MessApp.\n\nПока покупка недоступна: скоро добавим оплату через банковскую карту и СБП."
            )
        }

        findViewById<MaterialCardView>(R.id.cardPremium).setOnClickListener {
            showBuyDialog(
                "MessApp Plus",
                "Premium открывает:\n• Уникальные бейджи\n• Кастомные темы\n• Стикеры и реакции\n• Увеличенные лимиты\n• Рамки аватарок\n\nСкоро будет доступно."
            )
        }

        findViewById<MaterialCardView>(R.id.cardMore).setOnClickListener {
            // This needs an installed app that can handle ACTION_VIEW for this URI; otherwise
            // startActivity throws ActivityNotFoundException.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://product.example/"))
            startActivity(intent)
        }
    }

    /**
     * The null positive-button listener means OK only dismisses the dialog. The title and message
     * are shown exactly as passed.
     */
    private fun showBuyDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("ОК", null)
            .show()
    }
}
