package ru.ralvovia.android

import org.json.JSONObject

/**
 * Missing key or non-array value yields an empty list; non-object elements throw JSONException.
 */
fun JSONObject.objects(key: String): List<JSONObject> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).map { array.getJSONObject(it) }
}
