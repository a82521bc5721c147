/*
 * An ArrayList of ContactData kept as its own serializable type.
 */
package ru.gartador.data;

import java.util.ArrayList;

public class BlueContactsList extends ArrayList<ContactData> {
    private static final long serialVersionUID = -1461484984991418255L;
}
