/*
 * Builds a Retrofit REST client for a given interface with a Jackson converter, and exposes the
 * generated proxy through getApi. Endpoint, mapper settings and logging are all fixed in the
 * constructor and can't change afterwards.
 */
package com.torromex.sqba.network;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.torromex.sqba.common.Action;

import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;

public class NetworkManager<T> {
    private final T api;
    private final String apiUrl;

    public T getApi(){
        return api;
    }

    public NetworkManager(String apiUrl, Class<T> apiClass) {
        this(apiUrl, apiClass, null);
    }

    public NetworkManager(String apiUrl, Class<T> apiClass, final Action<String> logOutput) {
        this.apiUrl = apiUrl;

        ObjectMapper objectMapper = new ObjectMapper();
        // Null map values are left out during serialization, and empty JSON strings deserialize to
        // null for object-typed properties.
        objectMapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
        objectMapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);

        final RestAdapter.Builder adapterBuilder =
                new RestAdapter.Builder()
                        .setEndpoint(apiUrl)
                        .setConverter(
                                new JacksonConverter(objectMapper));

        // Full request and response logging is turned on only when a sink is given; each log line
        // is passed to logOutput.invoke.
        if (logOutput != null) {
            adapterBuilder.setLogLevel(RestAdapter.LogLevel.FULL);
            adapterBuilder.setLog(new RestAdapter.Log() {
                @Override
                public void log(String message) {
                    logOutput.invoke(message);
                }
            });
        }

        this.api = adapterBuilder.build().create(apiClass);
    }
}
