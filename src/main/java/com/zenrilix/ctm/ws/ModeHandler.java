/*
 * Parses a SAX stream of modes into a ModeResponse. Text is gathered only between the opening and
 * closing modes tags. Each Mode start begins a new Mode, its codMode and name texts fill it, and
 * its end adds it to the list. The list reaches the response only at the closing modes tag.
 */
package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.Mode;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a ModeResponse. Each "Mode" under "modes" becomes one Mode, in the order the service
 * sends them.
 */
public class ModeHandler extends DefaultHandler {

    private StringBuffer buff;
    ModeResponse response = null;
    /**
     * On only inside modes, so text outside it is dropped.
     */
    private Boolean buffering = false;
    List<Mode> modes;
    /**
     * The Mode being filled, replaced at each Mode start.
     */
    Mode m;

    public ModeResponse getResponse() {
        return response;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        buff = new StringBuffer("");
        response = new ModeResponse();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Text before this element, such as indentation between tags, is not part of its value.
        buff.setLength(0);
        if (localName.equals("modes")) {
            buffering = true;
            // A fresh list for each modes element, so a second one replaces the first in the
            // response.
            modes = new ArrayList<>();
        } else if (localName.equals("Mode")) {
            m = new Mode();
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
        if (buffering) {
            if (localName.equals("codMode")) {
                // Text is kept untrimmed; <codMode>1</codMode> gives the code "1".
                m.setCode(buff.toString());
            } else if (localName.equals("name")) {
                m.setName(buff.toString());
            } else if (localName.equals("Mode")) {
                modes.add(m);
            } else if (localName.equals("modes")) {
                // Until here getModes returns null; an empty modes element gives an empty list.
                response.setModes(modes);
                buffering = false;
            }
            // Cleared after each end, so the text of one element isn't carried into the next.
            buff.setLength(0);
        }
    }
}
