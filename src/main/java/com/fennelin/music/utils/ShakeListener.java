package com.fennelin.music.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer from its creation until stop(), and calls OnShakeListener when the
 * phone is shaken (a quick change of acceleration), at most once per second.
 */
public class ShakeListener implements SensorEventListener {

	// Change of acceleration (m/s^2) between two readings that counts as a shake.
	private static final float SHAKE_THRESHOLD = 12f;
	private static final long SHAKE_INTERVAL = 1000;

	private SensorManager mSensorManager;
	private OnShakeListener mOnShakeListener;
	private float mLastX;
	private float mLastY;
	private float mLastZ;
	private boolean mHasLast = false;
	private long mLastShakeTime = 0;

	public interface OnShakeListener {
		public void onShake();
	}

	public ShakeListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A phone without an accelerometer never reports a shake.
		if (sensor != null) {
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void setOnShakeListener(OnShakeListener onShakeListener) {
		mOnShakeListener = onShakeListener;
	}

	public void stop() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		if (mHasLast) {
			float dx = x - mLastX;
			float dy = y - mLastY;
			float dz = z - mLastZ;
			double change = Math.sqrt(dx * dx + dy * dy + dz * dz);
			long now = System.currentTimeMillis();
			if (change > SHAKE_THRESHOLD && now - mLastShakeTime > SHAKE_INTERVAL) {
				mLastShakeTime = now;
				if (mOnShakeListener != null) {
					mOnShakeListener.onShake();
				}
			}
		}
		mLastX = x;
		mLastY = y;
		mLastZ = z;
		mHasLast = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
