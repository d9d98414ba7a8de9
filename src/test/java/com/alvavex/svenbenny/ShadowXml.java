/*
 * Sends android.util.Xml.parse to the JVM's SAX parser under Robolectric. A namespace-aware
 * factory builds an XMLReader, and the caller's ContentHandler receives every event. The whole
 * stream is read before the call returns.
 */
package com.alvavex.svenbenny;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Host shadow: Robolectric lacks the native Expat parser behind android.util.Xml.parse, so the
 * stream goes to the JVM's SAX parser (namespace aware, as android.sax matches local names).
 * Registered in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            // The encoding argument is never passed on, and the InputSource carries none. The
            // parser therefore takes the encoding from the stream's own byte-order mark or XML
            // declaration.
            reader.parse(new InputSource(in));
        } catch (ParserConfigurationException e) {
            // A factory setup failure is wrapped, because SAXException and IOException are the
            // only checked exceptions this signature can throw.
            throw new SAXException(e);
        }
    }
}
