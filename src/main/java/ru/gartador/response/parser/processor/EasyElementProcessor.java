/*
 * Adds nothing to ElementProcessor, and its package-private constructor limits creation to this
 * package, for example through GARTADOR_DESCRIPTOR.
 */
package ru.gartador.response.parser.processor;

public final class EasyElementProcessor extends ElementProcessor {

	public static final Descriptor GARTADOR_DESCRIPTOR = new Descriptor() {
		@Override
		public ElementProcessor createProcessor() {
			return new EasyElementProcessor();
		}
	};

	EasyElementProcessor() {
	}

}
