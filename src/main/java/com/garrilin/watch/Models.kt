/*
 * Turns server JSON into the app's model classes, one function per model. Keys read with getInt
 * are required, and a missing or non-numeric value throws JSONException; opt* keys fall back to an
 * empty string, zero or the stated default.
 */
package com.garrilin.watch

import org.json.JSONException
import org.json.JSONObject

/** Mapper JSON → модели. */
fun parsePlot(obj: JSONObject) = Plot(
    id = obj.getInt("id"),
    ownerId = obj.getInt("owner_id"),
    owner = obj.optString("owner"),
    x = obj.getInt("x"),
    y = obj.getInt("y"),
    size = obj.getInt("size"),
    name = obj.optString("name"),
    hp = obj.getInt("hp"),
    maxHp = obj.getInt("max_hp"),
    level = obj.optInt("level", 1),
)

/**
 * Every key except id is optional; a missing capacity gives 50 and a missing barracks gives 1.
 */
fun parseMe(obj: JSONObject) = Me(
    id = obj.getInt("id"),
    name = obj.optString("name"),
    coins = obj.optInt("coins"),
    troops = obj.optInt("troops"),
    capacity = obj.optInt("capacity", 50),
    barracks = obj.optInt("barracks", 1),
    cells = obj.optInt("cells"),
    incomeRate = obj.optDouble("income_rate", 0.0),
    pending = obj.optInt("pending"),
    protectedUntil = obj.optInt("protected_until"),
)

/**
 * Lets Java callers see the JSONException that getInt raises when id, plot_id, x or y is absent as
 * a checked exception.
 */
@Throws(JSONException::class)
fun parseWeapon(obj: JSONObject) = Weapon(
    id = obj.getInt("id"),
    plotId = obj.getInt("plot_id"),
    x = obj.getInt("x"),
    y = obj.getInt("y"),
    type = obj.optString("type"),
)

/**
 * Only id is required. The coordinate keys use optDouble with no default, so a missing fx, fy, tx
 * or ty becomes NaN, not zero.
 */
fun parseMarch(obj: JSONObject) = March(
    id = obj.getInt("id"),
    playerId = obj.optInt("player"),
    playerName = obj.optString("player_name"),
    targetId = obj.optInt("target"),
    mode = obj.optString("mode"),
    troops = obj.optInt("troops"),
    fx = obj.optDouble("fx").toFloat(),
    fy = obj.optDouble("fy").toFloat(),
    tx = obj.optDouble("tx").toFloat(),
    ty = obj.optDouble("ty").toFloat(),
    depart = obj.optLong("depart"),
    arrive = obj.optLong("arrive"),
    returnAt = obj.optLong("return_at"),
    status = obj.optString("status"),
    rounds = obj.optInt("rounds"),
    result = obj.optString("result"),
    targetHp = obj.optInt("target_hp"),
    targetMaxHp = obj.optInt("target_max_hp"),
    targetName = obj.optString("target_name"),
    targetLevel = obj.optInt("target_level", 1),
)
