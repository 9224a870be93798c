/*
 * Pulls the fields of one Atom entry out of raw text with plain string searches and no XML parser.
 * It gives its FeedParser base the <entry> and </entry> markers. Each parse method takes a piece
 * of feed text and returns one field, or null when the markup it looks for is missing. Links and
 * image links both walk every <link> element in turn and tell them apart by their rel and type
 * attributes.
 */
package com.talvito.news.newzealand.network;

import com.talvito.news.newzealand.model.DataChangedListener;

class AtomParser extends FeedParser {
    public AtomParser(DataChangedListener dataChangedListener, String baseURL) {
        super(dataChangedListener, baseURL);
    }

    @Override
    protected String getOpenTag() {
        return "<entry";
    }

    @Override
    protected String getCloseTag() {
        return "</entry>";
    }

    /**
     * Finds the first <title and skips to the end of that start tag, so attributes are allowed,
     * then takes the trimmed text up to </title>. A CDATA wrapper is cut off by dropping its
     * 9-character opening and the last 3 characters, so <![CDATA[Hi]]> gives Hi.
     */
    @Override
    protected String parseTitle(String feedContent) {
        String content = null;
        int startTitle = feedContent.indexOf("<title");
        if (startTitle != -1) {
            startTitle = feedContent.indexOf(">", startTitle);
            if (startTitle != -1) {
                int endTitle = feedContent.indexOf("</title>", startTitle);
                if (endTitle > startTitle) {
                    content = feedContent.substring(startTitle + 1, endTitle).trim();
                    if (content.startsWith("<![CDATA[")) {
                        content = content.substring(9, content.length() - 3);
                    }
                }
            }
        }
        return content;
    }

    /**
     * Prefers the body of <content>, whose start tag may carry attributes. It falls back to
     * <summary> only when no complete content element is found, and both unwrap CDATA the same way
     * as the title.
     */
    @Override
    protected String parseDescription(String feedContent) {
        String content = null;
        int startElement = feedContent.indexOf("<content");
        if (startElement != -1) {
            int endStartTag = feedContent.indexOf('>', startElement);
            if (endStartTag != -1) {
                int endElement = feedContent.indexOf("</content>", endStartTag);
                if (endElement != -1) {
                    content = feedContent.substring(endStartTag + 1, endElement).trim();
                    if (content.startsWith("<![CDATA[")) {
                        content = content.substring(9, content.length() - 3);
                    }
                }
            }
        }
        if (null == content) {
            int startSummary = feedContent.indexOf("<summary");
            if (startSummary != -1) {
                startSummary = feedContent.indexOf(">", startSummary);
                if (startSummary != -1) {
                    int endSummary = feedContent.indexOf("</summary>");
                    if (endSummary != -1) {
                        content = feedContent.substring(startSummary + 1, endSummary).trim();
                        if (content.startsWith("<![CDATA[")) {
                            content = content.substring(9, content.length() - 3);
                        }
                    }
                }
            }
        }
        return content;
    }

    /**
     * Returns the href of the first <link> whose rel is alternate or absent, so links with any
     * other rel are passed over.
     */
    @Override
    protected String parseLink(String feedContent) {
        while (true) {
            int startLink = feedContent.indexOf("<link");
            if (startLink == -1) {
                return null;
            }
            int endLink = feedContent.indexOf("</link>", startLink);
            if (endLink == -1) {
                // Atom links are often self-closing, so when no </link> follows, the tag ends at
                // the next />, and the slice taken leaves that closer out.
                endLink = feedContent.indexOf("/>", startLink);
                if (endLink == -1) {
                    return null;
                }
            }

            String tag = feedContent.substring(startLink, endLink);
            String link = FastFeedDownload.getPropertyValue(tag, "href");
            if (link != null) {
                String rel = FastFeedDownload.getPropertyValue(tag, "rel");
                if (("alternate".equals(rel)) || (rel == null)) {
                    return link;
                }
            }

            // Drops everything up to two characters past the tag end so the next pass finds the
            // following <link>; once no link is left, the loop ends by returning null.
            feedContent = feedContent.substring(endLink + 2);
        }
    }

    /**
     * Works like parseLink, but only a link with rel enclosure and a type starting with image/,
     * such as image/jpeg, counts.
     */
    @Override
    protected String parseLinkForImage(String feedContent) {
        while (true) {
            int startLink = feedContent.indexOf("<link");
            if (startLink == -1) {
                return null;
            }
            int endLink = feedContent.indexOf("</link>", startLink);
            if (endLink == -1) {
                endLink = feedContent.indexOf("/>", startLink);
                if (endLink == -1) {
                    return null;
                }
            }

            String tag = feedContent.substring(startLink, endLink);
            String link = FastFeedDownload.getPropertyValue(tag, "href");
            if (link != null) {
                String rel = FastFeedDownload.getPropertyValue(tag, "rel");
                if ("enclosure".equals(rel)) {
                    String type = FastFeedDownload.getPropertyValue(tag, "type");
                    if (type != null && type.startsWith("image/")) {
                        return link;
                    }
                }
            }

            feedContent = feedContent.substring(endLink + 2);
        }
    }

    @Override
    protected String parsePubDate(String feedContent) {
        String content = null;
        // Needs an exact <published> start tag with no attributes; 11 is the length of that tag,
        // and unlike the other fields this text is not trimmed.
        int startElement = feedContent.indexOf("<published>");
        if (startElement != -1) {
            int endElement = feedContent.indexOf("</published>", startElement);
            if (endElement != -1) {
                content = feedContent.substring(startElement + 11, endElement);
                if (content.startsWith("<![CDATA[")) {
                    content = content.substring(9, content.length() - 3);
                }
            }
        }
        return content;
    }
}
