/*
 * Holds compile-time strings read elsewhere: identifiers and a region code for API requests, base
 * addresses for images, the portal and its privacy page, a store page address, category names, and
 * the phrase used for each news tab.
 */
package com.zalroria.manunited.helpers

object Constants {

    const val API_APP_ID = "com.zalroria.manunited"
    const val API_REGION = "en"
    const val API_TAG = "manchester united"

    const val BASE_IMAGE_URL = "img.example"
    const val BASE_URL = "https://portal.example"
    const val MAIN_CATEGORY = "sport"
    const val OTHER_CATEGORIES = ""
    const val PLAY_STORE_MOBILE_URL = "https://play.google.com/store/apps/details?id=com.zalroria.manunited"
    const val PRIVACY_POLICY_URL = "https://portal.example/pravila"

    const val TAB_CLUB_NEWS = "manchester united"
    const val TAB_ENGLAND_NATIONAL_TEAM_NEWS = "england football team"
    const val TAB_NEWS = "football news"
    const val TAB_PREMIER_LEAGUE = "premier league"
    const val TAB_TRANSFERS_NEWS = "transfers"
}
