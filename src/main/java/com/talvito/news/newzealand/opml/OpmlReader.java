/*
 * Walks the whole document with a pull parser. It takes the title only while inside head, and adds
 * one outline for each outline start tag at any depth, so nesting is flattened into a single list.
 */
package com.talvito.news.newzealand.opml;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an Opml document: the title of its head and every outline, nested ones included, in document order.
 */
public class OpmlReader {

    public OpmlDocument readDocument(Reader reader) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        parser.nextTag();
        // Throws XmlPullParserException unless the first tag is opml, in any namespace.
        parser.require(XmlPullParser.START_TAG, null, "opml");

        OpmlDocument document = new OpmlDocument();
        document.outlines = new ArrayList<OpmlOutline>();
        boolean inHead = false;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("head".equals(name)) {
                    inHead = true;
                } else if (inHead && "title".equals(name)) {
                    // nextText moves to the title's end tag and throws if the title holds child
                    // elements.
                    document.title = parser.nextText();
                } else if ("outline".equals(name)) {
                    document.outlines.add(new OpmlOutline(parser.getAttributeValue(null, "text"),
                            parser.getAttributeValue(null, "type"),
                            parser.getAttributeValue(null, "xmlUrl")));
                }
            } else if (eventType == XmlPullParser.END_TAG && "head".equals(parser.getName())) {
                inHead = false;
            }
            eventType = parser.next();
        }

        return document;
    }
}
