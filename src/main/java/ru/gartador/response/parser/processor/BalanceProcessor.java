/*
 * Reads the main and bonus balances from a response element and passes both to the context's
 * defineBalance during sync.
 */
package ru.gartador.response.parser.processor;

import android.text.TextUtils;

public class BalanceProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public ElementProcessor createProcessor() {
			return new BalanceProcessor();
		}
	};
	
	/**
	 * -1 marks a balance that was missing or empty; for example, receiving only main_balance
	 * "12.5" yields (12.5, -1).
	 */
	private float balance = -1;
	private float bonusBalance = -1;
	
	@Override
	public boolean processValue(String name, String value) {
		boolean processed = true;
		if ("main_balance".equals(name)) {
			// Empty values are skipped and keep -1, while non-numeric text makes Float.parseFloat
			// throw.
			if (!TextUtils.isEmpty(value)) {
				balance = Float.parseFloat(value);
			}
		} else if ("bonus_balance".equals(name)) {
			if (!TextUtils.isEmpty(value)) {
				bonusBalance = Float.parseFloat(value);
			}
		} else {
			processed = false;
		}
		return processed;
	}

	@Override
	public void syncData() {
		context.defineBalance(balance, bonusBalance);
	}

}
