package com.privazo.app

object RuntimeLibraryParser {
    fun parse(json: String): List<RuntimeComponent> = TODO("#8")
}
