package com.garvetro.seal

/** 密码学参数失败（长度不对 / 编码非法）。 */
class SealException(message: String) : Exception(message)
