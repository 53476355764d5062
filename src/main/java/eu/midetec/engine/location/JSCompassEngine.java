/*
 * Turns sensor readings into compass headings for the map's location component. Registering the
 * first compass listener starts the sensors, and removing the last stops them. Each reading yields
 * a rotation matrix, either straight from the rotation vector or from the latest accelerometer and
 * magnetometer pair. That matrix is remapped for the display rotation and reduced to a 0..360
 * heading pushed to every listener. Heading and accuracy are kept for the getters.
 */
package eu.midetec.engine.location;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.mapbox.mapboxsdk.location.CompassEngine;
import com.mapbox.mapboxsdk.location.CompassListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Compass headings from the rotation vector sensor, or from the accelerometer and magnetometer
 * when there is none, turned for the display rotation. Sensors are listened to only while at
 * least one compass listener is registered.
 */
public class JSCompassEngine implements CompassEngine, SensorEventListener {
    private final WindowManager windowManager;
    private final SensorManager sensorManager;
    /**
     * Copy-on-write lets the sensor callback iterate while listeners are added or removed.
     */
    private final CopyOnWriteArrayList<CompassListener> compassListeners = new CopyOnWriteArrayList<>();

    private final Sensor rotationVectorSensor;
    private final Sensor accelerometer;
    private final Sensor magnetometer;

    private final float[] rotationMatrix = new float[9];
    private final float[] remappedMatrix = new float[9];
    private final float[] orientation = new float[3];
    private float[] gravityValues;
    private float[] magneticValues;

    private float lastHeading;
    private int lastAccuracySensorStatus;

    public JSCompassEngine(WindowManager windowManager, SensorManager sensorManager) {
        this.windowManager = windowManager;
        this.sensorManager = sensorManager;
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public void addCompassListener(CompassListener compassListener) {
        // Checked before adding, so sensors are registered only for the first listener; a
        // duplicate listener is ignored by addIfAbsent.
        if (compassListeners.isEmpty()) {
            registerSensors();
        }
        compassListeners.addIfAbsent(compassListener);
    }

    @Override
    public void removeCompassListener(CompassListener compassListener) {
        compassListeners.remove(compassListener);
        if (compassListeners.isEmpty()) {
            // Unregisters this from every sensor it listens to.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public float getLastHeading() {
        // 0 until the first reading arrives.
        return lastHeading;
    }

    @Override
    public int getLastAccuracySensorStatus() {
        return lastAccuracySensorStatus;
    }

    private void registerSensors() {
        // Without the rotation vector or both fallback sensors, nothing is registered and the
        // heading never changes.
        if (rotationVectorSensor != null) {
            sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
        } else if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        } else {
            if (type == Sensor.TYPE_ACCELEROMETER) {
                // Copies are kept because the framework may reuse the event's value array.
                gravityValues = event.values.clone();
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = event.values.clone();
            }
            // There is no heading until both readings have arrived. getRotationMatrix returns
            // false when it cannot build a matrix from them, and the reading is then skipped.
            if (gravityValues == null || magneticValues == null
                    || !SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, magneticValues)) {
                return;
            }
        }
        remapForDisplay();
        // The azimuth goes to orientation[0] in radians; -π/2 gives -90 degrees and so a heading
        // of 270.
        SensorManager.getOrientation(remappedMatrix, orientation);
        // The azimuth is -180..180 degrees from north; headings are given as 0..360.
        lastHeading = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;
        for (CompassListener listener : compassListeners) {
            listener.onCompassChanged(lastHeading);
        }
    }

    private void remapForDisplay() {
        int worldAxisX = SensorManager.AXIS_X;
        int worldAxisY = SensorManager.AXIS_Y;
        // Swaps axes so the heading follows the top of the screen; at ROTATION_90 the device's Y
        // axis serves as X and its negative X axis as Y.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                worldAxisX = SensorManager.AXIS_Y;
                worldAxisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                worldAxisX = SensorManager.AXIS_MINUS_X;
                worldAxisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                worldAxisX = SensorManager.AXIS_MINUS_Y;
                worldAxisY = SensorManager.AXIS_X;
                break;
            default:
                break;
        }
        // remapCoordinateSystem needs an output array distinct from its input, hence the separate
        // remappedMatrix.
        SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX, worldAxisY, remappedMatrix);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Listeners hear only changes; the field starts at 0, so a first report of 0 is not
        // forwarded.
        if (lastAccuracySensorStatus != accuracy) {
            lastAccuracySensorStatus = accuracy;
            for (CompassListener listener : compassListeners) {
                listener.onCompassAccuracyChange(accuracy);
            }
        }
    }
}
