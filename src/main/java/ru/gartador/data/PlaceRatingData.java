/*
 * Holds a place's rating together with the number of votes behind it, both plain ints that stay 0
 * until set.
 */
package ru.gartador.data;

import java.io.Serializable;

public class PlaceRatingData
				implements Serializable {
	
	private static final long serialVersionUID = -2984295491635131146L;
	
	private int rating;
	private int totalVotesCount;
	
	public int getRating() {
		return rating;
	}
	public int getTotalVotesCount() {
		return totalVotesCount;
	}
	
	public void setRating(int rating) {
		this.rating = rating;
	}
	public void setTotalVotesCount(int totalVotesCount) {
		this.totalVotesCount = totalVotesCount;
	}
}
