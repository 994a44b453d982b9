package com.garrilin.watch

/** Оружие, стоящее на участке сетки. */
data class Weapon(val id: Int, val plotId: Int, val x: Int, val y: Int, val type: String)
