package ru.gartador.utils;

/** Target container has name. */
public interface IndexNameProvider {
	
	/** @return alphabet index name */
	String getIndexName();

}
