/*
 * Holds the line itineraries from LineItineraryHandler and serializes them as a count followed by
 * each itinerary.
 */
package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.LineItinerary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LineItineraryResponse implements Serializable{
	private List<LineItinerary> itineraries;

	public List<LineItinerary> getItineraries() {
		return itineraries;
	}

	public void setItineraries(List<LineItinerary> itineraries) {
		this.itineraries = itineraries;
	}
	
	/**
	 * Requires itineraries to be set; the count written first tells readObject how many objects
	 * follow.
	 */
	private void writeObject(java.io.ObjectOutputStream  oos) throws IOException{
		oos.writeInt(this.itineraries.size());
		for(int i = 0; i < itineraries.size();i++){
			oos.writeObject(itineraries.get(i));
        }
	}
	
	/**
	 * Rebuilds the list in the written order, always as a new ArrayList whatever list type was
	 * written.
	 */
	private void readObject(java.io.ObjectInputStream ois) throws IOException,ClassNotFoundException{
		int size = ois.readInt();
		this.itineraries = new ArrayList<LineItinerary>();
		for(int i=0 ;i < size ;i++){
			LineItinerary l = (LineItinerary) ois.readObject();
			this.itineraries.add(l);
		}
	}
}
