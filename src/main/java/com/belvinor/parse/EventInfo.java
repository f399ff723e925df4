/*
 * Builds the events list from the reply's "events" array, placed after a placeholder entry.
 */
package com.belvinor.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Index 0 is an empty Event standing for the ad row, which the list never draws. */
public class EventInfo {
	private ArrayList<Event> eventsList = new ArrayList<Event>();

	EventInfo(JSONObject json) {
		// Null becomes an empty JSON object, so every getter returns "" and the first server event
		// sits at index 1.
		eventsList.add(new Event(null));
		JSONArray events = json.optJSONArray("events");
		for (int i = 0; events != null && i < events.length(); i++) {
			eventsList.add(new Event(events.optJSONObject(i)));
		}
	}

	public ArrayList<Event> getEventsList() { return eventsList; }
}
