/*
 * Wraps the returned people in a PingoffList and gives it to the context through
 * resolvePingoffList. It builds alphabet sections from person data only when the list is
 * non-empty.
 */
package ru.gartador.response.parser.analyze;

import android.net.Uri;

import java.util.ArrayList;

import ru.gartador.data.PersonData;
import ru.gartador.data.PingoffList;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.context.PingoffListContext;
import ru.gartador.service.GartadorService;
import ru.gartador.utils.AlphabetIndexer;
import ru.gartador.utils.FictionProviders;

public class PingoffListAnalyzer extends ContextAnalyzer<PingoffListContext> {
    @Override
    public Uri analyze(PingoffListContext parserContext, GartadorService context) {
        ArrayList<PersonData> resultList = parserContext.getElements();
        // A null or empty list yields null sections, and the list itself is still passed to
        // PingoffList as it came.
        Object[] sections = null;
        if (resultList != null && !resultList.isEmpty()) {
            AlphabetIndexer indexer = new AlphabetIndexer(resultList, true);

            indexer.buildSections(FictionProviders.PERSON_FICTION_PROVIDER);

            sections = indexer.getSections();
        }

        PingoffList result = new PingoffList(resultList);
        result.setAlphabetSections(sections);

        parserContext.resolvePingoffList(result);
        return null;
    }
}
