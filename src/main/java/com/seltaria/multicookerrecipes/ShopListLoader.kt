package com.seltaria.multicookerrecipes

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Reads the shopping list that RecipeActivity and ShoppingFragment keep in
 * data/data/<package>/shoplist.json, shaped {"IngredientsNew":[{"<recipeId>":[{"0":"..."}]}]}.
 * A missing, unreadable or broken file gives an empty list.
 */
class ShopListLoader(private val context: Context) {

    fun load(): JSONObject {
        val file = File("data/data/" + context.packageName + "/shoplist.json")
        if (file.exists()) {
            try {
                return JSONObject(file.readText(Charsets.UTF_8))
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return JSONObject("{\"IngredientsNew\":[]}")
    }
}
