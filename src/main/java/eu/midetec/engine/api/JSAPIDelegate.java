/*
 * Callback pair for API requests: a parsed result item, or failure.
 */
package eu.midetec.engine.api;

public interface JSAPIDelegate {

    void onResponse(JSJsonItem item);
    void onFailure();
}
