/*
 * Builds a CouponData from a coupon element and posts it to the context in syncData. The
 * coordinates arrive as separate lat and lng values, which are buffered in fields and counted, and
 * they are written to the coupon at sync only when the count shows both arrived.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.data.CouponData;

public class CouponProcessor extends ElementProcessor {
	
	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public CouponProcessor createProcessor() {
			return new CouponProcessor();
		}
	};
	
	private CouponData data = new CouponData();
	/**
	 * The coordinates wait here until sync because the coupon receives both of them in a single
	 * setLatLon call.
	 */
	private double lat, lon;
	// Location is set only when both coordinates were received
	private int coordCount = 0;

	@Override
	public boolean processValue(String name, String value) {
		if ("id".equals(name)) {
			data.setId(Long.parseLong(value));
		} else if ("offer_id".equals(name)) {
			data.setOfferId(Long.parseLong(value));
		} else if ("title".equals(name)) {
			data.setTitle(value);
		} else if ("bonus_icon".equals(name)) {
			data.setDiscountImageUri(value);
		} else if ("bonus_icon_width".equals(name)) {
			// Integer.parseInt throws on empty or non-numeric values here and in the discount,
			// status and group branches.
			data.setDiscountWidth(Integer.parseInt(value));
		} else if ("bonus_icon_height".equals(name)) {
			data.setDiscountHeight(Integer.parseInt(value));
		} else if ("variation_title".equals(name)) {
			data.setVariationTitle(value);
		} else if ("description".equals(name)) {
			data.setDescription(value);
		} else if ("discount".equals(name)) {
			data.setDiscount(Integer.parseInt(value));
		} else if ("expiration_datetime".equals(name)) {
			data.setExpireDate(parseDate(value));
		} else if ("status".equals(name)) {
			data.setStatus(Integer.parseInt(value));
		} else if ("image".equals(name)) {
			data.setImageUrl(value);
		} else if ("url".equals(name)) {
			data.setUrl(value);
		} else if ("lat".equals(name)) {
			lat = Double.parseDouble(value);
			coordCount++;
		} else if ("lng".equals(name)) {
			lon = Double.parseDouble(value);
			coordCount++;
		} else if ("sort_group_id".equals(name)) {
			data.setGroupId(Integer.parseInt(value));
		} else if ("place_title".equals(name)) {
			data.setPlaceTitle(value);
		} else if ("expiration_datetime_text".equals(name)) {
			data.setExpireText(value);
		} else if ("provider_text".equals(name)) {
			data.setDiscountProviderText(value);
		}
		// Every name is reported as handled, and unrecognised names are ignored.
		return true;
	}

	@Override
	public void syncData() {
		// Exactly two counts are required: receiving only lat gives a count of 1 and no location,
		// and receiving lat twice plus lng gives a count of 3 and also no location.
		if (coordCount == 2) {
			data.setLatLon(lat, lon);
		}
		context.postData(data);
	}

}
