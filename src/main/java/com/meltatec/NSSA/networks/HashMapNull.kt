package com.meltatec.NSSA.networks

/**
 * 请求参数表，值可为空
 */
open class HashMapNull : HashMap<String, String?>()
