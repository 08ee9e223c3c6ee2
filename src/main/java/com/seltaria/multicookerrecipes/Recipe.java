package com.seltaria.multicookerrecipes;

import java.io.Serializable;

/**
 * One recipe of the shipped list. It travels between screens inside an ArrayList under the intent
 * extra "numRecipe", so it is Serializable.
 *
 * number is the six-digit server key (7 is shown as "000007"); numArray is the recipe's position
 * in HomeActivity.recipes, set by RecipeLoader. category is the main category 0-14; subcategory is
 * the meal, 0 when none: 100 breakfast, 101 supper, 102 lunch, 103 dinner (the codes the home meal
 * row, CategoryActivity and SearchActivity use). type 1 marks a new recipe. uid and author are empty
 * for the recipes shipped with the app. kol (votes) and mark (average rating) are filled in by the
 * screens from the database.
 */
public class Recipe implements Serializable {

    private static final long serialVersionUID = 1L;

    private int number;
    private int numArray;
    private String title;
    private String ingredients;
    private String directions;
    private String description;
    private String info;
    private int category;
    private int subcategory;
    private int type;
    private String uid;
    private String author;
    private int kol;
    private String mark;

    public Recipe(int number, int numArray, String title, String ingredients, String directions,
                  String description, String info, int category, int subcategory, int type,
                  String uid, String author, int kol, String mark) {
        this.number = number;
        this.numArray = numArray;
        this.title = title;
        this.ingredients = ingredients;
        this.directions = directions;
        this.description = description;
        this.info = info;
        this.category = category;
        this.subcategory = subcategory;
        this.type = type;
        this.uid = uid;
        this.author = author;
        this.kol = kol;
        this.mark = mark;
    }

    public int getNumber() {
        return number;
    }

    public int getNumArray() {
        return numArray;
    }

    public String getTitle() {
        return title;
    }

    /** Newline separated, one ingredient a line. */
    public String getIngredients() {
        return ingredients;
    }

    /** Newline separated, each line "N. text". */
    public String getDirections() {
        return directions;
    }

    public String getDescription() {
        return description;
    }

    /** "protein/fat/carbs/kcal/weight", for example "12.5/8.1/30.2/245/600". */
    public String getInfo() {
        return info;
    }

    public int getCategory() {
        return category;
    }

    public int getSubcategory() {
        return subcategory;
    }

    public int getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public String getAuthor() {
        return author;
    }

    public int getKol() {
        return kol;
    }

    public void setKol(int kol) {
        this.kol = kol;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }
}
