package com.meltatec.NSSA.model

/**
 * 图片上传返回
 */
data class PictureModel(var ossKey: String? = null, var ossUrl: String? = null, var id: String? = null)
