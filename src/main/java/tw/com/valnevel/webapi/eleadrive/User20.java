package tw.com.valnevel.webapi.eleadrive;

import java.io.File;
import java.util.Collection;

import tw.com.valnevel.oauth2.ValnevelOauthClient;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.util.net.WebOpreationConnection;

/**
 * The v2 user calls: the logged-in user, its update and icon, and the people it knows (contacts,
 * groups, users by id). Calls through ValnevelOauthClient give null when nobody is logged in.
 */
public class User20 {

    private static final String PATH_ME = "/v2/user/me";
    private static final String PATH_UPDATE = "/v2/user/update";
    private static final String PATH_ICON = "/v2/user/icon";
    private static final String PATH_CONTACTS = "/v2/contacts";
    private static final String PATH_GROUPS = "/v2/groups";
    private static final String PATH_USERS = "/v2/users";

    private final EleaDriveWebAPI mApi;

    User20(EleaDriveWebAPI api) {
        mApi = api;
    }

    /**
     * 200 {"user":{id, name, phone, email, icon, status}, "settings":{"is_set_password"}}. With a
     * null access token the logged-in user's stored token is used.
     */
    public Response me(String accessToken) {
        if (accessToken == null) {
            ValnevelOauthClient client = mApi.createValnevelOauthClient(PATH_ME);
            if (!client.isAvailable()) {
                return null;
            }
            client.setPost(false);
            return client.operate();
        }
        WebOpreationConnection connection = mApi.createConnection(PATH_ME, accessToken);
        connection.setPost(false);
        return EleaDriveWebAPI.operate(connection);
    }

    /**
     * Sends only the non-null values. Changing the email or password of an account that has a
     * password needs the current one in oldPassword. Every caller passes null as the last value,
     * and nothing is sent for it.
     */
    public Response userUpdateViaValnevelOauthClient(String name, String email, String password, String oldPassword,
            String reserved) {
        ValnevelOauthClient client = mApi.createValnevelOauthClient(PATH_UPDATE);
        if (!client.isAvailable()) {
            return null;
        }
        client.setPost(true);
        if (name != null) {
            client.putValue("name", name);
        }
        if (email != null) {
            client.putValue("email", email);
        }
        if (password != null) {
            client.putValue("password", password);
        }
        if (oldPassword != null) {
            client.putValue("old_password", oldPassword);
        }
        return client.operate();
    }

    /**
     * Multipart upload of the icon; 200 {"user":{..., "icon": url}}.
     */
    public Response userIconUpload(File icon) {
        ValnevelOauthClient client = mApi.createValnevelOauthClient(PATH_ICON);
        if (!client.isAvailable()) {
            return null;
        }
        client.setPost(true);
        client.putFile("icon", icon);
        return client.operate();
    }

    /**
     * 200 {"contacts":[{id, user_id, name, sub_type, phonecontact_display_name, user:{...}}]}, the
     * whole list.
     */
    public Response contacts() {
        ValnevelOauthClient client = mApi.createValnevelOauthClient(PATH_CONTACTS);
        if (!client.isAvailable()) {
            return null;
        }
        client.setPost(false);
        return client.operate();
    }

    /**
     * 200 {"groups":[{id, name, user_ids:[...]}]}, the whole list.
     */
    public Response groups() {
        ValnevelOauthClient client = mApi.createValnevelOauthClient(PATH_GROUPS);
        if (!client.isAvailable()) {
            return null;
        }
        client.setPost(false);
        return client.operate();
    }

    /**
     * 200 {"users":[{id, name, icon, email, phone, status}]} for the known ids among userIds.
     */
    public Response users(Collection<String> userIds) {
        ValnevelOauthClient client = mApi.createValnevelOauthClient(PATH_USERS);
        if (!client.isAvailable()) {
            return null;
        }
        StringBuilder ids = new StringBuilder();
        for (String userId : userIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(userId);
        }
        client.setPost(false);
        client.putValue("ids", ids.toString());
        return client.operate();
    }
}
