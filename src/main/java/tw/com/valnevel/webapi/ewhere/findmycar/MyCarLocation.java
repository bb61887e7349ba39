/*
 * Carries a car's location as parsed by Gson from the "location" object, with each field bound to
 * the JSON key given in its @SerializedName. Coordinates are boxed Doubles, so an absent key
 * leaves them null. The time fields are primitive longs, so an absent key leaves them 0.
 */
package tw.com.valnevel.webapi.ewhere.findmycar;

import com.google.gson.annotations.SerializedName;

public class MyCarLocation {

    /**
     * 'lat'
     */
    @SerializedName("lat")
    public Double mLat;

    /**
     * 'lng'
     */
    @SerializedName("lng")
    public Double mLng;

    /**
     * 'address'
     */
    @SerializedName("address")
    public String mAddress;

    /**
     * 'myCarStatus'
     */
    @SerializedName("myCarStatus")
    public MyCarStatus mMyCarStatus;

    /**
     * 'client_created_at'
     */
    @SerializedName("client_created_at")
    public long mClientCreatedAt;

    /**
     * 'created_at'
     */
    @SerializedName("created_at")
    public long mCreatedAt;

    /**
     * 'updated_at'
     */
    @SerializedName("updated_at")
    public long mUpdatedAt;

    /**
     * 'set_from'
     */
    @SerializedName("set_from")
    public String mSetFrom;

    /**
     * 'status'
     */
    @SerializedName("status")
    public String mStatus;

    /**
     * May return null. MyCar20r1 checks for null and NaN before sending, while MyCar22r1 unboxes
     * the value directly.
     */
    public Double getLat() {
        return mLat;
    }

    public void setLat(Double lat) {
        this.mLat = lat;
    }

    public Double getLng() {
        return mLng;
    }

    public void setLng(Double lng) {
        this.mLng = lng;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    /**
     * Stays 0 when the JSON has no client_created_at. MyCar22r1.myCarSet sends the location only
     * when this is above 0.
     */
    public long getClientCreatedAt() {
        return mClientCreatedAt;
    }

    public void setClientCreatedAt(long clientCreatedAt) {
        this.mClientCreatedAt = clientCreatedAt;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(long createdAt) {
        this.mCreatedAt = createdAt;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.mUpdatedAt = updatedAt;
    }

    public String getSetFrom() {
        return mSetFrom;
    }

    public void setSetFrom(String setFrom) {
        this.mSetFrom = setFrom;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    /**
     * Gson fills this from the "myCarStatus" key by enum constant name.
     */
    public MyCarStatus getMyCarStatus() {
        return mMyCarStatus;
    }

    public void setMyCarStatus(MyCarStatus status) {
        this.mMyCarStatus = status;
    }


}
