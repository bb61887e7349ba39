package tw.com.valnevel.apps.ezmap.listener;

import android.hardware.Sensor;

/**
 * Receives the device heading from CompassManager.
 */
public interface CompassListener {

	/**
	 * @param northDegree heading in degrees, clockwise from north
	 */
	void onSensorChanged(float northDegree);

	void onAccuracyChanged(Sensor sensor, int accuracy);
}
