/*
 * Privacy levels, each tied to the id of the view that represents it in a layout.
 */
package ru.gartador.data;

import ru.gartador.R;

public enum Privacy {
    
    ALL(R.id.privacy_all), FRIENDS(R.id.privacy_friends), NOBODY(R.id.privacy_nobody);

    int idInLayout;
    
    private Privacy(int idInLayout){
        this.idInLayout = idInLayout;
    }
    
    public int getIdInLayout() {
        return idInLayout;
    }

}
