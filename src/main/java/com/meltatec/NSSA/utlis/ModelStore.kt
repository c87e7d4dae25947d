/*
 * Serializes the model to JSON with GsonUtils and stores it under key with an asynchronous write.
 */
package com.meltatec.NSSA.utlis

/**
 * 以 JSON 形式把数据模型存入本地缓存
 */
object ModelStore {

    @JvmStatic
    fun put(key: String, model: Any?) {
        SpHelper.putString(key, GsonUtils.toJson(model))
    }
}
