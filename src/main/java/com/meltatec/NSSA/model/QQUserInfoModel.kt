package com.meltatec.NSSA.model

/**
 * QQ用户信息
 */
class QQUserInfoModel
