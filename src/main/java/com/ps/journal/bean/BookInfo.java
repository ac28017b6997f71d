/*
 * Mutable holder for one book's id, name, cover image url and pdf url. Every field is set and read
 * through plain accessors with no checks, so any of them may stay null or zero until it is set.
 */
package com.ps.journal.bean;

/**
 * One book of a category list: its id, name, cover image url and pdf url.
 */
public class BookInfo {

    private int id;
    private String name;
    private String coverUrl;
    private String pdfUrl;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }
}
