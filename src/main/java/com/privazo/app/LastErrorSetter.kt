/*
 * Stores a brief error text for the named download in the manager.
 */
package com.privazo.app

class LastErrorSetter(private val fileName: String, private val brief: String) {
    suspend operator fun invoke() {
        DownloadsManager.setLastError(fileName, brief)
    }
}
