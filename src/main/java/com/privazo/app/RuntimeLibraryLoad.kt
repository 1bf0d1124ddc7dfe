package com.privazo.app

/** 运行库加载：委托 RuntimeLibraryRepository */
suspend fun loadRuntimeComponents(): List<RuntimeComponent> = RuntimeLibraryRepository.load()
