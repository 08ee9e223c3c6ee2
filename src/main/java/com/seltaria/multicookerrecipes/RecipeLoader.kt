package com.seltaria.multicookerrecipes

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException

/**
 * Reads the recipes shipped with the app from assets/recipes.json, a JSON array of objects with
 * number, title, ingredients, directions, description, info, category, subcategory, type, uid and
 * author. Each recipe's numArray is its index in the returned list, which is what openRecipe()
 * takes. Votes start at 0 and the rating at "0" until a screen reads them from the database.
 */
class RecipeLoader(private val context: Context) {

    private val fileName = "recipes.json"

    fun load(): ArrayList<Recipe> {
        val recipes = ArrayList<Recipe>()
        try {
            val text = context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
            val array = JSONArray(text)
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                recipes.add(
                    Recipe(
                        item.getInt("number"),
                        recipes.size,
                        item.getString("title"),
                        item.getString("ingredients"),
                        item.getString("directions"),
                        item.optString("description", ""),
                        item.optString("info", ""),
                        item.optInt("category", 0),
                        item.optInt("subcategory", 0),
                        item.optInt("type", 0),
                        item.optString("uid", ""),
                        item.optString("author", ""),
                        0,
                        "0"
                    )
                )
            }
        } catch (e: IOException) {
            Log.e("RecipeLoader", "cannot read $fileName", e)
        } catch (e: JSONException) {
            // The recipes read before the broken entry are kept.
            Log.e("RecipeLoader", "cannot parse $fileName", e)
        }
        return recipes
    }
}
