/*
 * Holds the logo, link and message strings for one social network entry.
 */
package com.zalroria.manunited.models.pojo

class SocialNetwork(
    var logo: String,
    var link: String,
    var message: String
)
