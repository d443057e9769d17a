/*
 * Loads SDK options from an XML file in the app's assets, then starts the SDK. createSDK parses
 * the file with SAX, and the inner handler copies each element's text into the inherited options
 * entry whose key matches the element's local name, ignoring case. setupSDK runs only after a
 * successful parse, and elements with no matching key are ignored, so only keys already present in
 * options can be set.
 */
package com.calbelia.android.sdk.powapos;

import android.content.Context;

import com.calbelia.android.sdk.common.base.PowaException;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PowaPOSAssetsConfig extends PowaPOSConfig {

    /**
     * The only constructor always overwrites this value with its path argument.
     */
    String path = "powapossdk/config.xml";

    public PowaPOSAssetsConfig(Context context, PowaPOSCallback peripheralExternalEvents, String path) {
        super(context, peripheralExternalEvents);
        this.path = path;
    }

    public void createSDK() {
        InputStream istr = null;
        try {
            istr = context.getAssets().open(this.path);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which endElement matches
            // against the keys; without it, localName can be empty.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            ContentHandler cp = new ContentHandler();
            xr.setContentHandler(cp);

            InputSource is = new InputSource(istr);

            xr.parse(is);
        } catch (Exception e) {
            throw new PowaException("PowaConfig", "Loading error.");
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException ignored) {
                }
            }
        }

        try {
            this.setupSDK();
        } catch (Exception e) {
            throw new PowaException("PowaConfig", "SDK initialization error.");
        }

    }

    public String getOption(String key) {
        return this.options.get(key);
    }

    private class ContentHandler extends DefaultHandler {
        String tempVal;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Text is reset at each element start and never trimmed, so whitespace is kept and
            // text after a child carries over. For element a holding x, then child b holding y,
            // then z, b gets y and a gets yz.
            tempVal = "";

        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            // Each call appends to the previous text, so every chunk the parser delivers for
            // an element is kept.
            tempVal += new String(ch, start, length);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {

            // stores the element text under the option key matching the element name
            List<String> keys = Collections.list(options.keys());
            // The first key equal to the element name ignoring case receives the text, and the
            // loop stops there.
            for (String key : keys) {
                if (localName.equalsIgnoreCase(key)) {
                    options.put(key, tempVal);
                    return;
                }
            }

        }
    }
}
