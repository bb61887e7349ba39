/*
 * Background service that turns push intents into listener calls. The intent action decides
 * between a status call and a message call, and the "event" and "message" extras are passed to a
 * single static listener. Intents with no action, or that arrive while no listener is set, are
 * dropped without any call.
 */
package tw.com.valnevel.epns;

import android.app.IntentService;
import android.content.Intent;

public class ELPushReceiverService extends IntentService {
    private static final String KEY_EVENT = "event";
    private static final String KEY_MESSAGE ="message";

    private static final String sName = "EPNSPushService";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // The one-pass loop works as a block that the checks below can leave early with break.
            do {
                if (null == action) {
                    break;
                }

                // Read once into a local so a concurrent setEPNSPushListener cannot change it
                // between the null check and the call.
                EPNSPushListener listener = sEPNSPushListener;
                if (listener == null) {
                    break;
                }

                String event = intent.getStringExtra(KEY_EVENT);
                String msg = intent.getStringExtra(KEY_MESSAGE);

                // Only this exact action counts as a status event; any other non-null action is
                // delivered as a message.
                if ("tw.com.valnevel.epns.EVENT".equals(action)) {
                    listener.onEPNSStatus(event, msg);
                } else {
                    listener.onEPNSMessage(event, msg);
                }

            } while(false);
        }
    }

    /**
     * Static, so it is shared by every instance of the service and must be set before intents
     * arrive.
     */
    private static EPNSPushListener sEPNSPushListener;

    public static void setEPNSPushListener(EPNSPushListener l) {
        sEPNSPushListener = l;
    }

    public ELPushReceiverService(String name) {
        super(sName);
    }

    public ELPushReceiverService() {
        super(sName);
    }

}
