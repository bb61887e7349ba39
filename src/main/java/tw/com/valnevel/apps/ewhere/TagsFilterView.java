/*
 * Keeps the View passed to its constructor in mView; each of its void methods returns without
 * acting, and usertagCreate returns false on every call.
 */
package tw.com.valnevel.apps.ewhere;

import android.view.View;

import tw.com.valnevel.util.EZLog;

/**
 * 分類標籤模式頁面起始畫面
 * */
public class TagsFilterView {
    @SuppressWarnings("unused")
    private static EZLog Log = EZLog.newInstance(true);
    @SuppressWarnings("unused")
    private View mView;
    /*************************************************************************************
     * constructor
     ************************************************************************************/

    public TagsFilterView(View view) {
        // The view is stored once here, and nothing in this class replaces it after construction.
        this.mView = view;
    }

    /*************************************************************************************
     * bisiness
     ************************************************************************************/
    /*
     * title中新增分類標籤fade In特效
     */
    public void titleFadeIn() {
    }
    /*
     * title中新增分類標籤fade Out特效
     */
    public void titleFadeOut() {
    }
    /*
     * trigger 新增分類標籤 API
     */
    public void userTagCreate() {
    }
    /*
     * 新增分類標籤 API
     */
    public boolean usertagCreate() {
        // Callers always get false, so any code that branches on this result takes its failure
        // path.
        return false;
    }
    /*
     * 下拉更新分類標籤列表
     */
    public void setListViewSlideUP() {
    }
    /*
     * 上拉更新分類標籤列表
     */
    public void setListViewSlideDown() {
    }
}
