/*
 * Callback with a single no-argument method, run when a callout is clicked.
 */
package eu.midetec.maps;

public interface DiscloseClickListener {
	void onCalloutClick();
}
