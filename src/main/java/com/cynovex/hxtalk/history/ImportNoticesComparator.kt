/*
 * Orders values by CallNotice created time, earliest first; arguments that are not CallNotice
 * throw ClassCastException.
 */
package com.cynovex.hxtalk.history

import com.cynovex.hxtalk.incoming.CallNotice

internal class ImportNoticesComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return compareValues((a as CallNotice).created, (b as CallNotice).created)
    }
}
