/*
 * Holds three mutable, non-null strings: source, display and icon.
 */
package com.zalroria.manunited.models.pojo

class Source(
    var source: String,
    var display: String,
    var icon: String
)
