package ntu.speedman;

import java.io.Serializable;

/**
 * One stored test result. Speeds are in kbps on a 1024 base; latitude and longitude are -1 when
 * the test had no location fix.
 */
public class DataEntry implements Serializable {
    public String date;
    public String dateFormat;
    public String time;
    public float ping;
    public double download;
    public double upload;
    public String networkType;
    public String publicIp;
    public String privateIp;
    public Double latitude;
    public Double longitude;

    public DataEntry(String date, String dateFormat, String time, float ping, double download, double upload,
                     String networkType, String publicIp, String privateIp, Double latitude, Double longitude) {
        this.date = date;
        this.dateFormat = dateFormat;
        this.time = time;
        this.ping = ping;
        this.download = download;
        this.upload = upload;
        this.networkType = networkType;
        this.publicIp = publicIp;
        this.privateIp = privateIp;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
