/*
 * Holds the custom C2D_MESSAGE permission name used for C2DMReceiver.
 */
package ru.gartador;

public final class Manifest {
	public static final class permission {
		// For C2DMReceiver
		public static final String C2D_MESSAGE = "ru.gartador.permission.C2D_MESSAGE";
	}
}
