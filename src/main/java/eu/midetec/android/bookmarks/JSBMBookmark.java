/*
 * Wraps a bookmark's JSON object and keeps a name and a [longitude, latitude] array in step with a
 * parsed map point. setJsonObject reads both keys and rebuilds the point. setName and setPoint
 * write straight back into the wrapped JSON, so that object always holds the current values. A
 * missing or too short coordinate array falls back to the point (0, 0).
 */
package eu.midetec.android.bookmarks;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;

import eu.midetec.engine.api.JSJsonItem;
import eu.midetec.engine.utils.JsonUtils;

public class JSBMBookmark extends JSJsonItem {

	public final static String KEY_NAME = "name";
	public final static String KEY_POINT = "point";


	public String name;
	public JsonArray point;
	/**
	 * Point parsed from the array and cached, so getPoint returns it without parsing again.
	 */
	private Point pointObj;


	public JSBMBookmark(JsonObject jsonObject) {
		super(jsonObject);
	}


	@Override
	public void setJsonObject(JsonObject jsonObject) {
		super.setJsonObject(jsonObject);

		name = JsonUtils.getString(jsonObject, KEY_NAME);
		point = JsonUtils.getJsonArray(jsonObject, KEY_POINT);
		// A missing key becomes an empty array, so the point builder below never sees null.
		if (point == null) point = new JsonArray();
		pointObj = buildPointObject(point);
	}


	/**
	 * Index 0 is read as longitude and index 1 as latitude, the same order setPoint writes; for
	 * example [2.35, 48.85] gives lng 2.35 and lat 48.85.
	 */
	private static Point buildPointObject(JsonArray point) {
		if (point.size() < 2) return Point.fromLngLat(0, 0);

		return Point.fromLngLat(point.get(0).getAsDouble(), point.get(1).getAsDouble());
	}


	public void setName(String name) {
		this.name = name;
		jsonObject.addProperty(KEY_NAME, this.name);
	}


	public void setPoint(Point point) {
		if (point == null) point = Point.fromLngLat(0, 0);

		this.point = new JsonArray();
		this.point.add(point.longitude());
		this.point.add(point.latitude());
		jsonObject.add(KEY_POINT, this.point);
		pointObj = point;
	}


	public Point getPoint() {
		return pointObj;
	}


	public String getName() {
		return name;
	}


	@Override
	public boolean equals(Object object) {
		if (object instanceof JSBMBookmark) {
			JSBMBookmark bm = (JSBMBookmark) object;
			// Two bookmarks match when either the name or the point is equal, so a different place
			// with the same name counts as a match in the manager.
			if (bm.name.equals(name) ||
					bm.pointObj.equals(pointObj)) {
				return true;
			}
		}
		return super.equals(object);
	}

}
