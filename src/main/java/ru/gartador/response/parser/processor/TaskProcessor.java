/*
 * Fills one TaskData from a task element's values and posts it to the enclosing context on
 * syncData.
 */
package ru.gartador.response.parser.processor;

import android.util.Log;

import ru.gartador.data.TaskData;

public class TaskProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public TaskProcessor createProcessor() {
			return new TaskProcessor();
		}
	};

	private TaskData data = new TaskData();

	@Override
	public boolean processValue(String name, String value) {
		boolean ok = true;

		if ("id".equals(name)) {
			data.setId(Long.parseLong(value));
		} else if ("task_id".equals(name)) {
			data.setTaskId(Long.parseLong(value));
		} else if ("title".equals(name)) {
			data.setTitle(value);
		} else if ("description_url".equals(name)) {
			data.setDescriptionUrl(value);
		} else if ("description_small".equals(name)) {
			data.setDescription(value);
		} else if ("icons_url".equals(name)) {
			data.setIconsUrl(value);
		} else if ("completed_percentage".equals(name)) {
			// A non-numeric percentage is logged and stored as -1, so "" or "n/a" gives -1. The
			// other numeric fields have no such guard and throw NumberFormatException.
			try {
				data.setCompletedPercent(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				Log.d("ElementProcessor", "Error while parsing...", e);
				data.setCompletedPercent(-1);
			}
		} else if ("sort_group_id".equals(name)) {
			data.setGroupId(Integer.parseInt(value));
		} else if ("type".equals(name)) {
			data.setType(Integer.parseInt(value));
		}

		return ok;
	}

	@Override
	public void syncData() {
		context.postData(data);
	}
}
