/*
 * Serializable holder for an offer's text, a wishes counter and a Uri.
 */
package ru.gartador.data;

import android.net.Uri;

import java.io.Serializable;

public class WishOfferData implements Serializable {

	private static final long serialVersionUID = -2936071393066603569L;

	/**
	 * -1 means the counter has not been set.
	 */
	private int offerWishesCounter = -1;

	private String offerText = null;

	/**
	 * Transient, so the Uri is dropped on serialization and comes back null after deserialization.
	 */
	private transient Uri offerUri = null;

	public void setOfferWishesCounter(int offerWishesCounter) {
		this.offerWishesCounter = offerWishesCounter;
	}

	public int getOfferWishesCounter() {
		return offerWishesCounter;
	}

	public void setOfferText(String offerText) {
		this.offerText = offerText;
	}

	public String getOfferText() {
		return offerText;
	}

	public Uri getOfferUri() {
		return offerUri;
	}

	public void setOfferUri(Uri offerUri) {
		this.offerUri = offerUri;
	}

	@Override
	public String toString() {
		String result = new String("WishOfferData: offerWishesCounter="
				+ offerWishesCounter + ", offerText=" + offerText
				+ ", offerUri=" + offerUri);

		return result;
	}
}
