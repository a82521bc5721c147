/*
 * A HashMap from String keys to Serializable values, with no added behaviour.
 */
package ru.gartador.data;

import java.io.Serializable;
import java.util.HashMap;

public class MappedParcel extends HashMap<String, Serializable> {
	private static final long serialVersionUID = 7021906191819111641L;

}
