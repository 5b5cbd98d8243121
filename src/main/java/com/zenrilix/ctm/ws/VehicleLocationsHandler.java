/*
 * Builds a VehicleLocationsResponse from a SAX parse of a vehiclesLocation document. A new
 * VehicleLocation is made at each VehicleLocation start tag, and a new Line at each line start
 * tag, whose fields are filled while inLine is true and which is then set on the current vehicle.
 * The vehicle's own code, direction and coordinates are filled in the outer branch. Each closed
 * VehicleLocation goes into the list the response receives when vehiclesLocation closes.
 */
package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.VehicleLocation;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VehicleLocationsHandler extends DefaultHandler {

    private StringBuffer buff;
    VehicleLocationsResponse response = null;
    private Boolean buffering = false;
    /**
     * True from a line start tag to its end tag; it sends tags to the Line instead of the vehicle.
     */
    private Boolean inLine = false;

    List<VehicleLocation> vehicles;
    VehicleLocation v;
    Line l;

    public VehicleLocationsResponse getResponse() {
        return response;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        buff = new StringBuffer("");
        response = new VehicleLocationsResponse();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Text before this element, such as indentation between tags, is not part of its value.
        buff.setLength(0);
        if (localName.equals("vehiclesLocation")) {
            buffering = true;
            vehicles = new ArrayList<>();
        } else if (localName.equals("VehicleLocation")) {
            v = new VehicleLocation();
        } else if (localName.equals("line")) {
            inLine = true;
            // A new Line for each line element, so vehicles never share one Line object.
            l = new Line();
        }
    }

    @Override
    // get string betwenn data
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text outside vehiclesLocation is dropped, and SAX may split text, so pieces are
        // appended.
        if (buffering) {
            buff.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        // Tested before buffering, which is also true inside a line, so codLine, codMode and the
        // other line tags fill the Line and never reach the vehicle branch.
        if (inLine) {
            if (localName.equals("codLine")) {
                l.setCodLine(buff.toString());
            } else if (localName.equals("shortDescription")) {
                l.setShortDescription(buff.toString());
            } else if (localName.equals("description")) {
                l.setDescription(buff.toString());
            } else if (localName.equals("codMode")) {
                l.setCodMode(buff.toString());
            } else if (localName.equals("updateDate")) {
                l.setUpdateDate(buff.toString());
            } else if (localName.equals("updateKmlDate")) {
                l.setUpdateKmlDate(buff.toString());
            } // close line
            else if (localName.equals("line")) {
                inLine = false;
                // The Line goes to the VehicleLocation made by the latest VehicleLocation start
                // tag.
                v.setLine(l);
            }
            // Clearing after each end tag, and at each start tag, means each field sees only text
            // since the previous tag.
            buff.setLength(0);
        } else if (buffering) {
            if (localName.equals("codVehicle")) {
                v.setCodVehicle(buff.toString());
            } else if (localName.equals("direction")) {
                v.setDirection(buff.toString());
            } else if (localName.equals("longitude")) {
                // Text such as 38.72 becomes that double; empty or non-numeric text makes
                // Double.parseDouble throw NumberFormatException, ending the parse.
                v.setLongitude(Double.parseDouble(buff.toString()));
            } else if (localName.equals("latitude")) {
                v.setLatitude(Double.parseDouble(buff.toString()));
            } // close VehicleLocation
            else if (localName.equals("VehicleLocation")) {
                vehicles.add(v);
                // close VehicleLocations
            } else if (localName.equals("vehiclesLocation")) {
                // Vehicles are only published here, and clearing buffering makes any later text
                // and tags be ignored.
                response.setVehicleLocations(vehicles);
                buffering = false;
            }

            // esvazia o buffer
            buff.setLength(0);
        }
    }
}
