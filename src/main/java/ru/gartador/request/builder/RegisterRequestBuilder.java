/*
 * Builds a registration request on top of EmailPhoneRequestBuilder. It adds first and last name,
 * gender and password, and a null value throws instead of being skipped.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.data.Gender;
import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class RegisterRequestBuilder extends EmailPhoneRequestBuilder {
	public RegisterRequestBuilder(Context ctx, RequestPerformer<?> preformer) {
		super(ctx, preformer);
	}

	@Override
	public Operation getOperation() {
		return Operation.REGISTER;
	}

	public RegisterRequestBuilder setFirstName(String firstName) {
		// Only null is rejected, so an empty string is accepted and sent. setLastName follows the
		// same rule.
		if (firstName == null) {
			throw new IllegalArgumentException("First name is null");
		}
		addSimpleParameter("first_name", firstName);
		return this;
	}

	public RegisterRequestBuilder setLastName(String lastName) {
		if (lastName == null) {
			throw new IllegalArgumentException("Last name is null");
		}
		addSimpleParameter("last_name", lastName);
		return this;
	}

	public RegisterRequestBuilder setGender(int gender) {
		// Only 0 is rejected here. Any other code goes to Gender.getApiValue, which gives the
		// value sent as sex.
		if (gender == 0) {
			throw new IllegalArgumentException("Unknown gender");
		}
		addSimpleParameter("sex", Gender.getApiValue(gender));
		return this;
	}

	public RegisterRequestBuilder setPassword(String password) {
		// A null password throws. Any other value, even an empty one, is sent under the pwd key.
		if (password == null) {
			throw new IllegalArgumentException("Password is null");
		}
		addSimpleParameter("pwd", password);
		return this;
	}
}
