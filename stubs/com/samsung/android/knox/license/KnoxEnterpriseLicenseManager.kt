// Stand-in for the Samsung Knox SDK class of this name (no registry serves the SDK). It stands for the
// device's Knox service and Samsung's licence server: every activation is refused, and the answer
// arrives as Knox's licence-status broadcast, as on a device.
package com.samsung.android.knox.license

import android.content.Context
import android.content.Intent

class KnoxEnterpriseLicenseManager private constructor(private val context: Context) {
    fun activateLicense(licenseKey: String) {
        context.sendBroadcast(
            Intent(ACTION_LICENSE_STATUS)
                .setPackage(context.packageName)
                .putExtra(EXTRA_LICENSE_RESULT_TYPE, LICENSE_RESULT_TYPE_ACTIVATION)
                .putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE)
        )
    }

    companion object {
        const val ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS"
        const val EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE"
        const val EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE"
        const val LICENSE_RESULT_TYPE_ACTIVATION = 800
        const val ERROR_NONE = 0
        const val ERROR_INVALID_LICENSE = 201

        @JvmStatic
        fun getInstance(context: Context) = KnoxEnterpriseLicenseManager(context.applicationContext)
    }
}
