/*
 * Carries the new e-mail and new phone from a profile edit result, each null until set; it is
 * Serializable, so it can be the model a ResponseData carries.
 */
package ru.gartador.data;

import java.io.Serializable;

/**
 * E-mail or phone change requested by a profile edit, pending confirmation.
 */
public class EditProfileResultData implements Serializable {
    private static final long serialVersionUID = -4460196226331869540L;

    private String newMail;
    private String newPhone;

    public String getNewMail() {
        return newMail;
    }

    public void setNewMail(final String newMail) {
        this.newMail = newMail;
    }

    public String getNewPhone() {
        return newPhone;
    }

    public void setNewPhone(final String newPhone) {
        this.newPhone = newPhone;
    }
}
