package com.privazo.app

// Fetches the wrapper catalog.
suspend fun loadWrappersCatalog(): List<WrapperItem> =
    cachedWrappersCatalog("https://contents.example/winlator-contents/main/wrappers.json")
