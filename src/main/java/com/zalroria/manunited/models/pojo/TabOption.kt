/*
 * Holds five mutable strings for one tab: title, icon URL, tag, category and subcategory.
 */
package com.zalroria.manunited.models.pojo

class TabOption(
    var title: String,
    var iconUrl: String,
    var tag: String,
    var category: String,
    var subcategory: String
)
