/*
 * Stand-in for the place server: each user's places and tags (every new account starts with the
 * global tags global_tag_home and global_tag_work), the place-tag links and order sequences,
 * shares sent from one user to others, the To-Go, my car with its uploaded image and voice, the
 * keyword search over stored places and the decoding of map share links (coordinates and name
 * read from the link itself, no network). Sync calls answer rows with updated_at above the given
 * one, page by page, deletions as {"id", "is_remove": true}. Times are Unix seconds.
 * Part of LocalServer; all calls run under its lock.
 */
package stubserver;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.AccountStore.Account;
import stubserver.LocalServer.Reply;
import stubserver.LocalServer.Req;
import stubserver.LocalServer.Upload;

class PlaceStore {

	static final long SEQUENCE_DIFFERENCE = 4294967295L;
	static final String[] GLOBAL_TAGS = { "global_tag_home", "global_tag_work" };
	private static final Pattern PLACE_UPDATE = Pattern.compile("^/v2\\.2/place/(\\d+)/update$");
	private static final Pattern TAG_UPDATE = Pattern.compile("^/v2\\.2/place/tag/(\\d+)/update$");
	private static final Pattern TOGO_DELETE = Pattern.compile("^/v2/place/togo/(-?\\d+)/delete$");
	private static final Pattern MYCAR_UPDATE = Pattern.compile("^/v2/mycar/(-?\\d+)/update$");
	private static final Pattern LAT_LNG = Pattern.compile("(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)");

	/** What places and tags both keep for the sync. */
	private static class Row {
		long id;
		long userId;
		long updatedAt;
		boolean removed;
	}

	private static class Place extends Row {
		String name;
		double lat;
		double lng;
		String address = "";
		String phone = "";
		String description = "";
		long createdAt;
	}

	private static class Tag extends Row {
		String name;
		boolean global;
		long createdAt;
	}

	/**
	 * (tag, place) order row: tag 0 = the place among all places, place 0 = the tag's own position,
	 * both set = the place is in the tag.
	 */
	private static class Seq {
		long userId;
		long tagId;
		long placeId;
		long sequence;
		long updatedAt;
	}

	private static class Share {
		long id;
		long senderId;
		final List<Long> receiverIds = new ArrayList<Long>();
		final List<String> unknownEmails = new ArrayList<String>();
		JSONArray places;
		String subject;
		String message;
		long createdAt;
		long updatedAt;
		boolean removed;
		final Map<Long, Received> received = new LinkedHashMap<Long, Received>();
	}

	private static class Received {
		boolean read;
		boolean removed;
		long updatedAt;
	}

	private final LocalServer mServer;
	private final Map<Long, Place> mPlaces = new LinkedHashMap<Long, Place>();
	private final Map<Long, Tag> mTags = new LinkedHashMap<Long, Tag>();
	private final List<Seq> mSeqs = new ArrayList<Seq>();
	private final Map<Long, Share> mShares = new LinkedHashMap<Long, Share>();
	private final Map<Long, JSONObject> mTogos = new HashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> mMyCars = new HashMap<Long, JSONObject>();
	private long mNextId = 1;

	PlaceStore(LocalServer server) {
		mServer = server;
	}

	void seedAccount(long userId) {
		long now = mServer.tick();
		for (String name : GLOBAL_TAGS) {
			Tag tag = newTag(userId, name, now);
			tag.global = true;
		}
	}

	Reply route(Req req) throws JSONException {
		String path = req.path;
		if (!isPlaceRoute(path)) {
			return null;
		}
		Account user = mServer.mAccounts.authenticate(req);
		if (user == null) {
			return Reply.error(401, 401000, "invalid_token");
		}
		Reply reply = null;
		if ("POST".equals(req.method)) {
			reply = routePost(req, user.id, path);
		} else if ("GET".equals(req.method)) {
			reply = routeGet(req, user.id, path);
		}
		return reply != null ? reply : Reply.error(404, 404000, "no such route: " + req.method + " " + path);
	}

	private static boolean isPlaceRoute(String path) {
		return path.startsWith("/v2.2/") || path.startsWith("/v2.3/") || path.startsWith("/v2/place/")
				|| path.startsWith("/v2/mycar") || path.startsWith("/v2/geocode/");
	}

	private Reply routeGet(Req req, long userId, String path) throws JSONException {
		if (path.equals("/v2.2/place/sync")) {
			return placeSync(req, userId);
		}
		if (path.equals("/v2.2/place/tag/sync")) {
			return tagSync(req, userId);
		}
		if (path.equals("/v2.3/place/tag/sequence/sync")) {
			return sequenceSync(req, userId);
		}
		if (path.equals("/v2.2/place/share/sent/sync")) {
			return sentSync(req, userId);
		}
		if (path.equals("/v2.2/place/share/received/sync")) {
			return receivedSync(req, userId);
		}
		if (path.equals("/v2/place/togo")) {
			JSONObject togo = mTogos.get(userId);
			return Reply.json(new JSONObject().put("togo", togo == null ? new JSONObject() : togo));
		}
		if (path.equals("/v2.2/mycar") || path.equals("/v2/mycar")) {
			return Reply.json(new JSONObject().put("mycar", myCar(userId)));
		}
		if (path.equals("/v2/place/search")) {
			return search(req, userId);
		}
		if (path.equals("/v2/geocode/share-link/decode")) {
			return shareLinkDecode(req);
		}
		return null;
	}

	private Reply routePost(Req req, long userId, String path) throws JSONException {
		Matcher matcher;
		if (path.equals("/v2.2/place/create") || path.equals("/v2.3/place/create")) {
			return createPlace(req, userId);
		}
		if ((matcher = PLACE_UPDATE.matcher(path)).matches()) {
			return updatePlace(req, userId, Long.parseLong(matcher.group(1)));
		}
		if (path.equals("/v2.2/place/delete")) {
			return deletePlaces(req, userId);
		}
		if (path.equals("/v2.2/place/apply-tag") || path.equals("/v2.3/place/apply-tag")) {
			return applyTag(req, userId);
		}
		if (path.equals("/v2.2/place/tag/create") || path.equals("/v2.3/place/tag/create")) {
			return createTag(req, userId);
		}
		if ((matcher = TAG_UPDATE.matcher(path)).matches()) {
			return updateTag(req, userId, Long.parseLong(matcher.group(1)));
		}
		if (path.equals("/v2.2/place/tag/delete")) {
			return deleteTags(req, userId);
		}
		if (path.equals("/v2.2/place/tag/apply-place") || path.equals("/v2.3/place/tag/apply-place")) {
			return tagApplyPlace(req, userId);
		}
		if (path.equals("/v2.3/place/tag/apply-sequence")) {
			return applySequence(req, userId);
		}
		if (path.equals("/v2.2/place/share")) {
			return share(req, userId);
		}
		if (path.equals("/v2.2/place/share/sent/delete") || path.equals("/v2.2/place/share/received/read")
				|| path.equals("/v2.2/place/share/received/delete")) {
			return changeShares(req, userId, path);
		}
		if (path.equals("/v2/place/togo/set")) {
			JSONObject body = req.jsonBody();
			JSONObject togo = body == null ? null : body.optJSONObject("togo");
			if (togo == null) {
				return Reply.error(400, 400800, "togo missing");
			}
			if (togo.optLong("serial", 0) == 0) {
				togo.put("serial", System.currentTimeMillis());
			}
			mTogos.put(userId, togo);
			return Reply.json(new JSONObject().put("togo", togo));
		}
		if ((matcher = TOGO_DELETE.matcher(path)).matches()) {
			JSONObject togo = mTogos.get(userId);
			// A togo set since under another serial is kept.
			if (togo != null && togo.optLong("serial") == Long.parseLong(matcher.group(1))) {
				mTogos.remove(userId);
				togo = null;
			}
			return Reply.json(new JSONObject().put("togo", togo == null ? new JSONObject() : togo));
		}
		if (path.equals("/v2.2/mycar/set")) {
			return myCarSet(req, userId);
		}
		if (path.equals("/v2/mycar/set") || path.equals("/v2/mycar/unset") || MYCAR_UPDATE.matcher(path).matches()) {
			return myCar20(req, userId, path);
		}
		return null;
	}

	// ---- places and tags ----

	private Reply createPlace(Req req, long userId) throws JSONException {
		String name = req.get("name");
		double lat = req.getDouble("lat");
		double lng = req.getDouble("lng");
		if (name == null || Double.isNaN(lat) || Double.isNaN(lng)) {
			return Reply.error(400, 400100, "name, lat and lng are required");
		}
		long now = mServer.tick();
		Place place = new Place();
		place.id = mNextId++;
		place.userId = userId;
		place.createdAt = now;
		setPlaceFields(place, req, name, lat, lng);
		mPlaces.put(place.id, place);
		putSeq(userId, 0, place.id, null, now);
		setPlaceTags(place, idList(req.list("tags")), now);
		return Reply.json(new JSONObject().put("place", placeJson(place)));
	}

	private Reply updatePlace(Req req, long userId, long placeId) throws JSONException {
		Place place = ownPlace(userId, placeId);
		if (place == null) {
			return Reply.error(404, 404200, "no such place");
		}
		String name = req.get("name");
		double lat = req.getDouble("lat");
		double lng = req.getDouble("lng");
		if (name == null || Double.isNaN(lat) || Double.isNaN(lng)) {
			return Reply.error(400, 400100, "name, lat and lng are required");
		}
		long now = mServer.tick();
		setPlaceFields(place, req, name, lat, lng);
		place.updatedAt = now;
		// The client leaves out an empty tag list, so no tags[i] keeps the place's tags; links
		// change through apply-tag and apply-place.
		List<String> tags = req.list("tags");
		if (!tags.isEmpty()) {
			setPlaceTags(place, idList(tags), now);
		}
		return Reply.json(new JSONObject().put("place", placeJson(place)));
	}

	private static void setPlaceFields(Place place, Req req, String name, double lat, double lng) {
		place.name = name;
		place.lat = lat;
		place.lng = lng;
		place.phone = valueOrEmpty(req.get("phone"));
		place.address = valueOrEmpty(req.get("address"));
		place.description = valueOrEmpty(req.get("description"));
	}

	private Reply deletePlaces(Req req, long userId) throws JSONException {
		long now = mServer.tick();
		JSONArray deleted = new JSONArray();
		for (String id : req.list("places")) {
			Place place = ownPlace(userId, parseLong(id));
			if (place != null) {
				place.removed = true;
				place.updatedAt = now;
				removeSeqs(userId, -1, place.id);
				deleted.put(new JSONObject().put("id", place.id));
			}
		}
		return Reply.json(new JSONObject().put("places", deleted));
	}

	/**
	 * The ids listed under each owner: v2.3 as JSON {"<owners>":[{"id","<items>":[{"id","sequence"}]}]},
	 * v2.2 as <owners>[ownerId][j]=itemId.
	 */
	private Map<Long, List<Object[]>> requestedLinks(Req req, String owners, String items) throws JSONException {
		Map<Long, List<Object[]>> requested = new LinkedHashMap<Long, List<Object[]>>();
		JSONObject body = req.jsonBody();
		if (body != null) {
			JSONArray list = body.optJSONArray(owners);
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject owner = list.getJSONObject(i);
				requested.put(owner.optLong("id"), idsWithSequence(owner.optJSONArray(items)));
			}
		} else {
			for (Map.Entry<String, Map<String, String>> entry : req.nested(owners).entrySet()) {
				requested.put(parseLong(entry.getKey()), idList(new ArrayList<String>(entry.getValue().values())));
			}
		}
		return requested;
	}

	/**
	 * Gives each listed place exactly the listed tags: v2.3 as JSON {"places":[{"id","tags":[{"id",
	 * "sequence"}]}]}, v2.2 as places[placeId][j]=tagId.
	 */
	private Reply applyTag(Req req, long userId) throws JSONException {
		Map<Long, List<Object[]>> requested = requestedLinks(req, "places", "tags");
		long now = mServer.tick();
		JSONArray result = new JSONArray();
		for (Map.Entry<Long, List<Object[]>> entry : requested.entrySet()) {
			Place place = ownPlace(userId, entry.getKey());
			if (place != null) {
				setPlaceTags(place, entry.getValue(), now);
				result.put(new JSONObject().put("id", place.id).put("tags", placeTagsJson(place)));
			}
		}
		return Reply.json(new JSONObject().put("places", result));
	}

	private Reply createTag(Req req, long userId) throws JSONException {
		String name = req.get("name");
		if (name == null || name.trim().isEmpty()) {
			return Reply.error(400, 400110, "name is required");
		}
		for (Tag tag : mTags.values()) {
			if (tag.userId == userId && !tag.removed && tag.name.equals(name)) {
				return Reply.error(400, 400111, "tag exists");
			}
		}
		Tag tag = newTag(userId, name, mServer.tick());
		return Reply.json(new JSONObject().put("tag", tagJson(tag)));
	}

	private Reply updateTag(Req req, long userId, long tagId) throws JSONException {
		Tag tag = ownTag(userId, tagId);
		String name = req.get("name");
		if (tag == null) {
			return Reply.error(404, 404210, "no such tag");
		}
		if (name == null || name.trim().isEmpty()) {
			return Reply.error(400, 400110, "name is required");
		}
		tag.name = name;
		// A renamed global tag is the user's own name from now on.
		tag.global = false;
		tag.updatedAt = mServer.tick();
		return Reply.json(new JSONObject().put("tag", tagJson(tag)));
	}

	private Reply deleteTags(Req req, long userId) throws JSONException {
		long now = mServer.tick();
		JSONArray deleted = new JSONArray();
		for (String id : req.list("tags")) {
			Tag tag = ownTag(userId, parseLong(id));
			if (tag != null) {
				tag.removed = true;
				tag.updatedAt = now;
				for (Seq seq : mSeqs) {
					// Its places lose the tag, so they sync again.
					if (seq.tagId == tag.id && seq.placeId != 0 && mPlaces.containsKey(seq.placeId)) {
						mPlaces.get(seq.placeId).updatedAt = now;
					}
				}
				removeSeqs(userId, tag.id, -1);
				deleted.put(new JSONObject().put("id", tag.id));
			}
		}
		return Reply.json(new JSONObject().put("tags", deleted));
	}

	/**
	 * Gives each listed tag exactly the listed places: v2.3 as JSON {"tags":[{"id","places":[{"id",
	 * "sequence"}]}]}, v2.2 as tags[tagId][j]=placeId.
	 */
	private Reply tagApplyPlace(Req req, long userId) throws JSONException {
		Map<Long, List<Object[]>> requested = requestedLinks(req, "tags", "places");
		long now = mServer.tick();
		JSONArray result = new JSONArray();
		for (Map.Entry<Long, List<Object[]>> entry : requested.entrySet()) {
			Tag tag = ownTag(userId, entry.getKey());
			if (tag == null) {
				continue;
			}
			List<Long> wanted = new ArrayList<Long>();
			for (Object[] place : entry.getValue()) {
				if (ownPlace(userId, (Long) place[0]) != null) {
					wanted.add((Long) place[0]);
				}
			}
			for (Iterator<Seq> it = mSeqs.iterator(); it.hasNext();) {
				Seq seq = it.next();
				if (seq.userId == userId && seq.tagId == tag.id && seq.placeId != 0 && !wanted.contains(seq.placeId)) {
					mPlaces.get(seq.placeId).updatedAt = now;
					it.remove();
				}
			}
			JSONArray places = new JSONArray();
			for (Object[] place : entry.getValue()) {
				if (wanted.contains(place[0])) {
					Seq seq = putSeq(userId, tag.id, (Long) place[0], (Long) place[1], now);
					mPlaces.get(seq.placeId).updatedAt = now;
					places.put(seqJson(seq, seq.placeId));
				}
			}
			result.put(new JSONObject().put("id", tag.id).put("places", places));
		}
		return Reply.json(new JSONObject().put("tags", result));
	}

	/**
	 * tags[tagId][placeId]=sequence; place 0 is the tag's own position, tag 0 the place among all
	 * places. Only rows of existing links change.
	 */
	private Reply applySequence(Req req, long userId) throws JSONException {
		long now = mServer.tick();
		List<Seq> changed = new ArrayList<Seq>();
		for (Map.Entry<String, Map<String, String>> entry : req.nested("tags").entrySet()) {
			long tagId = parseLong(entry.getKey());
			for (Map.Entry<String, String> place : entry.getValue().entrySet()) {
				long placeId = parseLong(place.getKey());
				long sequence = parseLong(place.getValue());
				Seq seq = findSeq(userId, tagId, placeId);
				boolean allowed = seq != null || (placeId == 0 && ownTag(userId, tagId) != null)
						|| (tagId == 0 && ownPlace(userId, placeId) != null);
				if (allowed && tagId >= 0 && placeId >= 0 && (tagId != 0 || placeId != 0)) {
					changed.add(putSeq(userId, tagId, placeId, sequence, now));
				}
			}
		}
		return Reply.json(new JSONObject().put("tags", groupSeqs(changed)));
	}

	private Reply placeSync(Req req, long userId) throws JSONException {
		JSONArray rows = new JSONArray();
		for (Place place : LocalServer.page(changedSince(mPlaces.values(), userId, req), req)) {
			rows.put(place.removed ? removedJson(place.id, place.updatedAt) : placeJson(place));
		}
		return Reply.json(new JSONObject().put("places", rows));
	}

	/** The user's rows changed after the request's updated_at, oldest change first (ties by id). */
	private static <T extends Row> List<T> changedSince(Iterable<T> all, long userId, Req req) {
		long since = req.getLong("updated_at", 0);
		List<T> rows = new ArrayList<T>();
		for (T row : all) {
			if (row.userId == userId && row.updatedAt > since) {
				rows.add(row);
			}
		}
		Collections.sort(rows, new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				return a.updatedAt != b.updatedAt ? Long.compare(a.updatedAt, b.updatedAt) : Long.compare(a.id, b.id);
			}
		});
		return rows;
	}

	private Reply tagSync(Req req, long userId) throws JSONException {
		JSONArray rows = new JSONArray();
		for (Tag tag : LocalServer.page(changedSince(mTags.values(), userId, req), req)) {
			rows.put(tag.removed ? removedJson(tag.id, tag.updatedAt) : tagJson(tag));
		}
		return Reply.json(new JSONObject().put("tags", rows));
	}

	/**
	 * Pages over order rows changed after updated_at; each page's rows are grouped by tag.
	 */
	private Reply sequenceSync(Req req, long userId) throws JSONException {
		long since = req.getLong("updated_at", 0);
		List<Seq> seqs = new ArrayList<Seq>();
		for (Seq seq : mSeqs) {
			if (seq.userId == userId && seq.updatedAt > since) {
				seqs.add(seq);
			}
		}
		Collections.sort(seqs, new Comparator<Seq>() {
			@Override
			public int compare(Seq a, Seq b) {
				if (a.updatedAt != b.updatedAt) {
					return Long.compare(a.updatedAt, b.updatedAt);
				}
				return a.tagId != b.tagId ? Long.compare(a.tagId, b.tagId) : Long.compare(a.placeId, b.placeId);
			}
		});
		return Reply.json(new JSONObject().put("tags", groupSeqs(LocalServer.page(seqs, req))));
	}

	/**
	 * Own-position rows as {"id","sequence","updated_at"}, the others as {"id","places":[...]}.
	 */
	private static JSONArray groupSeqs(List<Seq> seqs) throws JSONException {
		JSONArray result = new JSONArray();
		Map<Long, JSONArray> groups = new HashMap<Long, JSONArray>();
		for (Seq seq : seqs) {
			if (seq.placeId == 0) {
				result.put(seqJson(seq, seq.tagId));
			} else {
				JSONArray places = groups.get(seq.tagId);
				if (places == null) {
					places = new JSONArray();
					groups.put(seq.tagId, places);
					result.put(new JSONObject().put("id", seq.tagId).put("places", places));
				}
				places.put(seqJson(seq, seq.placeId));
			}
		}
		return result;
	}

	private Tag newTag(long userId, String name, long now) {
		Tag tag = new Tag();
		tag.id = mNextId++;
		tag.userId = userId;
		tag.name = name;
		tag.createdAt = now;
		tag.updatedAt = now;
		mTags.put(tag.id, tag);
		putSeq(userId, tag.id, 0, null, now);
		return tag;
	}

	/**
	 * Links the place to exactly the given own tags ({tagId, sequence or null}).
	 */
	private void setPlaceTags(Place place, List<Object[]> tags, long now) {
		List<Long> wanted = new ArrayList<Long>();
		for (Object[] tag : tags) {
			if (ownTag(place.userId, (Long) tag[0]) != null) {
				wanted.add((Long) tag[0]);
			}
		}
		for (Iterator<Seq> it = mSeqs.iterator(); it.hasNext();) {
			Seq seq = it.next();
			if (seq.placeId == place.id && seq.tagId != 0 && !wanted.contains(seq.tagId)) {
				it.remove();
			}
		}
		for (Object[] tag : tags) {
			if (wanted.contains(tag[0])) {
				putSeq(place.userId, (Long) tag[0], place.id, (Long) tag[1], now);
			}
		}
		place.updatedAt = now;
	}

	/**
	 * Sets or creates the row. A new row without a sequence goes after the others of its kind.
	 */
	private Seq putSeq(long userId, long tagId, long placeId, Long sequence, long now) {
		Seq seq = findSeq(userId, tagId, placeId);
		if (seq == null) {
			seq = new Seq();
			seq.userId = userId;
			seq.tagId = tagId;
			seq.placeId = placeId;
			seq.sequence = sequence != null ? sequence : nextSequence(userId, tagId, placeId);
			mSeqs.add(seq);
		} else if (sequence != null) {
			seq.sequence = sequence;
		}
		seq.updatedAt = now;
		return seq;
	}

	private long nextSequence(long userId, long tagId, long placeId) {
		long max = 0;
		for (Seq seq : mSeqs) {
			boolean sameKind = placeId == 0 ? seq.placeId == 0 : seq.tagId == tagId && seq.placeId != 0;
			if (seq.userId == userId && sameKind) {
				max = Math.max(max, seq.sequence);
			}
		}
		return max + SEQUENCE_DIFFERENCE;
	}

	private Seq findSeq(long userId, long tagId, long placeId) {
		for (Seq seq : mSeqs) {
			if (seq.userId == userId && seq.tagId == tagId && seq.placeId == placeId) {
				return seq;
			}
		}
		return null;
	}

	/**
	 * -1 matches any tag or place.
	 */
	private void removeSeqs(long userId, long tagId, long placeId) {
		for (Iterator<Seq> it = mSeqs.iterator(); it.hasNext();) {
			Seq seq = it.next();
			if (seq.userId == userId && (tagId == -1 || seq.tagId == tagId) && (placeId == -1 || seq.placeId == placeId)) {
				it.remove();
			}
		}
	}

	private Place ownPlace(long userId, long placeId) {
		Place place = mPlaces.get(placeId);
		return place != null && place.userId == userId && !place.removed ? place : null;
	}

	private Tag ownTag(long userId, long tagId) {
		Tag tag = mTags.get(tagId);
		return tag != null && tag.userId == userId && !tag.removed ? tag : null;
	}

	private JSONObject placeJson(Place place) throws JSONException {
		Seq order = findSeq(place.userId, 0, place.id);
		return new JSONObject().put("id", place.id).put("name", place.name).put("lat", place.lat).put("lng", place.lng)
				.put("address", place.address).put("phone", place.phone).put("description", place.description)
				.put("created_at", place.createdAt).put("updated_at", place.updatedAt)
				.put("sequence", order == null ? 0 : order.sequence).put("tags", placeTagsJson(place))
				.put("user", new JSONObject().put("id", place.userId));
	}

	private JSONArray placeTagsJson(Place place) throws JSONException {
		JSONArray tags = new JSONArray();
		for (Seq seq : mSeqs) {
			if (seq.placeId == place.id && seq.tagId != 0) {
				tags.put(seqJson(seq, seq.tagId).put("name", mTags.get(seq.tagId).name));
			}
		}
		return tags;
	}

	private JSONObject tagJson(Tag tag) throws JSONException {
		Seq own = findSeq(tag.userId, tag.id, 0);
		return new JSONObject().put("id", tag.id).put("name", tag.name).put("is_global", tag.global)
				.put("created_at", tag.createdAt).put("updated_at", tag.updatedAt)
				.put("sequence", own == null ? 0 : own.sequence);
	}

	private static JSONObject seqJson(Seq seq, long id) throws JSONException {
		return new JSONObject().put("id", id).put("sequence", seq.sequence).put("updated_at", seq.updatedAt);
	}

	private static JSONObject removedJson(long id, long updatedAt) throws JSONException {
		return new JSONObject().put("id", id).put("is_remove", true).put("updated_at", updatedAt);
	}

	/**
	 * {id, sequence or null} pairs from ids.
	 */
	private static List<Object[]> idList(List<String> ids) {
		List<Object[]> result = new ArrayList<Object[]>();
		for (String id : ids) {
			if (!id.isEmpty()) {
				result.add(new Object[] { parseLong(id), null });
			}
		}
		return result;
	}

	/**
	 * {id, sequence or null} pairs from [{"id","sequence"}].
	 */
	private static List<Object[]> idsWithSequence(JSONArray items) {
		List<Object[]> result = new ArrayList<Object[]>();
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null) {
				result.add(new Object[] { item.optLong("id"), item.has("sequence") ? item.optLong("sequence") : null });
			}
		}
		return result;
	}

	// ---- shares ----

	private Reply share(Req req, long userId) throws JSONException {
		Share share = new Share();
		share.senderId = userId;
		for (String id : req.list("receiver_ids")) {
			Account receiver = mServer.mAccounts.getAccount(parseLong(id));
			if (receiver != null && receiver.id != userId && !share.receiverIds.contains(receiver.id)) {
				share.receiverIds.add(receiver.id);
			}
		}
		StringBuilder invalid = new StringBuilder();
		for (String email : req.list("receiver_emails")) {
			email = email.trim();
			if (!AccountStore.isEmail(email)) {
				String host = email.indexOf('@') < 0 ? email : email.substring(email.indexOf('@') + 1);
				invalid.append(invalid.length() > 0 ? "; " : "").append("'").append(host)
						.append("' is not a valid hostname for email address '").append(email).append("'");
				continue;
			}
			Account receiver = mServer.mAccounts.findByEmail(email);
			if (receiver == null) {
				if (!share.unknownEmails.contains(email)) {
					share.unknownEmails.add(email);
				}
			} else if (receiver.id != userId && !share.receiverIds.contains(receiver.id)) {
				share.receiverIds.add(receiver.id);
			}
		}
		if (invalid.length() > 0) {
			return Reply.json(400, new JSONObject().put("code", 400200).put("invalid_request", new JSONObject()
					.put("emails", new JSONObject().put("emailAddressInvalidHostname", invalid.toString()))));
		}
		if (share.receiverIds.isEmpty() && share.unknownEmails.isEmpty()) {
			return Reply.error(400, 400201, "no receivers");
		}
		share.places = new JSONArray();
		for (String id : req.list("place_ids")) {
			Place place = ownPlace(userId, parseLong(id));
			if (place != null) {
				share.places.put(new JSONObject().put("name", place.name).put("address", place.address)
						.put("phone", place.phone).put("lat", place.lat).put("lng", place.lng)
						.put("description", place.description));
			}
		}
		for (Map<String, String> place : req.nested("places").values()) {
			double lat = parseDouble(place.get("lat"));
			double lng = parseDouble(place.get("lng"));
			if (place.get("name") == null || Double.isNaN(lat) || Double.isNaN(lng)) {
				return Reply.error(400, 400202, "place needs name, lat and lng");
			}
			// The client sends absent values as the text "null".
			share.places.put(new JSONObject().put("name", place.get("name"))
					.put("address", nullText(place.get("address"))).put("phone", nullText(place.get("phone")))
					.put("lat", lat).put("lng", lng).put("description", nullText(place.get("description"))));
		}
		if (share.places.length() == 0) {
			return Reply.error(400, 400203, "no places");
		}
		// Each shared place has its own id, by which the client tells the places of a share apart.
		for (int i = 0; i < share.places.length(); i++) {
			share.places.getJSONObject(i).put("id", mNextId++);
		}
		share.subject = valueOrEmpty(req.get("subject"));
		share.message = valueOrEmpty(req.get("message"));
		long now = mServer.tick();
		share.id = mNextId++;
		share.createdAt = now;
		share.updatedAt = now;
		for (long receiverId : share.receiverIds) {
			Received received = new Received();
			received.updatedAt = now;
			share.received.put(receiverId, received);
		}
		mShares.put(share.id, share);
		return Reply.json(new JSONObject().put("share", sentJson(share)));
	}

	private Reply changeShares(Req req, long userId, String path) throws JSONException {
		long now = mServer.tick();
		JSONArray changed = new JSONArray();
		for (String id : req.list("shares")) {
			Share share = mShares.get(parseLong(id));
			if (share == null) {
				continue;
			}
			if (path.endsWith("/sent/delete")) {
				if (share.senderId != userId || share.removed) {
					continue;
				}
				share.removed = true;
				share.updatedAt = now;
			} else {
				Received received = share.received.get(userId);
				if (received == null || received.removed) {
					continue;
				}
				if (path.endsWith("/read")) {
					received.read = true;
				} else {
					received.removed = true;
				}
				received.updatedAt = now;
			}
			changed.put(new JSONObject().put("id", share.id));
		}
		return Reply.json(new JSONObject().put("shares", changed));
	}

	private Reply sentSync(Req req, final long userId) throws JSONException {
		long since = req.getLong("updated_at", 0);
		List<Share> shares = new ArrayList<Share>();
		for (Share share : mShares.values()) {
			if (share.senderId == userId && share.updatedAt > since) {
				shares.add(share);
			}
		}
		Collections.sort(shares, new Comparator<Share>() {
			@Override
			public int compare(Share a, Share b) {
				return a.updatedAt != b.updatedAt ? Long.compare(a.updatedAt, b.updatedAt) : Long.compare(a.id, b.id);
			}
		});
		JSONArray rows = new JSONArray();
		for (Share share : LocalServer.page(shares, req)) {
			rows.put(share.removed ? removedJson(share.id, share.updatedAt) : sentJson(share));
		}
		return Reply.json(new JSONObject().put("shares", rows));
	}

	private Reply receivedSync(Req req, final long userId) throws JSONException {
		long since = req.getLong("updated_at", 0);
		List<Share> shares = new ArrayList<Share>();
		for (Share share : mShares.values()) {
			Received received = share.received.get(userId);
			if (received != null && received.updatedAt > since) {
				shares.add(share);
			}
		}
		Collections.sort(shares, new Comparator<Share>() {
			@Override
			public int compare(Share a, Share b) {
				long aTime = a.received.get(userId).updatedAt;
				long bTime = b.received.get(userId).updatedAt;
				return aTime != bTime ? Long.compare(aTime, bTime) : Long.compare(a.id, b.id);
			}
		});
		JSONArray rows = new JSONArray();
		for (Share share : LocalServer.page(shares, req)) {
			Received received = share.received.get(userId);
			rows.put(received.removed ? removedJson(share.id, received.updatedAt)
					: shareJson(share).put("updated_at", received.updatedAt).put("is_read", received.read));
		}
		return Reply.json(new JSONObject().put("shares", rows));
	}

	private JSONObject sentJson(Share share) throws JSONException {
		return shareJson(share).put("updated_at", share.updatedAt);
	}

	private JSONObject shareJson(Share share) throws JSONException {
		JSONArray receivers = new JSONArray();
		for (long receiverId : share.receiverIds) {
			receivers.put(mServer.mAccounts.userJson(mServer.mAccounts.getAccount(receiverId)));
		}
		for (String email : share.unknownEmails) {
			receivers.put(new JSONObject().put("id", 0).put("name", email).put("email", email).put("icon", "")
					.put("status", 1));
		}
		return new JSONObject().put("id", share.id).put("subject", share.subject).put("message", share.message)
				.put("created_at", share.createdAt).put("places", new JSONArray(share.places.toString()))
				.put("sender_user", mServer.mAccounts.userJson(mServer.mAccounts.getAccount(share.senderId)))
				.put("receiver_users", receivers);
	}

	// ---- my car ----

	private JSONObject myCar(long userId) {
		JSONObject car = mMyCars.get(userId);
		if (car == null) {
			car = new JSONObject();
			mMyCars.put(userId, car);
		}
		return car;
	}

	/**
	 * location[...], voice[...] and image[...] parts, each only with its client_created_at. A part
	 * older than the stored one is ignored.
	 */
	private Reply myCarSet(Req req, long userId) throws JSONException {
		JSONObject car = myCar(userId);
		long now = mServer.tick();
		boolean any = false;
		long locationTime = req.getLong("location[client_created_at]", 0);
		if (locationTime > 0) {
			double lat = req.getDouble("location[lat]");
			double lng = req.getDouble("location[lng]");
			if (Double.isNaN(lat) || Double.isNaN(lng)) {
				return Reply.error(400, 400900, "location needs lat and lng");
			}
			if (isNewer(car, "location", locationTime)) {
				car.put("location", carPart(locationTime, now).put("lat", lat).put("lng", lng).put("address", ""));
			}
			any = true;
		}
		for (String kind : new String[] { "voice", "image" }) {
			long time = req.getLong(kind + "[client_created_at]", 0);
			if (time <= 0) {
				continue;
			}
			Upload file = req.files.get(kind + "[file]");
			if (file == null) {
				return Reply.error(400, 400901, kind + " file missing");
			}
			if (isNewer(car, kind, time)) {
				JSONObject part = carPart(time, now)
						.put("url", mServer.storeFile(req, kind + "_" + userId, file.fileName, file.data))
						.put("size", file.data.length);
				if (kind.equals("voice")) {
					part.put("duration", req.getLong("voice[duration]", 0));
				}
				car.put(kind, part);
			}
			any = true;
		}
		if (!any) {
			return Reply.error(400, 400902, "no part to set");
		}
		return Reply.json(new JSONObject().put("mycar", car));
	}

	/**
	 * The v2 calls: set (serial, lat, lng, image_file, voice_file, voice_duration) replaces the car,
	 * update changes the parts sent ("" clears one), unset clears the car. The serial is kept as
	 * each part's client_created_at.
	 */
	private Reply myCar20(Req req, long userId, String path) throws JSONException {
		if (path.endsWith("/unset")) {
			mMyCars.remove(userId);
			return Reply.json(new JSONObject().put("mycar", myCar(userId)));
		}
		long now = mServer.tick();
		boolean set = path.endsWith("/set");
		JSONObject car = set ? new JSONObject() : myCar(userId);
		Matcher matcher = MYCAR_UPDATE.matcher(path);
		long serial = set ? req.getLong("serial", 0) : matcher.matches() ? Long.parseLong(matcher.group(1)) : 0;
		double lat = req.getDouble("lat");
		double lng = req.getDouble("lng");
		if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
			car.put("location", carPart(serial, now).put("lat", lat).put("lng", lng).put("address", ""));
		} else if ("".equals(req.get("lat"))) {
			car.remove("location");
		}
		for (String kind : new String[] { "voice", "image" }) {
			Upload file = req.files.get(kind + "_file");
			if (file != null) {
				JSONObject part = carPart(serial, now)
						.put("url", mServer.storeFile(req, kind + "_" + userId, file.fileName, file.data))
						.put("size", file.data.length);
				if (kind.equals("voice")) {
					part.put("duration", req.getLong("voice_duration", 0));
				}
				car.put(kind, part);
			} else if ("".equals(req.get(kind + "_file"))) {
				car.remove(kind);
			}
		}
		car.put("serial", serial);
		mMyCars.put(userId, car);
		return Reply.json(new JSONObject().put("mycar", car));
	}

	private static boolean isNewer(JSONObject car, String kind, long clientCreatedAt) {
		JSONObject old = car.optJSONObject(kind);
		return old == null || old.optLong("client_created_at") <= clientCreatedAt;
	}

	private static JSONObject carPart(long clientCreatedAt, long now) throws JSONException {
		return new JSONObject().put("client_created_at", clientCreatedAt).put("created_at", now).put("updated_at", now)
				.put("set_from", "mobile").put("status", "acc_off");
	}

	// ---- search and share links ----

	/**
	 * Stored places whose name, address or description holds the query, within radius metres of
	 * location when both are given; the user's own places first, then the nearest.
	 */
	private Reply search(Req req, final long userId) throws JSONException {
		String query = valueOrEmpty(req.get("query")).trim().toLowerCase();
		Matcher location = LAT_LNG.matcher(valueOrEmpty(req.get("location")));
		final double lat = location.find() ? Double.parseDouble(location.group(1)) : Double.NaN;
		final double lng = Double.isNaN(lat) ? Double.NaN : Double.parseDouble(location.group(2));
		long radius = req.getLong("radius", 0);
		List<Place> found = new ArrayList<Place>();
		for (Place place : mPlaces.values()) {
			String text = (place.name + "\n" + place.address + "\n" + place.description).toLowerCase();
			boolean near = Double.isNaN(lat) || radius <= 0 || distance(lat, lng, place.lat, place.lng) <= radius;
			if (!place.removed && !query.isEmpty() && text.contains(query) && near) {
				found.add(place);
			}
		}
		Collections.sort(found, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				if ((a.userId == userId) != (b.userId == userId)) {
					return a.userId == userId ? -1 : 1;
				}
				if (Double.isNaN(lat)) {
					return Long.compare(a.id, b.id);
				}
				return Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng));
			}
		});
		JSONArray places = new JSONArray();
		List<String> seen = new ArrayList<String>();
		for (Place place : found) {
			String key = place.name + "@" + place.lat + "," + place.lng;
			if (!seen.contains(key) && places.length() < 20) {
				seen.add(key);
				places.put(new JSONObject().put("name", place.name).put("formatted_address", place.address)
						.put("geometry", geometry(place.lat, place.lng)));
			}
		}
		return Reply.json(new JSONObject().put("places", places));
	}

	/**
	 * Reads the point from a map link: "@lat,lng" in the path, or a q / ll / query / center /
	 * daddr / destination parameter holding "lat,lng"; the name from the text of q or query, or
	 * from a ".../place/<name>/" path part. Short links that need a redirect are not followed.
	 */
	private Reply shareLinkDecode(Req req) throws JSONException {
		String url = valueOrEmpty(req.get("url")).trim();
		String name = "";
		double lat = Double.NaN;
		double lng = Double.NaN;
		int question = url.indexOf('?');
		String pathPart = question < 0 ? url : url.substring(0, question);
		String queryPart = question < 0 ? "" : url.substring(question + 1);
		Matcher placeName = Pattern.compile("/place/([^/@]+)").matcher(pathPart);
		if (placeName.find()) {
			name = decode(placeName.group(1));
		}
		Matcher at = Pattern.compile("@" + LAT_LNG.pattern()).matcher(pathPart);
		if (at.find()) {
			lat = Double.parseDouble(at.group(1));
			lng = Double.parseDouble(at.group(2));
		}
		for (String pair : queryPart.split("&")) {
			int equals = pair.indexOf('=');
			if (equals < 0) {
				continue;
			}
			String key = pair.substring(0, equals);
			String value = decode(pair.substring(equals + 1));
			if (!key.equals("q") && !key.equals("ll") && !key.equals("query") && !key.equals("center")
					&& !key.equals("daddr") && !key.equals("destination")) {
				continue;
			}
			Matcher point = LAT_LNG.matcher(value);
			if (point.find()) {
				if (Double.isNaN(lat)) {
					lat = Double.parseDouble(point.group(1));
					lng = Double.parseDouble(point.group(2));
				}
				// "q=25.03,121.56(Taipei 101)" or "q=Taipei 101@25.03,121.56"
				value = value.replace(point.group(), "").replaceAll("[()@]", " ").trim();
			}
			if ((key.equals("q") || key.equals("query")) && name.isEmpty() && !value.isEmpty()) {
				name = value;
			}
		}
		if (Double.isNaN(lat) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
			return Reply.error(404, 404300, "no location in link");
		}
		return Reply.json(new JSONObject().put("name", name).put("formatted_address", "")
				.put("geometry", geometry(lat, lng)).put("formatted_phone_number", JSONObject.NULL));
	}

	private static JSONObject geometry(double lat, double lng) throws JSONException {
		return new JSONObject().put("location", new JSONObject().put("lat", lat).put("lng", lng));
	}

	/**
	 * Great-circle distance in metres.
	 */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	private static long parseLong(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static double parseDouble(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	private static String valueOrEmpty(String text) {
		return text == null ? "" : text;
	}

	private static String nullText(String text) {
		return text == null || text.equals("null") ? "" : text;
	}
}
