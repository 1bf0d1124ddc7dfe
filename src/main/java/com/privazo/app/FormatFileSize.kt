package com.privazo.app

fun formatFileSize(bytes: Long): String = TODO("#8")
