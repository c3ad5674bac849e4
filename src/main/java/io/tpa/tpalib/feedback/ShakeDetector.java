package io.tpa.tpalib.feedback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake when, within the last 500 ms of samples, at least about three quarters exceed 13
 * m/s^2 and the samples span at least 250 ms.
 */
public class ShakeDetector implements SensorEventListener {

    /**
     * 250ms - the minimum time span between the oldest and newest sample before a shake can be
     * reported.
     */
    private static final long ABOVE_TIME_WINDOW_NS = 250 * 1000 * 1000;

    /**
     * 500ms - samples older than this are dropped from the sliding window.
     */
    private static final long TOTAL_WINDOW_NS = 500 * 1000 * 1000;

    /** The minimum acceleration squared for a beat to be considered (in (m/s^2)^2) */
    private static final float MIN_ACCEL_SQ = 13 * 13;

    private final OnShakeListener listener;
    /** Sliding window of recent samples, each marked as above the threshold or not. */
    private final ShakeWindow history = new ShakeWindow();
    private SensorManager sensorManager;
    private Sensor accelerometer;

    public ShakeDetector(OnShakeListener listener) {
        this.listener = listener;
    }

    private boolean isOverThreshold(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Compares squared magnitudes to avoid a square root. Readings include gravity (about 9.8
        // at rest), which is below the threshold.
        return (x * x + y * y + z * z) > MIN_ACCEL_SQ;
    }

    public void stop() {
        // Does nothing unless start found a sensor. The window is emptied, so a later start
        // begins without the samples from before.
        if (accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
            history.clear();
            sensorManager = null;
            accelerometer = null;
        }
    }

    /**
     * Calling start again while running is a no-op. It returns false when the device has no
     * accelerometer.
     */
    public boolean start(SensorManager manager) {
        if (accelerometer != null) {
            return true;
        }
        accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (accelerometer != null) {
            sensorManager = manager;
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }

        return accelerometer != null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nop
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean aboveThreshold = isOverThreshold(event);
        long timestamp = event.timestamp;
        history.add(timestamp, aboveThreshold);

        if (history.isShaking()) {
            // The window is emptied before notifying so the same samples cannot report a second
            // shake.
            history.clear();
            listener.onShake();
        }
    }


    static class EventPool {

        private ShakeEvent freeList;

        /**
         * Reuses nodes in last-in, first-out order and allocates only when the pool is empty.
         */
        ShakeEvent obtain() {
            ShakeEvent event = freeList;
            if (event == null) {
                return new ShakeEvent();
            }

            freeList = event.next;
            return event;
        }

        void recycle(ShakeEvent event) {
            event.next = freeList;
            freeList = event;
        }

    }

    // linked list node in the sliding window
    static class ShakeEvent {
        long timestamp;
        boolean aboveThreshold;
        ShakeEvent next;
    }


    /**
     * Used to track two event linked lists - one for the actual sliding window and another to
     * recycle old event objects to reduce memory allocation and garbage collection.
     */
    static class ShakeWindow {
        private ShakeEvent head;
        private ShakeEvent tail;
        private int size;
        private int shakeCount;

        /** Linked list of event objects that can be recycled. */
        private final EventPool pool = new EventPool();

        void clear() {
            while (head != null) {
                ShakeEvent event = head;
                head = head.next;
                pool.recycle(event);
            }
            tail = null;
            size = 0;
            shakeCount = 0;
        }

        /** Clears out events older than the cutoff from the beginning of the list. */
        void trimOld(long cutoff) {
            // Always keep at least 4 samples in the window
            while (size >= 4 && head != null && cutoff - head.timestamp > 0) {
                ShakeEvent event = head;
                if (event.aboveThreshold) {
                    shakeCount--;
                }
                size--;
                head = head.next;
                // Removing the last node must also clear tail, or add would link from a recycled
                // node.
                if (head == null) {
                    tail = null;
                }
                pool.recycle(event);
            }
        }

        // 添加一个event
        void add(long timestamp, boolean aboveThreshold) {
            // Old samples are dropped before appending; after the add, the window still holds at
            // least four samples.
            trimOld(timestamp - TOTAL_WINDOW_NS);

            ShakeEvent e = pool.obtain();
            e.timestamp = timestamp;
            e.aboveThreshold = aboveThreshold;
            // Recycled nodes keep their old link, so it is cleared.
            e.next = null;
            if (tail != null) {
                tail.next = e;
            }
            tail = e;
            if (head == null) {
                head = e;
            }
            size++;

            if (aboveThreshold) {
                shakeCount++;
            }
        }

        boolean isShaking() {
            // (size >> 1) + (size >> 2) is roughly 3/4 of size, rounded down. For example, size 10
            // needs 5 + 2 = 7 samples above the threshold.
            return tail != null && head != null && tail.timestamp - head.timestamp >= ABOVE_TIME_WINDOW_NS
                    && shakeCount >= (size >> 1) + (size >> 2);
        }

    }

    /** OnShakeListener interface. */
    public interface OnShakeListener {
        void onShake();
    }
}
