package com.privazo.app

/** LazyRow items 的默认 contentType，恒为 null */
object RuntimeRecommendedStripNoKey : (Any?) -> Nothing? {
    /**
     * Every item shares the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
