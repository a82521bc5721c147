/*
 * An ArrayList of CommentData kept as its own serializable type.
 */
package ru.gartador.data;

import java.util.ArrayList;

public class CommentsList extends ArrayList<CommentData>{
    private static final long serialVersionUID = -2407208595363514773L;
}
