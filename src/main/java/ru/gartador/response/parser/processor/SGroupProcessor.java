/*
 * Builds one SortGroup from an element's id, text, count and type, and posts it to the enclosing
 * context, where SortGroupsProcessor collects such groups.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.data.GroupedItemsList;

public class SGroupProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public SGroupProcessor createProcessor() {
			return new SGroupProcessor();
		}
	};

	private GroupedItemsList.SortGroup data = new GroupedItemsList.SortGroup();

	@Override
	public boolean processValue(String name, String value) {
		boolean ok = true;

		// Unknown names are accepted and ignored. id uses Integer.parseInt, which throws on
		// non-numeric input.
		if ("id".equals(name)) {
			data.setId(Integer.parseInt(value));
		} else if ("text".equals(name)) {
			data.setName(value);
		} else if ("element_count".equals(name)) {
			data.setCount(parseInt(value));
		} else if ("type".equals(name)) {
			data.setType(value);
		}

		return ok;
	}

	@Override
	public void syncData() {
		context.postData(data);
	}
}
