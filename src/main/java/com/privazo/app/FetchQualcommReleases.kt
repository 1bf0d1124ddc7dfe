package com.privazo.app

suspend fun fetchQualcommReleases(source: QualcommSource): List<GithubRelease> = TODO("#4")
