/*
 * Turns a parsed KML document into map data and draws it on a GoogleMap. The constructor reads the
 * document's styles into lookup maps and resolves each icon to a local file path, downloading
 * remote icons. It then walks the placemarks, storing points as POIs with their style, name and
 * description, and lines as lists of LatLng with one colour each. drawMarkers and drawPolylines
 * turn that data into Marker and Polyline objects and keep them in markers and polylines, so
 * cleanMarkers and cleanPolylines can remove them from the map later. If the first style carries a
 * line style, line mode is chosen, which sets typeLine, a closer zoom and the base colour.
 */
package com.zenrilix.ctm.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;

import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LineString;
import com.ekito.simpleKML.model.MultiGeometry;
import com.ekito.simpleKML.model.Pair;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;
import com.ekito.simpleKML.model.Style;
import com.ekito.simpleKML.model.StyleMap;
import com.ekito.simpleKML.model.StyleSelector;
import com.belsanex.arcore.utils.VisionUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zenrilix.ctm.utils.Util;
import com.zenrilix.ctm.ws.WebServices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigAppKmlInMap {

    private String id;
    private int color;
    /**
     * Style objects keyed by their id without a leading '#'.
     */
    private Map<String, Style> mStyles;
    /**
     * StyleMap objects keyed by id without '#'; the LineString branch strips '#' from a
     * placemark's styleUrl before looking one up here.
     */
    private Map<String, StyleMap> mStyleMap;
    /**
     * Local icon file path keyed by a '#'-prefixed id, for plain styles and StyleMaps alike, so a
     * placemark's styleUrl such as "#s1" works directly as the key.
     */
    private Map<String, String> mStyleIconPathMap;
    /**
     * Style url, name and description for each POI, keyed by coordinates; two placemarks at the
     * same LatLng share one entry, so the later placemark's values replace the earlier ones.
     */
    private Map<LatLng, String> mPoiStyleMap, mPoiNameMap, mPoiDescriptionMap;
    /**
     * Holds one colour for each entry of linePoints, in the same order.
     */
    private List<Integer> mMultipleColorsList;
    private float width;
    private boolean activo;
    private Boolean pintar;
    private Boolean pintado;
    /**
     * Starts at 12.5 and becomes 11.5 in line mode.
     */
    private float zoom;
    private boolean typeLine;
    private Date updateDate;

    //Map info
    private List<LatLng> pois;
    private List<Marker> markers;
    private List<ArrayList<LatLng>> linePoints;
    private List<Polyline> polylines;

    /**
     * kmlData supplies only the id, update date and active flag; everything that gets drawn comes
     * from parsedKml.
     */
    public ConfigAppKmlInMap(ConfigAppKml kmlData, Kml parsedKml, Context ctx) {
        this.color = Color.BLACK;
        this.width = 5;
        this.activo = false;
        this.pintar = false;
        this.pintado = false;
        this.zoom = 12.5f;
        typeLine = false;
        pois = new ArrayList<LatLng>();
        markers = new ArrayList<Marker>();
        linePoints = new ArrayList<ArrayList<LatLng>>();
        polylines = new ArrayList<Polyline>();

        mPoiStyleMap = new HashMap<LatLng, String>();
        mStyles = new HashMap<String, Style>();
        mStyleIconPathMap = new HashMap<String, String>();
        mPoiNameMap = new HashMap<LatLng, String>();
        mPoiDescriptionMap = new HashMap<LatLng, String>();
        mStyleMap = new HashMap<String, StyleMap>();
        mMultipleColorsList = new ArrayList<>();

        id = kmlData.getId();
        updateDate = kmlData.getUpdateDate();

        // The root feature is cast to Document; any other root type throws ClassCastException,
        // which this constructor does not catch.
        Document completeDoc = (Document) parsedKml.getFeature();

        // Obtiene estilos (iconos para los markers)
        List<StyleSelector> listStyleSelector = completeDoc.getStyleSelector();
        Style linestyle = null;
        // Only the first selector decides the mode: if it is a StyleMap the cast fails and
        // linestyle stays null, which gives the NORMAL case. An empty selector list throws
        // IndexOutOfBoundsException, which is not caught here.
        try {
            linestyle = (Style) listStyleSelector.get(0);
        } catch (ClassCastException cce) {
            //No hace nada
        }

        if (linestyle != null && linestyle.getLineStyle() != null) {
            //Caso STYLE
            List<String> mapStyleList = new ArrayList<String>();

            for (StyleSelector styleSelector : listStyleSelector) {
                if(styleSelector instanceof StyleMap)  {
                    StyleMap styleMapObject = (StyleMap) styleSelector;
                    mStyleMap.put(styleMapObject.getId(), styleMapObject);
                    // Each StyleMap is recorded as "#id,styleUrl of its first pair", for example
                    // "#sm1,#s1", so its icon can be resolved once all styles are read.
                    Pair pair = styleMapObject.getPairList().get(0);
                    mapStyleList.add("#" + styleMapObject.getId() + "," + pair.getStyleUrl());

                }   else if (styleSelector instanceof Style ) {
                    Style styleObject = (Style) styleSelector;
                    mStyles.put(styleObject.getId(), styleObject);

                    if (styleObject.getIconStyle() != null) {
                        String href = styleObject.getIconStyle().getIcon().getHref();

                        String iconNameId = null;
                        //Se comprueba si el icono es quitarlo de una URL o ya esta en local
                        if (href.contains("http")) {
                            //Se descarga y se guarda una copia en local del icono para el kml
                            String extension = href.substring(Math.max(0, href.length() - 4));
                            String localDir = Util.getDirOfLocalFiles(ctx) + "/";
                            iconNameId = localDir + styleObject.getId() + extension;
                            File f = new File(iconNameId);
                            // The download happens only when the resolved path lies under the
                            // local directory and no copy exists yet, so an icon already on disk
                            // is reused.
                            if (isInsideDir(localDir, f) && !f.exists()) {
                                WebServices.DownloadFromUrl(href, iconNameId);
                            }
                        } else {
                            iconNameId = href;
                            // A local href keeps only its last path segment, so "icons/pin.png"
                            // becomes "pin.png" under the local files directory.
                            if (iconNameId.contains("/")) {
                                iconNameId = iconNameId.substring(iconNameId.lastIndexOf('/') + 1);
                            }
                            iconNameId = Util.getDirOfLocalFiles(ctx) + "/" + iconNameId;
                        }

                        if (!mStyleIconPathMap.containsKey(styleObject.getId())) {
                            mStyleIconPathMap.put("#" + styleObject.getId(), iconNameId);
                        }
                    }
                }
            }

            // This runs after all selectors are read, so a StyleMap gets its icon path whatever
            // the order of styles. If the pair's style has no icon, the lookup gives null and null
            // is stored for the StyleMap.
            for (String mapStyle : mapStyleList) {
                String[] idAndUrl = mapStyle.split(",");
                String id = idAndUrl[0];
                String url = idAndUrl[1];

                String pathIcon = mStyleIconPathMap.get(url);
                mStyleIconPathMap.put(id, pathIcon);
            }

            // In line mode the base colour comes from the first style's line colour, and
            // MultiGeometry lines and the drawPolylines fallback both use it.
            setTypeLine(true);
            setZoom(11.5f);
            // A malformed value throws IllegalArgumentException out of the constructor.
            setColor(parseKmlColor(linestyle.getLineStyle().getColor()));
        } else {
            // Caso NORMAL
            this.setTypeLine(false);
            // Without a line style in the first selector, the colour stays black and the zoom
            // stays 12.5.
            List<String> mapStyleList = new ArrayList<String>();
            for (int i = 0; i < listStyleSelector.size(); i++) {
                if (listStyleSelector.get(i) instanceof Style) {
                    Style styleObject = (Style) listStyleSelector.get(i);
                    mStyles.put(styleObject.getId(), styleObject);

                    if (styleObject.getIconStyle() != null) {
                        String href = styleObject.getIconStyle().getIcon().getHref();

                        String iconNameId = null;
                        //Se comprueva si el icono es quitarlo de una URL o ya esta en local
                        if (href.contains("http")) {
                            //Se descarga y se guarda una copia en local del icono para el kml
                            String extension = href.substring(Math.max(0, href.length() - 4));
                            String localDir = Util.getDirOfLocalFiles(ctx) + "/";
                            iconNameId = localDir + styleObject.getId() + extension;
                            File f = new File(iconNameId);
                            if (isInsideDir(localDir, f) && !f.exists()) {
                                WebServices.DownloadFromUrl(href, iconNameId);
                            }
                        } else {
                            iconNameId = href;
                            if (iconNameId.contains("/")) {
                                iconNameId = iconNameId.substring(iconNameId.lastIndexOf('/') + 1);
                            }
                            iconNameId = Util.getDirOfLocalFiles(ctx) + "/" + iconNameId;
                        }

                        if (!mStyleIconPathMap.containsKey(styleObject.getId())) {
                            mStyleIconPathMap.put("#" + styleObject.getId(), iconNameId);
                        }
                    }
                } else if (listStyleSelector.get(i) instanceof StyleMap) {
                    StyleMap styleObject = (StyleMap) listStyleSelector.get(i);
                    mStyleMap.put(styleObject.getId(), styleObject);
                    Pair pair = styleObject.getPairList().get(0);

                    mapStyleList.add("#" + styleObject.getId() + "," + pair.getStyleUrl());
                }

                // This runs on every pass of the outer loop, so the entries are resolved again
                // after each selector. A StyleMap listed before its pair's style gets a null path
                // at first and the real path once that style has been read.
                for (String mapStyle : mapStyleList) {
                    String[] idAndUrl = mapStyle.split(",");
                    String id = idAndUrl[0];
                    String url = idAndUrl[1];

                    String pathIcon = mStyleIconPathMap.get(url);
                    mStyleIconPathMap.put(id, pathIcon);
                }
            }
        }

        // Obtiene pois o lineas
        List<Feature> listFeature = completeDoc.getFeatureList();
        // Only the first top-level feature is checked: if it is a Folder, its children are read
        // instead of the document's features. The document needs at least one feature, since
        // get(0) is called.
        Feature feature = listFeature.get(0);
        if (feature instanceof Folder) {
            Folder folder = (Folder) feature;
            listFeature = folder.getFeatureList();
        }

        for (Feature f : listFeature) {
            // Each placemark is handled inside try, so one that fails (not a Placemark, no
            // geometry, missing style) is printed and skipped while the rest still load.
            try {
                Placemark placemark = (Placemark) f;
                List<Geometry> geometry = placemark.getGeometryList();

                // Only the first geometry of a placemark is looked at.
                if (geometry.get(0) instanceof Point) {
                    //Es un POI
                    Point point = (Point) geometry.get(0);
                    Coordinate coordinate = point.getCoordinates();
                    LatLng poi = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());

                    mPoiStyleMap.put(poi, placemark.getStyleUrl());
                    mPoiNameMap.put(poi, (placemark.getName() == null) ? "" : placemark.getName());
                    if (placemark.getDescription() != null) {
                        // A space after each <td> keeps the text of neighbouring cells apart once
                        // Html.fromHtml drops the tags.
                        String text = placemark.getDescription().replaceAll("<td>", "<td> ");
                        mPoiDescriptionMap.put(poi, Html.fromHtml(text).toString());
                    } else {
                        mPoiDescriptionMap.put(poi, "");
                    }

                    pois.add(poi);
                } else if (geometry.get(0) instanceof MultiGeometry) {
                    //Es una linea
                    List<Geometry> listMultiGeometry = ((MultiGeometry) geometry.get(0)).getGeometryList();
                    // Only the first LineString inside the MultiGeometry is used, and these lines
                    // take the document's colour in mMultipleColorsList.
                    List<Coordinate> coordinates = ((LineString) listMultiGeometry.get(0)).getCoordinates().getList();

                    ArrayList<LatLng> pointsForLine = new ArrayList<LatLng>();
                    for (Coordinate coordinate : coordinates) {
                        pointsForLine.add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
                    }

                    linePoints.add(pointsForLine);
                    mMultipleColorsList.add(getColor());
                } else if (geometry.get(0) instanceof LineString) {
                    // The styleUrl must name a StyleMap: "#sm1" becomes "sm1", its first pair
                    // gives "#s1", and mStyles["s1"] supplies the line colour. A placemark
                    // pointing straight at a Style gets null from mStyleMap and is skipped by the
                    // catch before anything is added, which keeps linePoints and
                    // mMultipleColorsList the same length.
                    String styleUrl = placemark.getStyleUrl().replace("#", "");
                    String url = mStyleMap.get(styleUrl).getPairList().get(0).getStyleUrl();
                    url = url.replace("#", "");
                    Style lineStyle = mStyles.get(url);
                    // One color is added per line, with its points, in the same order as
                    // linePoints, so drawPolylines can pair line x with color x.
                    int lineColor = parseKmlColor(lineStyle.getLineStyle().getColor());

                    List<Coordinate> coordinates = ((LineString) geometry.get(0)).getCoordinates().getList();
                    ArrayList<LatLng> pointsForLine = new ArrayList<LatLng>();
                    for (Coordinate coordinate : coordinates) {
                        pointsForLine.add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
                    }

                    linePoints.add(pointsForLine);
                    mMultipleColorsList.add(lineColor);
                } else {
                    // Other geometry types add nothing.
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.activo = kmlData.isActive();
    }

    /**
     * KML writes a colour as eight hex digits in the order alpha, blue, green, red, while
     * Color.parseColor reads alpha, red, green, blue.
     */
    private static int parseKmlColor(String aabbggrr) {
        // Worked example: "ff0000ff" gives "#" + "ff" + "ff" + "00" + "00" = "#ffff0000", opaque
        // red. A string shorter than eight characters throws StringIndexOutOfBoundsException.
        return Color.parseColor("#" + aabbggrr.substring(0, 2) + aabbggrr.substring(6, 8)
                + aabbggrr.substring(4, 6) + aabbggrr.substring(2, 4));
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. For
     * example, with dir "/data/files/", the file "/data/files/s1.png" gives true, while
     * "/data/files/../x.png" resolves to "/data/x.png" and gives false. Any IOException gives
     * false.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as "/data/files2/a" from matching base
            // "/data/files".
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public boolean isActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    public Boolean getPintar() {
        return pintar;
    }

    public void setPintar(Boolean pintar) {
        this.pintar = pintar;
    }

    public Boolean getPintado() {
        return pintado;
    }

    public void setPintado(Boolean pintado) {
        this.pintado = pintado;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public boolean isTypeLine() {
        return typeLine;
    }

    /**
     * True only when there is at least one POI and the first line holds at least one point; later
     * lines are not checked.
     */
    public boolean isTypeLineWithPois() {
        boolean pintable = true;

        boolean hasPois = false;
        if (!pois.isEmpty()) {
            hasPois = true;
        }
        boolean hasLines = false;
        if (!linePoints.isEmpty()) {
            List<LatLng> l = linePoints.get(0);
            if (!l.isEmpty()) {
                hasLines = true;
            }
        }

        if (!hasLines || !hasPois) {
            pintable = false;
        }

        return pintable;
    }

    public void setTypeLine(boolean typeLine) {
        this.typeLine = typeLine;
    }

    public List<LatLng> getPois() {
        return pois;
    }

    public void setPois(List<LatLng> pois) {
        this.pois = pois;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void setMarkers(List<Marker> markers) {
        this.markers = markers;
    }

    public List<ArrayList<LatLng>> getLinePoints() {
        return linePoints;
    }

    public void setLinePoints(List<ArrayList<LatLng>> linePoints) {
        this.linePoints = linePoints;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public void setPolylines(List<Polyline> polylines) {
        this.polylines = polylines;
    }

    /**
     * Colors pair by index with linePoints, one for each line.
     */
    public void drawPolylines(GoogleMap map) {
        // mMultipleColorsList is filled in the constructor; when it is empty, every line falls
        // back to the single base colour.
        if (!mMultipleColorsList.isEmpty()) {
            for (int x = 0; x < getLinePoints().size(); x++) {
                drawPolyline(map, getLinePoints().get(x), mMultipleColorsList.get(x));
            }
        } else {
            for (ArrayList<LatLng> listPoints : getLinePoints()) {
                drawPolyline(map, listPoints, getColor());
            }
        }
    }

    /**
     * Each added Polyline is kept in polylines so cleanPolylines can remove it; the width comes
     * from the width field, which is 5 by default.
     */
    public void drawPolyline(GoogleMap map, ArrayList<LatLng> listPoints, int color) {
        Polyline p = map.addPolyline(new PolylineOptions()
                .color(color)
                .width(getWidth())
                .addAll(listPoints));
        getPolylines().add(p);
    }

    /**
     * Removes every stored polyline from the map and empties the list, so the next drawPolylines
     * starts without references to removed lines.
     */
    public void cleanPolylines() {
        for (Polyline polylineKml : getPolylines()) {
            if (polylineKml != null) {
                polylineKml.remove();
            }
        }
        getPolylines().clear();
    }

    /**
     * Does nothing when map is null. For each POI the icon path is found in two steps, from POI to
     * styleUrl to file path, and the icon is then decoded and scaled to a square of
     * VisionUtils.scalePixels(30).
     */
    public void drawMarkers(GoogleMap map) {
        // Marcadores
        if (map != null) {
            for (int j = 0; j < getPois().size(); j++) {
                LatLng poi = getPois().get(j);
                String iconStyle = mPoiStyleMap.get(poi);
                String iconPath = mStyleIconPathMap.get(iconStyle);
                //Se dibuja el icono
                Bitmap bitmap;

                // BitmapFactory.decodeFile returns null for a missing or undecodable file, and
                // createScaledBitmap then throws, so the catch handles missing icons by using a
                // blank bitmap of the same size.
                try {
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(iconPath), VisionUtils.scalePixels(30), VisionUtils.scalePixels(30), true);
                } catch (Exception e) {
                    //No se puede cargar el bitmap, se crea uno vacio
                    bitmap = Bitmap.createBitmap(VisionUtils.scalePixels(30), VisionUtils.scalePixels(30), Bitmap.Config.ARGB_8888);
                    Log.d(getClass().getSimpleName(), "Fail to create map bitmap: " + iconPath);
                    e.printStackTrace();
                }

                BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(bitmap);
                String name = mPoiNameMap.get(poi);
                String description = mPoiDescriptionMap.get(poi);

                // Markers are added in the order of pois, so a POI listed twice gives two markers
                // with the same name and description.
                Marker m = map.addMarker(new MarkerOptions()
                                .position(getPois().get(j))
                                .title(name)
                                .snippet(description)
                                .draggable(false)
                                .icon(bd)
                );

                getMarkers().add(m);
            }
        }
    }


    /**
     * Uses the same two-step lookup as drawMarkers; it gives null when the coordinates are not a
     * POI or the POI's style has no icon.
     */
    public String getIconPathFromLatLng(LatLng latLng) {
        String iconStyle = mPoiStyleMap.get(latLng);
        return mStyleIconPathMap.get(iconStyle);
    }

    /**
     * Removes each marker from the map and empties the list; a null or empty list is left as it
     * is.
     */
    public void cleanMarkers() {
        List<Marker> markers = getMarkers();
        if (markers != null && markers.size() > 0) {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }
    }
}
