/*
 * Sends one place to the head unit through the shared Control, either as a JSON navigate request
 * or as place XML. The public sendTogo blocks its caller: it starts a thread that waits on lock,
 * registers this object as Control's callback, resumes the connection and joins that thread.
 * onSupport interrupts the thread once the unit is found to be supported, recording the format it
 * accepts. The private sendTogo then sends. In JSON mode it waits again on the same lock until
 * onNavigateResponse calls notifyAll, then reports onSent. cancel interrupts the waiting thread
 * and clears the static callback, which stops the send.
 */
package tw.com.valnevel.apps.ewhere.ewmpp;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import tw.com.valnevel.util.EZLog;

public class EWhereEWMPP implements Control.NavigateCallback {
	private static EZLog mLog = EZLog.newInstance(true);
	Context mContext;
	Control mControl;
	/**
	 * Static, so it is shared by every instance. A null value after the join means the operation
	 * was cancelled.
	 */
	static Callback mCallback;
	Thread t;
	Object lock = new Object();
	/**
	 * Stays XML unless onSupport reports another type.
	 */
	int sendType = Control.XML;

	public EWhereEWMPP(Context ctx) {
		this.mContext = ctx;
	}

	/**
	 * The callback and the foreground flag are cleared before Control.onDestroy, because that
	 * method returns early while the flag is set.
	 */
	public void cancel() {
		mLog.d("cancel");
		if (mControl != null) {
			mControl.setCallback(null);
			mControl.setFrontground(false);
			mControl.onDestroy();
		}
		mCallback = null;
		if (t != null) {
			t.interrupt();
		}
		t = null;
	}

	public void onDestroy() {
		cancel();
		if (mControl != null) {
			mControl.onDestroy();
		}
	}

	/**
	 * Does nothing unless the status is CONNECTED. onSent follows the send, and in JSON mode it
	 * waits for the navigate response first.
	 */
	private void sendTogo(JSONObject jo) {
		if (mControl.isConnectedStatus()) {
			try {
				if (sendType == Control.JSON) {
					// wait until the navigate response arrives; sending under the lock keeps a quick
					// response from notifying before the wait starts
					synchronized (lock) {
						mControl.sendNavigate(jo);
						try {
							lock.wait();
						} catch (InterruptedException e) {
						}
					}
				} else {
					// Expects {"togo":{"places":[{...}]}}. Only the first place is taken, and
					// because that object has no "places" key, getXML renders it as a single
					// record.
					JSONObject place = jo.getJSONObject("togo").getJSONArray("places").getJSONObject(0);
					String xml = getXML(place);
					mControl.sendXML(xml);
				}
				if (mCallback != null) {
					mCallback.onSent();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	public static interface Callback {
		void onSent();
	}

	@Override
	public void onSupport(boolean isSuport, int type) {
		mLog.d("onSupport",isSuport,type);
		if(isSuport){
			sendType = type;
			if (t != null) {
				t.interrupt();
			}
		}
	}

	@Override
	public void onDisconnected() {
		mLog.d("onDisconnected");
	}

	@Override
	public void onNavigateResponse() {
		mLog.d("onNavigateResponse");
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * The waiter is started and the callback is set before onResume, so an onSupport that arrives
	 * during connection can interrupt it. The join returns once the waiter is interrupted by
	 * onSupport or cancel, or woken by a notify.
	 */
	public void sendTogo(final JSONObject jo, Callback callback) {
		mLog.d("sendTogo  ->" + jo);
		mControl = Control.getInstance(mContext);
		mCallback = callback;
		// blocks until onSupport or cancel interrupts it
		t = new Thread() {
			@Override
			public void run() {
				synchronized (lock) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		};
		t.start();
		mControl.setCallback(EWhereEWMPP.this);
		mControl.setFrontground(true);
		mControl.onResume();
		try {
			t.join();
		} catch (InterruptedException e) {
		}
		mLog.d("lock wake up isConnectedStatus", mControl.isConnectedStatus());
		// A cancel while the caller was blocked has nulled mCallback, so nothing is sent.
		if (mCallback != null) {
			sendTogo(jo);
		}
	}

	/**
	 * An object with a "places" array becomes one Record per element, and any other object becomes
	 * a single Record. If reading the array fails, the result is null.
	 */
	public String getXML(JSONObject j) {
		String xml = null;
		if (j.has("places")) {
			try {
				JSONArray arrs = j.getJSONArray("places");
				xml = getPlacesJSON2XML(arrs);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			xml = getPlaceJSON2XML(j);
		}
		return xml;
	}

	/**
	 * Produces E-Where > QuickSpot > Record for each array element. Any failure is printed and
	 * null is returned.
	 */
	public String getPlacesJSON2XML(JSONArray arr) {
		String xmlString = null;
		try {
			XmlSerializer serializer = Xml.newSerializer();
			java.io.StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "E-Where");
			{
				serializer.startTag(null, "QuickSpot");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					placeToXml(serializer, obj);
				}
				serializer.endTag(null, "QuickSpot");
			}
			serializer.endTag(null, "E-Where");
			serializer.endDocument();
			xmlString = writer.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return xmlString;
	}

	public String getPlaceJSON2XML(JSONObject obj) {
		String xmlString = null;
		try {
			XmlSerializer serializer = Xml.newSerializer();
			java.io.StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "E-Where");
			{
				serializer.startTag(null, "QuickSpot");
				placeToXml(serializer, obj);
				serializer.endTag(null, "QuickSpot");
			}
			serializer.endTag(null, "E-Where");
			serializer.endDocument();
			xmlString = writer.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return xmlString;
	}

	/**
	 * Missing keys come out as empty elements, since optString returns "". For example,
	 * {"name":"A","lat":25.0} gives Name A, Latitude "25.0" and empty Phone, Address and
	 * Longitude.
	 */
	public void placeToXml(XmlSerializer serializer, JSONObject obj) throws IllegalArgumentException,
			IllegalStateException, IOException {
		serializer.startTag(null, "Record");
		{
			serializer.startTag(null, "Name");
			serializer.text(obj.optString("name"));
			serializer.endTag(null, "Name");

			serializer.startTag(null, "Phone");
			serializer.text(obj.optString("phone"));
			serializer.endTag(null, "Phone");

			serializer.startTag(null, "Address");
			serializer.text(obj.optString("address"));
			serializer.endTag(null, "Address");

			serializer.startTag(null, "Latitude");
			serializer.text(obj.optString("lat"));
			serializer.endTag(null, "Latitude");

			serializer.startTag(null, "Longitude");
			serializer.text(obj.optString("lng"));
			serializer.endTag(null, "Longitude");
		}
		serializer.endTag(null, "Record");
	}
}
