/*
 * Holds the account's e-mail and phone with their confirmation flags, an e-mail change that still
 * awaits confirmation, and the sameResponse flag. Every field is a plain value filled through a
 * setter.
 */
package ru.gartador.data;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * The account's e-mail and phone and whether they are confirmed.
 */
public class AuthInfoResultData implements Serializable {
    private static final long serialVersionUID = 3326189560937013985L;

    private String email;
    private boolean emailConfirmed;
    private String phone;
    private boolean phoneConfirmed;
    private String unconfirmedEmail;
    private boolean sameResponse;

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public boolean isEmailConfirmed() {
        return emailConfirmed;
    }

    public void setEmailConfirmed(final boolean emailConfirmed) {
        this.emailConfirmed = emailConfirmed;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public void setPhoneConfirmed(final boolean phoneConfirmed) {
        this.phoneConfirmed = phoneConfirmed;
    }

    public String getUnconfirmedEmail() {
        return unconfirmedEmail;
    }

    public void setUnconfirmedEmail(final String unconfirmedEmail) {
        this.unconfirmedEmail = unconfirmedEmail;
    }

    /** @return whether an e-mail change waits for confirmation */
    public boolean hasUnconfirmed() {
        // TextUtils.isEmpty treats null and "" alike, so both mean no pending change, while a
        // string of one space counts as pending.
        return !TextUtils.isEmpty(unconfirmedEmail);
    }

    public boolean isSameResponse() {
        return sameResponse;
    }

    public void setSameResponse(final boolean sameResponse) {
        this.sameResponse = sameResponse;
    }
}
