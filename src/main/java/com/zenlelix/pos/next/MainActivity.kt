package com.zenlelix.pos.next

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zenlelix.pos.next.ui.ZenlelixSessionRestoringScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_ZenleLixNative)
        super.onCreate(savedInstanceState)
        setContent { ZenlelixSessionRestoringScreen() }
    }
}
