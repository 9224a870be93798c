/*
 * Plain data holder for one article: a public path, row data string and row id, plus private
 * title, link, description, date and image address behind getters and setters that store values as
 * given.
 */
package com.talvito.news.newzealand.model;

/**
 * An article of a feed, as the parsers fill it and ModelManager stores it.
 */
public class FeedItemModel {

    public String path;
    public String rowFeedItemData;
    /**
     * Starts at -1 until a caller assigns it; nothing in this class changes it.
     */
    public long id = -1;

    private String title;
    private String link;
    private String description;
    private String pubDate;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
