/*
 * Turns a list of JSON objects into one org.json array.
 */
package com.wflaiedu.homeworkscanner

import org.json.JSONArray
import org.json.JSONObject

fun List<JSONObject>.toJsonArray(): JSONArray = JSONArray(this)
