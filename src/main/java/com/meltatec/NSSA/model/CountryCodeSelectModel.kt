package com.meltatec.NSSA.model

/**
 * 区号选择列表项，code如"+86"
 */
class CountryCodeSelectModel(var code: String, var name: String)
