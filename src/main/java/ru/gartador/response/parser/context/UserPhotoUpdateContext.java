/*
 * Reads a photo count and an album avatar URL from simple fields into an OperationResultData,
 * which getData returns.
 */
package ru.gartador.response.parser.context;

import ru.gartador.response.parser.ParserContext;

public class UserPhotoUpdateContext extends ParserContext {

	OperationResultData data;

	public UserPhotoUpdateContext() {
		defineSimpleResultHandler(new SimpleResultHandler() {
			@Override
			public void handleValue(String name, String value) {
				if ("photo_count".equals(name)) {
					data.photosCount = Integer.parseInt(value);
				} else if ("album_avatar".equals(name)) {
					data.albumAvatarUrl = value;
				}
			}
		});

		// Assigned after the handler is defined; the handler reads this field when it runs, not
		// when it is created, so it sees this instance.
		data = new OperationResultData();
	}

	public OperationResultData getData() {
		return data;
	}


	public static class OperationResultData {
		/**
		 * Left at 0 and null when the matching fields do not arrive.
		 */
		int photosCount;
		String albumAvatarUrl;

		public int getPhotosCount() {
			return photosCount;
		}

		public String getAlbumAvatarUrl() {
			return albumAvatarUrl;
		}
	}
}
