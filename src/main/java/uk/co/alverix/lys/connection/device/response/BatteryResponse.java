/*
 * Turns a battery status payload into a charging flag and a percentage rounded to tens. The first
 * two bytes form a little-endian value, and the third byte is only logged, so the array needs at
 * least three bytes.
 */
package uk.co.alverix.lys.connection.device.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import uk.co.alverix.lys.utils.AppLogger;

public class BatteryResponse {
    private int batteryPercentage;
    private final boolean charging;

    public BatteryResponse(byte[] data) {
        int mVolt;
        ByteBuffer buff = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        short batValue = buff.getShort();
        mVolt = batValue & 0x7FFF;
        charging = (batValue & 0x8000) != 0;

        final byte temperature = data[2];

        // The percentage rises by 1 for every 5 mV above 3500 and is clamped to 0..100, then
        // rounded to the nearest ten: 3920 mV gives (3920-3500)/5 = 84, which rounds to 80.
        this.batteryPercentage = Math.min( Math.max( (mVolt - 3500) / 5  ,  0) ,  100);
        this.batteryPercentage = (int)(Math.round(((double)this.batteryPercentage) / 10.0) * 10);
        AppLogger.logDebug("LYSBatteryResponse", "mVolt=" + mVolt + " Charging=" + charging + " Temperature=" + temperature + " BatteryPercentage=" + this.batteryPercentage);
    }

    public boolean isCharging() {
        return charging;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;

    }

}
