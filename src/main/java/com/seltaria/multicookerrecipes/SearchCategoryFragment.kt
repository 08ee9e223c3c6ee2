/*
 * Builds the search screen's category menu and turns each tap into a call to
 * HomeActivity.openSearch with a string code. onCreateView inflates the layout and wires a
 * free-search card with an empty code and four meal-time cards with codes "100" to "103". It hides
 * those meal cards depending on the shared HomeActivity.recipes list, then appends one row per
 * category to categoryLayout, with codes counting up from "0". The number of rows depends on the
 * device language, and alternate rows get a grey background. The only field is rootView, and every
 * click handler requires the hosting activity to be a HomeActivity.
 */
package com.seltaria.multicookerrecipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.util.Locale

class SearchCategoryFragment : Fragment() {
    /**
     * Holds the tree inflated by the latest onCreateView call, so every findViewById below targets
     * the views that are about to be returned.
     */
    private var rootView: View? = null
    /**
     * Does all the work in one pass: wire the cards, possibly hide the meal cards, build the
     * category rows, then return the tree. HomeActivity.recipes must be non-null and hold at least
     * one element, or the !! and the index 0 below throw.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent container, so the root's layout params are not taken from the
        // container passed in.
        rootView = inflater.inflate(R.layout.fragment_search_category, null)
        // The plain search card passes an empty code while every other handler passes a non-empty
        // one. The cast throws ClassCastException if the fragment sits in any other activity.
        rootView!!.findViewById<CardView>(R.id.searchButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as HomeActivity).openSearch("")
            }
        })
        // The meal codes do not follow the order of the cards: breakfast sends "100", supper
        // "101", lunch "102" and dinner "103".
        rootView!!.findViewById<CardView>(R.id.breakfastButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as HomeActivity).openSearch("100")
            }
        })
        rootView!!.findViewById<CardView>(R.id.lunchButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as HomeActivity).openSearch("102")
            }
        })
        rootView!!.findViewById<CardView>(R.id.dinnerButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as HomeActivity).openSearch("103")
            }
        })
        rootView!!.findViewById<CardView>(R.id.supperButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (activity as HomeActivity).openSearch("101")
            }
        })
        // Only the first element decides whether the meal cards stay visible.
        val recipes = HomeActivity.recipes!!
        // Meal-time buttons are hidden when the first recipe has no meal subcategory (below 100)
        if (recipes[0].subcategory < 100) {
            // For example, a subcategory of 0 hides all four cards; a subcategory of 100 keeps
            // them visible.
            rootView!!.findViewById<CardView>(R.id.breakfastButton).visibility = View.GONE
            rootView!!.findViewById<CardView>(R.id.lunchButton).visibility = View.GONE
            rootView!!.findViewById<CardView>(R.id.dinnerButton).visibility = View.GONE
            rootView!!.findViewById<CardView>(R.id.supperButton).visibility = View.GONE
        }
        // Rows are appended in loop order, so the row for index i sits at position i in this
        // layout.
        val categoryLayout = rootView!!.findViewById<LinearLayout>(R.id.categoryLayout)
        // The default locale is read once, when the view is created, so a later locale change only
        // shows after the view is rebuilt.
        val language = Locale.getDefault().language
        val max: Int
        // max is an inclusive last index. For example, "ru" gives 7 and therefore eight rows with
        // codes "0" to "7", while "en" gives 5 and therefore six rows with codes "0" to "5".
        max = if (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be") {
            7
        } else {
            5
        }
        // Each pass inflates a new row, so no row view is shared between categories.
        for (i in 0..max) {
            // Inflated with a null parent, so the row gets default layout params when addView
            // attaches it.
            val row = View.inflate(context, R.layout.item_search_category, null)
            val categoryName = row.findViewById<TextView>(R.id.categoryName)
            // Index i picks label resource textCategory(i+1) and search code i as text. For
            // example, i = 3 shows textCategory4 and opens the search with "3".
            when (i) {
                0 -> {
                    categoryName.text = getString(R.string.textCategory1)
                    // The listener is set on the TextView, not on the row, so only taps that land
                    // on categoryName start a search.
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("0")
                        }
                    })
                }

                1 -> {
                    categoryName.text = getString(R.string.textCategory2)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("1")
                        }
                    })
                }

                2 -> {
                    categoryName.text = getString(R.string.textCategory3)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("2")
                        }
                    })
                }

                3 -> {
                    categoryName.text = getString(R.string.textCategory4)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("3")
                        }
                    })
                }

                4 -> {
                    categoryName.text = getString(R.string.textCategory5)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("4")
                        }
                    })
                }

                5 -> {
                    categoryName.text = getString(R.string.textCategory6)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("5")
                        }
                    })
                }

                6 -> {
                    categoryName.text = getString(R.string.textCategory7)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("6")
                        }
                    })
                }

                7 -> {
                    categoryName.text = getString(R.string.textCategory8)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("7")
                        }
                    })
                }

                8 -> {
                    categoryName.text = getString(R.string.textCategory9)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("8")
                        }
                    })
                }

                9 -> {
                    categoryName.text = getString(R.string.textCategory10)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("9")
                        }
                    })
                }

                10 -> {
                    categoryName.text = getString(R.string.textCategory11)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("10")
                        }
                    })
                }

                11 -> {
                    categoryName.text = getString(R.string.textCategory12)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("11")
                        }
                    })
                }

                12 -> {
                    categoryName.text = getString(R.string.textCategory13)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("12")
                        }
                    })
                }

                13 -> {
                    categoryName.text = getString(R.string.textCategory14)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("13")
                        }
                    })
                }

                14 -> {
                    categoryName.text = getString(R.string.textCategory15)
                    categoryName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (activity as HomeActivity).openSearch("14")
                        }
                    })
                }
            }
            // Even indices 0, 2, 4 and 6 get greyBack, and odd rows keep the row layout's own
            // background, which gives a striped list. context!! requires the fragment to be
            // attached.
            if (i % 2 == 0) {
                row.setBackgroundColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.greyBack
                    )
                )
            }
            // Adding the row only after its text, listener and background are set means it joins
            // the layout fully configured.
            categoryLayout.addView(row)
        }
        // The returned tree is the same object kept in rootView.
        return rootView
    }
}
