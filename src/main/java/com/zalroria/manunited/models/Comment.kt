/*
 * Holds one user comment linked to a news item by newsId, with like, dislike and flag counters, a
 * soft-delete flag and a creation-time timestamp.
 */
package com.zalroria.manunited.models

class Comment(
    var newsId: Long,
    var username: String,
    var message: String
) {
    var id: Long = 0
    var likesCount: Int = 0
    var dislikesCount: Int = 0
    var timestamp: Long = System.currentTimeMillis()
    var topic: String = ""
    var tags: String = ""
    var flagCount: Int = 0
    var flagReason: String = ""
    var isDeleted: Boolean = false
    var userId: String = ""
}
