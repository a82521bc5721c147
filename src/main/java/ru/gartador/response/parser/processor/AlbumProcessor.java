/*
 * Builds one AlbumData from an album element's fields and posts it to the parser context once the
 * element is synced. Each known name maps to one setter, and the inherited helpers convert
 * numbers, dates and flags.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.data.AlbumData;

public class AlbumProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public ElementProcessor createProcessor() {
			return new AlbumProcessor();
		}
	};

	private AlbumData data = new AlbumData();
	
	@Override
	public boolean processValue(String name, String value) {
		if ("id".equals(name)) {
			// Long.parseLong throws NumberFormatException on null, empty or non-numeric text.
			data.setId(Long.parseLong(value));
		} else if ("title".equals(name)) {
			data.setTitle(value);
		} else if ("description".equals(name)) {
			data.setDescription(value);
		} else if ("privacy".equals(name)) {
			data.setPrivacy(parseInt(value));
		} else if ("privacy_text".equals(name)) {
			data.setPrivacyText(value);
		} else if ("photo_count".equals(name)) {
			data.setPhotosCount(parseInt(value));
		} else if ("create_date".equals(name)) {
			data.setCreateDate(parseDate(value));
		} else if ("update_date".equals(name)) {
			data.setUpdateDate(parseDate(value));
		} else if ("photo".equals(name)) {
			data.setPhotoUrl(value);
		} else if ("can_upload_photo".equals(name)) {
			data.setCanUploadPhoto(parseBoolean(value));
		} else if ("can_edit_photo".equals(name)) {
			data.setCanEditPhoto(parseBoolean(value));
		} else if ("update_date_text".equals(name)) {
			data.setUpdateDateString(value);
		} else if ("create_date_text".equals(name)) {
			data.setCreateDateString(value);
		}
		// Returns true for every name, including unrecognised ones, which are ignored, so no value
		// is ever reported as unhandled.
		return true;
	}

	@Override
	public void syncData() {
		// Posts the same instance that processValue filled, holding only the fields received so
		// far.
		context.postData(data);
	}

}
