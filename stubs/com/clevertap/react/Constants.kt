// Android source of the npm package clevertap-react-native 3.1.1 (MIT; built for CleverTap Android SDK 7.0.x),
// copied unchanged below this line (CleverTapModule.kt from its src/oldarch); autolinking would compile it into the app.
package com.clevertap.react

object ErrorMessages {
    const val CLEVERTAP_NOT_INITIALIZED = "CleverTap not initialized"
    const val PRODUCTCONFIG_NOT_INITIALIZED = "Product Config not initialized"
    const val FF_NOT_INITIALIZED = "Feature Flags not initialized"
}

object Constants {
    const val REACT_MODULE_NAME = "CleverTapReact"

    const val FCM = "FCM"
    const val BPS = "BPS"
    const val HPS = "HPS"
}
