package com.privazo.app

/** 按名称排序扩展 */
class ExtensionInfoNameComparator : Comparator<ExtensionInfo> {
    /**
     * Natural (case-sensitive) order of the extension names.
     */
    override fun compare(a: ExtensionInfo, b: ExtensionInfo) = compareValues(a.name, b.name)
}
