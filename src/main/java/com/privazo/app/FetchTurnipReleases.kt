package com.privazo.app

suspend fun fetchTurnipReleases(source: TurnipSource, adrenoSeries: String): List<GithubRelease> = TODO("#4")
