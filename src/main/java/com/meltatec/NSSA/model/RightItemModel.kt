package com.meltatec.NSSA.model

import android.graphics.drawable.Drawable

/**
 * 菜单/分享弹窗的一项：文字和图标
 */
class RightItemModel(var name: String, var icon: Drawable)
