/*
 * Process-wide holder for the last value passed to enableSecure.
 */
package com.talnovex.android

object SecureFlagState {
  @Volatile
  var isEnabled: Boolean = false
}
