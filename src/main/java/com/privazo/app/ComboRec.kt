/*
 * Records a combination of string pairs together with its count and its share.
 */
package com.privazo.app

data class ComboRec(val combo: List<Pair<String,String>>, val count: Int, val share: Double)
