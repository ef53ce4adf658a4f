/*
 * Shared launch helper for both test classes. The activity starts from the manifest's launcher
 * entry with its permissions already granted, rather than from a bare buildActivity.
 */
package com.example.imtihan

import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// The host's part, as the phone does it: grants the permissions that the manifest asks for, as
// installing the app does, then starts the manifest's launcher activity (create, start, resume).
fun mulaiAplikasi(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val paket = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
    // requestedPermissions is null when the manifest asks for none, and the !! then throws.
    shadowOf(app).grantPermissions(*paket.requestedPermissions!!)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val kelas = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(kelas, intent).setup()
}
