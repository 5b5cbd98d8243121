package com.zenrilix.ctm.ws;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a PublicKeyResponse. Only the text of the "key" element is collected, so no whitespace
 * around it reaches the key that is encrypted into the connection key.
 */
public class PublicKeyHandler extends DefaultHandler {

    private StringBuffer buff;
    PublicKeyResponse response = null;
    private Boolean buffering = false;

    public PublicKeyResponse getResponse() {
        return response;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        buff = new StringBuffer("");
        response = new PublicKeyResponse();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Text before this element, such as indentation between tags, is not part of its value.
        buff.setLength(0);
        if (localName.equals("key")) {
            buffering = true;
            buff.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (buffering) {
            buff.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        if (buffering && localName.equals("key")) {
            response.setKey(buff.toString());
            buffering = false;
        }
    }
}
