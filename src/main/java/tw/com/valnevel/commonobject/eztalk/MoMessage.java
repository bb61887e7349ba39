/*
 * Represents one chat message with server and local ids, ordering numbers, a location, a type with
 * its type-specific data held as raw text, and a list of Addition entries. Most helper methods
 * read the additions, often only the first, to class the message as plain, special, reply or move
 * and to decide whether it counts as sent. getSerialOrSequence gives an ordering key, and
 * toJSONObject writes the message out with the type data nested under a key named by the type.
 * Instances can be made by MoMessageBuilder, by the Parcel constructor or through the setters.
 */
package tw.com.valnevel.commonobject.eztalk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.commonobject.BaseMoObject;
import tw.com.valnevel.commonobject.eztalk.messageformat.Type;

public class MoMessage extends BaseMoObject {
    private long mId;
    /**
     * Boxed values stay null until set; the setters take primitives, so once set they cannot be
     * cleared back to null.
     */
    private Long mSid;
    private Long mSerial;
    private Double mSequence;
    private boolean mIsRemove;
    private boolean mIsRead;
    private Long mUserId;
    private long mEztalkSessionId;
    /**
     * Start at 0.0; toJSONObject leaves them out only when NaN, which the builder's parser can
     * produce from a non-numeric value.
     */
    private double mLat;
    private double mLng;
    private String mType;
    private String mTypeData;
    /**
     * Null and empty both mean a plain message for isNormal; several checks look only at element
     * 0.
     */
    private ArrayList<Addition> mAdditions;
    private long mCreatedAt;
    private Long mUpdatedAt;
    private String mHashClient;
    private String mResponseConfirmTime;
    private Long mMessageChangedSid;
    private Long mMessageLinkCid;

    public MoMessage() {
    }

    public MoMessage(Parcel parcel) {
        readFromParcel(parcel);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public Long getSid() {
        return mSid;
    }

    public void setSid(long sid) {
        this.mSid = sid;
    }

    public boolean isRemove() {
        return mIsRemove;
    }

    public void setIsRemove(boolean isRemove) {
        this.mIsRemove = isRemove;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void setIsRead(boolean isRead) {
        this.mIsRead = isRead;
    }

    public Long getUserId() {
        return mUserId;
    }

    public void setUserId(long userId) {
        this.mUserId = userId;
    }

    public long getEZTalkSessionId() {
        return mEztalkSessionId;
    }

    public void setEZTalkSessionId(long eztalkSessionId) {
        this.mEztalkSessionId = eztalkSessionId;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double lat) {
        this.mLat = lat;
    }

    public double getLng() {
        return mLng;
    }

    public void setLng(double lng) {
        this.mLng = lng;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public Long getSerial() {
        return mSerial;
    }

    public void setSerial(long serial) {
        this.mSerial = serial;
    }

    public String getTypeData() {
        return mTypeData;
    }

    /**
     * Parses anew on each call and returns null when there is no type data or it is not valid JSON
     * object text, printing the exception in the latter case.
     */
    public JSONObject getTypeDataToJSONObject() {
        JSONObject jo = null;
        if (mTypeData != null) {
            try {
                jo = new JSONObject(mTypeData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jo;
    }

    public void setTypeData(String typeData) {
        this.mTypeData = typeData;
    }

    public ArrayList<Addition> getAdditions() {
        return mAdditions;
    }

    public void setAdditions(ArrayList<Addition> additions) {
        this.mAdditions = additions;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(long createdAt) {
        this.mCreatedAt = createdAt;
    }

    /**
     * Reports an unset update time as 0.
     */
    public long getUpdatedAt() {
        return mUpdatedAt != null ? mUpdatedAt : 0;
    }

    public void setUpdatedAt(long updatedAt) {
        this.mUpdatedAt = updatedAt;
    }

    public String getHashClient() {
        return mHashClient;
    }

    public void setHashClient(String hashClient) {
        this.mHashClient = hashClient;
    }

    public String getResponseConfirmTime() {
        return mResponseConfirmTime;
    }

    public void setResponseConfirmTime(String responseConfirmTime) {
        this.mResponseConfirmTime = responseConfirmTime;
    }

    public Double getSequence() {
        return mSequence;
    }

    public void setSequence(Double sequence) {
        this.mSequence = sequence;
    }

    public Long getMessageChangedSid() {
        return mMessageChangedSid;
    }

    public void setMessageChangedSid(long messageChangedSid) {
        this.mMessageChangedSid = messageChangedSid;
    }

    public Long getMessageLinkCid() {
        return mMessageLinkCid;
    }

    public void setMessageLinkCid(long messageLinkCid) {
        this.mMessageLinkCid = messageLinkCid;
    }

    public boolean isNormal(){
        return (mAdditions == null || mAdditions.size() == 0);
    }

    /**
     * The fully qualified name is needed because this package's own Addition class has the same
     * simple name; the result is true as soon as any addition's type passes that check.
     */
    public boolean isSpecial(){
        boolean bol = false;

        if (mAdditions != null && mAdditions.size() != 0) {
            for (Addition add : mAdditions) {
                if (tw.com.valnevel.commonobject.eztalk.messageformat.Addition.contains(add.getType())) {
                    bol = true;
                    break;
                }
            }
        }
        return bol;
    }

    /**
     * Prefers the sequence, then the serial, else -1, and accepts a serial of 0 with no sequence
     * only for type "join": serial 0, no sequence and type "text" gives -1, the same with "join"
     * gives 0.0, and sequence 12.5 with serial 7 gives 12.5.
     */
    public double getSerialOrSequence() {
        double ret = -1;
        if (mSequence == null && mSerial != null && mSerial == 0) {
            // a zero serial without a sequence only counts for join events
            if(!"join".equals(mType)) {
                return ret;
            }
        }

        if(mSequence != null) {
            ret = mSequence;
        }else if(mSerial != null){
            ret = Double.valueOf(mSerial);
        }
        return ret;
    }

    /**
     * Only the first addition is checked, so a reply or move entry later in the list is not seen.
     */
    public boolean isReplyMoveMessage(){
        boolean ret = false;
        if (mAdditions != null && mAdditions.size() > 0) {
            Addition add = mAdditions.get(0);
            if (Type.Action.REPLY.toString().equals(add.getType())) ret = true;
            if (Type.Action.MOVE.toString().equals(add.getType())) ret = true;
        }
        return ret;
    }

    /**
     * Returns false when there are no additions or the argument matches neither REPLY nor MOVE;
     * otherwise compares the first addition's type with the kind asked for through
     * Type.Action.equalsValue.
     */
    public boolean isReplyOrMoveMessage(String replyOrMove) {
        boolean ret = false;
        if (mAdditions != null && mAdditions.size() > 0) {
            Addition add = mAdditions.get(0);

            if (Type.Action.REPLY.equalsValue(replyOrMove)) {
                return Type.Action.REPLY.equalsValue(add.getType());

            } else if (Type.Action.MOVE.equalsValue(replyOrMove)) {
                return Type.Action.MOVE.equalsValue(add.getType());

            }
        }
        return ret;
    }

    public boolean isSentOnlySid(){
        return (mSid != null && mSid > 0);
    }

    /**
     * A positive sid counts as sent, except that a reply or move message also needs a positive
     * action message id on its first addition: sid 5 with action id null gives false, sid 5 with
     * action id 9 gives true.
     */
    public boolean isSent(){
        boolean ret = false;

        if(isSentOnlySid()){
            if(isReplyMoveMessage()) {
                if (mAdditions != null && mAdditions.size() > 0) {
                    Addition add = mAdditions.get(0);
                    if (add.getActionMessageId() != null && add.getActionMessageId() > 0){
                        ret = true;
                    }
                }
            } else {
                return true;
            }
        }
        return ret;
    }

    /**
     * Calls equals on the type, so the type must be set before this or canCopy is used.
     */
    public boolean isMessageNotShow(){
        boolean ret = false;
        if (mType.equals(Type.Action.CONFIRM.toString()) || mType.equals(Type.Action.MOVE.toString())) ret = true;
        return ret;
    }

    public boolean canCopy() {
        return mType.equals("text");
    }

    /**
     * Unset boxed fields passed to put remove the key, so they are absent rather than written as
     * null.
     */
    public JSONObject toJSONObject(){
        JSONObject jo = new JSONObject();
        try{
            jo.put("id", mId);
            jo.put("sid", mSid);
            jo.put("is_remove", mIsRemove);
            jo.put("is_read", mIsRead);
            jo.put("user_id", mUserId);
            jo.put("eztalk_session_id", mEztalkSessionId);

            if (!Double.isNaN(mLat)) {
                jo.put("lat", mLat);
            }
            if (!Double.isNaN(mLng)) {
                jo.put("lng", mLng);
            }

            jo.put("type", mType);

            jo.put("serial", mSerial);

            if (mTypeData != null) {
                // For types listed by Type.message() the text is parsed and nested as an object;
                // if it does not parse, the shared catch prints the error and no later key is
                // written, so the returned object is partial.
                if (Type.message().contains(mType)) {
                    jo.put(mType, new JSONObject(mTypeData));
                } else {
                    jo.put(mType, mTypeData);
                }
            }

            if (mAdditions != null && mAdditions.size() > 0) {
                jo.put("additions", convertToJSONArray(mAdditions));
            }

            jo.put("created_at", mCreatedAt);

            // Falls back to created_at when the update time is unset or not positive; updated 0
            // with created 1000 writes updated_at 1000.
            if(mUpdatedAt!=null && mUpdatedAt>0) {
                jo.put("updated_at", mUpdatedAt);
            } else {
                jo.put("updated_at", mCreatedAt);
            }

            if(mHashClient != null) {
                jo.put("hash_client", mHashClient);
            }
            if(mResponseConfirmTime != null) {
                jo.put("response_confirm_time", mResponseConfirmTime);
            }
            if(mSequence != null) {
                jo.put("sequence", mSequence);
            }
            if(mMessageChangedSid!= null) {
                jo.put("message_changed_sid", mMessageChangedSid);
            }
            if(mMessageLinkCid != null) {
                jo.put("message_link_cid", mMessageLinkCid);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    public String toString() {
        String s = "mId=" + mId +
                ",mSid=" + mSid +
                ",mSerial=" + mSerial +
                ",mSequence=" + mSequence +
                ",mIsRemove=" + mIsRemove +
                ",mIsRead=" + mIsRead +
                ",mUserId=" + mUserId +
                ",mEztalkSessionId=" + mEztalkSessionId +
                ",mLat=" + mLat +
                ",mLng=" + mLng +
                ",mType=" + mType +
                ",mTypeData=" + mTypeData +
                ",mAdditions=" + mAdditions +
                ",mCreatedAt=" + mCreatedAt +
                ",mUpdatedAt=" + mUpdatedAt +
                ",mHashClient=" + mHashClient +
                ",mResponseConfirmTime=" + mResponseConfirmTime +
                ",mMessageChangedSid=" + mMessageChangedSid +
                ",mMessageLinkCid=" + mMessageLinkCid;
        return s;
    }

    /*
     * Parcelable Implement
     */
    public static final Parcelable.Creator<MoMessage> CREATOR = new Parcelable.Creator<MoMessage>() {
        public MoMessage createFromParcel(Parcel in) {
            return new MoMessage(in);
        }

        public MoMessage[] newArray(int size) {
            return new MoMessage[size];
        }
    };

    /**
     * Returns null for a null list, though toJSONObject only calls it with a non-empty one.
     */
    private JSONArray convertToJSONArray(List<Addition> list){
        JSONArray ja = null;
        if(list!=null) {
            ja = new JSONArray();
            for (Addition item : list) {
                ja.put(item.toJSONObject());
            }
        }
        return ja;
    }
}
