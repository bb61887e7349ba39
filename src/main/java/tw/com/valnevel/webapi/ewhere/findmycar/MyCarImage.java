package tw.com.valnevel.webapi.ewhere.findmycar;

import com.google.gson.annotations.SerializedName;

import java.io.File;

/**
 * Gson model for the "image" JSON object. Absent number fields read as 0, and absent strings and
 * objects as null. mImageFile is the local file that the request builders upload.
 */
public class MyCarImage {

    /**
     * 'url'
     */
    @SerializedName("url")
    public String mUrl;

    /**
     * 'size'
     */
    @SerializedName("size")
    public int mSize;

    /**
     * 'width'
     */
    @SerializedName("width")
    public int mWidth;

    /**
     * 'height'
     */
    @SerializedName("height")
    public int mHeight;

    /**
     * 'myCarStatus'
     */
    @SerializedName("myCarStatus")
    public MyCarStatus mMyCarStatus;

    /**
     * 'imageFile'
     */
    @SerializedName("imageFile")
    public File mImageFile;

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
     * Where the server serves the uploaded image; null for an image not yet uploaded.
     */
    public String getUrl() {
        return mUrl;
    }

    public void setSize(int size) {
        this.mSize = size;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    /**
     * If this is null, MyCar20r1 sends no image_file, even when an image is present.
     */
    public File getImageFile() {
        return mImageFile;
    }

    public void setImageFile(File imageFile) {
        this.mImageFile = imageFile;
    }

    /**
     * Must be above 0, or MyCar22r1.myCarSet leaves the image out.
     */
    public long getClientCreatedAt() {
        return mClientCreatedAt;
    }

    public void setClientCreatedAt(long clientCreatedAt) {
        this.mClientCreatedAt = clientCreatedAt;
    }

    public MyCarStatus getMyCarStatus() {
        return mMyCarStatus;
    }

    public void setMyCarStatus(MyCarStatus status) {
        this.mMyCarStatus = status;
    }

}
