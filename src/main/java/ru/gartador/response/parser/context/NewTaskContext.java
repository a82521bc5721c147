/*
 * Parses a new-task response by forwarding each simple name/value pair to a TaskProcessor, and
 * keeps the TaskData object posted to it as the model. The processor is bound to this context at
 * construction and unbound in destroy, after which the processor reference is null.
 */
package ru.gartador.response.parser.context;

import ru.gartador.data.TaskData;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.processor.TaskProcessor;

public class NewTaskContext extends ParserContext {

	private TaskProcessor processor = new TaskProcessor();
	private TaskData model = null;
	
	public NewTaskContext() {
		processor.setContext(this);
		defineSimpleResultHandler(new SimpleResultHandler() {
			@Override
			public void handleValue(String name, String value) {
				processor.processValue(name, value);
			}
		});

	}


    @Override
	public void postData(Object data) {
    	// Objects of other types leave the model as it was, so it stays null until a TaskData is
    	// posted.
    	if (data instanceof TaskData) {
    		this.model = (TaskData)data;
    	}
	}

    @Override
    public TaskData getModel() {
    	return model;
    }

	@Override
	public void destroy() {
		super.destroy();
		processor.setContext(null);
		processor = null;
	}

}
