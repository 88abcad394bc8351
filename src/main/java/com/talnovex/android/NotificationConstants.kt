/*
 * Holds shared constants for a calling notification: its channel and notification ids, intent
 * extra keys, event names, and property keys along with their allowed values.
 */
package com.talnovex.android

object NotificationConstants {

    const val CHANNEL_ID = "astro_calling_channel_v3"
    const val NOTIFICATION_ID = 9999
    const val EXTRA_NOTIFICATION_DATA = "notification_data"
    const val EXTRA_CALLER_NAME = "caller_name"
    const val EXTRA_CALLER_IMAGE = "caller_image"
    const val EXTRA_ASTRO_ID = "astro_id"
    const val EXTRA_LAUNCHED_FROM_CODE = "launched_from_code"

    // Event names
    const val EVENT_FCM_NOTIFICATION_RECEIVED = "FCM_NOTIFICATION_RECEIVED"
    /**
     * Popup and overlay each have one event for being viewed and one for being clicked.
     */
    const val EVENT_NOTIFICATION_POPUP_VIEW = "EVENT_NOTIFICATION_POPUP_VIEW"
    const val EVENT_NOTIFICATION_POPUP_CLICKED = "EVENT_NOTIFICATION_POPUP_CLICKED"
    const val EVENT_NOTIFICATION_OVERLAY_VIEW = "EVENT_NOTIFICATION_OVERLAY_VIEW"
    const val EVENT_NOTIFICATION_OVERLAY_CLICKED = "EVENT_NOTIFICATION_OVERLAY_CLICKED"

    // Property keys
    const val PROPERTY_SOURCE = "SOURCE"
    const val PROPERTY_CTA = "CTA"

    // Property values
    const val CTA_ACCEPT = "ACCEPT"
    const val CTA_REJECT = "REJECT"
    const val CTA_POPUP = "POPUP"

    const val SOURCE_OUR_APP = "OUR_APP"
    const val SOURCE_OTHER_APP = "OTHER_APP"

}
