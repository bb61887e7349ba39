/*
 * Gives empty bodies to the Listeners callbacks on top of AndroidBaseCallback, so a subclass
 * overrides only the events it handles and inherits no-ops for the rest. The context type P and
 * the owner type O are passed straight through to AndroidBaseCallback.
 */
package tw.com.valnevel.apps.ewhere.service;

import android.content.Context;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.core.AndroidBaseCallback;

public class BaseCallback <P extends Context,O> extends AndroidBaseCallback<P,O> implements Listeners {
    /**
     * Each override here is a deliberate no-op. An event such as a togo fetch or a received place
     * share is silently dropped unless a subclass replaces the method.
     */
    @Override
    public void onMessage(String action, String event, String msg) {

    }

    @Override
    public void onResponse(long messageCid, String msgType, JSONObject response) {

    }

    @Override
    public void onCompletedMyCarSyn() {

    }

    @Override
    public void onCompleteOperationMyCarJob() {

    }

    @Override
    public void onMyCarAvnSet() {

    }

    @Override
    public void onMyCarMobileSet() {

    }

    @Override
    public void onCompletedTogo(JSONObject togo) {

    }

    @Override
    public void onCompletedPlaces() {

    }

    @Override
    public void onCompletedTags() {

    }

    @Override
    public void onCompletedShares() {

    }

    @Override
    public void onCompletedReceived() {

    }

    @Override
    public void onReceivedPlaceShare(long place_share_sid) {

    }

    @Override
    public void onTogoFetch(JSONObject togo) {

    }

    @Override
    public void onCompletedSequenceSync() {

    }
}
