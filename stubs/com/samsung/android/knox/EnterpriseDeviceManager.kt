// Stand-in for the Samsung Knox SDK class of this name (no registry serves the SDK): the entry to the
// device's Knox policies, here only the application policy.
package com.samsung.android.knox

import android.content.Context
import com.samsung.android.knox.application.ApplicationPolicy

class EnterpriseDeviceManager private constructor() {
    val applicationPolicy = ApplicationPolicy()

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = EnterpriseDeviceManager()
    }
}
