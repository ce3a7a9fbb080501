/*
 * Shows a window of upcoming events from the shared EventHolder, with links that widen the window
 * to earlier or later events. The window is a start position and a count; -999 as the start means
 * none has been chosen yet. onCreate fetches for the date in the arguments, while every update()
 * refetches from today's date and redraws once the view exists. Picking an event passes its date
 * and the current window to the host activity, which must implement FragmentEventPicked.
 */
package com.jaldalor.shiftcal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.data.Event;
import com.jaldalor.shiftcal.data.EventHolder;
import com.jaldalor.shiftcal.data.EventId;
import com.jaldalor.shiftcal.data.EventsReturn;
import com.jaldalor.shiftcal.views.EventList;

import java.util.ArrayList;
import java.util.Calendar;

public class EventsFragment extends Fragment implements EventList.EventPickedListener, View.OnClickListener{
	
	public interface FragmentEventPicked {
		void fragmentEventPicked(int year, int month, int day, int eventStartPos, int amountOfEvents);
	}

	int eventStartPos = -999;
	FragmentEventPicked fragmentEventPicked;
	
	EventHolder eventHolder = EventHolder.getHolder();
	EventList eventListView;
	TextView earlierEventsText;
    TextView laterEventsText;
    TextView noFutureEventsText;
    
    ArrayList<Event> eventList;
    boolean is24hour = true;
    boolean eventsEnabled = true;
    ArrayList<EventId> idList = new ArrayList<EventId>();
    EventsReturn eventsReturn;

	
	Event event;
	Calendar start = Calendar.getInstance();
	boolean viewCreated = false;
	int amountOfEvents = 20;

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement FragmentEventPicked;
        // onDetach clears the reference so picks after detaching are dropped.
        fragmentEventPicked = (FragmentEventPicked)context;
        
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentEventPicked = null;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			
			is24hour = getArguments().getBoolean("is24hour", true);
			eventsEnabled = getArguments().getBoolean("eventsEnabled", true);
			int year = getArguments().getInt("year", 2010);
			int month = getArguments().getInt("month", 0);
			int day = getArguments().getInt("date", 1);
			amountOfEvents = getArguments().getInt("showAmount", 20);
			eventStartPos = getArguments().getInt("startPos", -999);
			eventList = new ArrayList<Event>();
			// eventList and idList are passed in to be filled; the returned EventsReturn decides
			// which paging links appear.
			eventsReturn = eventHolder.getAllFutureEvents(amountOfEvents, year, month, day, eventStartPos, eventList, idList);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_events, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	eventListView = getView().findViewById(R.id.fragmentEventsList);
        noFutureEventsText = getView().findViewById(R.id.fragmentNone);
        earlierEventsText = getView().findViewById(R.id.fragmentEarlierEvents);
        earlierEventsText.setOnClickListener(this);
        laterEventsText = getView().findViewById(R.id.fragmentLaterEvents);
        laterEventsText.setOnClickListener(this);

        if (getArguments() != null) {
			is24hour = requireArguments().getBoolean("is24hour", true);
			eventsEnabled = requireArguments().getBoolean("eventsEnabled", true);


		}

        // Configure event list
        eventListView.setEventsEnabled(eventsEnabled);
        eventListView.setShowAll(true);
        eventListView.setEventPickedListener(this);
        viewCreated = true;
        // Runs a fresh fetch from today's date, replacing what onCreate loaded.
        update();
    }

	@Override
	public void onClick(View view) {
		if (view == earlierEventsText) {
			// With no start chosen yet, the first position of the current result becomes the
			// start; if that is also -999 there is nothing earlier to show.
			if (eventStartPos == -999) {
				eventStartPos = eventsReturn.getFirstPos();
			}
			if (eventStartPos == -999)
				return;
			// Moves the start back by up to 20 and grows the count by the same amount so the last
			// shown event stays put: start 35, count 20 becomes 15 and 40; start 12, count 20
			// becomes 0 and 32.
			if (eventStartPos >= 20) {
				eventStartPos -= 20;
				amountOfEvents += 20;
			} else {
				amountOfEvents += eventStartPos;
				eventStartPos = 0;
			}
			update();
		} else if (view == laterEventsText) {
			// Later events keep the start and only lengthen the window.
			amountOfEvents += 20;
			update();
		}
	}

	private void update() {
		update(is24hour, eventsEnabled);
	}

	/**
	 * Only resets the window; the caller must call update() to refetch.
	 */
	public void reset() {
		eventStartPos = -999;
		amountOfEvents = 20;
	}
	
	public void update(boolean is24hours, boolean eventsEnabled) {

		this.eventsEnabled = eventsEnabled;
		this.is24hour = is24hours;

		start = Calendar.getInstance();
		int year = start.get(Calendar.YEAR);
		int month = start.get(Calendar.MONTH);
		int day = start.get(Calendar.DAY_OF_MONTH);
		eventList = new ArrayList<Event>();
		eventsReturn = eventHolder.getAllFutureEvents(amountOfEvents, year, month, day, eventStartPos, eventList, idList);
		updateEvents();

	}
	
	private void updateEvents() {
		// Before onViewCreated the widgets are still null, so only the data is refreshed.
		if (!viewCreated) return;

		if (eventList != null && eventList.size() > 0) {
			noFutureEventsText.setVisibility(View.GONE);
		} else {
			noFutureEventsText.setVisibility(View.VISIBLE);
			eventsReturn.setLater(false);
		}
		// Both links start hidden and are shown only when the result reports events beyond the
		// window.
		earlierEventsText.setVisibility(View.GONE);
		laterEventsText.setVisibility(View.GONE);
		if (eventsReturn != null) {
			if (eventsReturn.hasEarlier()) {
				earlierEventsText.setVisibility(View.VISIBLE);
			}
			if (eventsReturn.hasLater()) {
				laterEventsText.setVisibility(View.VISIBLE);
			}
		}
		eventListView.setEvents(eventList, idList);
		eventListView.set24hour(is24hour);
		eventListView.setEventsEnabled(eventsEnabled);

	}
	
	@Override
	public void eventPicked(int pos) {
		// pos indexes eventList as last handed to the list view.
		event = eventList.get(pos);
		
		if (event != null) {
			// Reuses the start calendar to split the event's start time into year, month and day
			// for the host.
			start.setTimeInMillis(event.getStartTime());
			int day = start.get(Calendar.DAY_OF_MONTH);
			int month = start.get(Calendar.MONTH);
			int year = start.get(Calendar.YEAR);

			// The current start position and count are sent along with the date.
			if (fragmentEventPicked != null)
				fragmentEventPicked.fragmentEventPicked(year, month, day, eventStartPos, amountOfEvents);
		}
	}

}
