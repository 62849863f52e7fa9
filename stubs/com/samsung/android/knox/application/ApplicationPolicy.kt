// Stand-in for the Samsung Knox SDK class of this name (no registry serves the SDK). Knox installs
// nothing for an app without an activated licence, and the licence server stand-in activates none,
// so every silent install is refused.
package com.samsung.android.knox.application

class ApplicationPolicy internal constructor() {
    fun installApplication(apkFilePath: String, installOnSDCard: Boolean): Boolean = false
}
