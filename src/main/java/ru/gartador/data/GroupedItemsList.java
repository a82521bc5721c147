/*
 * Keeps items that carry a numeric sort group and, when a FictionElementProvider is set, inserts a
 * separator before each run of a new group as grouped lists are appended through addAll. Group
 * descriptions sit in a list indexed by group id, which mergeGroups grows before addWithGroups
 * walks the new items; remove(int) drops a separator once its group is left empty.
 */
package ru.gartador.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import ru.gartador.Constants;
import ru.gartador.utils.IndexNameProvider;

/**
 * ArrayList with group support
 * 
 * @param <T>
 *            Interface must implement methods of {@code SortGroupAware}.
 */
public class GroupedItemsList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1143350257786297517L;
	private static final boolean DEBUG = Constants.DEBUG_UTILS;
	private static final String TAG = "GroupedItemsList";
	private static final int INITIAL_CAPACITY = 20;

	/**
	 * Transient, so after deserialization it is null and addAll and remove act like a plain
	 * ArrayList until it is set again.
	 */
	private transient FictionElementProvider fictionProvider;

	public interface SortGroupAware {
		int getSortGroupId();
	}

	public interface SortGroupTypeAware extends SortGroupAware {
		String getSortGroupType();
	}

	public interface FictionElement extends IndexNameProvider {
		int getGroupId();

		void setGroupId(int groupId);

		void setFictionName(String name);
	}

	public interface FictionElementExtended extends FictionElement {
		void setGroupType(String type);

		String getGroupType();

		void setCount(int count);

		int getCount();
	}

	public interface FictionElementProvider {
		FictionElement createItem();
	}

	public static class SortGroup implements java.io.Serializable {
		int id;
		String name;
		int count;
		String description;
		String type;

		public void setId(int id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setType(String type) {
			this.type = type;
		}

		public int getId() {
			return id;
		}

		public int getCount() {
			return count;
		}

		public String getDescription() {
			return description;
		}

		public String getType() {
			return type;
		}

		@Override
		public String toString() {
			return "sgroup{" + id + "/" + name + "/" + count + "}";
		}
	}

	/**
	 * Indexed by group id; slots for ids never received hold null.
	 */
	private ArrayList<SortGroup> groups;

	public GroupedItemsList() {
		this(INITIAL_CAPACITY);
	}

	public GroupedItemsList(int intialCapacity) {
		super(intialCapacity);
	}

	public GroupedItemsList(Collection<? extends T> collection) {
		super(collection);
		if (collection instanceof GroupedItemsList) {
			// The same list object is shared with the source, not copied, so merging groups into
			// either list changes both.
			groups = ((GroupedItemsList<? extends T>) collection).groups;
		}
	}

	public void setGroups(ArrayList<SortGroup> groups) {
		this.groups = groups;
	}

	public void setFictionProvider(FictionElementProvider provider) {
		fictionProvider = provider;
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		// The separator path always reports true, even when the source is empty.
		boolean added = true;
		if (fictionProvider != null && collection instanceof GroupedItemsList) {
			addWithGroups((GroupedItemsList<? extends T>) collection);
		} else {
			added &= super.addAll(collection);
		}
		return added;
	}

	@Override
	public void clear() {
		// Without groups, the next grouped addAll sees no previous group and puts a separator
		// before its first grouped item.
		groups = null;
		super.clear();
	}

	@Override
	public T remove(int index) {
		T removed = super.remove(index);
		// If the removed item followed a separator and the next item belongs to another group, or
		// nothing follows, the separator at index - 1 goes too. Example: [sep1, a(1)] with
		// remove(1) leaves [sep1], index 1 equals size 1, so sep1 is removed; with [sep1, a(1),
		// c(1)] sep1 stays.
		if (fictionProvider != null && removed instanceof SortGroupAware) {
			int currentGroupId = ((SortGroupAware) removed).getSortGroupId();
			boolean shouldRemovePrevious = false;
			if (index > 0) {
				T previous = get(index - 1);
				shouldRemovePrevious = (previous instanceof FictionElement);
			}
			if (shouldRemovePrevious && index < size()) {
				T next = get(index);
				boolean hasNoElements = true;
				if (next instanceof SortGroupAware) {
					hasNoElements = ((SortGroupAware) next).getSortGroupId() != currentGroupId;
				}
				shouldRemovePrevious = (hasNoElements);
			}
			if (shouldRemovePrevious) {
				super.remove(index - 1);
			}
		}
		return removed;
	}

	/**
	 * Увеличивает размер списка групп и перезаписывает группы с теми же индексами
	 */
	private int mergeGroups(ArrayList<SortGroup> newGroups) {
		if (groups == null) {
			groups = new ArrayList<SortGroup>();
		}
		// Read before merging, from the old tail; MIN_VALUE means no previous group, and the cast
		// needs the last element to implement SortGroupAware.
		int lastGroupId = Integer.MIN_VALUE;
		if (!groups.isEmpty() && !isEmpty()) {
			// последний элемент старого списка
			lastGroupId = ((SortGroupAware) get(size() - 1)).getSortGroupId();
		}
		ArrayList<SortGroup> lastGroups = groups;
		// Each group is stored at the index equal to its id, replacing an entry or padding with
		// nulls; with 2 stored groups, id 4 appends null, null, then the group at index 4.
		for (int i = newGroups.size() - 1; i >= 0; i--) {
			SortGroup group = newGroups.get(i);
			if (group.id < lastGroups.size()) {
				// заменяем группу с тем же индексом
				lastGroups.set(group.id, group);
			} else {
				// увеличиваем размер списка
				for (int n = group.id - lastGroups.size(); n > 0; n--) {
					lastGroups.add(null);
				}
				lastGroups.add(group);
			}
		}
		return lastGroupId;
	}

	private void addWithGroups(GroupedItemsList<? extends T> collection) {
		if (collection.isEmpty()) {
			return;
		}
		if (collection.groups == null || collection.groups.isEmpty()) {
			super.addAll(collection);
			return;
		}
		if (DEBUG) {
			Log.d(TAG, "Add with groups " + collection.size() + " items to "
					+ toString());
		}
		int lastGroupId = mergeGroups(collection.groups);
		ArrayList<SortGroup> groups = this.groups;
		// в список добавляются фиктивные элементы для вставки разделителей по группам
		for (T element : collection) {
			if (element instanceof SortGroupAware) {
				int currentGroupId = ((SortGroupAware) element).getSortGroupId();
				// добавляется фиктивный элемент
				if (currentGroupId != lastGroupId) {
					lastGroupId = currentGroupId;
					FictionElement item = fictionProvider.createItem();
					if (item != null) {
						// Group ids must be valid indexes into the merged list; a null slot yields
						// a separator with null name, id 0, count -1 and null type.
						SortGroup group = groups.get(currentGroupId);
						item.setFictionName(group != null ? group.name : null);
						item.setGroupId(group != null ? group.id : 0);
						if (item instanceof FictionElementExtended) {
							FictionElementExtended item2 = (FictionElementExtended) item;
							item2.setCount(group != null ? group.count : -1);
							item2.setGroupType(group != null ? group.type : null);
						}
						@SuppressWarnings("unchecked")
						T group_et = (T) item;
						add(group_et);
					}
				}
			}
			add(element);
		}
	}

	@Override
	public String toString() {
		return "groups " + groups + ", elements " + super.toString();
	}
}
