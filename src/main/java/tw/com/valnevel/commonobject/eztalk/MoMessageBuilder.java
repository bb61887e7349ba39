/*
 * Collects message fields in boxed form, where null means never set, and build copies only the set
 * ones onto a new MoMessage, so unset fields keep MoMessage's defaults of 0, false or null.
 * Setters return the builder so calls can be chained. parser reads the same keys that
 * MoMessage.toJSONObject writes into a fresh builder, skipping missing and null keys, then builds
 * the result, with updated_at falling back to created_at.
 */
package tw.com.valnevel.commonobject.eztalk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoMessageBuilder {
    /**
     * Package-private and boxed: null marks a field never set, which apply relies on.
     */
    Long mId;
    Long mSid;
    Long mSerial;
    Double mSequence;
    Boolean mIsRemove;
    Boolean mIsRead;
    Long mUserId;
    Long mEztalkSessionId;
    Double mLat;
    Double mLng;
    String mType;
    String mTypeData;
    ArrayList<Addition> mAdditions;
    Long mCreatedAt;
    Long mUpdatedAt;
    String mHashClient;
    String mResponseConfirmTime;
    Long mMessageChangedSid;
    Long mMessageLinkCid;


    /**
     * Each field is copied only when non-null, so apply never resets a value to its default; the
     * boxed values unbox into MoMessage's primitive-taking setters.
     */
    private void apply(MoMessage moMessage) {
        if (mId != null) {
            moMessage.setId(mId);
        }
        if (mSid != null) {
            moMessage.setSid(mSid);
        }
        if (mIsRemove != null) {
            moMessage.setIsRemove(mIsRemove);
        }
        if (mIsRead != null) {
            moMessage.setIsRead(mIsRead);
        }
        if (mUserId != null) {
            moMessage.setUserId(mUserId);
        }
        if (mEztalkSessionId != null) {
            moMessage.setEZTalkSessionId(mEztalkSessionId);
        }
        if (mLat != null) {
            moMessage.setLat(mLat);
        }
        if (mLng != null) {
            moMessage.setLng(mLng);
        }
        if (mType != null) {
            moMessage.setType(mType);
        }
        if (mSerial != null) {
            moMessage.setSerial(mSerial);
        }
        if (mTypeData != null) {
            moMessage.setTypeData(mTypeData);
        }
        if (mAdditions != null) {
            moMessage.setAdditions(mAdditions);
        }
        if (mCreatedAt != null) {
            moMessage.setCreatedAt(mCreatedAt);
        }
        if (mUpdatedAt != null) {
            moMessage.setUpdatedAt(mUpdatedAt);
        }
        if (mHashClient != null) {
            moMessage.setHashClient(mHashClient);
        }
        if (mResponseConfirmTime != null) {
            moMessage.setResponseConfirmTime(mResponseConfirmTime);
        }
        if (mSequence != null) {
            moMessage.setSequence(mSequence);
        }
        if (mMessageChangedSid != null) {
            moMessage.setMessageChangedSid(mMessageChangedSid);
        }
        if (mMessageLinkCid != null) {
            moMessage.setMessageLinkCid(mMessageLinkCid);
        }
    }

    /**
     * Each call makes a new MoMessage, but the additions list is handed over by reference, so
     * messages built from one builder share that list.
     */
    public MoMessage build() {
        MoMessage moMessage = new MoMessage();
        apply(moMessage);
        return moMessage;
    }

    public MoMessageBuilder setId(long id) {
        this.mId = id;
        return this;
    }

    public MoMessageBuilder setSid(long sid) {
        this.mSid = sid;
        return this;
    }

    public MoMessageBuilder setIsRemove(boolean isRemove) {
        this.mIsRemove = isRemove;
        return this;
    }

    public MoMessageBuilder setIsRead(boolean isRead) {
        this.mIsRead = isRead;
        return this;
    }

    public MoMessageBuilder setUserId(long userId) {
        this.mUserId = userId;
        return this;
    }

    public MoMessageBuilder setEZTalkSessionId(long eztalkSessionId) {
        this.mEztalkSessionId = eztalkSessionId;
        return this;
    }

    public MoMessageBuilder setLat(double lat) {
        this.mLat = lat;
        return this;
    }

    public MoMessageBuilder setLng(double lng) {
        this.mLng = lng;
        return this;
    }

    public MoMessageBuilder setType(String type) {
        this.mType = type;
        return this;
    }

    public MoMessageBuilder setSerial(long serial) {
        this.mSerial = serial;
        return this;
    }

    public MoMessageBuilder setTypeData(String typeData) {
        this.mTypeData = typeData;
        return this;
    }

    public MoMessageBuilder setAdditions(ArrayList<Addition> additions) {
        this.mAdditions = additions;
        return this;
    }

    public MoMessageBuilder setCreatedAt(long createdAt) {
        this.mCreatedAt = createdAt;
        return this;
    }

    public MoMessageBuilder setUpdatedAt(long updatedAt) {
        this.mUpdatedAt = updatedAt;
        return this;
    }

    public MoMessageBuilder setHashClient(String hashClient) {
        this.mHashClient = hashClient;
        return this;
    }

    public MoMessageBuilder setResponseConfirmTime(String responseConfirmTime) {
        this.mResponseConfirmTime = responseConfirmTime;
        return this;
    }

    public MoMessageBuilder setSequence(double sequence) {
        this.mSequence = sequence;
        return this;
    }
    public MoMessageBuilder setMessageChangedSid(long messageChangedSid) {
        this.mMessageChangedSid = messageChangedSid;
        return this;
    }

    public MoMessageBuilder setMessageLinkCid(long messageLinkCid) {
        this.mMessageLinkCid = messageLinkCid;
        return this;
    }

    /**
     * Reads only from the given JSON into a new builder, so values set on this builder are
     * ignored; a present key of the wrong type throws JSONException out of the method and no
     * message is returned.
     */
    public MoMessage parser(JSONObject jo) throws JSONException {
        MoMessageBuilder builder = new MoMessageBuilder();
        if (jo.has("id") && !jo.isNull("id")) builder.setId(jo.getLong("id"));
        if (jo.has("sid") && !jo.isNull("sid")) builder.setSid(jo.getLong("sid"));
        if (jo.has("is_remove") && !jo.isNull("is_remove")) builder.setIsRemove(jo.getBoolean("is_remove"));
        if (jo.has("is_read") && !jo.isNull("is_read")) builder.setIsRead(jo.getBoolean("is_read"));
        if (jo.has("user_id") && !jo.isNull("user_id")) builder.setUserId(jo.getLong("user_id"));
        if (jo.has("eztalk_session_id") && !jo.isNull("eztalk_session_id")) builder.setEZTalkSessionId(jo.getLong("eztalk_session_id"));

        // optDouble yields NaN for a value that is not a number instead of throwing, and
        // MoMessage.toJSONObject then leaves that coordinate out.
        if (jo.has("lat") && !jo.isNull("lat")) builder.setLat(jo.optDouble("lat"));
        if (jo.has("lng") && !jo.isNull("lng")) builder.setLng(jo.optDouble("lng"));

        // the type data is stored under the key named by the type
        if (jo.has("type") && !jo.isNull("type")) {
            String type = jo.getString("type");
            builder.setType(type);
            // getString throws when the key named by the type is missing, so a typed message must
            // carry its payload; an object payload is stored as its JSON text, which toJSONObject
            // parses back for types in Type.message().
            builder.setTypeData(jo.getString(type));
        }

        if (jo.has("serial") && !jo.isNull("serial")) builder.setSerial(jo.getLong("serial"));
        if (jo.has("additions") && !jo.isNull("additions")) {
            // Each element must be a JSON object or getJSONObject throws, while the Addition JSON
            // constructor catches and prints its own errors instead of throwing.
            JSONArray jAry = jo.getJSONArray("additions");
            ArrayList<Addition> list = new ArrayList<Addition>();
            for (int i = 0; i < jAry.length(); i++) {
                Addition addition = new Addition(jAry.getJSONObject(i));
                list.add(addition);
            }
            builder.setAdditions(list);
        }

        // Declared outside the if so updated_at can fall back to it: created_at 1000 with no
        // updated_at gives an update time of 1000, and with neither key both stay 0.
        long createAt=0;
        if(jo.has("created_at") && !jo.isNull("created_at")){
            createAt = jo.getLong("created_at");
            builder.setCreatedAt(createAt);
        }

        if (jo.has("updated_at") && !jo.isNull("updated_at")) {
            builder.setUpdatedAt(jo.getLong("updated_at"));
        }else{
            builder.setUpdatedAt(createAt);
        }

        if (jo.has("hash_client") && !jo.isNull("hash_client")) {
            builder.setHashClient(jo.getString("hash_client"));
        }

        if (jo.has("response_confirm_time") && !jo.isNull("response_confirm_time")) {
            builder.setResponseConfirmTime(jo.getString("response_confirm_time"));
        }

        // Unlike the optDouble used for the coordinates, getDouble throws on a non-numeric
        // sequence.
        if (jo.has("sequence") && !jo.isNull("sequence")) {
            builder.setSequence(jo.getDouble("sequence"));
        }

        if(jo.has("message_changed_sid") && !jo.isNull("message_changed_sid")) {
            builder.setMessageChangedSid(jo.getLong("message_changed_sid"));
        }

        if(jo.has("message_link_cid") && !jo.isNull("message_link_cid")) {
            builder.setMessageLinkCid(jo.getLong("message_link_cid"));
        }

        return builder.build();
    }
}
