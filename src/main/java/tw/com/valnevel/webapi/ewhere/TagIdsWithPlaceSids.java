/*
 * Pairs one tag sid with the place sids to apply to it, the entry shape that
 * Place22r1.tagApplyPlace reads. The list reference is stored and returned exactly as given.
 */
package tw.com.valnevel.webapi.ewhere;

import java.util.ArrayList;

public class TagIdsWithPlaceSids {
    private long mTagSid;
    private ArrayList<Long> mPlaceSidList;

    public TagIdsWithPlaceSids(long tagSid, ArrayList<Long> placeSidList) {
        mTagSid = tagSid;
        mPlaceSidList = placeSidList;
    }

    public long getTagSid() {
        return mTagSid;
    }

    public ArrayList<Long> getPlaceSidList() {
        return mPlaceSidList;
    }
}
