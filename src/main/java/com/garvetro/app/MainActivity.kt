package com.garvetro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole interface comes from the GarveTroApp composable, set only after super.onCreate
        // runs.
        setContent { GarveTroApp() }
    }
}
