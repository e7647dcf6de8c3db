package com.pridebex.solo.act

import android.app.Activity
import android.content.Intent
import android.os.Bundle

// The launcher entry: opens the main screen as coming from "AI", the one caller for which AM
// imports the stored servers.
class AI : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, AM::class.java).putExtra("from", "AI"))
        finish()
    }
}
