/*
 * Shows a full-screen panel for one stop and fills it in three chained background steps. The
 * constructor inflates view_parada, shows the stop's code, name, favourite state and attribute
 * icons, then starts LoadDataTask. LoadDataTask resolves the stop's lines and the incident list
 * and builds the expandable list. LoadTimePlanningTask then fetches service hours, and
 * LoadStopTimeTask fetches upcoming arrival times. lines, lineModes, horarios and tiempos are
 * parallel lists indexed by group position. Each Line object holds the buttons and the time
 * TextView of its current group row, so onClick and the later tasks can reach that row.
 */
package com.zenrilix.ctm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crtm.mitransporte.R;
import com.belsanex.arcore.VisionCore;
import com.google.android.gms.maps.GoogleMap;
import com.zenrilix.ctm.ar.MyModelManager;
import com.zenrilix.ctm.config.Configuration;
import com.zenrilix.ctm.db.AlarmsDataSource;
import com.zenrilix.ctm.model.Alarm;
import com.zenrilix.ctm.model.IncidentAffectation;
import com.zenrilix.ctm.model.Line;
import com.zenrilix.ctm.model.LineItinerary;
import com.zenrilix.ctm.model.Mode;
import com.zenrilix.ctm.model.ShortStop;
import com.zenrilix.ctm.model.Stop;
import com.zenrilix.ctm.model.StopTime;
import com.zenrilix.ctm.model.Time;
import com.zenrilix.ctm.model.TimePlanning;
import com.zenrilix.ctm.utils.AlarmUtils;
import com.zenrilix.ctm.utils.DrawRutaListener;
import com.zenrilix.ctm.utils.Event;
import com.zenrilix.ctm.utils.Language;
import com.zenrilix.ctm.ws.StopTimesResponse;
import com.zenrilix.ctm.ws.TimePlanningResponse;
import com.zenrilix.ctm.ws.WebServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The view is its own click listener for the two header buttons and for every per-line button the
 * adapter creates. onClick tells these apart by object identity.
 */
public class ParadaView extends RelativeLayout implements View.OnClickListener {

    /**
     * Assigned only in LoadDataTask.onPostExecute, after lines has loaded. The per-line buttons
     * that onClick handles exist only after that point.
     */
    private ExpandableListView epView;
    /**
     * Created in LoadDataTask.onPostExecute. mostrarCombo calls notifyDataSetChanged on it so the
     * route child is rebuilt for the newly chosen itinerary.
     */
    private ParadaExpandableListAdapter mAdapter;
    /**
     * Every incident the model reports, set on the worker thread. It is an empty list when offline
     * and null until LoadDataTask has run. getChildView filters it per line.
     */
    private List<IncidentAffectation> incidents;
    /**
     * Follows the star's drawable. It starts from the model's favourite list and is flipped on
     * each star click.
     */
    private Boolean favorito = false;
    /**
     * Index into modes of the first active mode whose pois contain this stop. It is -1 while
     * loadLines searches. LoadStopTimeTask and mostrarRuta take the mode code from this index.
     */
    private int mode = 0;
    private Button b_home;
    private ImageView b_favorito;
    /**
     * Hooks set by the owner. Cerrar fires with null when the panel closes. OnSearchPoiByCode
     * fires with the code of a tapped stop row in the route child.
     */
    public Event Cerrar, OnSearchPoiByCode;
    private Context ctx;
    private Activity act;
    /**
     * One entry per group, in group order. It is null after a failed load, and then the click
     * dispatch and the list setup are skipped.
     */
    private List<Line> lines;
    private List<Mode> modes;
    /**
     * The mode index for each entry of lines, at the same index. getGroupView and getChildView use
     * it to choose mode-specific icons.
     */
    private List<Integer> lineModes;
    private GoogleMap map;
    private MyModelManager modelManager;
    private Stop stop;
    /**
     * One text per line, at the same index as lines. An empty string means "nothing to show".
     * horarios is null when no time planning response arrived.
     */
    private List<String> horarios, tiempos;
    /**
     * Called from the itinerary picker in mostrarRuta with the stop's mode code, the line, the
     * chosen itinerary and the stop code.
     */
    public DrawRutaListener PintarVehiculos;
    /**
     * An empty string keeps every line of the stop; any other value keeps only lines whose code
     * equals it exactly.
     */
    private String codLine;
    /**
     * The loading overlay belongs to the activity and is shared with it. It is shown while lines
     * load and hidden on success, on failure and on close.
     */
    private LinearLayout layoutCargando;


    /**
     * Delegates with an empty codLine, so every line serving the stop is listed.
     */
    public ParadaView(Context context, Activity act, Stop stop,
                      GoogleMap map) {
        this(context, act, stop, "", map);
    }

    /**
     * Must run on the UI thread, because it touches views and starts an AsyncTask. act must
     * already contain layoutCargando, and when a favourite is removed act must be a MainActivity.
     */
    public ParadaView(Context context, Activity act, Stop stop, String codLine, GoogleMap map) {
        super(context);
        this.codLine = codLine;
        ctx = context;
        this.act = act;
        this.map = map;
        // Looked up in the activity's view tree, not in this panel, because the overlay lives
        // outside it.
        layoutCargando = (LinearLayout) act.findViewById(R.id.layoutCargando);
        this.stop = stop;
        // Records a screen view for analytics, with the stop code as a custom dimension.
        CTMApplication.sendAnalyticsScreenViewWithCustomDimension(CTMApplication.GA_SCREEN_STOP,
                CTMApplication.GA_CUSTOM_DIMENSION_CODSTOP, stop.getCodStop());
        // Inflated without a parent, so no layout params come from XML; they are set next to make
        // the content fill this RelativeLayout.
        LinearLayout lay = (LinearLayout) act.getLayoutInflater().inflate(
                R.layout.view_parada, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lay.setLayoutParams(params);
        addView(lay);

        b_home = (Button) lay.findViewById(R.id.boton_home);
        b_home.setOnClickListener(this);
        b_favorito = (ImageView) lay.findViewById(R.id.bt_favorito);
        b_favorito.setOnClickListener(this);
        // findViewById on this panel already finds the title, because lay has been added as a
        // child just above.
        TextView titulo = (TextView) findViewById(R.id.titulo);
        titulo.setText(stop.getShortCodStop() + " - " + stop.getName());

        modelManager = (MyModelManager) VisionCore.core.model;
        // The star starts in the unselected drawable from the layout. Only a stop that is already
        // a favourite switches it to the selected look here.
        if (modelManager.isFavorito(stop.getCodStop())) {
            b_favorito.setBackgroundResource(R.drawable.bt_favorito_selected);
            favorito = true;
        }

        // An access value of "2" or "1" shows the adaptado icon; any other value hides it.
        if (stop.getAccess().equals("2") || stop.getAccess().equals("1"))
            lay.findViewById(R.id.adaptado).setVisibility(View.VISIBLE);
        else
            lay.findViewById(R.id.adaptado).setVisibility(View.GONE);

        // The buho icon shows only when the night lines service value is exactly "1".
        if (stop.getNightLinesService().equals("1"))
            lay.findViewById(R.id.buho).setVisibility(View.VISIBLE);
        else
            lay.findViewById(R.id.buho).setVisibility(View.GONE);

        // The park value picks at most one parking icon: "1" shows parking1, "2" shows parking2,
        // and anything else hides both.
        if (stop.getPark().equals("1")) {
            lay.findViewById(R.id.parking1).setVisibility(View.VISIBLE);
            lay.findViewById(R.id.parking2).setVisibility(View.GONE);
        } else if (stop.getPark().equals("2")) {
            lay.findViewById(R.id.parking1).setVisibility(View.GONE);
            lay.findViewById(R.id.parking2).setVisibility(View.VISIBLE);
        } else {
            lay.findViewById(R.id.parking1).setVisibility(View.GONE);
            lay.findViewById(R.id.parking2).setVisibility(View.GONE);
        }

        // Starts the chain LoadDataTask, then LoadTimePlanningTask, then LoadStopTimeTask. Until
        // the first task finishes, lines and epView are null.
        new LoadDataTask().execute();

        // Consume touches so they don't reach the views underneath
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // When AlarmDialogActivity reports pending dialogs, it is opened over this panel.
        // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an activity.
        if(AlarmDialogActivity.arePendingDialogs()){
            Intent intent = new Intent(AlarmDialogActivity.ACTION_SHOW_ALARM_DIALOG);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getContext().startActivity(intent);
        }
    }

    /**
     * The header buttons are checked first. Any other view is compared with each line's stored
     * buttons, and the loop stops at the first match. Because each Line keeps only its latest
     * views, only the buttons of the rows now bound can match.
     */
    @Override
    public void onClick(View v) {
        if (v == b_home) {
            // Closing notifies the owner first and then hides the shared overlay, in case a load
            // is still showing it.
            if (Cerrar != null)
                Cerrar.onEvent(null);
            layoutCargando.setVisibility(View.GONE);
        } else if (v == b_favorito) {
            // Removing a favourite also cancels and deletes every alarm stored for this stop.
            // Adding a favourite creates no alarms.
            if (favorito) {
                b_favorito.setBackgroundResource(R.drawable.bt_favorito);
                favorito = false;
                modelManager.removeFavorito(stop.getCodStop(), ctx);
                removeAlarms();
                Toast.makeText(ctx,
                        Language.getString("parada.remove_fav"),
                        Toast.LENGTH_SHORT).show();
            } else {
                b_favorito
                        .setBackgroundResource(R.drawable.bt_favorito_selected);
                favorito = true;
                modelManager.addFavorito(stop.getCodStop(), ctx);
                Toast.makeText(ctx,
                        Language.getString("parada.add_fav"),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (lines != null)
            for (int i = 0; i < lines.size(); i++) {
                final Line l = lines.get(i);
                // The map button opens the itinerary picker, which can ask the owner to draw the
                // vehicles on the route.
                if (v == l.bt_mapa) {
                    mostrarRuta(l);
                    return;
                }

                // Route and incidents share one child slot, so at most one of the two flags is
                // true. When switching from incidents to route, the group is collapsed and
                // expanded again so that getChildView rebuilds the child with the route content.
                // Pressing route again while it is open collapses the group.
                if (v == l.bt_ruta) {
                    if (l.ruta) {
                        l.ruta = false;
                        epView.collapseGroup(i);
                    } else {
                        if (l.incidencias) {
                            l.ruta = true;
                            l.incidencias = false;
                            epView.collapseGroup(i);
                            epView.expandGroup(i);
                            // Scrolls the list so that the group just opened starts at the top of
                            // the visible area.
                            epView.setSelection(i);
                        } else {
                            l.ruta = true;
                            epView.expandGroup(i);
                            epView.setSelection(i);
                        }
                    }
                    return;
                }

                // Works like the route button with the roles swapped. For example, with ruta true,
                // a press sets incidencias to true and ruta to false, then collapses and expands
                // the group to rebuild its child.
                if (v == l.bt_incidencias) {
                    if (l.incidencias) {
                        l.incidencias = false;
                        epView.collapseGroup(i);
                    } else {
                        if (l.ruta) {
                            l.incidencias = true;
                            l.ruta = false;
                            epView.collapseGroup(i);
                            epView.expandGroup(i);
                        } else {
                            l.incidencias = true;
                            epView.expandGroup(i);
                        }
                    }
                    // Only the last group is scrolled to after an incident toggle, so that its
                    // child, which would otherwise be below the list's end, comes into view.
                    if (lines.size() - 1 == i) {
                        epView.setSelection(i);
                    }
                    return;
                }

                // The selector in the route child chooses which itinerary that child lists.
                if (v == l.bt_combo) {
                    mostrarCombo(l);
                    return;
                }

            }

    }

    /**
     * Requires act to be a MainActivity. Every alarm of this stop is first cancelled through
     * AlarmUtils and then its stored record is deleted.
     */
    private void removeAlarms() {
        AlarmsDataSource alarmsDataSource = ((MainActivity) act).mAlarmsDataSource;
        List<Alarm> alarmList = alarmsDataSource.getAlarms();
        for (Alarm alarm : alarmList) {
            // Only alarms whose stop code equals this stop's code are touched; alarms for other
            // stops stay scheduled.
            if (!alarm.getStopCode().equals(stop.getCodStop())) continue;
            AlarmUtils.deleteAlarm(act, alarm);
            alarmsDataSource.deleteAlarm(alarm.getId());
        }
    }

    /**
     * Lists the names of the line's itineraries in a dialog, in the same order as the list, so the
     * chosen position can be used directly as an index. With no itineraries the dialog is empty.
     */
    private void mostrarCombo(final Line l) {
        final String[] items = new String[l.getItineraries(ctx).size()];

        for (int i = 0; i < l.getItineraries(ctx).size(); i++) {
            items[i] = l.getItineraries(ctx).get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        // getView is overridden because the row layout has its text in R.id.texto and an icon in
        // R.id.icon. The name goes into the TextView and the icon is hidden.
        ListAdapter adapter = new ArrayAdapter<String>(ctx,
                R.layout.my_spinner_textview2, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView == null)
                    convertView = inflater.inflate(
                            R.layout.my_spinner_textview2, null);

                TextView t = (TextView) convertView.findViewById(R.id.texto);
                t.setText(items[position]);
                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                icon.setVisibility(View.GONE);

                return convertView;
            }
        };

        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // selCombo is stored on the shared Line object. loadLines resets ruta and
                        // incidencias but not selCombo, so the chosen itinerary remains when the
                        // stop is opened again.
                        l.selCombo = item;

                        // Redraws the expanded route child. getChildView reads selCombo to pick
                        // the itinerary name and its stops.
                        mAdapter.notifyDataSetChanged();

                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();

    }

    /**
     * Uses the same itinerary list as mostrarCombo, but the choice is passed to PintarVehiculos
     * instead of being stored on the line. The picker has a custom white-on-black title.
     */
    private void mostrarRuta(final Line l) {

        final String[] items = new String[l.getItineraries(ctx).size()];

        for (int i = 0; i < l.getItineraries(ctx).size(); i++) {
            items[i] = l.getItineraries(ctx).get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        ListAdapter adapter = new ArrayAdapter<String>(ctx,
                R.layout.my_spinner_textview2, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView == null)
                    convertView = inflater.inflate(
                            R.layout.my_spinner_textview2, null);

                TextView t = (TextView) convertView.findViewById(R.id.texto);
                t.setText(items[position]);

                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                icon.setVisibility(View.GONE);
                return convertView;
            }
        };

        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // The analytics event is sent before the connectivity check, so it is
                        // recorded even when the drawing is then refused.
                        CTMApplication.sendAnalyticsEvent(CTMApplication.GA_CATEGORY_SECTION, CTMApplication.GA_ACTION_SECTION, CTMApplication.GA_LABEL_BUTTON_VEHICLES_LOCATION, null);
                        // Offline, the choice only shows the error_conexion toast, and the owner's
                        // listener is not called.
                        if (Configuration.isConnected(ctx)) {
                            if (PintarVehiculos != null)
                                PintarVehiculos.onDrawRutaListener(modes.get(mode).getCode(), l, l.getItineraries(ctx).get(item), stop.getCodStop());
                        } else {
                            Toast.makeText(ctx,
                                    Language.getString("error_conexion"),
                                    Toast.LENGTH_LONG).show();
                        }

                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();

        // The custom title is a plain centered TextView with extra padding above and below, white
        // text on black, at text size 15.
        TextView title = new TextView(act);
        title.setText(Language.getString("parada.selector.itinerario"));
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
        title.setLayoutParams(params);
        title.setPadding(0, 20, 0, 30);
        title.setLayoutParams(params);
        title.setTextSize(15);
        title.setBackgroundColor(Color.BLACK);
        title.setTextColor(Color.WHITE);
        dialog.setCustomTitle(title);
        dialog.show();
    }

    /**
     * Runs on LoadDataTask's worker thread. It finds the mode that lists this stop and collects
     * the Line objects for the stop's line codes, first from that mode and then from every other
     * mode. It then applies the codLine filter and closes every group. For example, with stop
     * codes A and B, stop mode 1 holding A and mode 3 holding B, the result is lines [A, B] and
     * lineModes [1, 3].
     */
    private void loadLines() {

        try {
            // -1 marks "not found yet". If no active mode lists the stop, mode stays -1 and the
            // lookup of modes.get(mode) below throws, so the catch block takes over.
            mode = -1;
            modes = ((MyModelManager) VisionCore.core.model).modes;
            for (int i = 0; i < modes.size(); i++) {
                // Only active modes are searched for the stop, and the first match wins. The later
                // loop over the other modes collects lines from every mode.
                if (modes.get(i).activo) {
                    List<Stop> stops = modes.get(i).getPois();
                    for (int j = 0; j < stops.size(); j++) {
                        if (stop.getCodStop().equals(stops.get(j).getCodStop())) {
                            mode = i;
                            break;
                        }
                    }
                    // Leaves the outer loop as soon as one mode has matched, so later modes are
                    // not scanned.
                    if (mode >= 0)
                        break;
                }
            }

            List<Line> todas = modes.get(mode).getLines();
            List<String> codes = stop.getCodLines();
            lines = new ArrayList<Line>();
            List<Line> auxLines = new ArrayList<Line>();
            lineModes = new ArrayList<Integer>();

            // For each stop code in order, only the first line with an equal code in the stop's
            // mode is taken. A code that this mode lacks adds nothing here.
            for (int i = 0; i < codes.size(); i++) {
                for (int j = 0; j < todas.size(); j++) {
                    if (codes.get(i).equals(todas.get(j).getCodLine())) {
                        auxLines.add(todas.get(j));
                        lineModes.add(mode);
                        break;
                    }
                }
            }

            // Line codes found in other modes are appended after those of the stop's mode. A code
            // present in several modes gives one entry per mode, each with its own mode index.
            for (int m = 0; m < modes.size(); m++) {
                if (m != mode) {
                    todas = modes.get(m).getLines();
                    // A mode whose lines are null is skipped and adds nothing.
                    if (todas != null)
                        for (int i = 0; i < codes.size(); i++) {
                            for (int j = 0; j < todas.size(); j++) {
                                if (codes.get(i).equals(todas.get(j).getCodLine())) {
                                    auxLines.add(todas.get(j));
                                    lineModes.add(m);
                                    break;
                                }
                            }

                        }
                }
            }

            // An empty codLine keeps every line. Otherwise only lines whose code equals codLine
            // exactly are kept, each with its own mode index.
            if (codLine.isEmpty()) {
                lines = auxLines;
            } else {
                // The full mode list is kept aside so that each kept line can take its mode from
                // the same index in auxLines.
                List<Integer> auxModes = lineModes;
                lineModes = new ArrayList<Integer>();
                for (int i = 0; i < auxLines.size(); i++) {
                    if (auxLines.get(i).getCodLine().equals(codLine)) {
                        lines.add(auxLines.get(i));
                        lineModes.add(auxModes.get(i));
                    }
                }
            }
            // The lines are the model's shared objects: a new panel starts with every group closed.
            for (Line line : lines) {
                line.ruta = false;
                line.incidencias = false;
            }


        } catch (Exception e) {
            // This runs on the task's worker thread, so the message and the close go to the UI
            // thread.
            lines = null;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, Language.getString("popup.texto.error.loadlines.stop"), Toast.LENGTH_SHORT).show();
                    if (Cerrar != null)
                        Cerrar.onEvent(null);
                    layoutCargando.setVisibility(View.GONE);
                }
            });
            // The stack trace is printed after the UI work has been posted. The panel does not
            // wait for that work to run.
            e.printStackTrace();
        }
    }

    /**
     * Each line is one group with exactly one child. The child shows either the route or the
     * incidents, chosen by the line's ruta flag. Views are inflated fresh on each call and
     * convertView is ignored, so each Line's button fields always point at the views now on
     * screen.
     */
    public class ParadaExpandableListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Nothing in this panel reads the child object; the child's content comes from lines
            // in getChildView.
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child position is always 0 here, because each group has exactly one child.
            return childPosition;
        }

        /**
         * When ruta is set, it builds the route for the selected itinerary: a selector row, then
         * one row per stop that resolves to a Stop, with mode-specific track images, transfer
         * icons and a marker on the stop nearest the user. Otherwise it builds the incident list
         * of the line.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            View convertView1;
            if (lines.get(groupPosition).ruta) {
                convertView1 = View.inflate(ctx, R.layout.ruta_child_view,
                        null);
                LinearLayout lay = (LinearLayout) convertView1
                        .findViewById(R.id.content);

                RelativeLayout bt_combo = (RelativeLayout) convertView1
                        .findViewById(R.id.bt_combo);
                bt_combo.setOnClickListener(ParadaView.this);
                lines.get(groupPosition).bt_combo = bt_combo;

                TextView combo = (TextView) convertView1
                        .findViewById(R.id.text_combo);
                // A line with no itineraries gets an empty selector text and no stop rows, because
                // selCombo could not index into the list.
                if (lines.get(groupPosition).getItineraries(ctx).size() > 0) {
                    combo.setText(lines.get(groupPosition)
                            .getItineraries(ctx)
                            .get(lines.get(groupPosition).selCombo).getName());
                    List<ShortStop> stops = lines.get(groupPosition)
                            .getItineraries(ctx)
                            .get(lines.get(groupPosition).selCombo).getStops();
                    // getMyLocation may give null when no position is known. Then near stays -1,
                    // and every row hides icon_aqui.
                    Location loc = map.getMyLocation();
                    int near = -1;
                    // distance is only a real value once near is not -1; the first stop that
                    // resolves sets both.
                    double distance = 0;
                    // Nearest stop of the itinerary to the user's location
                    if (loc != null)
                        for (int i = 0; i < stops.size(); i++) {
                            Stop s = stops.get(i).getStop();
                            if (s != null) {
                                // Location.distanceBetween writes the distance in meters to
                                // results[0]; a length of 3 also holds the bearings it may write.
                                float[] results = new float[3];
                                Location.distanceBetween(loc.getLatitude(),
                                        loc.getLongitude(), s.getLatitude(),
                                        s.getLongitude(), results);
                                // For example, resolved stops at 300 m, 120 m and 450 m give near
                                // = 1. Only a strictly smaller distance replaces the best one, so
                                // on a tie the earlier stop wins.
                                if (near == -1) {
                                    distance = results[0];
                                    near = i;
                                } else if (results[0] < distance) {
                                    distance = results[0];
                                    near = i;
                                }
                            }
                        }
                    // i counts every ShortStop, including those with no Stop, so first, last and
                    // nearest are judged by position in the whole itinerary, even though rows
                    // without a Stop are never added.
                    for (int i = 0; i < stops.size(); i++) {
                        final LinearLayout s = (LinearLayout) View.inflate(ctx,
                                R.layout.ruta_view, null);
                        TextView parada = (TextView) s.findViewById(R.id.parada);
                        parada.setText(stops.get(i).getName());

                        if (lines.get(groupPosition).getNightService()
                                .equals("1")) {
                            parada.setTextColor(Color.WHITE);
                        } else
                            parada.setTextColor(Color.BLACK);

                        // This local stop hides the panel's stop field. It is the row's own stop
                        // and is captured by the row's click listener.
                        final Stop stop = stops.get(i).getStop();
                        if (stop != null) {
                            int id;
                            ImageView img;
                            // The mode of the group's line decides the track images. A mode value
                            // with no case leaves the layout's default images.
                            switch (lineModes.get(groupPosition)) {
                                case MyModelManager.METRO:

                                    // The drawable name is built from a prefix, the lowercased
                                    // line code and a suffix for the position. For example, code
                                    // "X1" gives l_x1_inicio for the first stop, l_x1_final for
                                    // the last stop and l_x1_medio for the others. getIdentifier
                                    // returns 0 when no such drawable exists.
                                    if (i == 0)
                                        id = ctx.getResources().getIdentifier(
                                                "l_"
                                                        + lines.get(groupPosition)
                                                        .getCodLine()
                                                        .toLowerCase()
                                                        + "_inicio", "drawable",
                                                ctx.getPackageName());
                                    else if (i == stops.size() - 1)
                                        id = ctx.getResources().getIdentifier(
                                                "l_"
                                                        + lines.get(groupPosition)
                                                        .getCodLine()
                                                        .toLowerCase() + "_final",
                                                "drawable", ctx.getPackageName());
                                    else
                                        id = ctx.getResources().getIdentifier(
                                                "l_"
                                                        + lines.get(groupPosition)
                                                        .getCodLine()
                                                        .toLowerCase() + "_medio",
                                                "drawable", ctx.getPackageName());

                                    // A missing drawable hides the logo instead of showing an
                                    // empty background.
                                    if (id > 0)
                                        s.findViewById(R.id.logo)
                                                .setBackgroundResource(id);
                                    else
                                        s.findViewById(R.id.logo).setVisibility(
                                                View.GONE);

                                    // A stop with more than one line shows the fondo2 strip. logo2
                                    // continues the track beside the transfer icons, but only on
                                    // stops before the last. INVISIBLE is used instead of GONE so
                                    // the strip keeps its width.
                                    if (stop.getCodLines().size() > 1) {
                                        s.findViewById(R.id.fondo2).setVisibility(
                                                View.VISIBLE);
                                        if (i == stops.size() - 1)
                                            s.findViewById(R.id.logo2)
                                                    .setVisibility(View.INVISIBLE);
                                        else {
                                            s.findViewById(R.id.logo2)
                                                    .setVisibility(View.VISIBLE);
                                            // The medio_sin variant of the line's track image is
                                            // used for logo2 when it exists; otherwise logo2 keeps
                                            // the layout's background.
                                            id = ctx.getResources().getIdentifier(
                                                    "l_" + lines.get(groupPosition).getCodLine().toLowerCase()
                                                            + "_medio_sin", "drawable",
                                                    ctx.getPackageName());
                                            if (id > 0)
                                                s.findViewById(R.id.logo2)
                                                        .setBackgroundResource(id);
                                        }
                                        LinearLayout transbordos = (LinearLayout) s
                                                .findViewById(R.id.transbordos);
                                        List<String> codLines = stop.getCodLines();

                                        // Adds one icon for each other line at this stop. The
                                        // comparison ignores case, and codes with no matching icon
                                        // drawable are skipped.
                                        for (int j = 0; j < codLines.size(); j++) {
                                            if (!codLines.get(j).equalsIgnoreCase(lines.get(groupPosition).getCodLine())) {
                                                id = ctx.getResources().getIdentifier("icon_" + codLines.get(j).toLowerCase(), "drawable", ctx.getPackageName());

                                                if (id > 0) {
                                                    img = new ImageView(ctx);
                                                    LinearLayout.LayoutParams params = new
                                                            LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT);

                                                    img.setAdjustViewBounds(true);
                                                    img.setLayoutParams(params);
                                                    img.setImageResource(id);
                                                    transbordos.addView(img);
                                                }
                                            }
                                        }
                                    } else
                                        s.findViewById(R.id.fondo2).setVisibility(
                                                View.GONE);

                                    break;
                                // Buses use fixed start, middle and end images and never show the
                                // transfer strip.
                                case MyModelManager.EMT:

                                    if (i == 0)
                                        s.findViewById(R.id.logo).setBackgroundResource(
                                                R.drawable.emt_inicio);
                                    else if (i == stops.size() - 1)
                                        s.findViewById(R.id.logo).setBackgroundResource(
                                                R.drawable.emt_fin);
                                    else
                                        s.findViewById(R.id.logo).setBackgroundResource(
                                                R.drawable.emt_medio);
                                    s.findViewById(R.id.fondo2).setVisibility(
                                            View.GONE);
                                    break;
                                // Works like the metro case with the c_ prefix, including the
                                // transfer strip and the medio_sin image.
                                case MyModelManager.CERCANIAS:

                                    if (i == 0)
                                        id = ctx.getResources().getIdentifier(
                                                "c_"
                                                        + lines.get(groupPosition)
                                                        .getCodLine()
                                                        .toLowerCase() + "_inicio",
                                                "drawable", ctx.getPackageName());
                                    else if (i == stops.size() - 1)
                                        id = ctx.getResources().getIdentifier(
                                                "c_"
                                                        + lines.get(groupPosition)
                                                        .getCodLine()
                                                        .toLowerCase() + "_final",
                                                "drawable", ctx.getPackageName());
                                    else
                                        id = ctx.getResources().getIdentifier(
                                                "c_"
                                                        + lines.get(groupPosition)
                                                        .getCodLine()
                                                        .toLowerCase() + "_medio",
                                                "drawable", ctx.getPackageName());

                                    if (id > 0)
                                        s.findViewById(R.id.logo)
                                                .setBackgroundResource(id);
                                    else
                                        s.findViewById(R.id.logo).setVisibility(
                                                View.GONE);

                                    if (stop.getCodLines().size() > 1) {
                                        s.findViewById(R.id.fondo2).setVisibility(
                                                View.VISIBLE);
                                        if (i == stops.size() - 1)
                                            s.findViewById(R.id.logo2)
                                                    .setVisibility(View.INVISIBLE);
                                        else {
                                            s.findViewById(R.id.logo2)
                                                    .setVisibility(View.VISIBLE);
                                            id = ctx.getResources().getIdentifier(
                                                    "c_" + lines.get(groupPosition).getCodLine().toLowerCase()
                                                            + "_medio_sin", "drawable",
                                                    ctx.getPackageName());
                                            if (id > 0)
                                                s.findViewById(R.id.logo2)
                                                        .setBackgroundResource(id);
                                        }
                                        LinearLayout transbordos = (LinearLayout) s
                                                .findViewById(R.id.transbordos);
                                        List<String> codLines = stop.getCodLines();

                                        for (int j = 0; j < codLines.size(); j++) {
                                            if (!codLines.get(j).equalsIgnoreCase(lines.get(groupPosition).getCodLine())) {
                                                id = ctx.getResources().getIdentifier("icon_" + codLines.get(j).toLowerCase(), "drawable", ctx.getPackageName());

                                                if (id > 0) {
                                                    img = new ImageView(ctx);
                                                    LinearLayout.LayoutParams params = new
                                                            LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT);

                                                    img.setAdjustViewBounds(true);
                                                    img.setLayoutParams(params);
                                                    img.setImageResource(id);
                                                    transbordos.addView(img);
                                                }
                                            }
                                        }

                                    } else
                                        s.findViewById(R.id.fondo2).setVisibility(
                                                View.GONE);

                                    break;
                                // Works like the metro case with the ml_ prefix.
                                case MyModelManager.METRO_LIGERO:

                                    if (i == 0)
                                        id = ctx.getResources().getIdentifier(
                                                "ml_"
                                                        + lines.get(groupPosition)
                                                        .getCodLine()
                                                        .toLowerCase() + "_inicio",
                                                "drawable", ctx.getPackageName());
                                    else if (i == stops.size() - 1)
                                        id = ctx.getResources().getIdentifier(
                                                "ml_"
                                                        + lines.get(groupPosition)
                                                        .getCodLine()
                                                        .toLowerCase() + "_final",
                                                "drawable", ctx.getPackageName());
                                    else
                                        id = ctx.getResources().getIdentifier(
                                                "ml_"
                                                        + lines.get(groupPosition)
                                                        .getCodLine()
                                                        .toLowerCase() + "_medio",
                                                "drawable", ctx.getPackageName());

                                    if (id > 0)
                                        s.findViewById(R.id.logo)
                                                .setBackgroundResource(id);
                                    else
                                        s.findViewById(R.id.logo).setVisibility(
                                                View.GONE);

                                    if (stop.getCodLines().size() > 1) {
                                        s.findViewById(R.id.fondo2).setVisibility(
                                                View.VISIBLE);
                                        if (i == stops.size() - 1)
                                            s.findViewById(R.id.logo2)
                                                    .setVisibility(View.INVISIBLE);
                                        else {
                                            s.findViewById(R.id.logo2)
                                                    .setVisibility(View.VISIBLE);
                                            id = ctx.getResources().getIdentifier(
                                                    "ml_"
                                                            + lines.get(groupPosition)
                                                            .getCodLine().toLowerCase()
                                                            + "_medio_sin", "drawable",
                                                    ctx.getPackageName());
                                            if (id > 0)
                                                s.findViewById(R.id.logo2)
                                                        .setBackgroundResource(id);
                                        }

                                        LinearLayout transbordos = (LinearLayout) s
                                                .findViewById(R.id.transbordos);
                                        List<String> codLines = stop.getCodLines();
                                        for (int j = 0; j < codLines.size(); j++) {
                                            if (!codLines.get(j).equalsIgnoreCase(lines.get(groupPosition).getCodLine())) {
                                                id = ctx.getResources().getIdentifier("icon_" + codLines.get(j).toLowerCase(), "drawable", ctx.getPackageName());

                                                if (id > 0) {
                                                    img = new ImageView(ctx);
                                                    LinearLayout.LayoutParams params = new
                                                            LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT);

                                                    img.setAdjustViewBounds(true);
                                                    img.setLayoutParams(params);
                                                    img.setImageResource(id);
                                                    transbordos.addView(img);
                                                }
                                            }
                                        }

                                    } else
                                        s.findViewById(R.id.fondo2).setVisibility(
                                                View.GONE);

                                    break;

                                // Uses the fixed interurbano images and no transfer strip, like
                                // the EMT case.
                                case MyModelManager.INTERURBANOS:

                                    if (i == 0)
                                        s.findViewById(R.id.logo).setBackgroundResource(R.drawable.interurbano_inicio);
                                    else if (i == stops.size() - 1)
                                        s.findViewById(R.id.logo).setBackgroundResource(R.drawable.interurbano_fin);
                                    else
                                        s.findViewById(R.id.logo).setBackgroundResource(R.drawable.interurbano_medio);
                                    s.findViewById(R.id.fondo2).setVisibility(
                                            View.GONE);
                                    break;

                                // Uses the fixed images for other municipalities and no transfer
                                // strip.
                                case MyModelManager.URBANOS_MUNI:

                                    if (i == 0)
                                        s.findViewById(R.id.logo).setBackgroundResource(
                                                R.drawable.interurbano_otros_municipios_inicio);
                                    else if (i == stops.size() - 1)
                                        s.findViewById(R.id.logo).setBackgroundResource(
                                                R.drawable.interurbano_otros_municipios_fin);
                                    else
                                        s.findViewById(R.id.logo).setBackgroundResource(
                                                R.drawable.interurbano_otros_municipios_medio);
                                    s.findViewById(R.id.fondo2).setVisibility(
                                            View.GONE);
                                    break;
                            }

                            // The row's icons follow the row's own stop by the same rules as the
                            // header: access "2" or "1", night service "1", and park "1" or "2".
                            if (stop.getAccess().equals("2")
                                    || stop.getAccess().equals("1"))
                                s.findViewById(R.id.adaptado).setVisibility(
                                        View.VISIBLE);
                            else
                                s.findViewById(R.id.adaptado).setVisibility(
                                        View.GONE);

                            if (stop.getNightLinesService().equals("1"))
                                s.findViewById(R.id.buho).setVisibility(
                                        View.VISIBLE);
                            else
                                s.findViewById(R.id.buho).setVisibility(
                                        View.GONE);

                            if (stop.getPark().equals("1")) {
                                s.findViewById(R.id.parking1).setVisibility(
                                        View.VISIBLE);
                                s.findViewById(R.id.parking2).setVisibility(
                                        View.GONE);
                            } else if (stop.getPark().equals("2")) {
                                s.findViewById(R.id.parking1).setVisibility(
                                        View.GONE);
                                s.findViewById(R.id.parking2).setVisibility(
                                        View.VISIBLE);
                            } else {
                                s.findViewById(R.id.parking1).setVisibility(
                                        View.GONE);
                                s.findViewById(R.id.parking2).setVisibility(
                                        View.GONE);
                            }

                            // Only the row at the nearest position keeps the marker visible. Every
                            // row is hidden when no location was available.
                            if (i != near) {
                                s.findViewById(R.id.icon_aqui).setVisibility(
                                        View.INVISIBLE);
                            }

                            // Color 0 is fully transparent, so the content background chosen below
                            // shows through every row.
                            s.findViewById(R.id.fondo).setBackgroundColor(0);
                            s.findViewById(R.id.fondo2).setBackgroundColor(0);

                            lay.addView(s);

                            // Tapping a row hands that row's stop code to the owner through
                            // OnSearchPoiByCode. Nothing happens if the hook is unset.
                            s.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (OnSearchPoiByCode != null)
                                        OnSearchPoiByCode.onEvent(stop.getCodStop());
                                }
                            });

                        }

                    }
                } else {
                    combo.setText("");
                }
                // The background is the lower half of a cell and matches the upper half that
                // getGroupView sets on an expanded group.
                if (lines.get(groupPosition).getNightService().equals("1"))
                    convertView1.findViewById(R.id.content)
                            .setBackgroundResource(
                                    R.drawable.celda_transporte_n_abajo);
                else
                    convertView1.findViewById(R.id.content)
                            .setBackgroundResource(
                                    R.drawable.celda_transporte_abajo);
            } else {
                // The incident child is a vertical container with the same cell background as the
                // route child.
                LinearLayout cellOfIncidents = new LinearLayout(ctx);
                LinearLayout.LayoutParams lpCell = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                cellOfIncidents.setOrientation(LinearLayout.VERTICAL);
                if (lines.get(groupPosition).getNightService()
                        .equals("1")) {
                    cellOfIncidents
                            .setBackgroundResource(R.drawable.celda_transporte_n_abajo);
                } else {
                    cellOfIncidents
                            .setBackgroundResource(R.drawable.celda_transporte_abajo);
                }

                ArrayList<IncidentAffectation> listIncidents = new ArrayList<>();

                // Keeps incidents whose line code equals this line's code exactly. A null list
                // counts as no incidents.
                if (incidents != null) {
                    for (int i = 0; i < incidents.size(); i++)
                        if (incidents.get(i).getCodLine()
                                .equals(lines.get(groupPosition).getCodLine()))
                            listIncidents.add(incidents.get(i));

                }
                // listIncidents is never null here, so only the size decides between the list and
                // the placeholder.
                if (listIncidents != null && listIncidents.size() > 0) {

                    for (IncidentAffectation incidentAffectation : listIncidents) {

                        View viewIncident = View.inflate(ctx, R.layout.alerta_stop_child_view, null);

                        TextView description = (TextView) viewIncident.findViewById(R.id.description);
                        TextView paradas = (TextView) viewIncident.findViewById(R.id.paradas);

                        if (lines.get(groupPosition).getNightService().equals("1")) {
                            description.setTextColor(Color.WHITE);
                            paradas.setTextColor(Color.WHITE);
                        } else {
                            description.setTextColor(Color.BLACK);
                            paradas.setTextColor(Color.BLACK);
                        }

                        // Configuration.idioma_es picks the Spanish description; otherwise the
                        // English one is shown.
                        if (Configuration.idioma_es)
                            description.setText(incidentAffectation.getDescription());
                        else
                            description.setText(incidentAffectation.getEngDescription());

                        List<ShortStop> stops = incidentAffectation.getStopsAffectated();

                        // Affected stops are listed under the alertas.paradas heading, one per
                        // line with a tab and a dash. An incident with no stops hides that text.
                        if (stops.size() > 0) {
                            String texto = Language.getString("alertas.paradas");

                            for (int i = 0; i < stops.size(); i++)
                                texto += "\n\t- "
                                        + stops.get(i).getName();
                            paradas.setText(texto);
                            paradas.setVisibility(View.VISIBLE);
                        } else
                            paradas.setVisibility(View.GONE);

                        cellOfIncidents.addView(viewIncident, lpCell);
                    }

                } else {
                    // A single placeholder row with parada.sin_incidencias is shown when the line
                    // has no incidents.
                    View viewIncident = View.inflate(ctx, R.layout.alerta_stop_child_view, null);
                    TextView description = (TextView) viewIncident.findViewById(R.id.description);
                    TextView paradas = (TextView) viewIncident.findViewById(R.id.paradas);
                    description.setText(Language.getString("parada.sin_incidencias"));
                    paradas.setVisibility(View.GONE);
                    if (lines.get(groupPosition).getNightService().equals("1")) {
                        description.setTextColor(Color.WHITE);
                        paradas.setTextColor(Color.WHITE);
                    } else {
                        description.setTextColor(Color.BLACK);
                        paradas.setTextColor(Color.BLACK);
                    }
                    cellOfIncidents.addView(viewIncident, lpCell);
                }

                convertView1 = cellOfIncidents;
            }
            return convertView1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Always one child. Its content switches between route and incidents instead of being
            // two separate children.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // Called only after LoadDataTask has set a non-null lines, because the adapter is
            // created only then.
            return lines.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group ids are the group positions. They are stable because lines is not
            // reordered after loading.
            return groupPosition;
        }

        /**
         * Shows the line's name and icons for its mode, then the night styling and the expanded or
         * collapsed background. It stores the three buttons and the time TextView on the Line, so
         * onClick and the time tasks can find this row.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            View view = View.inflate(ctx, R.layout.parada_group_view,
                    null);

            TextView line = (TextView) view.findViewById(R.id.line);
            TextView t_tiempos = (TextView) view.findViewById(R.id.horario);

            TextView desc = (TextView) view.findViewById(R.id.description);
            ImageView logo = (ImageView) view.findViewById(R.id.logo);
            logo.setVisibility(View.GONE);

            ImageView cat = (ImageView) view.findViewById(R.id.cat);

            Line l = lines.get(groupPosition);

            if (l != null) {
                int id = 0;

                // Metro, Cercanías and metro ligero show an icon_<code> image with no line text.
                // The bus modes show the short description as text.
                switch (lineModes.get(groupPosition)) {
                    case MyModelManager.METRO:
                        line.setText("");
                        desc.setText(l.getDescription());
                        cat.setBackgroundResource(R.drawable.icon_metro);

                        id = ctx.getResources().getIdentifier(
                                "icon_" + l.getCodLine().toLowerCase(),
                                "drawable", ctx.getPackageName());

                        if (id > 0) {
                            logo.setBackgroundResource(id);
                            logo.setVisibility(View.VISIBLE);
                        }

                        break;
                    case MyModelManager.EMT:
                        line.setText(l.getShortDescription());
                        desc.setText(l.getDescription());
                        cat.setBackgroundResource(R.drawable.icon_emt);

                        break;

                    case MyModelManager.CERCANIAS:
                        line.setText("");
                        desc.setText(l.getDescription());
                        cat.setBackgroundResource(R.drawable.icon_cercanias);

                        id = ctx.getResources().getIdentifier(
                                "icon_" + l.getCodLine().toLowerCase(),
                                "drawable", ctx.getPackageName());
                        if (id > 0) {
                            logo.setBackgroundResource(id);
                            logo.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MyModelManager.METRO_LIGERO:
                        line.setText("");
                        desc.setText(l.getDescription());
                        cat.setBackgroundResource(R.drawable.icon_metro_ligero);

                        id = ctx.getResources().getIdentifier(
                                "icon_" + l.getCodLine().toLowerCase(),
                                "drawable", ctx.getPackageName());
                        if (id > 0) {
                            logo.setBackgroundResource(id);
                            logo.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MyModelManager.INTERURBANOS:
                        line.setText(l.getShortDescription());
                        desc.setText(l.getDescription());
                        cat.setBackgroundResource(R.drawable.icon_interurbano);
                        break;
                    case MyModelManager.URBANOS_MUNI:
                        line.setText(l.getShortDescription());
                        desc.setText(l.getDescription());
                        cat.setBackgroundResource(R.drawable.icon_interurbano_otro_municipio);
                        break;
                }
            }
            if (l.getNightService().equals("1")) {
                view.findViewById(R.id.buho).setVisibility(View.VISIBLE);
                line.setTextColor(Color.WHITE);
                desc.setTextColor(Color.WHITE);
            } else {
                view.findViewById(R.id.buho).setVisibility(View.GONE);
                line.setTextColor(Color.BLACK);
                desc.setTextColor(Color.BLACK);
            }
            // An expanded group uses the top half of a cell, so it joins the child's bottom half;
            // a collapsed group uses the full cell.
            if (isExpanded) {
                if (l.getNightService().equals("1"))
                    view.findViewById(R.id.fondo).setBackgroundResource(
                            R.drawable.celda_transporte_n_arriba);
                else
                    view.findViewById(R.id.fondo).setBackgroundResource(
                            R.drawable.celda_transporte_arriba);
            } else {
                if (l.getNightService().equals("1"))
                    view.findViewById(R.id.fondo).setBackgroundResource(
                            R.drawable.celda_n);
                else
                    view.findViewById(R.id.fondo).setBackgroundResource(
                            R.drawable.celda);
            }

            // Each rebuild replaces the stored buttons, so onClick only matches the buttons of the
            // row now on screen.
            RelativeLayout bt_mapa = (RelativeLayout) view
                    .findViewById(R.id.bt_mapa);
            bt_mapa.setOnClickListener(ParadaView.this);
            lines.get(groupPosition).bt_mapa = bt_mapa;

            RelativeLayout bt_ruta = (RelativeLayout) view.findViewById(R.id.bt_ruta);
            bt_ruta.setOnClickListener(ParadaView.this);
            lines.get(groupPosition).bt_ruta = bt_ruta;

            RelativeLayout bt_incidencias = (RelativeLayout) view.findViewById(R.id.bt_incidencia);
            bt_incidencias.setOnClickListener(ParadaView.this);
            lines.get(groupPosition).bt_incidencias = bt_incidencias;

            // Service hours win over arrival times, and a placeholder is shown while neither is
            // known. For example, horarios "" and tiempos "Sol: ..." gives the tiempos text;
            // horarios null and tiempos null gives parada.obteniendo_tiempos.
            String temp = "";
            if (horarios != null)
                temp = horarios.get(groupPosition);

            if (tiempos != null && temp.equals("")) {
                temp = tiempos.get(groupPosition);
            }

            if (temp.equals(""))
                temp = Language
                        .getString("parada.obteniendo_tiempos");

            t_tiempos.setText(temp);
            // Stored so that the time tasks can update the text in place without a rebuild.
            lines.get(groupPosition).tiempos = t_tiempos;

            TextView pintar_mapa = (TextView) view.findViewById(R.id.pintar_mapa);
            pintar_mapa.setText(Language.getString("parada.mapa"));
            TextView pintar_ruta = (TextView) view.findViewById(R.id.pintar_ruta);
            pintar_ruta.setText(Language.getString("parada.ruta"));
            TextView pintar_incidencia = (TextView) view.findViewById(R.id.pintar_incidencia);
            pintar_incidencia.setText(Language.getString("parada.incidencias"));
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Children cannot be selected. Clicks inside them go to their own views, such as the stop
         * rows and the selector.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

    }

    /**
     * First step of the chain. It loads the lines and incidents in the background, then builds the
     * list and starts the service-hours step.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

        public LoadDataTask() {
        }

        @Override
        protected void onPreExecute() {
            // Shows the activity's overlay until the list is built or loading fails.
            layoutCargando.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void response) {
            // Without lines the panel has already been closed.
            if (lines == null)
                return;
            // Looked up in this panel, which contains the inflated view_parada.
            epView = (ExpandableListView) findViewById(R.id.expandableParada);

            mAdapter = new ParadaExpandableListAdapter();
            epView.setAdapter(mAdapter);
            // Groups are expanded only through the route/incident buttons
            epView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    // Returning true consumes the click, so the list never expands or collapses a
                    // group by itself.
                    return true;
                }
            });

            layoutCargando.setVisibility(View.GONE);

            // Starts only after the adapter exists, so the hours step finds a non-null lines.
            new LoadTimePlanningTask().execute();
        }

        /**
         * Runs loadLines and the incident fetch on the worker thread. Offline, incidents is an
         * empty list, so every line shows the no-incidents placeholder.
         */
        @Override
        protected Void doInBackground(Void... params) {
            loadLines();
            if (Configuration.isConnected(ctx)) {
                incidents = ((MyModelManager) VisionCore.core.model).getIncidents();

            } else {
                incidents = new ArrayList<IncidentAffectation>();

            }
            return null;
        }
    }

    /**
     * Second step of the chain. It fetches the stop's service hours and turns them into one text
     * per line, then starts the arrival-times step.
     */
    private class LoadTimePlanningTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null when offline, since doInBackground then makes no request.
         */
        TimePlanningResponse res;

        public LoadTimePlanningTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void response) {

            if (res != null) {
                horarios = new ArrayList<String>();
                List<TimePlanning> times = res.getTimes();
                // For each line, only the first entry with the same code is used. A text is built
                // only when active is "0" and both service times are non-empty. Then "(1)" and
                // "(2)" in the parada.horario template are replaced, for example by a start of
                // 06:00 and an end of 23:30.
                for (int i = 0; i < lines.size(); i++) {
                    String temp = "";

                    for (int j = 0; j < times.size(); j++)
                        if (lines.get(i).getCodLine()
                                .equals(times.get(j).getCodLine())) {
                            if (times.get(j).getActive().equals("0")
                                    && !times.get(j).getStartService()
                                    .equals("")
                                    && !times.get(j).getEndService().equals("")) {
                                temp = Language
                                        .getString("parada.horario")
                                        .replace("(1)",
                                                times.get(j)
                                                        .getStartService())
                                        .replace("(2)",
                                                times.get(j)
                                                        .getEndService());
                            }
                            break;
                        }
                    // Only a non-empty text replaces what the row shows, so lines without hours
                    // keep the placeholder until arrival times arrive.
                    if (lines.get(i).tiempos != null)
                        if (!temp.equals(""))
                            lines.get(i).tiempos.setText(temp);
                    // One entry is added per line, even when empty, so horarios stays
                    // index-aligned with lines.
                    horarios.add(temp);
                }
            } else
                horarios = null;

            // Runs in both cases, so arrival times are fetched even when no hours came back.
            new LoadStopTimeTask().execute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (Configuration.isConnected(ctx))
                res = WebServices.getTimePlanning(stop.getCodStop());
            return null;
        }

    }

    /**
     * Final step. It fetches upcoming arrivals at the stop and writes one text per line, with one
     * line of text per direction.
     */
    private class LoadStopTimeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null when offline, and then every line gets parada.sin_tiempos.
         */
        StopTimesResponse res;

        public LoadStopTimeTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void response) {
            if (res != null) {
                // Only the first stop-times entry of the response is read. Its actual date is the
                // reference for every getDiffTime call.
                List<Time> todos = res.getStopTimes().get(0).getTimes();
                String actual = res.getStopTimes().get(0).getActualDate();

                tiempos = new ArrayList<String>();

                for (int i = 0; i < lines.size(); i++) {
                    String temp = "";
                    // Lines with a service-hours text skip the arrivals. Their tiempos entry stays
                    // "", so getGroupView still prefers horarios.
                    if (horarios == null || horarios.get(i).equals("")) {
                        // Keeps only this line's arrivals and then groups them by destination and
                        // direction.
                        List<Time> linea = separarLineas(todos, lines.get(i)
                                .getCodLine());
                        List<List<Time>> sentidos = separarSentidos(linea);


                        Boolean isCircularLine = false;

                        // Línea circular: algún sentido sin destino o ambos
                        // sentidos con el mismo destino
                        if (sentidos.size() > 1) {
                            List<Time> timesDirection0 = sentidos.get(0);
                            List<Time> timesDirection1 = sentidos.get(1);

                            if (timesDirection0.get(0).getDestination()
                                    .equalsIgnoreCase("")
                                    || timesDirection1.get(0).getDestination()
                                    .equalsIgnoreCase("")) {
                                isCircularLine = true;
                            }

                            if (timesDirection0.get(0).getDestination()
                                    .equalsIgnoreCase(timesDirection1.get(0).getDestination())) {
                                isCircularLine = true;
                            }
                        }

                        // Each direction becomes one line of text: a label and the first wait,
                        // then the later waits joined by " - ". For example, destination Sol with
                        // waits w1 and w2 gives "Sol: w1 - w2". A circular line shows the sentido
                        // label instead of the destination.
                        for (int m = 0; m < sentidos.size(); m++) {

                            List<Time> times = sentidos.get(m);
                            String sent = "";

                            for (int j = 0; j < times.size(); j++) {

                                if (sent.equals("")) {
                                    if (isCircularLine) {

                                        String textoLabelSentido;

                                        if (times.get(j).getDirection().equalsIgnoreCase("1"))
                                            textoLabelSentido = Language.getString("sentido.horario");
                                        else if (times.get(j).getDirection().equalsIgnoreCase("0"))
                                            textoLabelSentido = Language.getString("sentido.horario");
                                        else
                                            textoLabelSentido = Language.getString("sentido.antihorario");

                                        sent = textoLabelSentido + ": " + times.get(j).getDiffTime(actual);


                                    } else
                                        sent = times.get(j).getDestination()
                                                + ": "
                                                + times.get(j).getDiffTime(actual);
                                } else
                                    sent += " - "
                                            + times.get(j).getDiffTime(actual);
                            }
                            // The directions are joined with line breaks, in the order
                            // separarSentidos returned them.
                            if (temp.equals(""))
                                temp = sent;
                            else
                                temp += "\n" + sent;
                        }
                        // A line with no arrivals shows parada.sin_tiempos instead of an empty
                        // row.
                        if (temp.equals(""))
                            temp = Language
                                    .getString("parada.sin_tiempos");

                        if (lines.get(i).tiempos != null)
                            lines.get(i).tiempos.setText(temp);

                    }
                    // One entry is added per line, so tiempos stays index-aligned with lines and
                    // horarios.
                    tiempos.add(temp);
                }
            } else {
                // With no response, every line gets parada.sin_tiempos, both in tiempos and on any
                // row now shown.
                tiempos = new ArrayList<String>();
                for (int i = 0; i < lines.size(); i++) {

                    String temp = Language
                            .getString("parada.sin_tiempos");

                    tiempos.add(temp);

                    if (lines.get(i).tiempos != null)
                        lines.get(i).tiempos.setText(temp);
                }
            }

        }

        /**
         * Returns the times whose line code equals codLine exactly, in their original order, as a
         * new list.
         */
        private List<Time> separarLineas(List<Time> times, String codLine) {
            List<Time> lineas = new ArrayList<Time>();
            for (int i = 0; i < times.size(); i++) {
                String s = times.get(i).getCodLine();
                if (s.equals(codLine)) {
                    lineas.add(times.get(i));
                }
            }

            return lineas;
        }

        /**
         * Sorts the times by direction, with null directions treated as equal. It groups them by
         * destination plus direction, in order of first appearance, and sorts each group by time.
         * For example, (Sol,0), (Pinar,1), (Sol,0) gives [[Sol,Sol],[Pinar]].
         */
        private List<List<Time>> separarSentidos(List<Time> times) {

            // The sort changes the list it is given. That list is the fresh one from
            // separarLineas, so the response's own list keeps its order.
            Collections.sort(times, new Comparator<Time>() {
                @Override
                public int compare(Time o1, Time o2) {

                    if (o1.getDirection() != null && o2.getDirection() != null)
                        return o1.getDirection().compareTo(o2.getDirection());
                    return 0;
                }
            });

            List<List<Time>> sentidos = new ArrayList<List<Time>>();
            List<String> nombres = new ArrayList<String>();

            for (int i = 0; i < times.size(); i++) {
                // String concatenation turns a null destination or direction into the text null,
                // so such entries still get a key and a group.
                String s = times.get(i).getDestination()
                        + times.get(i).getDirection();
                boolean encontrado = false;
                for (int j = 0; j < nombres.size(); j++) {
                    if (nombres.get(j).equals(s)) {
                        encontrado = true;
                        break;
                    }
                }
                if (!encontrado)
                    nombres.add(s);
            }

            // Each key's times are collected in one pass over the sorted list. Each group is then
            // sorted by time, with nulls treated as equal, so its first entry is the soonest
            // arrival.
            for (int i = 0; i < nombres.size(); i++) {
                List<Time> lista = new ArrayList<Time>();
                for (int j = 0; j < times.size(); j++) {
                    if ((times.get(j).getDestination() + times.get(j)
                            .getDirection()).equals(nombres.get(i))) {
                        lista.add(times.get(j));
                    }
                }

                Collections.sort(lista, new Comparator<Time>() {
                    @Override
                    public int compare(Time o1, Time o2) {

                        if (o1.getTime() != null && o2.getTime() != null)
                            return o1.getTime().compareTo(o2.getTime());
                        return 0;
                    }
                });

                sentidos.add(lista);
            }

            return sentidos;
        }

        /**
         * Asks for the stop's arrivals using the mode code found by loadLines. Offline, no request
         * is made and res stays null.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (Configuration.isConnected(ctx))
                res = WebServices.getStopTimes(modes.get(mode).getCode(),
                        stop.getCodStop());
            return null;
        }
    }

}
