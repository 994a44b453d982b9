package com.garrilin.watch

/** Данные домика на сетке (Grid); name, hp и level изменяемы. */
data class Plot(
    val id: Int, val ownerId: Int, val owner: String,
    val x: Int, val y: Int, val size: Int,
    var name: String, var hp: Int, val maxHp: Int, var level: Int,
)
