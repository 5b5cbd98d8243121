/*
 * Calls the app's WebServices methods directly against the test server and checks the parsed
 * answers: line lists and date-based update checks, indented XML, stop arrivals and timetables,
 * vehicle positions against an itinerary's KML route, and a refused key. The server field
 * inherited from AppTestBase sets the served clock and XML layout. The codes and arrivals helpers
 * flatten responses into lists of strings, so whole results compare in one assertion, order
 * included.
 */
package com.zenrilix.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.LineItinerary;
import com.zenrilix.ctm.model.Time;
import com.zenrilix.ctm.model.TimePlanning;
import com.zenrilix.ctm.model.VehicleLocation;
import com.zenrilix.ctm.ws.KmlResponse;
import com.zenrilix.ctm.ws.StopTimesResponse;
import com.zenrilix.ctm.ws.WebServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The app's service calls and their handlers, against the stand-in web service. */
public class WebServicesTest extends AppTestBase {

    /**
     * Keeps response order, so assertEquals on the result checks order as well as content.
     */
    private static List<String> codes(List<Line> lines) {
        List<String> out = new ArrayList<>();
        for (Line l : lines) out.add(l.getCodLine());
        return out;
    }

    /**
     * Each arrival becomes its line code plus getDiffTime measured from the response's own actual
     * date rather than the device clock, so the text depends only on the server's time.
     */
    private static List<String> arrivals(String stop) {
        StopTimesResponse res = WebServices.getStopTimes("4", stop);
        List<String> out = new ArrayList<>();
        for (Time t : res.getStopTimes().get(0).getTimes()) out.add(t.getCodLine() + " " + t.getDiffTime(res.getStopTimes().get(0).getActualDate()));
        return out;
    }

    /** Lines of a mode, and those changed since a date. */
    @Test
    public void linesAndChangedLines() {
        List<Line> metro = WebServices.getLines("4", null, null, null).getLines();
        assertEquals(Arrays.asList("L1", "L2", "L3"), codes(metro));
        assertEquals("Atocha - Sol", metro.get(0).getDescription());
        assertEquals("2016-05-01T10:00:00+0200", metro.get(0).getUpdateDate());
        // A check from this instant finds only E027 changed in mode 6 and nothing in mode 4; a
        // check from the current time finds nothing.
        Date appDefault = new Date(1464862363001L);
        assertEquals(Arrays.asList("E027"), codes(WebServices.getLinesWithDateForCheckUpdate("6", null, null, null, appDefault).getLines()));
        assertTrue(WebServices.getLinesWithDateForCheckUpdate("4", null, null, null, appDefault).getLines().isEmpty());
        assertTrue(WebServices.getLinesWithDateForCheckUpdate("6", null, null, null, new Date()).getLines().isEmpty());
        assertEquals(6, WebServices.getMode(null).getModes().size());
    }

    /** Answers with line breaks and indentation between the tags give the same values. */
    @Test
    public void indentedAnswers() {
        // The server then puts line breaks and indentation between tags; the parsed values must
        // equal those of compact answers.
        server.setIndented(true);
        assertEquals(Arrays.asList("L1", "L2", "L3"), codes(WebServices.getLines("4", null, null, null).getLines()));
        TimePlanning planning = WebServices.getTimePlanning("6_201").getTimes().get(0);
        assertEquals(Arrays.asList("E003", "07:00", "23:00"), Arrays.asList(planning.getCodLine(), planning.getStartService(), planning.getEndService()));
    }

    /** Two stops get their own arrivals, from the timetable at the service's time; an unknown one, none. */
    @Test
    public void arrivalsOfTwoStops() {
        // Fixes the service clock at 10:00 today, so the arrivals computed from the timetable are
        // always the same.
        server.setNow(StopPanelTest.today(10, 0));
        assertEquals("[L3 >> llegando, L3 4 min, L3 8 min]", arrivals("4_110").toString());
        // Only the first three arrivals are compared; the stop may list more after them.
        assertEquals("[L1 >> llegando, L3 >> llegando, L2 2 min]", arrivals("4_101").subList(0, 3).toString());
        // An unknown stop still yields one entry, with an empty times list, since get(0) must not
        // fail.
        assertTrue(WebServices.getStopTimes("4", "9_999").getStopTimes().get(0).getTimes().isEmpty());
        assertTrue(WebServices.getTimePlanning("9_999").getTimes().isEmpty());
    }

    /** The vehicles of a line lie on its itinerary. */
    @Test
    public void vehiclesLieOnTheItinerary() {
        // One minute later than the arrivals test, so the vehicles lie between stops.
        server.setNow(StopPanelTest.today(10, 1));
        List<VehicleLocation> vehicles = WebServices.getVehicles("4", "L3", "L3-1", "4_101").getVehicleLocations();
        assertEquals(2, vehicles.size());
        LineItinerary iti = WebServices.getItineraries("L3").getItineraries().get(0);
        List<KmlResponse> route = iti.getKml(app(), true, true);
        List<LatLng> points = route.get(0).getPoints();
        // Four points give three segments, each tested against every vehicle.
        assertEquals(4, points.size());
        for (VehicleLocation v : vehicles) {
            boolean onRoute = false;
            for (int i = 0; i + 1 < points.size(); i++) {
                LatLng a = points.get(i), b = points.get(i + 1);
                // Cross product of a→b with a→vehicle in degrees; zero means collinear. For a =
                // (0, 0), b = (2, 2) and a vehicle at (1, 1): 2·1 − 2·1 = 0.
                double cross = (b.latitude - a.latitude) * (v.getLongitude() - a.longitude) - (b.longitude - a.longitude) * (v.getLatitude() - a.latitude);
                // The latitude range rules out points on the line through a and b that lie beyond
                // either end.
                boolean between = Math.min(a.latitude, b.latitude) <= v.getLatitude() && v.getLatitude() <= Math.max(a.latitude, b.latitude);
                // The 1e-9 tolerance absorbs rounding from parsing the coordinates.
                onRoute |= Math.abs(cross) < 1e-9 && between;
            }
            // The vehicle code is the failure message, naming the vehicle off the route.
            assertTrue(v.getCodVehicle(), onRoute);
        }
        // An unknown line gives an empty stop list, not null.
        assertTrue(WebServices.getStops(null, "X9", null, null).getStops().isEmpty());
    }

    /** A connection key the service did not issue is refused. */
    @Test
    public void forgedKeyIsRefused() {
        // This first call with the issued key succeeds, so the null below comes from the key
        // alone.
        WebServices.getOffices();
        WebServices.key = "0123456789abcdef";
        assertNull(WebServices.getOffices());
        // The key is static, so it is reset for the tests that run after this one.
        WebServices.key = null;
    }
}
