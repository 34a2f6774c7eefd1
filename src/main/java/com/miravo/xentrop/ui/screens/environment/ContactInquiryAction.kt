package com.miravo.xentrop.ui.screens.environment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

internal class ContactInquiryAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:contact@vendor.example")
            putExtra(Intent.EXTRA_SUBJECT, "Xentrop Private Environment Inquiry")
        }
        // Any launch failure, such as no app handling mailto, is reported to the user with a short message.
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(context, "No app available to send email", Toast.LENGTH_SHORT).show()
        }
    }
}
