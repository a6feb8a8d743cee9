package com.zenlelix.pos.next

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zenlelix.pos.next.core.push.NativeFcmRegistration
import com.zenlelix.pos.next.core.webpos.WebPosClient
import com.zenlelix.pos.next.ui.MobilePosLiveScreen

class MainActivity : ComponentActivity() {
    private val client by lazy { WebPosClient(BuildConfig.WEB_POS_API_URL, applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_ZenleLixNative)
        super.onCreate(savedInstanceState)
        NativeFcmRegistration.captureNotificationIntent(this, intent)
        setContent { MobilePosLiveScreen(client) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        NativeFcmRegistration.captureNotificationIntent(this, intent)
    }
}
