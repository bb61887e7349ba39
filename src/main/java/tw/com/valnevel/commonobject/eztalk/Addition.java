/*
 * Holds one addition entry attached to a message: a type, a creation time, action and target
 * message ids, a target direction, confirming user ids and a countdown. It can be filled from a
 * JSON object key by key, or from a Parcel through the inherited readFromParcel, and toJSONObject
 * writes the same keys back out. Two getters turn an unset id or countdown into 0, while the
 * others return null for unset fields.
 */
package tw.com.valnevel.commonobject.eztalk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.commonobject.BaseMoObject;

public class Addition extends BaseMoObject {

    public Addition() {
    }
    /**
     * Keys absent from the JSON stay null; see initFromJSONObject for what a malformed value does.
     */
    public Addition(JSONObject  jsonObject) {
        initFromJSONObject(jsonObject);
    }

    /**
     * Field values come from the inherited readFromParcel, and the CREATOR below rebuilds
     * instances through this constructor.
     */
    public Addition(Parcel parcel) {
        readFromParcel(parcel);
    }

    /*
     * Parcelable Implement
     */
    public static final Parcelable.Creator<Addition> CREATOR = new Parcelable.Creator<Addition>() {
        public Addition createFromParcel(Parcel in) {
            return new Addition(in);
        }

        public Addition[] newArray(int size) {
            return new Addition[size];
        }
    };

    //type,created_at,action_message_id,target_message_id,target_message_direction,confirm_user_ids
    private String mType;
    private String mCreatedAt;
    /**
     * Boxed so that an id never set stays null, though getTargetMessageId reports null and 0 alike
     * as 0.
     */
    private Long mTargetMessageId;
    private Long mActionMessageId;
    private String mTargetMessageDirection;
    /**
     * Kept as text: when read from JSON, getString turns an array such as [3,5] into the text
     * "[3,5]", which toJSONObject parses back into an array.
     */
    private String mConfirmUserIds;
    private Integer mCountdownTime;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String createdAt) {
        this.mCreatedAt = createdAt;
    }

    public Long getActionMessageId() {
        return mActionMessageId;
    }

    public void setActionMessageId(Long actionMessageId) {
        this.mActionMessageId = actionMessageId;
    }

    public long getTargetMessageId() {
        return mTargetMessageId == null ? 0 : mTargetMessageId;
    }

    public void setTargetMessageId(long targetMessageId) {
        this.mTargetMessageId = targetMessageId;
    }

    public String getTargetMessageDirection() {
        return mTargetMessageDirection;
    }

    public void setTargetMessageDirection(String targetMessageDirection) {
        this.mTargetMessageDirection = targetMessageDirection;
    }

    public String getConfirmUserIds() {
        return mConfirmUserIds;
    }

    public void setConfirmUserIds(String confirmUserIds) {
        this.mConfirmUserIds = confirmUserIds;
    }


    public int getCountdownTime() {
        return mCountdownTime == null ? 0 : mCountdownTime;
    }


    public void setCountdownTime(int countdownTime) {
        this.mCountdownTime = countdownTime;
    }

    @Override
    public String toString() {
        // Covers five of the seven fields; the target message id and the countdown are left out.
        String s = "type=" + mType +
                "createdAt=" + mCreatedAt +
                "actionMessageId=" + mActionMessageId +
                "targetMessageDirection=" + mTargetMessageDirection +
                "confirmUserIds=" + mConfirmUserIds;
        return s;
    }

    private void initFromJSONObject(JSONObject jo) {
        // All reads share one try, so a value of the wrong type, such as a non-numeric
        // action_message_id, stops the parse there: the exception is printed, keys read before it
        // keep their values and every key after it stays unset.
        try {
            if(jo.has("type"))
                mType = jo.getString("type");
            if(jo.has("created_at"))
                mCreatedAt = jo.getString("created_at");
            if(jo.has("action_message_id"))
                mActionMessageId = jo.getLong("action_message_id");
            if(jo.has("target_message_id"))
                mTargetMessageId = jo.getLong("target_message_id");
            if(jo.has("target_message_direction"))
                mTargetMessageDirection = jo.getString("target_message_direction");
            if(jo.has("confirm_user_ids"))
                mConfirmUserIds = jo.getString("confirm_user_ids");
            if(jo.has("countdown_time"))
                mCountdownTime = jo.getInt("countdown_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSONObject(){
        JSONObject jo = new JSONObject();
        try {
            // Null fields passed to put remove the key, so unset values are absent from the output
            // rather than written as null.
            jo.put("type", mType);
            jo.put("created_at", mCreatedAt);
            jo.put("action_message_id", mActionMessageId);
            jo.put("target_message_id", mTargetMessageId);
            jo.put("target_message_direction", mTargetMessageDirection);
            // An unset list is written as an empty array and is never left out.
            if(mConfirmUserIds == null){
                jo.put("confirm_user_ids", new JSONArray());
            }else{
                // If the text is not a JSON array, the exception is printed and [] is written.
                try {
                    jo.put("confirm_user_ids", new JSONArray(mConfirmUserIds));
                } catch (JSONException e) {
                    e.printStackTrace();
                    jo.put("confirm_user_ids", new JSONArray());
                }
            }
            jo.put("countdown_time", mCountdownTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

}
