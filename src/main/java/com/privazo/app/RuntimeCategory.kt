package com.privazo.app

enum class RuntimeCategory(val order: Int) {
    DOTNET(0),
    VC_RUNTIME(1),
    CODEC(2),
}
