/*
 * Parses /network.txt, one pipe-separated row per record, into modes, lines with their
 * itineraries, stops, offices, incidents and layers with places. With snapshot true it keeps each
 * row's older variant: the older line and layer dates, itinerary stops marked "-" instead of those
 * marked "+", no "+" places, and only layers with a snapshot date. Itinerary rows look up their
 * line and stops in maps filled by earlier rows, and stops that no itinerary reaches are removed
 * at the end. The query methods walk these maps in file order, and routeKmz, layerKmz and icon
 * turn the data into zipped KML and PNG bytes.
 */
package host.server;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The sample network of network.txt, as the stand-in web service serves it today or, with
 * snapshot set, as it stood when the app's bundled data was written: lines with their older date,
 * without the stops and layer places that came later.
 */
public class Network {

    public static class Mode { public String code, name; }

    public static class Line {
        public String mode, code, shortDescription, description, updateDate, nightService;
        public final List<Itinerary> itineraries = new ArrayList<>();
    }

    public static class Stop {
        public String code, shortCode, name, address, municipality, access, park, nightService;
        public double lat, lon;
    }

    public static class Itinerary {
        public Line line;
        public String code, name, direction;
        /** Minutes after midnight of the first and last departure, and the minutes between them. */
        public int first, last, headway, step;
        public final List<Stop> stops = new ArrayList<>();
        /** The route's first segment is a file the service no longer serves. */
        public boolean gap;

        /** The route's segments, "URL1#URL2;", as the service gives them. */
        public String kml(String base) {
            return (gap ? base + "/kml/" + code + "-gap.kmz#" : "") + base + "/kml/" + code + ".kmz;";
        }
    }

    public static class Office { public String type, name, address, openTime; public double lat, lon; }

    public static class Incident {
        public String mode, line, type, description, engDescription;
        public final List<Stop> stops = new ArrayList<>();
    }

    public static class Layer {
        public String id, nameEs, nameEn, descriptionEs, descriptionEn, updateDate, style;
        public boolean active;
        /** Each place: name, description, and its segments of points as {lon, lat}. */
        public final List<Object[]> places = new ArrayList<>();
    }

    public final List<Mode> modes = new ArrayList<>();
    public final Map<String, Line> lines = new LinkedHashMap<>();
    public final Map<String, Stop> stops = new LinkedHashMap<>();
    public final List<Office> offices = new ArrayList<>();
    public final List<Incident> incidents = new ArrayList<>();
    public final List<Layer> layers = new ArrayList<>();

    public Network(boolean snapshot) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                Network.class.getResourceAsStream("/network.txt"), StandardCharsets.UTF_8));
        Map<String, Layer> layerById = new LinkedHashMap<>();
        for (String row; (row = in.readLine()) != null; ) {
            if (row.isEmpty() || row.startsWith("#")) continue;
            String[] f = row.split("\\|", -1);
            switch (f[0]) {
                case "mode":
                    Mode m = new Mode();
                    m.code = f[1];
                    m.name = f[2];
                    modes.add(m);
                    break;
                case "line":
                    Line l = new Line();
                    l.mode = f[1];
                    l.code = f[2];
                    l.shortDescription = f[3];
                    l.description = f[4];
                    l.updateDate = snapshot && f.length > 7 ? f[7] : f[5];
                    l.nightService = f[6];
                    lines.put(l.code, l);
                    break;
                case "stop":
                    Stop s = new Stop();
                    s.code = f[1];
                    s.shortCode = f[2];
                    s.name = f[3];
                    s.address = f[4];
                    s.municipality = f[5];
                    s.lat = Double.parseDouble(f[6]);
                    s.lon = Double.parseDouble(f[7]);
                    s.access = f[8];
                    s.park = f[9];
                    s.nightService = f[10];
                    stops.put(s.code, s);
                    break;
                case "iti":
                    Itinerary it = new Itinerary();
                    it.line = lines.get(f[1]);
                    it.code = f[2];
                    it.name = f[3];
                    it.direction = f[4];
                    it.first = minutes(f[5]);
                    it.last = minutes(f[6]);
                    it.headway = Integer.parseInt(f[7]);
                    it.step = Integer.parseInt(f[8]);
                    for (String code : f[9].split(",")) {
                        if (code.startsWith("+")) {
                            if (snapshot) continue;
                            code = code.substring(1);
                        } else if (code.startsWith("-")) {
                            if (!snapshot) continue;
                            code = code.substring(1);
                        }
                        it.stops.add(stops.get(code));
                    }
                    it.gap = f.length > 10;
                    it.line.itineraries.add(it);
                    break;
                case "office":
                    Office o = new Office();
                    o.type = f[1];
                    o.name = f[2];
                    o.address = f[3];
                    o.openTime = f[4];
                    o.lat = Double.parseDouble(f[5]);
                    o.lon = Double.parseDouble(f[6]);
                    offices.add(o);
                    break;
                case "incident":
                    Incident inc = new Incident();
                    inc.mode = f[1];
                    inc.line = f[2];
                    inc.type = f[3];
                    inc.description = f[4];
                    inc.engDescription = f[5];
                    for (String code : f[6].split(",")) {
                        if (!code.isEmpty()) inc.stops.add(stops.get(code));
                    }
                    incidents.add(inc);
                    break;
                case "layer":
                    Layer ly = new Layer();
                    ly.id = f[1];
                    ly.nameEs = f[2];
                    ly.nameEn = f[3];
                    ly.descriptionEs = f[4];
                    ly.descriptionEn = f[5];
                    ly.updateDate = snapshot ? f[7] : f[6];
                    ly.style = f[9];
                    ly.active = f[10].equals("1");
                    layerById.put(ly.id, ly);
                    if (snapshot ? !f[7].equals("-") : f[8].equals("1")) layers.add(ly);
                    break;
                case "place":
                    String name = f[2];
                    if (name.startsWith("+")) {
                        if (snapshot) break;
                        name = name.substring(1);
                    }
                    List<List<double[]>> segments = new ArrayList<>();
                    for (String segment : f[4].split(";")) {
                        List<double[]> points = new ArrayList<>();
                        for (String p : segment.split(" ")) {
                            String[] ll = p.split(",");
                            points.add(new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])});
                        }
                        segments.add(points);
                    }
                    layerById.get(f[1]).places.add(new Object[] {name, f[3], segments});
                    break;
                default:
                    throw new IOException("Unknown row: " + row);
            }
        }
        // Stops that only later lines serve are not in the snapshot.
        stops.values().removeIf(s -> linesOf(s).isEmpty());
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    public static String hhmm(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /** The lines whose itineraries stop at s, in file order. */
    public List<Line> linesOf(Stop s) {
        List<Line> result = new ArrayList<>();
        for (Line l : lines.values()) {
            for (Itinerary it : l.itineraries) {
                if (it.stops.contains(s)) {
                    result.add(l);
                    break;
                }
            }
        }
        return result;
    }

    /** The stops of a line, in the order its itineraries first reach them. */
    public List<Stop> stopsOf(Line l) {
        List<Stop> result = new ArrayList<>();
        for (Itinerary it : l.itineraries) {
            for (Stop s : it.stops) {
                if (!result.contains(s)) result.add(s);
            }
        }
        return result;
    }

    /** The stops that a line of the mode serves. */
    public List<Stop> stopsOfMode(String mode) {
        List<Stop> result = new ArrayList<>();
        for (Line l : lines.values()) {
            if (!l.mode.equals(mode)) continue;
            for (Stop s : stopsOf(l)) {
                if (!result.contains(s)) result.add(s);
            }
        }
        return result;
    }

    public List<Line> linesOfMode(String mode) {
        List<Line> result = new ArrayList<>();
        for (Line l : lines.values()) {
            if (l.mode.equals(mode)) result.add(l);
        }
        return result;
    }

    public Itinerary itinerary(String code) {
        for (Line l : lines.values()) {
            for (Itinerary it : l.itineraries) {
                if (it.code.equals(code)) return it;
            }
        }
        return null;
    }

    /** The route of an itinerary: a KMZ whose first entry is a KML line through its stops. */
    public static byte[] routeKmz(Itinerary it) throws IOException {
        StringBuilder coords = new StringBuilder();
        for (Stop s : it.stops) coords.append(s.lon).append(',').append(s.lat).append(",0 ");
        return zip("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<name>" + it.code + "</name><Placemark><LineString><coordinates>" + coords.toString().trim()
                + "</coordinates></LineString></Placemark></Document></kml>", null);
    }

    /** An extra map layer: a KMZ with its KML and, for a layer of icons, the icon it names. */
    public static byte[] layerKmz(Layer layer) throws IOException {
        boolean line = layer.style.startsWith("line:");
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>");
        kml.append("<name>").append(Xml.escape(layer.nameEs)).append("</name><Style id=\"s").append(layer.id).append("\">");
        if (line) {
            kml.append("<LineStyle><color>").append(layer.style.substring(5)).append("</color><width>4</width></LineStyle>");
        } else {
            kml.append("<IconStyle><Icon><href>files/icon_").append(layer.id).append(".png</href></Icon></IconStyle>");
        }
        kml.append("</Style>");
        // the app finds a line's colour through a StyleMap whose first Pair names the Style
        String styleUrl = "#s" + layer.id;
        if (line) {
            kml.append("<StyleMap id=\"m").append(layer.id).append("\"><Pair><key>normal</key><styleUrl>#s")
                    .append(layer.id).append("</styleUrl></Pair></StyleMap>");
            styleUrl = "#m" + layer.id;
        }
        kml.append("<Folder>");
        for (Object[] place : layer.places) {
            @SuppressWarnings("unchecked")
            List<List<double[]>> segments = (List<List<double[]>>) place[2];
            kml.append("<Placemark><name>").append(Xml.escape((String) place[0])).append("</name><description><![CDATA[")
                    .append(place[1]).append("]]></description><styleUrl>").append(styleUrl).append("</styleUrl>");
            // a place of several segments is a MultiGeometry of lines
            if (segments.size() > 1) kml.append("<MultiGeometry>");
            for (List<double[]> points : segments) {
                StringBuilder coords = new StringBuilder();
                for (double[] p : points) coords.append(p[0]).append(',').append(p[1]).append(",0 ");
                kml.append(points.size() == 1 ? "<Point><coordinates>" : "<LineString><coordinates>")
                        .append(coords.toString().trim())
                        .append(points.size() == 1 ? "</coordinates></Point>" : "</coordinates></LineString>");
            }
            if (segments.size() > 1) kml.append("</MultiGeometry>");
            kml.append("</Placemark>");
        }
        kml.append("</Folder></Document></kml>");
        return zip(kml.toString(), line ? null : new Object[] {"files/icon_" + layer.id + ".png", icon(layer)});
    }

    /** The icon of a layer: a square in its colour (grey for a layer of lines). */
    public static byte[] icon(Layer layer) throws IOException {
        int rgb = layer.style.startsWith("icon:") ? Integer.parseInt(layer.style.substring(5), 16) : 0x757575;
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) image.setRGB(x, y, 0xFF000000 | rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] zip(String kml, Object[] extra) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(kml.getBytes(StandardCharsets.UTF_8));
            if (extra != null) {
                zip.putNextEntry(new ZipEntry((String) extra[0]));
                zip.write((byte[]) extra[1]);
            }
        }
        return bytes.toByteArray();
    }
}
