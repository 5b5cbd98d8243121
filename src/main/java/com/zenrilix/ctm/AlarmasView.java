/*
 * A full-screen panel that lists the alarms belonging to a single stop. On construction it keeps
 * only the hosting MainActivity's alarms whose stop code matches the stop, and it shows them
 * through AlarmAdapter or, if none match, shows an empty-list message instead. User actions go out
 * through three public Event callbacks: back (from the button or onBackPressed), addAlarm
 * (carrying this view) and viewAlarm (carrying the tapped alarm's id). It also consumes every
 * touch so that controls underneath cannot be reached.
 */
package com.zenrilix.ctm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crtm.mitransporte.R;
import com.zenrilix.ctm.adapters.AlarmAdapter;
import com.zenrilix.ctm.model.Alarm;
import com.zenrilix.ctm.model.Stop;
import com.zenrilix.ctm.utils.Event;
import com.zenrilix.ctm.utils.Language;

import java.util.ArrayList;
import java.util.List;

public class AlarmasView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private View mView;
	private Context mContext;
	private TextView mTextViewTitle;
	private TextView mTextViewNoAlarmas;
	private ListView mListViewAlarmas;
	private Button mButtonBack;
	private Button mButtonAddAlarma;
	private Stop mStop;
	private List<Alarm> mAlarmList;
	
	public Event back;
	public Event addAlarm;
	public Event viewAlarm;
	
	
	/**
	 * The context must be a MainActivity, because initAlarmList casts it to reach the alarm data
	 * source. initAlarmList runs before loadViews because loadViews hands the filtered list to the
	 * adapter.
	 */
	public AlarmasView(Context context, Stop stop) {
		super(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		mContext = context;
		// With this view as root, the layout's children are attached here, so lookups through
		// mView find them.
		mView = inflater.inflate(R.layout.view_alarmas, this);
		
		mStop = stop;
		
		initAlarmList();
		loadViews();
		
		//Evitamos que por debajo el usuario pueda pulsar y interactuar con otros botones
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * Same setup as the other constructor, with XML attributes also passed to the superclass.
	 */
	public AlarmasView(Context context, AttributeSet attrs, Stop stop) {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		mContext = context;
		mView = inflater.inflate(R.layout.view_alarmas, this);
		
		mStop = stop;
		
		initAlarmList();
		loadViews();
		
		//Evitamos que por debajo el usuario pueda pulsar y interactuar con otros botones
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	private void loadViews() {
		mTextViewTitle = (TextView) mView.findViewById(R.id.title);
		mButtonBack = (Button) mView.findViewById(R.id.boton_back);
		
		mTextViewNoAlarmas = (TextView) mView.findViewById(R.id.textview_no_alarms);
		mListViewAlarmas = (ListView) mView.findViewById(R.id.listview_alarmas);
		
		mButtonAddAlarma = (Button) mView.findViewById(R.id.boton_add);
		
		//Título centrado de la vista
		mTextViewTitle.setText(Language.getString("favoritos.alarmas"));

		//Botón Atrás
		mButtonBack.setText(Language.getString("actionbar.atras"));
		mButtonBack.setOnClickListener(this);
		
		//Título de la lista vacía
		mTextViewNoAlarmas.setText(Language.getString("alarmas.vacia"));
		
		mListViewAlarmas.setOnItemClickListener(this);
		
		//Botón de añadir nueva alarma
		mButtonAddAlarma.setOnClickListener(this);
		mButtonAddAlarma.setText(Language.getString("alarmas.add"));
		
		mListViewAlarmas.setAdapter(new AlarmAdapter(AlarmasView.this.getContext(), mAlarmList));
		
		//Mostrar u ocultar vista de lista vacía según sea el caso
        if ((mAlarmList == null) || (mAlarmList.size() < 1)) {
        	mListViewAlarmas.setVisibility(View.GONE);
        	mTextViewNoAlarmas.setVisibility(View.VISIBLE);
        } else {
        	mListViewAlarmas.setVisibility(View.VISIBLE);
        	mTextViewNoAlarmas.setVisibility(View.GONE);
        }
	}
	
	private void initAlarmList() {
		// Keeps the data source's order. equals is called on each alarm's stop code, so that code
		// must be non-null, and mStop must be set before this runs.
		List<Alarm> alarms = ((MainActivity) mContext).mAlarmsDataSource.getAlarms();
		mAlarmList = new ArrayList<Alarm>();
		for (Alarm alarm : alarms) {
			if (alarm.getStopCode().equals(mStop.getCodStop())) {
				mAlarmList.add(alarm);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Both checks run on each click; a click on a button whose event is unset is ignored.
		if ((v == mButtonAddAlarma) && (addAlarm != null)) {
			addAlarm.onEvent(AlarmasView.this);
		}
		
		if ((v == mButtonBack) && (back != null)) {
			back.onEvent(null);
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (viewAlarm != null) {
			// The position indexes mAlarmList directly, which works because the adapter was given
			// this same list in this same order.
			viewAlarm.onEvent(mAlarmList.get(position).getId());
		}
	}

	/**
	 * Takes the same path as the back button, so the host can route the hardware back key here.
	 */
	public void onBackPressed() {
		if (back != null) {
			back.onEvent(null);
		}
	}
}
