/*
 * Single callback telling the implementer that a child activity changed.
 */
package ru.gartador.activity;

interface ChildActivityChangeListener {
	void onChildActivityChanges();
}
