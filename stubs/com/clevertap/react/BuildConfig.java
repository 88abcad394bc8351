// The BuildConfig that Gradle generates for the npm package clevertap-react-native (its build.gradle sets
// IS_NEW_ARCHITECTURE_ENABLED from the app's newArchEnabled). This build compiles the package's
// src/oldarch module (CleverTapModule.kt), so the flag is false.
package com.clevertap.react;

public final class BuildConfig {
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
