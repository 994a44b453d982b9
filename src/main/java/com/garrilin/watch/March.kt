/*
 * Holds one march as a data class; troops, returnAt, status, rounds and targetHp can change in
 * place, while every other property is fixed at construction, so copies or updates must keep those
 * fields consistent.
 */
package com.garrilin.watch

/** A troop march. */
data class March(val id: Int, val playerId: Int, val playerName: String,
                 val targetId: Int, val mode: String, var troops: Int,
                 val fx: Float, val fy: Float, val tx: Float, val ty: Float,
                 val depart: Long, val arrive: Long, var returnAt: Long,
                 var status: String, var rounds: Int, val result: String,
                 var targetHp: Int, val targetMaxHp: Int, val targetName: String,
                 val targetLevel: Int) {
    /**
     * Lists every constructor property in declaration order, in the same form a generated data
     * class toString uses.
     */
    override fun toString(): String =
        "March(id=$id, playerId=$playerId, playerName=$playerName, targetId=$targetId" +
            ", mode=$mode, troops=$troops, fx=$fx, fy=$fy, tx=$tx, ty=$ty" +
            ", depart=$depart, arrive=$arrive, returnAt=$returnAt, status=$status" +
            ", rounds=$rounds, result=$result, targetHp=$targetHp, targetMaxHp=" +
            "$targetMaxHp, targetName=$targetName, targetLevel=$targetLevel)"
}
