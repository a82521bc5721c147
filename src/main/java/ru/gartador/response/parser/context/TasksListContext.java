/*
 * Collects TaskData items through the inherited list handling and reads the active and completed
 * task totals from simple fields. getModel wraps the current elements in a new TasksList and
 * copies both totals onto it.
 */
package ru.gartador.response.parser.context;

import ru.gartador.data.TaskData;
import ru.gartador.data.TasksList;
import ru.gartador.response.parser.ParserContext;

public class TasksListContext extends ListResultContext<TaskData> {

	/**
	 * -1 marks a total absent from the response; it is passed on to TasksList unchanged.
	 */
	private int activeCount = -1;
	private int completedCount = -1;
	
	public TasksListContext() {
		super(TaskData.class);
		
		defineSimpleResultHandler(new SimpleResultHandler() {
			
			@Override
			public void handleValue(String name, String value) {
				if ("active_tasks_count".equals(name)) {
					activeCount = Integer.parseInt(value) ;
				} else if ("completed_tasks_count".equals(name)) {
					completedCount = Integer.parseInt(value) ;
				}
			}
		});
	}

	
	@Override
	public void postData(Object data) {
		// Adds nothing to the inherited type check and insertion.
		super.postData(data);
	}
	
	@Override
	public TasksList getModel() {
		TasksList result = new TasksList(getElements());
		result.setActiveCount(activeCount);
		result.setCompletedCount(completedCount);
		return result;
	}
	
	public int getActiveCount() {
		return activeCount;
	}
	
	public int getCompletedCount() {
		return completedCount;
	}
	
}
