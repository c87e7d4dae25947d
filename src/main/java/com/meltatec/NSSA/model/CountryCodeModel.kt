/*
 * Holds one country's code, name and phone length, which default to empty strings and 0.
 */
package com.meltatec.NSSA.model

/**
 * 国家区号
 */
class CountryCodeModel {
    var countryCode: String = ""
    var countryName: String = ""
    var phoneLength: Int = 0
}
