/*
 * Describes one dashboard button, either a head button or a dashboard button as chosen by the
 * isHead flag, and stores it in an SQLite table through the nested Contract. The flag decides
 * which fields matter: show, type, colors and size only for head buttons, index, name and icon URL
 * only for dashboard buttons, while link, title, version and language apply to both. Buttons sort
 * by index, and DashboardHead.parse turns the stored lower-case type text back into the enum.
 */
package ru.gartador.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import ru.gartador.Constants;
import ru.gartador.utils.AppUtils;

public class InitButtonData implements Serializable, Comparable<InitButtonData> {
	private static final long serialVersionUID = -3820267564152819686L;
	private static final String TAG = "InitButtonData";

	private static final boolean DEBUG = Constants.DEBUG_GUI;

	/**
	 * The type of dashboard's button
	 */
	public static enum DashboardHead {
		BUTTON, INPUT;
		
		/**
		 * Matches either name ignoring case, so "input" written by toContentValues gives INPUT;
		 * null or any other text logs a warning and falls back to BUTTON.
		 */
		public static DashboardHead parse(String str) {
			if (str != null) {
				if (str.equalsIgnoreCase(INPUT.toString())) {
					return INPUT;
				} else if (str.equalsIgnoreCase(BUTTON.toString())) {
					return BUTTON;
				}
			}
			Log.w(TAG, "No enum const " + str + " in DashboardHead or <str> is null. Returning BUTTON as default.");
			return BUTTON;
		}

	};

	private String link;
	private String title;
	/**
	 * -1 here, as on show, width, height and index, means not set; a flag other than 0 or 1 makes
	 * fromCursor and toContentValues handle only the shared fields.
	 */
	private int isHead = -1; // 1 - HEAD button, 0 - dashboard button
	private int show = -1;
	private DashboardHead type;
	private String color;
	private String colorGrad;
	private int width = -1;
	private int height = -1;

	// for dashboard_button
	private int index = -1;
	private String name;
	private String iconUrl;

	// for versioning
	private String version;
	private String lang;

	public String getLink() {
		return link;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return 1 for a head button, 0 for a dashboard button
	 */
	public int getHead() {
		return isHead;
	}

	public int getShow() {
		return show;
	}

	public DashboardHead getType() {
		return type;
	}

	public String getColor() {
		return color;
	}

	public String getColorGrad() {
		return colorGrad;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getVersion() {
		return version;
	}

	public String getLang() {
		return lang;
	}

	public void setLink(String str) {
		link = str;
	}

	public void setTitle(String str) {
		title = str;
	}

	/**
	 * @param hasHead
	 *            1 for a head button, 0 for a dashboard button
	 */
	public void setHead(int hasHead) {
		isHead = hasHead;
	}

	public void setShow(int isShow) {
		this.show = isShow;
	}

	public void setType(DashboardHead type) {
		this.type = type;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setColorGrad(String colorGrad) {
		this.colorGrad = colorGrad;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * Orders by ascending index, e.g. index 2 against 5 gives -3; head buttons keep index -1
	 * unless set, so they sort before any dashboard button with a non-negative index.
	 */
	public int compareTo(InitButtonData another) {
		return (this.index - another.index);
	}

	@SuppressWarnings("javadoc")
	public static final class Contract {
		public static final String TABLE_NAME	= "init_dashboard_buttons";

		public static final String COLUMN_ID			= "_ID";
		public static final String COLUMN_LINK			= "link";
		public static final String COLUMN_TITLE			= "title";
		public static final String COLUMN_IS_HEAD		= "is_head";
		public static final String COLUMN_SHOW			= "show";
		public static final String COLUMN_TYPE			= "type";
		public static final String COLUMN_COLOR			= "color";
		public static final String COLUMN_COLOR_GRAD	= "color_grad";	// color GRADient
		public static final String COLUMN_WIDTH			= "width";
		public static final String COLUMN_HEIGHT		= "height";
		public static final String COLUMN_INDEX			= "idx";
		public static final String COLUMN_NAME			= "name";
		public static final String COLUMN_ICON_URL		= "icon_url";
		public static final String COLUMN_DASHBOARD_VERSION	= "dashboard_version";
		public static final String COLUMN_LANG			= "lang";

		/**
		 * The order of COLUMNS fixes the positions used by the index constants below, e.g. LANG =
		 * 14 is the fifteenth entry; keep both in step when adding a column.
		 */
		public static final String[] COLUMNS = new String[] { COLUMN_ID,
			COLUMN_LINK, COLUMN_TITLE, COLUMN_IS_HEAD, COLUMN_SHOW, COLUMN_TYPE,
			COLUMN_COLOR, COLUMN_COLOR_GRAD, COLUMN_WIDTH, COLUMN_HEIGHT,
			COLUMN_INDEX, COLUMN_NAME, COLUMN_ICON_URL, COLUMN_DASHBOARD_VERSION,
			COLUMN_LANG
		};

		public static final int ID = 0;
		public static final int LINK = 1;
		public static final int TITLE = 2;
		public static final int IS_HEAD = 3;
		public static final int SHOW = 4;
		public static final int TYPE = 5;
		public static final int COLOR = 6;
		public static final int COLOR_GRAD = 7;
		public static final int WIDTH = 8;
		public static final int HEIGHT = 9;
		public static final int INDEX = 10;
		public static final int NAME = 11;
		public static final int ICON_URL = 12;
		public static final int DASHBOARD_VERSION = 13;
		public static final int LANG = 14;

		public static final int HEAD_BTN = 1;
		public static final int DASHBOARD_BTN = 0;

		public static final String SQL_CREATE;
		static {
			// Only these five columns get an entry in the type map handed to
			// AppUtils.createTableSQL.
			final Map<String, String> types = new TreeMap<String, String>();
			types.put(COLUMN_IS_HEAD, "INTEGER");
			types.put(COLUMN_SHOW, "INTEGER");
			types.put(COLUMN_WIDTH, "INTEGER");
			types.put(COLUMN_HEIGHT, "INTEGER");
			types.put(COLUMN_INDEX, "INTEGER");

			SQL_CREATE = AppUtils.createTableSQL(TABLE_NAME, COLUMN_ID, COLUMNS, types);
		}

		private Contract() {

		}

		/**
		 * Needs a cursor queried with COLUMNS. The stored flag decides which group of fields is
		 * read; fields of the other kind keep their defaults (-1 or null), and _ID is not read.
		 */
		public static InitButtonData fromCursor(Cursor cursor, InitButtonData btn) {
			btn.setLink(cursor.getString(LINK));
			btn.setTitle(cursor.getString(TITLE));
			btn.setVersion(cursor.getString(DASHBOARD_VERSION));
			btn.setLang(cursor.getString(LANG));
			btn.setHead(cursor.getInt(IS_HEAD));	// 1 - head button, 0 - dashboard button

			if (cursor.getInt(IS_HEAD) == HEAD_BTN) {
				btn.setShow(cursor.getInt(SHOW));
				btn.setType(DashboardHead.parse(cursor.getString(TYPE)));
				btn.setColor(cursor.getString(COLOR));
				btn.setColorGrad(cursor.getString(COLOR_GRAD));
				btn.setWidth(cursor.getInt(WIDTH));
				btn.setHeight(cursor.getInt(HEIGHT));
			} else if (cursor.getInt(IS_HEAD) == DASHBOARD_BTN) {
				btn.setIndex(cursor.getInt(INDEX));
				btn.setName(cursor.getString(NAME));
				btn.setIconUrl(cursor.getString(ICON_URL));
			}
			return btn;
		}

		public static ContentValues toContentValues(InitButtonData btn, ContentValues cv) {
			cv.put(COLUMN_LINK, btn.getLink());
			cv.put(COLUMN_TITLE, btn.getTitle());
			cv.put(COLUMN_DASHBOARD_VERSION, btn.getVersion());
			cv.put(COLUMN_LANG, btn.getLang());
			cv.put(COLUMN_IS_HEAD, btn.getHead());

			// Head fields are written only for flag 1 and dashboard fields only for flag 0, so a
			// button with the default -1 stores just the shared columns; _ID is not put, leaving
			// it to the table.
			if (btn.getHead() == HEAD_BTN) {
				cv.put(COLUMN_SHOW, btn.getShow());

				// With show 0 only the show value is stored, leaving type, colors and size
				// unwritten; otherwise type must be non-null and is stored lower case, e.g. INPUT
				// as "input", which DashboardHead.parse reads back.
				if (btn.getShow() != 0) {
					cv.put(COLUMN_TYPE, btn.getType().name().toLowerCase());
					cv.put(COLUMN_COLOR, btn.getColor());
					cv.put(COLUMN_COLOR_GRAD, btn.getColorGrad());
					cv.put(COLUMN_WIDTH, btn.getWidth());
					cv.put(COLUMN_HEIGHT, btn.getHeight());
				}
			} else if (btn.getHead() == DASHBOARD_BTN) {
				cv.put(COLUMN_INDEX, btn.getIndex());
				cv.put(COLUMN_NAME, btn.getName());
				cv.put(COLUMN_ICON_URL, btn.getIconUrl());
			}
			return cv;
		}
	}
}
