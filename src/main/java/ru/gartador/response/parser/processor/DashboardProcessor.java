/*
 * Parses a dashboard element into InitDashboardData, holding its version id and reset flag plus a
 * head button and indexed buttons produced by nested processors. The nested HeadProcessor and
 * DashboardButtonsProcessor write into the shared ChildDashboardContext returned by childContext.
 * syncData then copies the head button and the button map into the data and passes it to
 * defineDashboardButtons, so it must run after the nested elements have synced.
 */
package ru.gartador.response.parser.processor;

import java.util.HashMap;

import ru.gartador.data.InitButtonData;
import ru.gartador.data.InitDashboardData;
import ru.gartador.response.parser.ParserContext;

public class DashboardProcessor extends ElementProcessor {
	
	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public DashboardProcessor createProcessor() {
			return new DashboardProcessor();
		}
	};

	private InitDashboardData data = new InitDashboardData();
	/**
	 * One context exists per dashboard processor, so all of this element's child processors fill
	 * the same map and head slot.
	 */
	private ChildDashboardContext childContext = new ChildDashboardContext(); 
	
	@Override
	public boolean processValue(String name, String value) {
		// reset_all is stored as true only for the value 1, yet processed stays false for it, so
		// only version_id returns true.
		boolean processed = false;
		if ("reset_all".equals(name)) {
			data.setResetAll(parseInt(value) == 1);
		} else if ("version_id".equals(name)) {
			data.setDashboardVersionId(value);
			processed = true;
		}
		return processed;
	}

	@Override
	public ParserContext childContext() {
		return childContext;
	}

	@Override
	public void syncData() {
		// The head button is null if no head element was synced.
		data.setHeadButton(childContext.getHeadButton());
		data.setDashboardButtons(childContext.getDashboardButtons());
		context.defineDashboardButtons(data);
	}
	
	/**
	 * Reads the head button's fields. Its context must be a ChildDashboardContext, because
	 * syncData casts to that type and any other context throws ClassCastException.
	 */
	public static class HeadProcessor extends ElementProcessor {
		
		public static final Descriptor DESCRIPTOR = new Descriptor() {
			@Override
			public HeadProcessor createProcessor() {
				return new HeadProcessor();
			}
		};
		
		InitButtonData headButton = new InitButtonData();
		
		@Override
		public boolean processValue(String name, String value) {
			boolean processed = true;
			if ("show".equals(name)) {
				headButton.setShow(parseInt(value));
			} else if ("type".equals(name)) {
				InitButtonData.DashboardHead type = InitButtonData.DashboardHead.parse(value);
				headButton.setType(type);
			} else if ("link".equals(name)) {
				headButton.setLink(value);
			} else if ("title".equals(name)) {
				headButton.setTitle(value);
			} else if ("color".equals(name)) {
				headButton.setColor(value);
			} else if ("color_grad".equals(name)) {
				headButton.setColorGrad(value);
			} else if ("width".equals(name)) {
				headButton.setWidth(parseInt(value));
			} else if ("height".equals(name)) {
				headButton.setHeight(parseInt(value));
			} else {
				processed = false;
			}
			return processed;
		}
		
		@Override
		public void syncData() {
			ChildDashboardContext context = (ChildDashboardContext) this.context;
			// Head buttons are marked 1 here and ordinary buttons 0 below, which lets the two
			// kinds be told apart.
			headButton.setHead(1);
			context.setHeadButton(headButton);
		}
	}
	
	public static class DashboardButtonsProcessor extends ElementProcessor {
		
		public static final Descriptor DESCRIPTOR = new Descriptor() {
			@Override
			public DashboardButtonsProcessor createProcessor() {
				return new DashboardButtonsProcessor();
			}
		};

		private InitButtonData button = new InitButtonData();

		@Override
		public boolean processValue(String name, String value) {
			boolean processed = true;
			if ("index".equals(name)) {
				button.setIndex(parseInt(value));
			} else if ("name".equals(name)) {
				button.setName(value);
			} else if ("link".equals(name)) {
				button.setLink(value);
			} else if ("title".equals(name)) {
				button.setTitle(value);
			} else if ("icon".equals(name)) {
				button.setIconUrl(value);
			} else {
				processed = false;
			}
			return processed;
		}

		@Override
		public void syncData() {
			ChildDashboardContext context = (ChildDashboardContext) this.context;
			button.setHead(0);
			// Buttons are keyed by index, so a later button with the same index replaces the
			// earlier one. A button with no "index" value keeps whatever index InitButtonData
			// starts with.
			context.addDashboardButton(button);
		}
	}
	
	// Gathers the head button and the indexed dashboard buttons from nested processors
	static class ChildDashboardContext extends ParserContext {

		/**
		 * The map is keyed by each button's index, and HashMap iteration order is not guaranteed
		 * to follow insertion or index order.
		 */
		private HashMap<Integer, InitButtonData> dashboardButtons = new HashMap<Integer, InitButtonData>();
		private InitButtonData headButton = null;

		/**
		 * Returns the live map rather than a copy, so the dashboard data holds this same map.
		 */
		public HashMap<Integer, InitButtonData> getDashboardButtons() {
			return dashboardButtons;
		}

		public InitButtonData getHeadButton() {
			return headButton;
		}

		public void addDashboardButton(InitButtonData dashboardButton) {
			dashboardButtons.put(dashboardButton.getIndex(), dashboardButton);
		}

		public void setHeadButton(InitButtonData headButton) {
			this.headButton = headButton;
		}
	}
	
}
