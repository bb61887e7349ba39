/*
 * Derives, from a list position, which block of one thousand it falls in (1–1000, 1001–2000, and
 * so on up to six blocks). From that block it picks a title color, circle drawable and range
 * title, and it also gives a short count text for the row. The constructor computes the block type
 * with getType and then loads resources with initResources. All getters return values fixed at
 * construction.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.content.Context;

import tw.com.valnevel.apps.ewhere.R;

public class ListViewCountsInfo {
    private Context mContext;

    private int mTitleBackgroundColor;
    private int mCircleBackgroundDrawable;
    private String mTitleString;


    private int mPosition;
    private int mType;

    public ListViewCountsInfo(
            Context context,
            int position
    ) {
        this.mContext = context;
        this.mPosition = position;

        // getType must run first because initResources switches on its result, and both rely on
        // mContext already being set.
        mType = getType(position);

        initResources(mType);
    }

    private void initResources(int type) {
        switch (type) {
            case 1:
                // Each case pairs a color, a drawable and a range label. getType only returns 1 to
                // 6, so one case always applies.
                mTitleBackgroundColor = ViewUtils.getColor(mContext, R.color.listview_count_1K);
                mCircleBackgroundDrawable = R.drawable.circle_shape;
                mTitleString = mContext.getString(R.string.ewhere_sort_count, "1~1000");
                break;
            case 2:
                mTitleBackgroundColor = ViewUtils.getColor(mContext, R.color.listview_count_2k);
                mCircleBackgroundDrawable = R.drawable.circle_shape_2k;
                mTitleString = mContext.getString(R.string.ewhere_sort_count, "1001~2000");
                break;
            case 3:
                mTitleBackgroundColor = ViewUtils.getColor(mContext, R.color.listview_count_3k);
                mCircleBackgroundDrawable = R.drawable.circle_shape_3k;
                mTitleString = mContext.getString(R.string.ewhere_sort_count, "2001~3000");
                break;
            case 4:
                mTitleBackgroundColor = ViewUtils.getColor(mContext, R.color.listview_count_4k);
                mCircleBackgroundDrawable = R.drawable.circle_shape_4k;
                mTitleString = mContext.getString(R.string.ewhere_sort_count, "3001~4000");
                break;
            case 5:
                mTitleBackgroundColor = ViewUtils.getColor(mContext, R.color.listview_count_5k);
                mCircleBackgroundDrawable = R.drawable.circle_shape_5k;
                mTitleString = mContext.getString(R.string.ewhere_sort_count, "4001~5000");
                break;
            case 6:
                mTitleBackgroundColor = ViewUtils.getColor(mContext, R.color.listview_count_6k);
                mCircleBackgroundDrawable = R.drawable.circle_shape_6k;
                mTitleString = mContext.getString(R.string.ewhere_sort_count, "5001~6000");
                break;
        }

    }

    /**
     * Up to 1000 is type 1, 1001–2000 is type 2, and so on. Zero and negative positions give 1,
     * and anything over 5000 gives 6. Example: 2500 gives 3, whose title shows "2001~3000".
     */
    private int getType(int position) {
        int type;

        if (position <= 1000) {
            type = 1;
        } else if(position  <= 2000) {
            type = 2;
        } else if(position  <= 3000) {
            type = 3;
        } else if(position  <= 4000) {
            type = 4;
        } else if(position  <= 5000) {
            type = 5;
        } else {
            type = 6;
        }

        return  type;
    }

    public int getTitleBackgroundColor() {
        return mTitleBackgroundColor;
    }

    public int getCircleBackgroundDrawable() {
        return mCircleBackgroundDrawable;
    }

    public String getTitleString() {
        return mTitleString;
    }

    public Context getContext() {
        return mContext;
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isShowTitleCount() {
        // True only for the first position of each block after the first, such as 1001, 2001 and
        // 3001. Position 1 returns false.
        return mPosition > 1000 && ((mPosition % 1000) == 1);
    }

    public String getTextCount() {
        // Exact multiples of 1000 from 1000 up show the block type followed by K, so 2000 gives
        // "2K". Other positions show the remainder within their block, so 2345 gives "345" and 999
        // gives "999".
        return mPosition > 999 && mPosition % 1000 == 0 ? mType + "K":(mPosition % 1000) + "";
    }
}
