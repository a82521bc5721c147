/*
 * Holds a grouped list of PersonData together with an array of alphabet section objects. The
 * section array is null until setAlphabetSections is called, and it is stored and returned as the
 * same array.
 */
package ru.gartador.data;

import java.util.ArrayList;

public class PingoffList extends GroupedItemsList<PersonData> {

    private static final long serialVersionUID = -8556822757125956983L;

    private Object[] alphabetSections;

    public PingoffList(ArrayList<PersonData> persons) {
        super(persons);
    }

    public Object[] getAlphabetSections() {
        return alphabetSections;
    }

    public void setAlphabetSections(Object[] sections) {
        this.alphabetSections = sections;
    }

}
