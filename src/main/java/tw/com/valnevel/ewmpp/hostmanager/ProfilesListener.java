package tw.com.valnevel.ewmpp.hostmanager;

import org.json.JSONObject;

import tw.com.valnevel.ewmpp.host.Connection;

/**
 * Told which profiles (named, versioned feature sets) the head unit offers. The JSON is the head
 * unit's own, e.g. {"hardware":"...","profiles":[{"name":"...","version":"1.0","available":true}]}.
 */
public interface ProfilesListener {
	void onReceivedProfiles(Connection connection, JSONObject profilesInfo);

	void onLostProfiles(Connection connection, JSONObject profilesInfo);
}
