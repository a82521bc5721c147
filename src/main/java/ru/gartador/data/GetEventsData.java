/*
 * Immutable bundle of a loaded events list, which the constructor requires to be non-null, plus ad
 * data and a timestamp that may both be null.
 */
package ru.gartador.data;

import java.io.Serializable;

public class GetEventsData implements Serializable {
	private static final long serialVersionUID = 1808281804254935936L;
	private final SocialEventsList list;
	private final AdData addata;
	private final Long timestamp;
	
	public GetEventsData(SocialEventsList list, AdData addata, Long timestamp) {
		if (list == null) {
			throw new IllegalArgumentException("list cannot be null");
		}
		this.list = list;
		this.addata = addata;
		this.timestamp = timestamp;
	}
	
	public SocialEventsList getList() {
		return list;
	}
	public AdData getAddata() {
		return addata;
	}
	
	/**
	 * Ad presence is just whether non-null AdData was given.
	 */
	public boolean hasAd() {
		return addata != null;
	}
	
	public Long getTimestamp() {
		return timestamp;
	}
}
