/*
 * Holds the state for one category: an id and a name, browse and search page counters, and two
 * leanback ArrayObjectAdapters, one for browse rows and one for search rows. The class only stores
 * these values; callers decide when to set the adapters and move the counters.
 */
package com.dortenex.filelisttv.flscraper;

import android.support.v17.leanback.widget.ArrayObjectAdapter;

public class FLCategory {
    private int categoryId;
    private String categoryName;
    /**
     * Starts at 0 and changes only through setCurrentPage.
     */
    private int currentPage=0;
    /**
     * Null until a caller assigns an adapter with setRowAdapter; the same applies to
     * searchRowAdapter.
     */
    private ArrayObjectAdapter rowAdapter = null;
    private ArrayObjectAdapter searchRowAdapter = null;
    /**
     * Browse counter. incrementLastPage raises it before returning it, so the first call from 0
     * returns 1.
     */
    private int lastPage = 0;
    /**
     * Search counter, kept apart from lastPage. It has no getter; its value is seen only through
     * the return of reset and increment.
     */
    private int lastSearchPage = 0;

    public FLCategory(int categoryId, String categoryName){
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    public ArrayObjectAdapter getRowAdapter() {
        return rowAdapter;
    }

    public void setRowAdapter(ArrayObjectAdapter rowAdapter) {
        this.rowAdapter = rowAdapter;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public int getLastPage() {
        return lastPage;
    }

    public int incrementLastPage() {
        lastPage++;
        return lastPage;
    }

    /**
     * Sets the counter back to 0 and returns 0, so the next incrementSearchLastPage returns 1 for
     * a new search.
     */
    public int resetSearchLastPage() {
        lastSearchPage = 0;
        return lastSearchPage;
    }

    public int incrementSearchLastPage() {
        lastSearchPage++;
        return lastSearchPage;
    }

    public ArrayObjectAdapter getSearchRowAdapter() {
        return searchRowAdapter;
    }

    public void setSearchRowAdapter(ArrayObjectAdapter searchRowAdapter) {
        this.searchRowAdapter = searchRowAdapter;
    }

}
