/*
 * Gathers on/off flags, a version code, error-screen text, a stream URL and nested advert, social
 * network and tab settings in one mutable holder.
 */
package com.zalroria.manunited.models.pojo

/**
 * None of the sixteen properties has a default, so every one must be passed in.
 */
class ApiSettings(
    var enabled: Boolean,
    var adsEnabled: Boolean,
    var nativeAdsEnabled: Boolean,
    var appOpenAdEnabled: Boolean,
    var commentsEnabled: Boolean,
    var versionCode: Int,
    var errorMessage: String,
    var errorButtonText: String,
    var errorButtonActionUrl: String,
    var socialNetworks: ArrayList<SocialNetwork>,
    var advert: Advert,
    var streamUrl: String,
    var sourcesJson: String,
    var popularTags: ArrayList<String>,
    var website: String,
    var tabOption: TabOption
)
