/*
 * Holds an advert's link, image and message as three mutable, non-null strings.
 */
package com.zalroria.manunited.models.pojo

class Advert(
    var link: String,
    var image: String,
    var message: String
)
