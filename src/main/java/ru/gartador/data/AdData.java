package ru.gartador.data;

import java.io.Serializable;

/**
 * Advertisement attached to an events response.
 */
public class AdData implements Serializable {
    private static final long serialVersionUID = -5390627417205386254L;
}
