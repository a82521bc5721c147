package ru.gartador.utils;

import ru.gartador.Gartador;

public interface GartadorAware {

    /**
     * Gives access to the shared Gartador object.
     */
    Gartador getGartador();
}
