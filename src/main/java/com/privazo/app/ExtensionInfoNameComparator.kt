package com.privazo.app

import kotlin.comparisons.compareValues

/** 按名称排序扩展 */
class ExtensionInfoNameComparator<T> : Comparator<ExtensionInfo> {
    /**
     * compareValues puts a null name first, otherwise natural name order.
     */
    override fun compare(a: ExtensionInfo, b: ExtensionInfo) = compareValues(a.name, b.name)
}
