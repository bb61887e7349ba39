package tw.com.valnevel.webapi.ewhere;

import java.util.ArrayList;

/**
 * Pairs one place sid with its tag sids for the applyTag key layout. The list is stored and
 * returned by reference.
 */
public class PlaceSidsWithTagIds {
    private long mPlaceSid;
    private ArrayList<Long> mTagSidList;

    public PlaceSidsWithTagIds(long placeSid, ArrayList<Long> tagSidList) {
        mPlaceSid = placeSid;
        mTagSidList = tagSidList;
    }

    public long getPlaceSid() {
        return mPlaceSid;
    }

    public ArrayList<Long> getTagSidList() {
        return mTagSidList;
    }
}
