/*
 * Holds a player record whose coins, troops, incomeRate and pending can change in place; toString
 * lists all properties in declaration order.
 */
package com.garrilin.watch

data class Me(val id: Int, val name: String, var coins: Int, var troops: Int,
              val capacity: Int, val barracks: Int, val cells: Int,
              var incomeRate: Double, var pending: Int, val protectedUntil: Int) {
    override fun toString(): String =
        "Me(id=$id, name=$name, coins=$coins, troops=$troops, capacity=$capacity" +
            ", barracks=$barracks, cells=$cells, incomeRate=$incomeRate, pending=$pending" +
            ", protectedUntil=$protectedUntil)"
}
