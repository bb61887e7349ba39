/*
 * Base class for UI components that wrap one or more views for a parent Context, keeping that
 * parent's application context for resources. setView and setViews store the views and then attach
 * a touch listener to the first one. That listener passes each touch to the registered Callback
 * and returns the isDispatchTouchEvent flag as its result. The visibility helpers all act on that
 * first view, so a view must be set before they are called.
 */
package tw.com.valnevel.apps.ewhere.ui;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

public abstract class BaseComponentView<P extends Context> {

    protected Context mContext;
    protected P mParent;
    /**
     * Starts with one empty slot so that setView can write index 0. setViews replaces the whole
     * array, so after setViews() with no arguments setView has no slot to write.
     */
    protected View mView[] = new View[1];
    private boolean isDispatchTouchEvent = true; // default value is true

    public abstract void init();

    public BaseComponentView(P parent) {
        this.mParent = parent;
        mContext = parent.getApplicationContext();
    }

    public void setViews(View... view) {
        this.mView = view;
        setFirstViewOnTouchListenerDef();
    }
    public void setView(View view) {
        this.mView[0] = view;
        setFirstViewOnTouchListenerDef();
    }

    public P getParent() {
        return mParent;
    }

    public void setFirstViewOnTouchListenerDef() {
        View v = getView();
        if(v != null) {
            // mCallback is read on each touch, so a callback set after the views still receives
            // events.
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(mCallback != null) {
                        mCallback.onTouch(view, motionEvent);
                    }
                    return isDispatchTouchEvent;
                }
            });
        }
    }


    public void visible() {
        getView().setVisibility(View.VISIBLE);
    }

    public void gone() {
        getView().setVisibility(View.GONE);
    }

    public boolean isShown() {
        return getView().isShown();

    }

    public void setVisible(boolean visible) {
        if(visible) {
            getView().setVisibility(View.VISIBLE);
        }else{
            getView().setVisibility(View.GONE);
        }
    }

    public View getView() {
        return mView != null && mView.length > 0 ? mView[0] : null;
    }

    public View[] getViews() {
        return mView;
    }

    /**
     * Stores the opposite of the argument, so passing true makes the touch listener return false.
     */
    public void setDispatchTouchEvent(boolean consume) {
        isDispatchTouchEvent = !consume;
    }
    public boolean isDispatchTouchEvent() {
        return isDispatchTouchEvent;
    }

    public static interface Callback {
        void onTouch(View view, MotionEvent motionEvent);
    }

    private Callback mCallback;
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    }
}
