package com.privazo.app

suspend fun fetchWrappersCatalog(url: String): List<WrapperItem> = TODO("#4")
