package com.ekito.simpleKML;

import com.ekito.simpleKML.model.Container;
import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Icon;
import com.ekito.simpleKML.model.IconStyle;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LineString;
import com.ekito.simpleKML.model.LineStyle;
import com.ekito.simpleKML.model.MultiGeometry;
import com.ekito.simpleKML.model.Pair;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;
import com.ekito.simpleKML.model.Style;
import com.ekito.simpleKML.model.StyleMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the simpleKML library (not served by any registry): reads a KML document with the
 * JDK's DOM parser into the model classes the app uses. Elements the app does not use are skipped.
 */
public class Serializer {

    public Kml read(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        if (!"kml".equals(name(root))) {
            throw new IllegalArgumentException("Not a KML document: " + name(root));
        }
        Kml kml = new Kml();
        for (Element child : children(root)) {
            Feature feature = feature(child);
            if (feature != null) {
                kml.setFeature(feature);
                break;
            }
        }
        return kml;
    }

    private Feature feature(Element e) {
        Feature f;
        switch (name(e)) {
            case "Document": f = new Document(); break;
            case "Folder": f = new Folder(); break;
            case "Placemark": f = new Placemark(); break;
            default: return null;
        }
        for (Element c : children(e)) {
            switch (name(c)) {
                case "name": f.setName(c.getTextContent()); break;
                case "description": f.setDescription(c.getTextContent()); break;
                case "styleUrl": f.setStyleUrl(c.getTextContent().trim()); break;
                case "Style": f.getStyleSelector().add(style(c)); break;
                case "StyleMap": f.getStyleSelector().add(styleMap(c)); break;
                default:
                    Feature child = feature(c);
                    if (child != null && f instanceof Container) {
                        ((Container) f).getFeatureList().add(child);
                    }
                    Geometry g = geometry(c);
                    if (g != null && f instanceof Placemark) {
                        ((Placemark) f).getGeometryList().add(g);
                    }
            }
        }
        return f;
    }

    private Geometry geometry(Element e) {
        switch (name(e)) {
            case "Point":
                Point point = new Point();
                Element pc = child(e, "coordinates");
                if (pc != null) point.setCoordinates(new Coordinate(pc.getTextContent()));
                return point;
            case "LineString":
                LineString line = new LineString();
                Element lc = child(e, "coordinates");
                if (lc != null) line.setCoordinates(new Coordinates(lc.getTextContent()));
                return line;
            case "MultiGeometry":
                MultiGeometry multi = new MultiGeometry();
                for (Element c : children(e)) {
                    Geometry g = geometry(c);
                    if (g != null) multi.getGeometryList().add(g);
                }
                return multi;
            default:
                return null;
        }
    }

    private Style style(Element e) {
        Style style = new Style();
        style.setId(id(e));
        Element ls = child(e, "LineStyle");
        if (ls != null) {
            LineStyle lineStyle = new LineStyle();
            Element color = child(ls, "color");
            if (color != null) lineStyle.setColor(color.getTextContent().trim());
            style.setLineStyle(lineStyle);
        }
        Element is = child(e, "IconStyle");
        if (is != null) {
            IconStyle iconStyle = new IconStyle();
            Element icon = child(is, "Icon");
            if (icon != null) {
                Icon i = new Icon();
                Element href = child(icon, "href");
                if (href != null) i.setHref(href.getTextContent().trim());
                iconStyle.setIcon(i);
            }
            style.setIconStyle(iconStyle);
        }
        return style;
    }

    private StyleMap styleMap(Element e) {
        StyleMap map = new StyleMap();
        map.setId(id(e));
        for (Element c : children(e)) {
            if ("Pair".equals(name(c))) {
                Pair pair = new Pair();
                Element url = child(c, "styleUrl");
                if (url != null) pair.setStyleUrl(url.getTextContent().trim());
                map.getPairList().add(pair);
            }
        }
        return map;
    }

    private static String id(Element e) {
        return e.hasAttribute("id") ? e.getAttribute("id") : null;
    }

    private static String name(Element e) {
        return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
    }

    private static Element child(Element e, String name) {
        for (Element c : children(e)) {
            if (name.equals(name(c))) return c;
        }
        return null;
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }
}
