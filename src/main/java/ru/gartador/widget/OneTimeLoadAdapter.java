package ru.gartador.widget;

import android.content.Context;

import ru.gartador.request.RequestBuilder;

/**
 * Adapter that loads its elements with one request, without paging.
 * @param <MT> model type
 */
public class OneTimeLoadAdapter<MT> extends RequestBuilderAdapter<MT, RequestBuilder> {

  public OneTimeLoadAdapter(final Context context, final ModelListAdapter.ElementRenderer<MT> renderer,
      final boolean canBeIndexed, final int token) {
    super(context, renderer, canBeIndexed, token);
  }

}
