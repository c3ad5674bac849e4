package com.velraria.bluetooth.ota;

/**
 * Receives the progress of reading a firmware image.
 */
public interface ProgressCallback {

    /**
     * Called after each row of the image has been read.
     *
     * @param count The number of rows read so far
     */
    void onRowsRead(int count);
}
