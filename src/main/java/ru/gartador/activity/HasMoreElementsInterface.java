package ru.gartador.activity;

/**
 * Method for more elements retrieving.
 */
public interface HasMoreElementsInterface {

	/**
	 * @return true if should retrieve more elements
	 */
	boolean hasMoreElements();
	
}
