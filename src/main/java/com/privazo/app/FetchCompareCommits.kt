/*
 * Calls the GitHub compare endpoint for two refs and turns each listed commit into a CompareCommit
 * of message, author name and date.
 */
package com.privazo.app

import org.json.JSONArray
import org.json.JSONObject

/** The commits after [base] up to and including [head] (GitHub compare), oldest first; failures throw. */
suspend fun fetchCompareCommits(owner: String, repo: String, base: String, head: String): List<CompareCommit> {
    val commits = JSONObject(fetchContentText("https://api.github.com/repos/$owner/$repo/compare/$base...$head"))
        .optJSONArray("commits") ?: JSONArray()
    return List(commits.length()) { i ->
        val commit = commits.getJSONObject(i).getJSONObject("commit")
        val author = commit.optJSONObject("author") ?: JSONObject()
        // A missing author object or field gives an empty string rather than a failure.
        CompareCommit(commit.optStringOrEmpty("message"), author.optStringOrEmpty("name"), author.optStringOrEmpty("date"))
    }
}
