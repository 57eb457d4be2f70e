/*
 * Holds a country, city and coordinates, all kept as unparsed, mutable strings.
 */
package com.zalroria.manunited.models.pojo

class User(
    var country: String,
    var city: String,
    var latitude: String,
    var longitude: String
)
