/*
 * Supplies the RSS-specific parts of FeedParser: the item open and close markers, and the
 * extraction of title, description, link, publication date and image link from the feed text it is
 * handed. Each field is found with plain indexOf searches for literal tags rather than an XML
 * parser, taking the first occurrence. The text fields strip a CDATA wrapper when their content
 * starts with one. Images come from an enclosure element first and from a media:thumbnail element
 * second.
 */
package com.talvito.news.newzealand.network;

import com.talvito.news.newzealand.model.DataChangedListener;

class RSSParser extends FeedParser {
    public RSSParser(DataChangedListener dataChangedListener, String baseURL) {
        super(dataChangedListener, baseURL);
    }

    @Override
    protected String getOpenTag() {
        // The open marker omits '>' so that items carrying attributes still match.
        return "<item";
    }

    @Override
    protected String getCloseTag() {
        return "</item>";
    }

    @Override
    protected String parseLinkForImage(String feedContent) {
        String link = parseEnclosure(feedContent);
        if ((link == null) || (link.length() == 0))
            link = parseThumbnail(feedContent);
        return link;
    }

    private String parseEnclosure(String feedContent) {
        int startElement = feedContent.indexOf("<enclosure");
        if (startElement != -1) {
            // The end is the closing tag if present, otherwise the next "/>" after the start,
            // which covers a self-closing enclosure. The text between the tag name and that end
            // holds the attributes.
            int endElement = feedContent.indexOf("</enclosure>", startElement);
            if (endElement == -1) {
                endElement = feedContent.indexOf("/>", startElement);
            }
            if (endElement != -1) {
                String content = feedContent.substring(startElement + "<enclosure".length(), endElement);
                String propertyValue = FastFeedDownload.getPropertyValue(content, "url");
                if (propertyValue != null) {
                    // Extension checks are case-sensitive, so ".JPG" is accepted only through the
                    // type test below.
                    if (propertyValue.endsWith(".png") || propertyValue.endsWith(".jpg") || propertyValue.endsWith(".gif"))
                        return propertyValue;
                }
                String type = FastFeedDownload.getPropertyValue(content, "type");
                if (type != null) {
                    // With an image MIME type the url is returned even without a known extension;
                    // it is null if the element had no url.
                    if (type.startsWith("image/"))
                        return propertyValue;
                }
            }
        }
        return null;
    }

    private String parseThumbnail(String feedContent) {
        int startElement = feedContent.indexOf("<media:thumbnail");
        if (startElement != -1) {
            // Only the self-closing form is recognised here.
            int endElement = feedContent.indexOf("/>", startElement);
            if (endElement != -1) {
                String propertyValue = FastFeedDownload.getPropertyValue(feedContent.substring(startElement + "<media:thumbnail".length(), endElement), "url");
                if (propertyValue != null) {
                    return propertyValue;
                }
            }
        }
        return null;
    }

    @Override
    protected String parseTitle(String feedContent) {
        String content = null;
        int startTitle = feedContent.indexOf("<title>");
        if (startTitle != -1) {
            int endTitle = feedContent.indexOf("</title>", startTitle);
            if (endTitle != -1) {
                content = feedContent.substring(startTitle + "<title>".length(), endTitle).trim();
                // Expects the trimmed content to also end with "]]>". For example,
                // "<![CDATA[Hi]]>" has length 14, so substring(9, 11) gives "Hi".
                if (content.startsWith("<![CDATA[")) {
                    content = content.substring("<![CDATA[".length(), content.length() - "]]>".length());
                }
            }
        }
        return content;
    }

    @Override
    protected String parseDescription(String feedContent) {
        String content = null;
        int startElement = feedContent.indexOf("<description>");
        if (startElement != -1) {
            int endElement = feedContent.indexOf("</description>", startElement);
            if (endElement != -1) {
                content = feedContent.substring(startElement + "<description>".length(), endElement).trim();
                if (content.startsWith("<![CDATA[")) {
                    content = content.substring("<![CDATA[".length(), content.length() - "]]>".length());
                }
            }
        }
        return content;
    }

    @Override
    protected String parseLink(String feedContent) {
        String content = null;
        // Matching "<link" without '>' accepts attributes, and the text after the first '>' up to
        // "</link>" becomes the URL. The guid is tried only when no "<link" appears at all, so a
        // link tag with no closing tag returns null.
        int startElement = feedContent.indexOf("<link");
        if (startElement != -1) {
            int startElementClose = feedContent.indexOf('>', startElement + 1);
            if (startElementClose != -1) {
                int endElement = feedContent.indexOf("</link>", startElementClose);
                if (endElement != -1) {
                    content = feedContent.substring(startElementClose + 1, endElement).trim();
                    if (content.startsWith("<![CDATA[")) {
                        content = content.substring("<![CDATA[".length(), content.length() - "]]>".length());
                    }
                }
            }
        } else {
            startElement = feedContent.indexOf("<guid");
            if (startElement != -1) {
                int startElementClose = feedContent.indexOf('>', startElement + 1);
                if (startElementClose != -1) {
                    int endElement = feedContent.indexOf("</guid>", startElementClose);
                    if (endElement != -1) {
                        content = feedContent.substring(startElementClose + 1, endElement).trim();
                        if (content.startsWith("<![CDATA[")) {
                            content = content.substring("<![CDATA[".length(), content.length() - "]]>".length());
                        }
                    }
                }
            }
        }
        return content;
    }

    @Override
    protected String parsePubDate(String feedContent) {
        String content = null;
        int startElement = feedContent.indexOf("<pubDate>");
        if (startElement != -1) {
            int endElement = feedContent.indexOf("</pubDate>", startElement);
            if (endElement != -1) {
                // Unlike the other fields, the date text is not trimmed. Surrounding whitespace is
                // kept, and the CDATA check only fires when the wrapper starts right after the
                // tag.
                content = feedContent.substring(startElement + "<pubDate>".length(), endElement);
                if (content.startsWith("<![CDATA[")) {
                    content = content.substring("<![CDATA[".length(), content.length() - "]]>".length());
                }
            }
        }
        return content;
    }
}
