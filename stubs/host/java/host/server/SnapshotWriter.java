/*
 * Builds a snapshot Network and serializes it with ObjectOutputStream into .dat files in the given
 * folder, or src/main/res/raw, writing the route and layer KMZs and layer icons alongside, with
 * URLs on the scheme and authority of WebServices.server. A stop's line codes come from every line
 * of any mode serving it, and a route file ends in _1 when its itinerary has a gap, _0 otherwise.
 */
package host.server;

import com.zenrilix.ctm.model.ConfigAppKml;
import com.zenrilix.ctm.model.LanguageName;
import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.LineItinerary;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.model.Office;
import com.zenrilix.ctm.model.ShortStop;
import com.zenrilix.ctm.model.Stop;
import com.zenrilix.ctm.ws.ConfigAppKmlsResponse;
import com.zenrilix.ctm.ws.LineItineraryResponse;
import com.zenrilix.ctm.ws.WebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Writes the app's bundled data (src/main/res/raw) from the sample network as it stood on the
 * snapshot day, serialized with the app's own model classes, as its loaders read it:
 * modes, mode_line_MODE, stops_MODE, stops_9filtered, mode_line_MODE_stops_LINE, line_iti_LINE,
 * kml_ITINERARY_SEGMENT, offices, config_app_kmls_response, kml_config_app_ID and kml_icon_config_app_ID.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=host.server.SnapshotWriter
 */
public class SnapshotWriter {

    public static void main(String[] args) throws Exception {
        File raw = new File(args.length > 0 ? args[0] : "src/main/res/raw");
        raw.mkdirs();
        URL service = new URL(WebServices.server);
        String base = service.getProtocol() + "://" + service.getAuthority();
        Network net = new Network(true);

        ArrayList<Mode> modes = new ArrayList<>();
        for (Network.Mode m : net.modes) {
            Mode mode = new Mode();
            mode.setCode(m.code);
            mode.setName(m.name);
            modes.add(mode);

            ArrayList<Line> lines = new ArrayList<>();
            for (Network.Line l : net.linesOfMode(m.code)) {
                lines.add(line(l));
                ArrayList<Stop> lineStops = new ArrayList<>();
                for (Network.Stop s : net.stopsOf(l)) lineStops.add(stop(net, s, m.code));
                write(raw, "mode_line_" + m.code + "_stops_" + name(l.code), lineStops);

                ArrayList<LineItinerary> itineraries = new ArrayList<>();
                for (Network.Itinerary it : l.itineraries) {
                    LineItinerary iti = new LineItinerary();
                    iti.setCodItinerary(it.code);
                    iti.setName(it.name);
                    iti.setDirection(it.direction);
                    iti.setKml(it.kml(base));
                    ArrayList<ShortStop> stops = new ArrayList<>();
                    for (Network.Stop s : it.stops) {
                        ShortStop ss = new ShortStop();
                        ss.setCodStop(s.code);
                        ss.setShortCodStop(s.shortCode);
                        ss.setName(s.name);
                        stops.add(ss);
                    }
                    iti.setStops(stops);
                    itineraries.add(iti);
                    Files.write(new File(raw, "kml_" + name(it.code) + (it.gap ? "_1" : "_0") + ".kmz").toPath(), Network.routeKmz(it));
                }
                LineItineraryResponse response = new LineItineraryResponse();
                response.setItineraries(itineraries);
                write(raw, "line_iti_" + name(l.code), response);
            }
            write(raw, "mode_line_" + m.code, lines);

            ArrayList<Stop> stops = new ArrayList<>();
            for (Network.Stop s : net.stopsOfMode(m.code)) stops.add(stop(net, s, m.code));
            write(raw, "stops_" + m.code, stops);
        }
        write(raw, "modes", modes);

        // Town stops that are not interurban stops too, used while Interurbanos is on.
        ArrayList<Stop> filtered = new ArrayList<>();
        for (Network.Stop s : net.stopsOfMode("9")) {
            if (!net.stopsOfMode("8").contains(s)) filtered.add(stop(net, s, "9"));
        }
        write(raw, "stops_9filtered", filtered);

        ArrayList<Office> offices = new ArrayList<>();
        for (Network.Office o : net.offices) {
            Office office = new Office();
            office.setType(o.type);
            office.setName(o.name);
            office.setAddress(o.address);
            office.setOpenTime(o.openTime);
            office.setLatitude(o.lat);
            office.setLongitude(o.lon);
            offices.add(office);
        }
        write(raw, "offices", offices);

        ArrayList<ConfigAppKml> kmls = new ArrayList<>();
        for (Network.Layer layer : net.layers) {
            ConfigAppKml kml = new ConfigAppKml();
            kml.setId(layer.id);
            kml.setNames(new ArrayList<>(Arrays.asList(text("es", layer.nameEs), text("en", layer.nameEn))));
            kml.setDescriptions(new ArrayList<>(Arrays.asList(text("es", layer.descriptionEs), text("en", layer.descriptionEn))));
            kml.setUrl(base + "/kml/layer_" + layer.id + ".kmz");
            kml.setUrlIcon(base + "/kml/layer_" + layer.id + ".png");
            kml.setUpdateDate(new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss").parse(layer.updateDate));
            kml.setActive(layer.active);
            kmls.add(kml);
            Files.write(new File(raw, "kml_config_app_" + layer.id + ".kmz").toPath(), Network.layerKmz(layer));
            Files.write(new File(raw, "kml_icon_config_app_" + layer.id + ".png").toPath(), Network.icon(layer));
        }
        ConfigAppKmlsResponse config = new ConfigAppKmlsResponse();
        config.setConfigAppKmls(kmls);
        write(raw, "config_app_kmls_response", config);
    }

    /** Resource names: lower case, "-" as "_". */
    private static String name(String code) {
        return code.toLowerCase().replace("-", "_");
    }

    private static Line line(Network.Line l) {
        Line line = new Line();
        line.setCodLine(l.code);
        line.setShortDescription(l.shortDescription);
        line.setDescription(l.description);
        line.setCodMode(l.mode);
        line.setUpdateDate(l.updateDate);
        line.setUpdateKmlDate(l.updateDate);
        line.setNightService(l.nightService);
        return line;
    }

    private static Stop stop(Network net, Network.Stop s, String mode) {
        Stop stop = new Stop();
        stop.setCodStop(s.code);
        stop.setShortCodStop(s.shortCode);
        stop.setName(s.name);
        stop.setCodMode(mode);
        stop.setAddress(s.address);
        stop.setCodMunicipaly(s.municipality);
        stop.setAccess(s.access);
        stop.setPark(s.park);
        stop.setNightLinesService(s.nightService);
        stop.setLatitude(s.lat);
        stop.setLongitude(s.lon);
        ArrayList<String> codLines = new ArrayList<>();
        for (Network.Line l : net.linesOf(s)) codLines.add(l.code);
        stop.setCodLines(codLines);
        return stop;
    }

    private static LanguageName text(String language, String name) {
        LanguageName text = new LanguageName();
        text.setLanguage(language);
        text.setName(name);
        return text;
    }

    private static void write(File dir, String name, Object data) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, name + ".dat")))) {
            out.writeObject(data);
        }
    }
}
