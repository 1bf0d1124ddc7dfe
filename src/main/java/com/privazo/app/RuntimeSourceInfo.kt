package com.privazo.app

/** 运行库来源：名称、地址与渠道（官网直链 / 镜像托管） */
data class RuntimeSourceInfo(val name: String, val url: String, val track: String)
