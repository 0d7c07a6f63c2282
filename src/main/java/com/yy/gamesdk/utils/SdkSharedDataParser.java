/*
 * Reads an XML stream into a flat map from element name to trimmed text, all inside the
 * constructor, and records whether the parse reached the end of the document. Callers then look
 * values up by element name with getString. Nesting is ignored, so the key is simply whichever
 * element closes right after the text.
 */
package com.yy.gamesdk.utils;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SdkSharedDataParser {
    /**
     * A later element with the same name overwrites an earlier one, and elements with no non-blank
     * text get no entry.
     */
    Map<String, String> xmlKV = new HashMap<String, String>();
    /** False when the stream was null or its parse failed. */
    final boolean parsed;

    public SdkSharedDataParser(InputStream xmlStream) {
        parsed = parserXml(xmlStream);
    }

    public int getSize() {
        return xmlKV.size();
    }

    public String getString(String key) {
        return xmlKV.get(key);
    }

    /**
     * On null input the map stays empty. On an exception, entries parsed before the error are
     * kept. The stream is closed either way.
     */
    private boolean parserXml(InputStream xmlStream) {

        if (xmlStream == null) {
            return false;
        }
        xmlKV.clear();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(xmlStream, "UTF-8");
            int eventType = parser.getEventType();
            // Holds the most recent TEXT event until an END_TAG consumes it. After every END_TAG
            // it is empty, either because it was stored and cleared or because it trimmed to "".
            String valueString = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.END_TAG:
                        // Line breaks become spaces before trimming, so inner breaks still
                        // separate words: "a\nb" is stored as "a b". For example,
                        // <root><channelid> 12\n</channelid></root> yields channelid = "12".
                        valueString = valueString.replace('\n', ' ');
                        valueString = valueString.replace('\r', ' ');
                        valueString = valueString.trim();
                        // Whitespace-only text, such as indentation before a parent's closing tag,
                        // trims to empty. It never creates an entry, so parent elements do not get
                        // their own entries.
                        if (valueString.length() > 0) {
                            String keyString = parser.getName();
                            xmlKV.put(keyString, valueString);
                            valueString = "";
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Replaces rather than appends, so only the last text event before a
                        // closing tag is kept.
                        valueString = parser.getText();
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

            // Reached only after END_DOCUMENT, which is what sets parsed to true.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                xmlStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
