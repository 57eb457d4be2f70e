/*
 * Bundles the optional pieces a response can carry: news lists, a single news item, settings, a
 * count and a message, all null or zero by default.
 */
package com.zalroria.manunited.models

import com.zalroria.manunited.models.pojo.ApiSettings

class Data {
    var newsList: ArrayList<News>? = null
    var news: News? = null
    var millis: Long = 0
    var settings: ApiSettings? = null
    var results: Int = 0
    var message: String? = null
    var headlines: ArrayList<News>? = null
    var bonusList1: ArrayList<News>? = null
    var bonusList2: ArrayList<News>? = null
}
