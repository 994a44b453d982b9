/*
 * Orders March values ascending by their id through compareValues.
 */
package com.garrilin.watch

import java.util.Comparator

class MarchesPanelComparator : Comparator<March> {
    override fun compare(a: March, b: March) = compareValues(a.id, b.id)
}
