/*
 * Holds the text, type and xmlUrl attributes of one outline element; OpmlReader passes null for
 * any attribute the element lacks.
 */
package com.talvito.news.newzealand.opml;

/**
 * An outline element of an Opml document.
 */
public class OpmlOutline {

    private String text;
    private String type;
    private String xmlUrl;

    public OpmlOutline(String text, String type, String xmlUrl) {
        this.text = text;
        this.type = type;
        this.xmlUrl = xmlUrl;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }
}
