/*
 * Parses a settings element into one InitConstantsData holding intervals, cache times, map and
 * satellite scales, reading parameters and a version id. processValue fills the object name by
 * name, and syncData hands it to defineConstants.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.data.InitConstantsData;

public class ConstantsProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public ConstantsProcessor createProcessor() {
			return new ConstantsProcessor();
		}
	};

	private InitConstantsData data = new InitConstantsData();

	@Override
	public void syncData() {
		// The object is passed even if no name matched, carrying only the values set so far.
		context.defineConstants(data);
	}

	@Override
	public boolean processValue(String name, String value) {
		// processed starts false and becomes true in every branch except reset_all. reset_all is
		// therefore stored but reported as unhandled, just like unknown names; for example,
		// "location_time" returns true while "reset_all" returns false.
		boolean processed = false;
		if ("reset_all".equals(name)) {
			data.setResetAll(parseBoolean(value));
		} else if ("location_time".equals(name)) {
			data.setLocationTime(parseInt(value));
			processed = true;
		} else if ("autorefresh_action_interval".equals(name)) {
			data.setAutorefreshActionInterval(parseInt(value));
			processed = true;
		} else if ("autorefresh_location_interval".equals(name)) {
			data.setAutorefreshLocationInterval(parseInt(value));
			processed = true;
		} else if ("place_type_cache_time".equals(name)) {
			data.setPlaceTypeCacheTime(parseInt(value));
			processed = true;
		} else if ("user_avatar_cache_time".equals(name)) {
			data.setUserAvatarCacheTime(parseInt(value));
			processed = true;
		} else if ("place_avatar_cache_time".equals(name)) {
			data.setPlaceAvatarCacheTime(parseInt(value));
			processed = true;
		} else if ("event_preview_cache_time".equals(name)) {
			data.setEventPreviewCacheTime(parseInt(value));
			processed = true;
		} else if ("location_interval".equals(name)) {
			data.setLocationInterval(parseInt(value));
			processed = true;
		} else if ("notifications_amount".equals(name)) {
			data.setNotificationsAmount(parseInt(value));
			processed = true;
		} else if ("map_minimal_scale".equals(name)) {
			data.setMapMinimalScale(parseInt(value));
			processed = true;
		} else if ("map_standart_scale".equals(name)) {
			data.setMapStandartScale(parseInt(value));
			processed = true;
		} else if ("satellite_minimal_scale".equals(name)) {
			data.setSatelliteMinimalScale(parseInt(value));
			processed = true;
		} else if ("satellite_standart_scale".equals(name)) {
			data.setSatelliteStandartScale(parseInt(value));
			processed = true;
		} else if ("reading_speed".equals(name)) {
			data.setReadingSpeed(parseInt(value));
			processed = true;
		} else if ("reading_gap".equals(name)) {
			data.setReadingGap(parseInt(value));
			processed = true;
		} else if ("version_id".equals(name)) {
			// The version id is kept as raw text with no numeric conversion.
			data.setConstantsVersionId(value);
			processed = true;
		}
		return processed;
	}

}
