/*
 * Pairs a mutable id string with a mutable message string.
 */
package com.zalroria.manunited.models.pojo

class Issue(
    var id: String,
    var message: String
)
