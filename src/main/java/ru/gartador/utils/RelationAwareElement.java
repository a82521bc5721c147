/*
 * Contract for elements with an integer relation id that can be read and reassigned.
 */
package ru.gartador.utils;

public interface RelationAwareElement {

    int getRelation();

    void setRelation(int id);

}
