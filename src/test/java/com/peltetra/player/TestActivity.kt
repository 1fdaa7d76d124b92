package com.peltetra.player

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** An app's activity, with the theme that an app's manifest would give it. */
class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}
