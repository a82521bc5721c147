/*
 * Parses a pingoff response as a persons list but returns a PingoffList as its model.
 * resolvePingoffList installs the PingoffList that getModel returns and clears the inherited
 * element list; until it is called, getModel returns null.
 */
package ru.gartador.response.parser.context;

import ru.gartador.data.PingoffList;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.analyze.PingoffListAnalyzer;

public class PingoffListContext extends ListResultContext.PersonsListContext {
    
    private static final PingoffListAnalyzer ANALYZER = new PingoffListAnalyzer();
	
	private PingoffList model;

	public void resolvePingoffList(PingoffList pingoffList) {
		model = pingoffList;
		// After this the inherited list is null, so getElements also returns null.
		setElements(null);
	}
	
	@Override
	public PingoffList getModel() {
		return model;
	}
    
    @Override
    protected <T extends ParserContext> ContextAnalyzer<T> getAnalyzer() {
        return (ContextAnalyzer<T>)ANALYZER;
    }

}
