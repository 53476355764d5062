// Stand-in for the map SDK's LocationEngineCallback: success or failure of a location request.
package com.mapbox.mapboxsdk.location.engine;

public interface LocationEngineCallback<T> {
    void onSuccess(T result);

    void onFailure(Exception exception);
}
