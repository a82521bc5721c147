/*
 * Pairs a request description with the RequestBuilder subclass chosen for it; both are set once in
 * the constructor and exposed only through getters.
 */
package ru.gartador.data;

import ru.gartador.request.RequestBuilder;
import ru.gartador.request.RequestDescription;

public class RBResultInfo {


    RequestDescription requestDescription;

    Class<? extends RequestBuilder> requestBuilderClass;

    public RBResultInfo(RequestDescription request,
            Class<? extends RequestBuilder> builder) {
        this.requestDescription = request;
        this.requestBuilderClass = builder;
    }
    
    public RequestDescription getRequestDescription() {
        return requestDescription;
    }

    public Class<? extends RequestBuilder> getRequestBuilderClass() {
        return requestBuilderClass;
    }
    

}
