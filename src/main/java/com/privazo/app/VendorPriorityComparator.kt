/*
 * Sorts Turnip sources by vendor fit: the wrapper's vendor first, "any" second and all others
 * last. The "any" check runs first, and a null key puts no source first.
 */
package com.privazo.app

class VendorPriorityComparator(
    private val wrapperVendorKey: String?,
) : Comparator<TurnipSource> {
    override fun compare(a: TurnipSource, b: TurnipSource): Int {
        fun priority(source: TurnipSource): Int = when {
            source.requiredVendor == "any" -> 1
            wrapperVendorKey != null && source.requiredVendor == wrapperVendorKey -> 0
            else -> 2
        }
        return compareValues(priority(a), priority(b))
    }
}
