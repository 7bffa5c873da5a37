/*
 * Serializable holder for one listing row. It stores the title, thumbnail, size, genres, details
 * and download links, an optional trailer and info page, a category id and a free-leech flag.
 * FLScraper.loadResults fills most of these fields. getBackgroundImageURI and hasTrailerURL derive
 * their answers from the stored strings.
 */
package com.dortenex.filelisttv.flscraper;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

public class FLEntry implements Serializable {

    /**
     * Defaults to an empty string rather than null, so getTitle returns "" before setTitle is
     * called.
     */
    private String title = "";
    private String thumbnail = null;
    private String size = null;
    private String url = null;
    private String downloadLink;
    private String detailsURL;
    private String trailerURL = null;
    private String infoPage;
    private String genres;
    /**
     * Category id as the caller passed it to loadResults; it is 0 until set.
     */
    private int category;
    private boolean isFreeLeech = false;

    public FLEntry(){

    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Shows only title, thumbnail and size. A null field prints as the text null.
     */
    @Override
    public String toString() {
        return "Movie{title='" + title + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", size='" + size + '\'' +
                '}';
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getGenres() {
        return genres;
    }

    /**
     * Returns null both when there is no thumbnail and when the string is not valid URI syntax, so
     * callers must check for null. For example, a thumbnail string containing a space throws
     * URISyntaxException, which is swallowed and yields null.
     */
    public URI getBackgroundImageURI(){
        URI result = null;

        try {
            String thumbnail = this.getThumbnail();
            if (thumbnail != null) {
                result = new URI(thumbnail);
            }
        } catch (URISyntaxException ignored) {

        }

        return result;
    }

    public void setDetailsURL(String detailsURL) {
        this.detailsURL = detailsURL;
    }

    public String getDetailsURL() {
        return detailsURL;
    }

    public void setTrailerURL(String trailerURL) {
        this.trailerURL = trailerURL;
    }

    /**
     * True once a non-null trailer URL has been set. Calling setTrailerURL(null) makes it false
     * again.
     */
    public boolean hasTrailerURL() {
        return this.trailerURL != null;
    }

    public void setInfoPage(String infoPage) {
        this.infoPage = infoPage;
    }

    public String getTrailerURL() {
        return trailerURL;
    }

    public String getInfoPage() {
        return infoPage;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }

    public void setFreeLeech(boolean status) {
        this.isFreeLeech = status;
    }

    public boolean isFreeLeech() {
        return isFreeLeech;
    }
}
