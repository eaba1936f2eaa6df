/*
 * Bundles a JSON field array, an optional bitmap and a JSON state object.
 */
package com.syretra.pos

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject

data class DiagnosticScreen(val fields: JSONArray, val bitmap: Bitmap?, val state: JSONObject)
