/*
 * Builds one PlaceType from a type element's values and attaches, as its children, the PlaceType
 * objects posted by its nested elements. Because nested type elements are handled by processors of
 * this same class, a type tree is built bottom-up. On syncData the collected children are set on
 * the type and the type is posted to the enclosing context.
 */
package ru.gartador.response.parser.processor;

import android.util.Log;

import ru.gartador.data.PlaceType;
import ru.gartador.data.PlaceTypesList;
import ru.gartador.response.parser.ParserContext;

public class PlaceTypeProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public PlaceTypeProcessor createProcessor() {
			return new PlaceTypeProcessor();
		}
	};

	private PlaceType data = new PlaceType();

	/**
	 * Дочерний контекст, который собирает все данные.
	 */
	class ChildContext extends ParserContext {
		private PlaceTypesList childrenTypes = new PlaceTypesList();

		@Override
		public void postData(Object data) {
			// Only PlaceType objects are collected; anything else is logged when DEBUG is set and
			// then dropped.
			if (data instanceof PlaceType) {
				childrenTypes.add((PlaceType) data);
			} else {
				if (DEBUG) {
					Log.d("ElementProcessor", "Ignore " + data);
				}
			}
		}

		public PlaceTypesList getChildrenTypes() {
			return childrenTypes;
		}
	}

	private ChildContext childContext = new ChildContext();

	@Override
	public boolean processValue(String name, String value) {
		boolean ok = true;

		if ("id".equals(name)) {
			data.setId(Long.parseLong(value));
		} else if ("parent_id".equals(name)) {
			data.setParentId(Long.parseLong(value));
		} else if ("groupTitle".equals(name) || "title".equals(name)) {
			data.setGroupTitle(value);
		} else if ("keywords".equals(name)) {
			data.setKeywords(value);
		} else if ("items_count".equals(name)) {
			data.setItemsCount(Integer.parseInt(value));
		} else if ("icon".equals(name)) {
			data.setIcon(value);
		}

		return ok;
	}

	@Override
	public ParserContext childContext() {
		return childContext;
	}

	@Override
	public void syncData() {
		data.setChildrenTypes(childContext.getChildrenTypes());
		context.postData(data);
	}
}
