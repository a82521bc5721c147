/*
 * Base for builders that send a list of item groups nested inside one named top-level group.
 * Subclasses build each item with createItem and pass it to addToMainGroup, which creates and
 * attaches the top-level group the first time it is needed.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Parameter;
import ru.gartador.request.ParametersGroup;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public abstract class SimpleGroupParametersRequestBuilder extends
		RequestBuilder {

	private ParametersGroup mainGroup;
	private final String groupItemName, mainGroupName;
	
	public SimpleGroupParametersRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer, String mainGroupName, String groupItemName) {
		super(context, requestPerformer);
		this.mainGroupName = mainGroupName;
		this.groupItemName = groupItemName;
	}
	
	protected ParametersGroup createItem() {
		ParametersGroup item = new ParametersGroup();
		item.setName(groupItemName);
		return item;
	}
	
	/**
	 * The group is attached to the request only once, when it is created; later items go into that
	 * same instance.
	 */
	protected void addToMainGroup(Parameter p) {
		if (mainGroup == null) {
			mainGroup = new ParametersGroup();
			mainGroup.setName(mainGroupName);
			addParameter(mainGroup);
		}
		mainGroup.addParameter(p);
	}
	
	/**
	 * Resetting mainGroup makes the next addToMainGroup create and attach a fresh group.
	 */
	@Override
	public void clear() {
		super.clear();
		mainGroup = null;
	}

}
