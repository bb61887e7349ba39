/*
 * Turns accelerometer and magnetic field readings into a heading for a single CompassListener.
 * registerCompassListener finds both sensors and subscribes this object to them. Each
 * onSensorChanged keeps the latest reading of the sensor that fired. Once both readings are known,
 * it builds the rotation matrix, turns it to match the screen's rotation and reports the azimuth.
 * isCompassListenerRegisted is true only between a successful register and
 * unRegisterCompassListener.
 */
package tw.com.valnevel.apps.ezmap.manager;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import tw.com.valnevel.apps.ezmap.listener.CompassListener;
import tw.com.valnevel.util.EZLog;

/**
 * Reads the device heading from the accelerometer and the magnetic field sensor and reports it,
 * in degrees clockwise from north for the top of the screen, to one CompassListener.
 */
public class CompassManager implements SensorEventListener {

	private static EZLog sLog = EZLog.newInstance(true);

	private Activity mActivity;
	private SensorManager mSensorManager;
	private CompassListener mCompassListener;
	private float[] mGravity;
	private float[] mGeomagnetic;
	/**
	 * These output buffers are reused, so each event allocates only its cloned reading.
	 */
	private float[] mRotationMatrix = new float[9];
	private float[] mScreenRotationMatrix = new float[9];
	private float[] mOrientation = new float[3];

	public CompassManager(Activity activity) {
		mActivity = activity;
		mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Replaces any listener registered before. Without both sensors nothing is registered.
	 */
	public void registerCompassListener(CompassListener compassListener) {
		// Dropping the earlier subscription first means only the new listener is told from then
		// on.
		unRegisterCompassListener();
		if (mSensorManager == null) {
			sLog.w("no SensorManager");
			return;
		}
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (accelerometer == null || magneticField == null) {
			sLog.w("the device has no compass sensors");
			return;
		}
		// Old readings are cleared, so no heading is reported until both sensors have sent a fresh
		// value.
		mGravity = null;
		mGeomagnetic = null;
		mCompassListener = compassListener;
		mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);
	}

	public void unRegisterCompassListener() {
		if (mCompassListener != null) {
			// One call unsubscribes from both sensors. It is skipped when no listener is set,
			// which also covers a register that found no sensors.
			mSensorManager.unregisterListener(this);
			mCompassListener = null;
		}
	}

	public boolean isCompassListenerRegisted() {
		return mCompassListener != null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Cloned because the system may reuse the event's values array for later events.
			mGravity = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagnetic = event.values.clone();
		}
		CompassListener listener = mCompassListener;
		if (listener == null || mGravity == null || mGeomagnetic == null) {
			return;
		}
		// getRotationMatrix returns false when the two readings give no usable matrix; then
		// nothing is reported.
		if (!SensorManager.getRotationMatrix(mRotationMatrix, null, mGravity, mGeomagnetic)) {
			return;
		}
		remapToScreen();
		SensorManager.getOrientation(mScreenRotationMatrix, mOrientation);
		// The azimuth is in radians from -pi to pi. Adding 360 and taking % 360 maps it into 0 to
		// 360, so -90 becomes 270.
		float degree = (float) Math.toDegrees(mOrientation[0]);
		listener.onSensorChanged((degree + 360) % 360);
	}

	/**
	 * The sensors are fixed to the device, so the axes are turned with the screen rotation.
	 */
	@SuppressWarnings("deprecation")
	private void remapToScreen() {
		int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			// At ROTATION_90 the screen's x runs along the device's y axis and its y along the
			// device's minus x.
			SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mScreenRotationMatrix);
			break;
		case Surface.ROTATION_180:
			SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mScreenRotationMatrix);
			break;
		case Surface.ROTATION_270:
			SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mScreenRotationMatrix);
			break;
		// ROTATION_0 lands here: device and screen axes agree, so the matrix is copied unchanged.
		default:
			System.arraycopy(mRotationMatrix, 0, mScreenRotationMatrix, 0, mRotationMatrix.length);
			break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		CompassListener listener = mCompassListener;
		if (listener != null) {
			listener.onAccuracyChanged(sensor, accuracy);
		}
	}
}
