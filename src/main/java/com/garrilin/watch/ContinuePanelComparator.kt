/*
 * Orders Plot values ascending by their id through compareValues.
 */
package com.garrilin.watch

import java.util.Comparator

class ContinuePanelComparator : Comparator<Plot> {
    override fun compare(a: Plot, b: Plot) = compareValues(a.id, b.id)
}
