/*
 * Carries a car's voice note, parsed by Gson from the "voice" object with keys set by
 * @SerializedName. It holds a remote url, a duration and a size, and a local file that the set and
 * update requests upload. The numeric fields are primitive longs, so keys absent from the JSON
 * leave them 0.
 */
package tw.com.valnevel.webapi.ewhere.findmycar;

import com.google.gson.annotations.SerializedName;

import java.io.File;

public class MyCarVoice {

    /**
     * 'url'
     */
    @SerializedName("url")
    public String mUrl;

    /**
     * 'duration'
     */
    @SerializedName("duration")
    public long mDuration;

    /**
     * 'size'
     */
    @SerializedName("size")
    public long mSize;

    /**
     * 'myCarStatus'
     */
    @SerializedName("myCarStatus")
    public MyCarStatus mMyCarStatus;
    /**
     * 'voiceFile'
     */
    @SerializedName("voiceFile")
    public File mVoiceFile;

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

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * The set requests send this only alongside a voice file: MyCar20r1 sends it as a string such
     * as "12", and MyCar22r1 sends it as a long.
     */
    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    /**
     * A null file means MyCar20r1 sends no voice file or duration keys. MyCar22r1 passes this file
     * on as it is, even when it is null.
     */
    public File getVoiceFile() {
        return mVoiceFile;
    }

    public void setVoiceFile(File voiceFile) {
        this.mVoiceFile = voiceFile;
    }

    /**
     * Stays 0 when absent. MyCar22r1.myCarSet sends the voice only when this is above 0.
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
