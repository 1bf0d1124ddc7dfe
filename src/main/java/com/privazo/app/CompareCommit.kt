/*
 * Holds one commit's message, author and date as plain strings.
 */
package com.privazo.app

data class CompareCommit(val message: String, val author: String, val date: String)
