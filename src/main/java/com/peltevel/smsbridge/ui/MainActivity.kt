/*
 * Hosts the app's Compose UI by enabling edge-to-edge drawing, then setting Accountant as the
 * activity's whole content.
 */
package com.peltevel.smsbridge.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            Accountant()
        }
    }
}
