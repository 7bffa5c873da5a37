/*
 * Keeps one lazily created list of eight FLCategory objects, each pairing a numeric id with a
 * display name. Callers can read the whole list or look one up by id. The same FLCategory objects
 * are always returned, so any paging counters or adapters a caller sets on them are shared by
 * every later caller.
 */
package com.dortenex.filelisttv.flscraper;

import java.util.ArrayList;

public class FLCategories {
    /**
     * Created on the first getCategories call and reused after that.
     */
    private static FLCategories singleTonObject = null;
    private ArrayList<FLCategory> categories = new ArrayList<>();

    /**
     * The constructor is private, so getCategories is the only way to get an instance. The order
     * of these adds is the order getCategoryArray returns.
     */
    private FLCategories()
    {
        this.categories.add(new FLCategory(19, "Filme HD-RO"));
        this.categories.add(new FLCategory(4, "Filme HD"));
        this.categories.add(new FLCategory(6, "Filme 4K"));
        this.categories.add(new FLCategory(20, "Filme Blu-Ray"));
        this.categories.add(new FLCategory(26, "Filme 4K Blu-Ray"));
        this.categories.add(new FLCategory(23, "Seriale SD"));
        this.categories.add(new FLCategory(21, "Seriale HD"));
        this.categories.add(new FLCategory(27, "Seriale 4K"));
    }

    public static FLCategories getCategories(){
        if(singleTonObject == null)
        {
            singleTonObject = new FLCategories();
        }

        return singleTonObject;
    }

    public ArrayList<FLCategory> getCategoryArray() {
        return categories;
    }

    /**
     * Scans in insertion order and returns the first match. Returns null when no category has the
     * id; for example, getCategoryById(5) gives null.
     */
    public FLCategory getCategoryById(int categoryId){
        for (FLCategory category : this.categories) {
            if (category.getCategoryId() == categoryId) {
                return category;
            }
        }
        return null;
    }
}
