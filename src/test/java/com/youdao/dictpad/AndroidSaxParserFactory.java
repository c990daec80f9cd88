package com.youdao.dictpad;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stand-in for the device's SAX parser factory. Under Robolectric, SAXParserFactory.newInstance()
 * gives the JDK's parser, which leaves localName empty unless asked for namespaces; the device's
 * parser processes namespaces by default, and the app's handlers read localName. Surefire names
 * this class in the javax.xml.parsers.SAXParserFactory property.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
    private final SAXParserFactory parsers = SAXParserFactory.newDefaultInstance();

    public AndroidSaxParserFactory() {
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        parsers.setNamespaceAware(isNamespaceAware());
        return parsers.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        parsers.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return parsers.getFeature(name);
    }
}
