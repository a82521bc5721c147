/*
 * Hook that inspects a parser context after parsing and may return a Uri.
 */
package ru.gartador.response.parser;

import android.net.Uri;

import ru.gartador.service.GartadorService;

public abstract class ContextAnalyzer<T extends ParserContext> {

    public abstract Uri analyze(T context, GartadorService service);
}
