/*
 * Orders Plot values ascending by their id through compareValues.
 */
package com.garrilin.watch

import java.util.Comparator

class MyPlotsPanelComparator : Comparator<Plot> {
    override fun compare(a: Plot, b: Plot) = compareValues(a.id, b.id)
}
