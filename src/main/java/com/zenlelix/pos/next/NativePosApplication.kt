package com.zenlelix.pos.next

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.zenlelix.pos.next.core.push.NativeQrFirebaseService

class NativePosApplication : Application() {
    private var startedActivities = 0

    /** True while an activity of the app is started. */
    val isForeground: Boolean
        get() = startedActivities > 0

    override fun onCreate() {
        super.onCreate()
        NativeQrFirebaseService.ensureChannel(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { startedActivities += 1 }
            override fun onActivityStopped(activity: Activity) { startedActivities -= 1 }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
