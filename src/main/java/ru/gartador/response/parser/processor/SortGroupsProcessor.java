/*
 * Collects the SortGroup objects posted by nested elements into one list. On syncData it hands the
 * list to the enclosing context if that context is a ListResultContext; otherwise the groups are
 * discarded.
 */
package ru.gartador.response.parser.processor;

import java.util.ArrayList;

import ru.gartador.data.GroupedItemsList;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.context.ListResultContext;

public class SortGroupsProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public SortGroupsProcessor createProcessor() {
			return new SortGroupsProcessor();
		}
	};

	private final ArrayList<GroupedItemsList.SortGroup> groups = new ArrayList<GroupedItemsList.SortGroup>(5);

	@Override
	public ParserContext childContext() {
		// Each call builds a new context, but all of them add to the same groups list, so groups
		// from every child end up together in the order they were posted.
		return new ParserContext() {
			@Override
			public void postData(Object data) {
				if (data instanceof GroupedItemsList.SortGroup) {
					groups.add((GroupedItemsList.SortGroup) data);
				}
			}
		};
	}

	@Override
	public void syncData() {
		if(context instanceof ListResultContext){
			((ListResultContext)context).addGroups(groups);
		}
	}
}
