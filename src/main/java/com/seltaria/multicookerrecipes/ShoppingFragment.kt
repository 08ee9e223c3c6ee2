/*
 * Shows a shopping list of recipe ingredients as an expandable list, with one group per recipe
 * number, and keeps it in step with a local JSON file and a per-user Firebase node. loadData
 * parses the JSON from ShopListLoader into three parallel lists indexed by group and child:
 * groupRecipesList, ingredientsList and checkList. The inner ShoppingAdapter reads those lists.
 * Tapping an ingredient toggles its check and adjusts checkedCount; deleteChecked and removeGroup
 * then edit the lists, rebuild the {"IngredientsNew":[...]} JSON, rewrite shoplist.json and push
 * the same string to Firebase. listenToDatabase, added on resume and removed on pause, loads
 * remote changes and uses suppressSync to skip the echo of the fragment's own writes.
 */
package com.seltaria.multicookerrecipes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.joooonho.SelectableRoundedImageView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale

class ShoppingFragment : Fragment() {

    private var rootView: View? = null
    var listView: ExpandableListView? = null
    var adapter: ShoppingAdapter? = null
    private var context: Context? = null
    private var auth: FirebaseAuth? = null
    /**
     * Set by listenToDatabase to the node IngredientsNew/<uid>; the delete paths push to Firebase
     * only when both it and currentUser are set.
     */
    var shoppingRef: DatabaseReference? = null
    private var rootRef: DatabaseReference? = null
    private var currentUser: FirebaseUser? = null
    /**
     * Set to true just before each setValue, so the listener's next onDataChange, which reports
     * that write, is skipped; that call resets it to false.
     */
    var suppressSync: Boolean = false
    /** The listener listenToDatabase adds on resume; onPause removes it. */
    private var shoppingListener: ValueEventListener? = null

    /**
     * Checked ingredients across all groups; the delete button follows it in the click handler and
     * removeGroup, and every reload resets it to zero.
     */
    var checkedCount: Int = 0
    private var deleteButton: Button? = null
    private var emptyLayout: ConstraintLayout? = null

    /**
     * Stored shape is
     * {"IngredientsNew":[{recipeNumber:[{"0":ingredient},{"1":ingredient},...]},...]}; it is
     * rebuilt after each deletion and written to the file and to Firebase.
     */
    var ingredientsObject = JSONObject()
    private var ingredientsArray = JSONArray()
    /**
     * Index i is the same recipe group in groupRecipesList, ingredientsList and checkList, and
     * index j is the same ingredient in the inner two, so every removal must touch all three
     * together.
     */
    var groupRecipesList = ArrayList<Map<String, String>>()
    var ingredientsList = ArrayList<java.util.ArrayList<Map<String, String>>>()
    var checkList = ArrayList<java.util.ArrayList<Map<String, Boolean>>>()
    /**
     * Device language code, read once in onCreate; padNumber uses it to choose how recipe numbers
     * are written.
     */
    private var language = "";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        language = Locale.getDefault().language
        context = requireContext()
        auth = FirebaseAuth.getInstance()
    }

    override fun onResume() {
        super.onResume()
        // loadData replaces the lists, so a new adapter is built each time; the old one would
        // still hold the previous groupRecipesList.
        loadData()
        adapter = ShoppingAdapter(context!!, groupRecipesList)
        listView?.setAdapter(adapter)
        currentUser = auth?.currentUser
        if (currentUser != null){
            // The listener is added on each resume and removed in onPause, so only one is
            // registered at a time.
            listenToDatabase()
        }
        for (i in groupRecipesList.indices) {
            listView?.expandGroup(i)
        }
        // loadData has just reset checkedCount to zero, so the button ends up hidden either way.
        if (checkedCount > 0){
            deleteButton!!.visibility = View.VISIBLE
        }else{
            deleteButton!!.visibility = View.INVISIBLE
        }
        deleteButton!!.visibility = View.INVISIBLE
    }

    override fun onPause() {
        super.onPause()
        // Pairs with listenToDatabase in onResume; without this, each resume would register
        // another listener.
        shoppingListener?.let { shoppingRef?.removeEventListener(it) }
        shoppingListener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_shopping, container, false)
        // The views found below are dereferenced with !! by loadData and the delete paths, so this
        // must run before onResume.
        checkedCount = 0
        emptyLayout = rootView?.findViewById(R.id.noLayout)
        listView = rootView!!.findViewById(R.id.shoppingList)
        val footerView = View.inflate(context, R.layout.transparent_footer, null)
        listView!!.addFooterView(footerView)
        deleteButton = rootView!!.findViewById<View>(R.id.delButton) as Button
        deleteButton!!.setOnClickListener { deleteChecked() }

        return rootView
    }

    private fun deleteChecked(){
        var updated = false
        if (checkList.size > 0) {
            // Both loops walk backwards, so removing an entry never shifts an index that is still
            // to be visited.
            for (i in checkList.indices.reversed()) {
                for (j in checkList[i].indices.reversed()) {
                    // Every check map is built with a "check" key, so checkNotNull does not throw
                    // here.
                    if(checkNotNull(checkList[i][j]["check"]) { "" }) {
                        checkList[i].removeAt(j)
                        ingredientsList[i].removeAt(j)
                        // A group can only empty when j is 0, because lower indexes are still
                        // present, so dropping group i here also ends the inner loop. Groups with
                        // nothing checked stay.
                        if(checkList[i].size == 0){
                            groupRecipesList.removeAt(i)
                            ingredientsList.removeAt(i)
                            checkList.removeAt(i)
                        }
                        updated = true
                    }
                }
            }
            if (updated)
            {
                // Children are renumbered from 0 so that loadData's getString(j.toString()) finds
                // them again. For example, group "000123" holding a, b, c with b checked becomes
                // {"000123":[{"0":"a"},{"1":"c"}]}.
                var ingJson = JSONArray()
                ingredientsArray = JSONArray()
                for (i in ingredientsList.indices) {
                    for (j in ingredientsList[i].indices) {
                        try {
                            val jsonObject = JSONObject()
                            jsonObject.put(j.toString(), ingredientsList[i][j]["ingredient"])
                            ingJson.put(jsonObject)
                        } catch (ex: JSONException) {
                            ex.printStackTrace()
                        }
                    }
                    try {
                        val jsonRecipe = JSONObject()
                        jsonRecipe.put(groupRecipesList[i].getValue("number"), ingJson)
                        ingJson = JSONArray()
                        ingredientsArray.put(jsonRecipe)
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                }
                try {
                    ingredientsObject = JSONObject().put("IngredientsNew", ingredientsArray)
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }
            // This runs whenever checkList is non-empty; if nothing was checked, the unchanged
            // ingredientsObject is saved again.
            adapter?.notifyDataSetChanged()
            try {
                // The file is deleted and rewritten in full with the same JSON string that goes to
                // Firebase.
                val filePath = "data/data/" + context!!.packageName + "/shoplist.json"
                val file = File(filePath)
                file.delete()
                val fos = FileOutputStream(file)
                val outputWriter = OutputStreamWriter(fos)
                outputWriter.write(ingredientsObject.toString())
                if (currentUser != null) {
                    if (shoppingRef != null) {
                        suppressSync = true
                        // The JSON is stored as one string value, which is the form the listener's
                        // prefix test accepts.
                        shoppingRef!!.setValue(ingredientsObject.toString())
                    }
                }
                outputWriter.close()
            } catch (th: Throwable) {
                showSnackbar("Exception: $th")
            }

            showSnackbar(this.getString(R.string.ingredientsWasDel))
        }
        // Every checked item has just been removed, so the count restarts at zero.
        checkedCount = 0
        deleteButton!!.visibility = View.INVISIBLE
        // Shows the empty-state layout in place of the list once no groups remain.
        if (groupRecipesList.isNotEmpty()){
            emptyLayout!!.visibility = View.INVISIBLE
            listView!!.visibility = View.VISIBLE
        }else{
            emptyLayout!!.visibility = View.VISIBLE
            listView!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Groups come from the list passed in, while children and checks are read from the fragment's
     * current ingredientsList and checkList. The adapter must therefore be rebuilt whenever
     * loadData replaces those lists.
     */
    inner class ShoppingAdapter(private val context: Context,
                                private val groupList: ArrayList<Map<String, String>>

    ) : BaseExpandableListAdapter() {

        override fun getGroup(groupPosition: Int): Map<String, String>{
            return groupList[groupPosition]
        }

        override fun getGroupCount(): Int {
            return groupList.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, view: View?, viewGroup: ViewGroup):  View {
            // A fresh header is inflated on every call, ignoring the recycled view. The empty
            // click listener makes the header consume taps unless a recipe match below sets a real
            // one.
            val groupView = View.inflate(context, R.layout.item_top_shoppinglist, null)
            groupView.setOnClickListener { }
            if (groupPosition == 0) {
                val line = groupView.findViewById<View>(R.id.line)
                line.visibility = View.GONE
            }
            val nameText = groupView.findViewById<TextView>(R.id.nameOfRecipe)
            val imageView = groupView.findViewById<View>(R.id.imageRecipe) as SelectableRoundedImageView
            // The shared recipe list is loaded on first need and kept in HomeActivity for later
            // calls.
            if (HomeActivity.recipes == null)
                HomeActivity.recipes = RecipeLoader(context).load()
            for(i in 0 until HomeActivity.recipes!!.size)
            {
                // Linear search comparing the padded recipe number with the group's stored number;
                // recipe 42 in English compares as "555542". With no match, the header keeps its
                // layout title, gets no image and has no click action.
                if (padNumber(HomeActivity.recipes!![i].number.toString()) == groupList[groupPosition]["number"].toString())
                {
                    loadImage(HomeActivity.recipes!![i].number.toString(), imageView)
                    groupView.setOnClickListener { (activity as HomeActivity).openRecipe(HomeActivity.recipes!![i].numArray) }
                    nameText.text = HomeActivity.recipes!![i].title
                    break
                }
            }
            val buttonDel = groupView.findViewById<ImageView>(R.id.buttonDelete)
            // The listener captures groupPosition at bind time; removeGroup calls
            // notifyDataSetChanged, so headers are rebuilt with their new positions.
            buttonDel.setOnClickListener { removeGroup(groupPosition) }
            return groupView
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return ingredientsList[groupPosition][childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return ingredientsList[groupPosition].size
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, view: View?, viewGroup: ViewGroup): View {
            // The recycled row is reused, and its click listener is replaced on each bind with the
            // current positions.
            val childView = view ?: View.inflate(context, R.layout.item_recipe_ing, null)
            val nameText = childView.findViewById<TextView>(R.id.textIngredient)
            val imgCart = childView.findViewById<ImageView>(R.id.imageCart)
            if (checkList[groupPosition][childPosition].getValue("check")){
                imgCart.setImageResource(R.drawable.icon_shopping_checked)
            }else{
                imgCart.setImageResource(R.drawable.icon_shopping_uncheck)
            }
            val layoutIng = childView.findViewById<RelativeLayout>(R.id.layout)
            layoutIng.setOnClickListener {
                // A new map replaces the entry instead of editing the stored one, which is typed
                // as a read-only Map.
                val checkMap = HashMap<String, Boolean>()
                if (checkList[groupPosition][childPosition].getValue("check")){
                    imgCart.setImageResource(R.drawable.icon_shopping_uncheck)
                    checkMap["check"] = false
                    checkList[groupPosition][childPosition] = checkMap
                    // Unchecking the last checked item hides the delete button.
                    checkedCount -= 1
                    if(checkedCount == 0){
                        deleteButton!!.visibility = View.INVISIBLE
                    }
                }else{
                    imgCart.setImageResource(R.drawable.icon_shopping_checked)
                    checkMap["check"] = true
                    checkList[groupPosition][childPosition] = checkMap
                    checkedCount += 1
                    if (deleteButton!!.visibility == View.VISIBLE)
                        return@setOnClickListener
                    deleteButton!!.visibility = View.VISIBLE
                }
            }
            nameText.text = (ingredientsList[groupPosition][childPosition])["ingredient"].toString()
            return childView
        }

        /**
         * Ids are positions, which shift after any removal, so they are reported as unstable.
         */
        override fun hasStableIds(): Boolean {
            return false
        }
        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        override fun areAllItemsEnabled(): Boolean {
            return false
        }
    }

    fun padNumber(num: String) : String
    {
        // Left-pads with zeros to six characters; five steps cover any input of one character or
        // more, so "42" becomes "000042".
        var numRet = num
        if (numRet.length < 6)
            numRet = "0$numRet"
        if (numRet.length < 6)
            numRet = "0$numRet"
        if (numRet.length < 6)
            numRet = "0$numRet"
        if (numRet.length < 6)
            numRet = "0$numRet"
        if (numRet.length < 6)
            numRet = "0$numRet"
        // For languages outside this set, a number not ending in 5 has every zero turned into 5,
        // inner ones included: "42" gives "555542" and "1020" gives "551525". "105" ends in 5, so
        // it stays "000105".
        if (language != "uk" && language != "ru" && language != "kk" && language != "az" && language != "be") {
            if (!numRet.endsWith("5"))
                numRet = numRet.replace("0".toRegex(), "5")
        }
        return numRet
    }

    fun loadImage(num: String, image: ImageView)
    {
        // num is the raw recipe number; padNumber builds the file name, so 42 in a language from
        // the set above gives img000042.jpg.
        val filePathFull = getString(R.string.url_for_recipes) + getString(R.string.path_to_database) + "images/img" + padNumber(num) + ".jpg"
        // The memory cache is skipped and only the downloaded source is kept on disk. The image is
        // decoded at 256 by 256 pixels, and the placeholder shows until it loads.
        Glide.with(this)
            .load(filePathFull)
            .apply(RequestOptions()
                .placeholder(ContextCompat.getDrawable(context!!, R.drawable.empty_image))
                .dontAnimate()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .override(256, 256))
            .into(image)
    }

    private fun showSnackbar(text: String) {
        // Needs the fragment attached to an activity that has mainLayout; requireActivity throws
        // otherwise.
        Snackbar.make(requireActivity().findViewById<ConstraintLayout>(R.id.mainLayout), text, Snackbar.LENGTH_SHORT).show()
    }

    private fun removeGroup(position: Int){
        // Counted before the removal, since checkList[position] refers to another group or nothing
        // once the next lines run.
        checkedCount -= checkList[position].count { it.getValue("check") }
        groupRecipesList.removeAt(position)
        ingredientsList.removeAt(position)
        checkList.removeAt(position)
        var ingJson = JSONArray()
        ingredientsArray = JSONArray()
        // Rebuilds the JSON the same way as deleteChecked, renumbering children from 0.
        for (i in 0 until ingredientsList.size) {
            for (j in ingredientsList[i].indices) {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put(j.toString(), ingredientsList[i][j]["ingredient"])
                    ingJson.put(jsonObject)
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }
            try {
                val jsonRecipe = JSONObject()
                jsonRecipe.put(groupRecipesList[i].getValue("number"), ingJson)
                ingJson = JSONArray()
                ingredientsArray.put(jsonRecipe)
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        }
        try {
            ingredientsObject = JSONObject().put("IngredientsNew", ingredientsArray)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
        adapter?.notifyDataSetChanged()
        // Saves locally and, for a signed-in user, pushes the same string to Firebase with its
        // echo suppressed.
        try {
            val filePath = "data/data/" + context!!.packageName + "/shoplist.json"
            val file = File(filePath)
            file.delete()
            val fos = FileOutputStream(file)
            val outputWriter = OutputStreamWriter(fos)
            outputWriter.write(ingredientsObject.toString())

            if (currentUser != null) {
                if (shoppingRef != null) {
                    suppressSync = true
                    shoppingRef!!.setValue(ingredientsObject.toString())
                }
            }

            outputWriter.close()
        } catch (th: Throwable) {
            showSnackbar("Exception: $th")
        }
        showSnackbar(this.getString(R.string.ingredientsWasDel))
        if (groupRecipesList.isNotEmpty()){
            emptyLayout!!.visibility = View.INVISIBLE
            listView!!.visibility = View.VISIBLE
        }else{
            emptyLayout!!.visibility = View.VISIBLE
            listView!!.visibility = View.INVISIBLE
        }
        // The removed group's checks were taken off checkedCount above; the button stays while
        // other groups still hold checked items.
        deleteButton!!.visibility = if (checkedCount > 0) View.VISIBLE else View.INVISIBLE
    }

    private fun listenToDatabase() {
        currentUser = auth?.currentUser
        rootRef = FirebaseDatabase.getInstance().reference
        if (currentUser != null) {
            shoppingRef = rootRef!!.child("IngredientsNew").child(currentUser!!.uid)
            // keepSynced keeps a local copy of this node current even when no listener is
            // attached.
            shoppingRef!!.keepSynced(true)
            // Firebase calls onDataChange once with the current value right after registration,
            // and again on each change.
            shoppingListener = shoppingRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A true flag means this call reports the fragment's own setValue, so the call
                    // is skipped and the flag cleared.
                    if (!suppressSync) {
                        if (dataSnapshot.value != null) {
                            val json = dataSnapshot.value!!.toString()
                            // Only a value whose text begins with the serialized IngredientsNew
                            // key is accepted; it replaces the local file, and the lists and
                            // adapter are rebuilt.
                            if (json.startsWith("{\"IngredientsNew\"")) {
                                try {
                                    val filePath = "data/data/" + context!!.packageName + "/shoplist.json"
                                    val file = File(filePath)
                                    file.delete()
                                    val fos = FileOutputStream(file)
                                    val outputWriter = OutputStreamWriter(fos)
                                    outputWriter.write(json)
                                    outputWriter.close()
                                } catch (ignored: Throwable) {
                                }

                                loadData()
                                // A new adapter is needed because loadData replaced the lists the
                                // old one held.
                                adapter = ShoppingAdapter(context!!, groupRecipesList)
                                listView?.setAdapter(adapter)
                                for (i in groupRecipesList.indices) {
                                    listView?.expandGroup(i)
                                }
                            } else {
                                // A value in any other form is overwritten with the local list.
                                if (shoppingRef != null) {
                                    suppressSync = true
                                    shoppingRef!!.setValue(ingredientsObject.toString())
                                }
                            }
                        } else {
                            // An empty node is filled with the local list.
                            if (shoppingRef != null) {
                                suppressSync = true
                                shoppingRef!!.setValue(ingredientsObject.toString())
                            }
                        }
                    } else {
                        suppressSync = false
                    }
                }

                // Cancellation is ignored, and the list keeps its current contents.
                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        }
    }

    fun loadData() {
        // Everything is reset first, so all checks and the count are lost on each reload.
        ingredientsObject = JSONObject()
        ingredientsArray  = JSONArray()
        ingredientsObject = ShopListLoader(context!!).load()
        groupRecipesList = ArrayList()
        ingredientsList = ArrayList()
        checkList = ArrayList()
        checkedCount = 0
        // Needs onCreateView to have run, since deleteButton, emptyLayout and listView are
        // dereferenced with !!.
        deleteButton!!.visibility = View.INVISIBLE
        try {
            ingredientsArray = ingredientsObject.getJSONArray("IngredientsNew")
            for (i in 0 until ingredientsArray.length()) {
                val item = ingredientsArray.getJSONObject(i)
                // Each group object's first key is its recipe number; {"000042":[{"0":"rice"}]}
                // gives number "000042" with one unchecked child, "rice".
                val recipeNum = item.names()!![0].toString()
                val map = HashMap<String, String>()
                map["number"] = recipeNum
                groupRecipesList.add(map)
                val jsonArray = item.getJSONArray(recipeNum)
                val childRecipesList = ArrayList<Map<String, String>>()
                val checkRecipesList = ArrayList<Map<String, Boolean>>()
                for (j in 0 until jsonArray.length()) {
                    val ingredientMap = HashMap<String, String>()
                    // Child j is read from the key j.toString(), so stored children must be
                    // numbered from 0 in order.
                    ingredientMap["ingredient"] = jsonArray.getJSONObject(j).getString(j.toString())
                    childRecipesList.add(ingredientMap)
                    val checkMap = HashMap<String, Boolean>()
                    checkMap["check"] = false
                    checkRecipesList.add(checkMap)
                }
                ingredientsList.add(childRecipesList)
                checkList.add(checkRecipesList)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (groupRecipesList.isNotEmpty()){
            emptyLayout!!.visibility = View.INVISIBLE
            listView!!.visibility = View.VISIBLE
        }else{
            emptyLayout!!.visibility = View.VISIBLE
            listView!!.visibility = View.INVISIBLE
        }
    }
}
