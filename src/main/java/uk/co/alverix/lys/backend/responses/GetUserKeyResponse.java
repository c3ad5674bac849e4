/*
 * Holds a device id and SAS token, exposed only through getters; no code here assigns either.
 */
package uk.co.alverix.lys.backend.responses;

public class GetUserKeyResponse {

    private String deviceId;
    private String sasToken;

    public String getDeviceId() {
      return deviceId;
    }

    public String getSasToken() {
      return sasToken;
    }

}
