/*
 * Builds a StopTimesResponse from a SAX parse of a stopTimes document, which yields a single
 * StopTime. The flags onStop, onDest and onTime record which nested section is open, and
 * endElement tests them in that order so that shared tag names such as codStop and name go to the
 * right object. The stop becomes the StopTime's stop, each ShortTime becomes a Time in the times
 * list, and each destinationStop becomes the current Time's destination. When stopTimes closes,
 * the one StopTime is wrapped in a list and handed to the response.
 */
package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.ShortStop;
import com.zenrilix.ctm.model.StopTime;
import com.zenrilix.ctm.model.Time;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StopTimesHandler extends DefaultHandler {

    private StringBuffer buff;
    StopTimesResponse response = null;
    private Boolean buffering = false;
    /**
     * Each of these flags is set by its own start tag and cleared by its own end tag, and
     * endElement uses them to route tags.
     */
    private Boolean onStop = false;
    private Boolean onTime = false;
    private Boolean onDest = false;

    List<StopTime> stopTimes;
    List<Time> times;

    Time time;
    StopTime stopTime;
    ShortStop stop;
    ShortStop dest;

    public StopTimesResponse getResponse() {
        return response;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        buff = new StringBuffer("");
        response = new StopTimesResponse();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Text before this element, such as indentation between tags, is not part of its value.
        buff.setLength(0);
        if (localName.equals("stopTimes")) {
            buffering = true;
            stopTimes = new ArrayList<>();
            // Only one StopTime is made per stopTimes element, and the stop, the times and
            // actualDate all land on it.
            stopTime = new StopTime();
        } else if (localName.equals("stop")) {
            stop = new ShortStop();
            onStop = true;
        } else if (localName.equals("times")) {
            times = new ArrayList<>();
            onTime = true;
        } else if (localName.equals("ShortTime")) {
            time = new Time();
        } else if (localName.equals("destinationStop")) {
            dest = new ShortStop();
            onDest = true;
        }
    }

    @Override
    // get string betwenn data
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Only text between the stopTimes start and end tags is kept.
        if (buffering) {
            buff.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        // Order matters: if a destinationStop opens while times is open, onDest and onTime are
        // both true, and testing onDest first sends its codStop and name to dest instead of the
        // Time branch, which would ignore them.
        if (onStop) {
            if (localName.equals("codStop")) {
                stop.setCodStop(buff.toString());
            } else if (localName.equals("name")) {
                stop.setName(buff.toString());
            } else if (localName.equals("stop")) {
                stopTime.setStop(stop);
                onStop = false;
            }

            // Every end tag in a branch clears the buffer, as every start tag does, so each field
            // sees only text since the previous tag.
            buff.setLength(0);
        } // all destination ShortStop fields
        else if (onDest) {
            if (localName.equals("codStop")) {
                dest.setCodStop(buff.toString());
            } else if (localName.equals("name")) {
                dest.setName(buff.toString());
            } else if (localName.equals("destinationStop")) {
                // The destination goes on the Time made by the latest ShortTime start tag.
                time.setDestinationStop(dest);
                onDest = false;
            }
            buff.setLength(0);
        } // all Time fields
        else if (onTime) {
            if (localName.equals("codLine")) {
                time.setCodLine(buff.toString());
            } else if (localName.equals("direction")) {
                time.setDirection(buff.toString());
            } else if (localName.equals("destination")) {
                time.setDestination(buff.toString());
            } else if (localName.equals("time")) {
                time.setTime(buff.toString());
            } else if (localName.equals("codVehicle")) {
                time.setCodVehicle(buff.toString());
                // close a time
            } else if (localName.equals("ShortTime")) {
                // A new Time is made at each ShortTime start, so each list entry is a separate
                // object.
                times.add(time);
                // close all times
            } else if (localName.equals("times")) {
                // A new times list is made at each times start, so a later times element would
                // replace this list on the StopTime.
                stopTime.setTimes(times);
                onTime = false;
            }
            buff.setLength(0);
        } // other important fields
        else if (buffering) {
            // This branch only runs when no nested section is open, so actualDate here belongs to
            // the StopTime itself.
            if (localName.equals("actualDate")) {
                stopTime.setActualDate(buff.toString());
            } // close stopTimes
            else if (localName.equals("stopTimes")) {
                // The response always holds a list of exactly one StopTime, made when stopTimes
                // opened.
                stopTimes.add(stopTime);
                response.setStopTimes(stopTimes);
                buffering = false;
            }

            // esvazia o buffer
            buff.setLength(0);
        }
    }
}
