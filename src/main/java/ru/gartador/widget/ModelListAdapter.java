package ru.gartador.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.gartador.R;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.UniqueObject;
import ru.gartador.utils.ImagesManagerContext;

/**
 * List adapter over a grouped list; rows are drawn by an element renderer, fiction elements as group
 * rows.
 * @param <T> model type
 */
public class ModelListAdapter<T> extends BaseAdapter {

  /** View types: element row and group row. */
  private static final int TYPE_ROW = 0, TYPE_GROUP = 1;

  private final Context context;
  private final LayoutInflater inflater;
  private final ElementRenderer<T> renderer;

  private ImagesManagerContext imagesManagerContext;
  private GroupedItemsList.FictionElementProvider fictionProvider;

  /** Elements. */
  protected GroupedItemsList<T> list = new GroupedItemsList<T>();

  public ModelListAdapter(final Context context, final ElementRenderer<T> renderer) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.renderer = renderer;
  }

  public Context getContext() {
    return context;
  }

  public ElementRenderer<T> getRenderer() {
    return renderer;
  }

  public ImagesManagerContext getImagesManagerContext() {
    return imagesManagerContext;
  }

  public void setImagesManagerContext(final ImagesManagerContext imagesManagerContext) {
    this.imagesManagerContext = imagesManagerContext;
  }

  public GroupedItemsList.FictionElementProvider getFictionProvider() {
    return fictionProvider;
  }

  public void setFictionProvider(final GroupedItemsList.FictionElementProvider fictionProvider) {
    this.fictionProvider = fictionProvider;
    list.setFictionProvider(fictionProvider);
  }

  /** @return copy of all elements, group rows included */
  public GroupedItemsList<T> copyElements() {
    return new GroupedItemsList<T>(list);
  }

  /** @return copy of the elements without group rows */
  public ArrayList<T> copyNonFictionElements() {
    final ArrayList<T> result = new ArrayList<T>(list.size());
    for (final T e : list) {
      if (!(e instanceof GroupedItemsList.FictionElement)) { result.add(e); }
    }
    return result;
  }

  /** Replaces all elements with a copy of the given ones (which already hold their group rows). */
  public void replace(final GroupedItemsList<T> list) {
    this.list = new GroupedItemsList<T>(list);
    this.list.setFictionProvider(fictionProvider);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return list.size();
  }

  @Override
  public T getItem(final int position) {
    return list.get(position);
  }

  @Override
  public long getItemId(final int position) {
    final T e = list.get(position);
    if (e instanceof GroupedItemsList.FictionElement) {
      final Object name = ((GroupedItemsList.FictionElement) e).getIndexName();
      return Long.MIN_VALUE + (String.valueOf(name).hashCode() & 0xffffffffL);
    }
    return e instanceof UniqueObject ? ((UniqueObject) e).getId() : position;
  }

  /** Ids are the objects' own ids (group rows: from their names), which ListView.getCheckedItemIds needs since API 11. */
  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(final int position) {
    return list.get(position) instanceof GroupedItemsList.FictionElement ? TYPE_GROUP : TYPE_ROW;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    final T element = list.get(position);
    View view = convertView;
    if (getItemViewType(position) == TYPE_GROUP) {
      if (view == null) {
        view = renderer.createGroupView(inflater, parent);
        view.setTag(renderer.createGroupHolder(view, imagesManagerContext));
      }
      renderer.renderGroup(this, parent, element, view);
      return view;
    }
    if (view == null) {
      view = inflater.inflate(renderer.rowLayout, parent, false);
      view.setTag(new RowHolder(view, context, renderer, imagesManagerContext));
    }
    final RowHolder holder = (RowHolder) view.getTag();
    renderer.render(this, parent, element, holder.infoPanel, view, holder.auxHolder, position);
    return view;
  }

  /**
   * Row holder kept as the row tag: the row info panel and the renderer's own holder.
   */
  public static class RowHolder {
    final InfoPanel infoPanel;
    final Object auxHolder;

    public RowHolder(final View row, final Context context, final ElementRenderer<?> renderer,
        final ImagesManagerContext imagesManagerContext) {
      infoPanel = (InfoPanel) row.findViewById(R.id.info_panel);
      if (infoPanel != null) { infoPanel.setImagesManagerContext(imagesManagerContext); }
      auxHolder = renderer.createHolder(row, imagesManagerContext);
    }

    public Object getAuxHolder() {
      return auxHolder;
    }
  }

  /**
   * Draws elements of one type into rows of its layout.
   * @param <T> model type
   */
  public abstract static class ElementRenderer<T> {
    /** Row layout. */
    final int rowLayout;
    /** Group row layout, 0 for a plain text row. */
    final int groupLayout;

    public ElementRenderer(final int rowLayout) {
      this(rowLayout, 0);
    }

    public ElementRenderer(final int rowLayout, final int groupLayout) {
      this.rowLayout = rowLayout;
      this.groupLayout = groupLayout;
    }

    public abstract void render(ModelListAdapter<T> adapter, ViewGroup parent, T element, InfoPanel infoPanel,
        View row, Object holder, int position);

    /** @return holder of the row views, given to render */
    public Object createHolder(final View row, final ImagesManagerContext imagesManagerContext) {
      return null;
    }

    View createGroupView(final LayoutInflater inflater, final ViewGroup parent) {
      if (groupLayout != 0) { return inflater.inflate(groupLayout, parent, false); }
      return new TextView(parent.getContext(), null, android.R.attr.listSeparatorTextViewStyle);
    }

    /** @return holder of the group row, kept as its tag */
    public Object createGroupHolder(final View view, final ImagesManagerContext imagesManagerContext) {
      return view;
    }

    /** Shows the group name in a plain text group row. */
    public void renderGroup(final ModelListAdapter<T> adapter, final ViewGroup parent, final T element, final View view) {
      if (view instanceof TextView) {
        ((TextView) view).setText(((GroupedItemsList.FictionElement) element).getIndexName());
      }
    }
  }

}
