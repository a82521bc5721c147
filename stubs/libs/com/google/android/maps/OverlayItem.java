/* Stand-in for the Google Maps v1 library's OverlayItem (not served by any registry): only the members this app calls. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** One item of an ItemizedOverlay. */
public class OverlayItem {

  public static final int ITEM_STATE_PRESSED_MASK = 1, ITEM_STATE_SELECTED_MASK = 2, ITEM_STATE_FOCUSED_MASK = 4;

  protected final GeoPoint mPoint;
  protected final String mTitle, mSnippet;
  protected Drawable mMarker;

  public OverlayItem(final GeoPoint point, final String title, final String snippet) {
    mPoint = point;
    mTitle = title;
    mSnippet = snippet;
  }

  public GeoPoint getPoint() { return mPoint; }

  public String getTitle() { return mTitle; }

  public String getSnippet() { return mSnippet; }

  public void setMarker(final Drawable marker) { mMarker = marker; }

  /** @return the own marker in the given state, or null to use the overlay's default */
  public Drawable getMarker(final int stateBitset) {
    if (mMarker != null) { setState(mMarker, stateBitset); }
    return mMarker;
  }

  public static void setState(final Drawable drawable, final int stateBitset) {
    final int[] states = new int[3];
    int n = 0;
    if ((stateBitset & ITEM_STATE_PRESSED_MASK) != 0) { states[n++] = android.R.attr.state_pressed; }
    if ((stateBitset & ITEM_STATE_SELECTED_MASK) != 0) { states[n++] = android.R.attr.state_selected; }
    if ((stateBitset & ITEM_STATE_FOCUSED_MASK) != 0) { states[n++] = android.R.attr.state_focused; }
    final int[] set = new int[n];
    System.arraycopy(states, 0, set, 0, n);
    drawable.setState(set);
  }

}
