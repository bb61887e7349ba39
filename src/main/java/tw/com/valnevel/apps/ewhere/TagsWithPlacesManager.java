/*
 * Keeps a list of place sids for each tag id and turns it into per-place records of tag ids and
 * sequence items. addTag, addPlace and getPlaceSids share one map from tag id to a live list,
 * which is created empty on first lookup. getPlaceWithTags inverts that map by place. For each
 * place it builds a sequence item from the store through the service, so setEWhereService must be
 * called first.
 */
package tw.com.valnevel.apps.ewhere;

import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.PlaceSidsWithTagIds;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy.PlaceItem;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.webapi.ewhere.parameter.SequenceInterface;

public class TagsWithPlacesManager {
	
	/**
	 * Maps tag id to place sids; the lists are handed to callers by reference, so a caller's
	 * changes alter this map.
	 */
	private LongSparseArray<ArrayList<Long>> mMap = new LongSparseArray<ArrayList<Long>>();
	/**
	 * Maps tag id to the place items read from the store plus the items appended by getSequence;
	 * it is cleared at the start of each getPlaceWithTags.
	 */
	private LongSparseArray<ArrayList<PlaceItem>> mPlacesMap = new LongSparseArray<ArrayList<PlaceItem>>();
	private EWhereService mEWhereService;
	
	/**
	 * 設定EWhereService
	 * @param service
	 */
	public void setEWhereService(EWhereService service){
		mEWhereService = service;
	}

	class SequenceCollisionPlaces{
	}
	
	/**
	 * 新增Tag
	 * @param tagSid long
	 * @return ArrayList<Long> 
	 */
	public ArrayList<Long> addTag(long tagSid){
		
		return getPlaceSids(tagSid);
	}
	
	/**
	 * 新增Place
	 * @param tagSid
	 * @param placeSid
	 * @return
	 */
	public ArrayList<Long> addPlace(long tagSid, long placeSid){
		
		Long placeSidLong = placeSid;
		Long tagIdLong = tagSid;
		ArrayList<Long> ary = getPlaceSids(tagIdLong);
		//因為不應該出現重覆的place，所以先判斷
		if(!ary.contains(placeSidLong)){
			ary.add(placeSid);
		}
		return ary;
	}
	
	/**
	 * 取得Tag的Place Sids
	 * @param tagSid
	 * @return ArrayList<Long>
	 */
	public ArrayList<Long> getPlaceSids(long tagSid){
		Long tagId = tagSid;
		ArrayList<Long> ary = mMap.get(tagId);
		if(ary == null){
			ary = new ArrayList<Long>();
			mMap.put(tagId, ary);
		}
		return ary;
	}
	
	/**
	 * 移除所需的Place
	 * @param tagSid
	 */
	public void removePlaces(long tagSid){
		Long tagId = tagSid;
		mMap.remove(tagId);
		mPlacesMap.remove(tagId);
	}
	/**
	 * 取得PlaceWithTags
	 * @return ArrayList<PlaceSidsWithTagIds>
	 */
	public ArrayList<PlaceSidsWithTagIds> getPlaceWithTags(){
		
		PlaceWithTags placeWithTags = new PlaceWithTags();
		// Clearing makes getSequence reload a tag's places from the store at that tag's first
		// place in this call.
		mPlacesMap.clear();
		

		for(int i=0;i<mMap.size();i++){
			long tagId = mMap.keyAt(i);
		
			
			ArrayList<Long> placeSidsAry = mMap.valueAt(i);
			
			if(placeSidsAry.size()>0){
				for(int j=0;j<placeSidsAry.size();j++){
					placeWithTags.addTag(placeSidsAry.get(j), tagId);
					// Places of one tag share one list. For tag 7 with sids [10, 11], sid 10 loads
					// the tag's places from the store and appends its own item. Sid 11 then finds
					// the list non-empty and appends after that item.
					placeWithTags.addSequence(placeSidsAry.get(j), getSequence(getPlaces(tagId), tagId, placeSidsAry.get(j)));
					
				}
			}
		}
		return placeWithTags.getPlaceSidsWithTagIds();
	}
	/**
	 * 清除PlaceTags
	 * @param places
	 * @return ArrayList<PlaceSidsWithTagIds>
	 */
	public ArrayList<PlaceSidsWithTagIds> clearPlaceTags(JSONArray places){
		// Builds one record per entry, each with empty tag and sequence lists; optLong gives 0 for
		// entries that are not numbers.
		ArrayList<PlaceSidsWithTagIds> placeSidsAry = new ArrayList<PlaceSidsWithTagIds>();
		
		for(int i=0;i<places.length();i++){
			PlaceSidsWithTagIds placeWithTags = new PlaceSidsWithTagIds(places.optLong(i), new ArrayList<Long>(), new ArrayList<SequenceInterface>());
			placeSidsAry.add(placeWithTags);
		}
		return placeSidsAry;
	}
	
	/**
	 * 取得TagId裡Place的數量
	 * @param tagId
	 * @return int;
	 */
	public int getPlaceCountByTagId(long tagId){
		return getPlaceSids(tagId).size();
	}
	
	private ArrayList<PlaceItem> getPlaces(long tagId){
		Long tagIdLong = tagId;
		ArrayList<PlaceItem> ary = mPlacesMap.get(tagIdLong);
		if(ary == null){
			ary = new ArrayList<PlaceItem>();
			mPlacesMap.put(tagId, ary);
		}
		return ary;
	}
	
	/**
	 * Fills an empty list from the store, numbering each loaded item by its position. It then
	 * appends an item for placeSid and passes the list and the last position before the append to
	 * the sequence manager.
	 */
	private PlaceItem getSequence(ArrayList<PlaceItem> places, long tagId, long placeSid){
		EWhereStoreInterface store = mEWhereService.getDBStoreManager().getEWhereStore();
		if(places.size() <= 0){
			JSONArray ary = store.getPlacesByTagSids(new long[]{tagId});
			
			try {
				for(int i=0;i<ary.length();i++){
					JSONObject json = ary.getJSONObject(i);
					PlaceItem placeItem = new PlaceItem(tagId, json);
					placeItem.setPurposeIndex(i);
					places.add(placeItem);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// With 3 items already in the list, index is 2 and the new item lands at position 3; with
		// none, index is -1.
		int index = places.size()-1;
		
		PlaceItem newPlace = new PlaceItem(tagId, store.getPlaceBySid(placeSid));

		newPlace.setPurposeIndex(index);
		places.add(newPlace);
		
		newPlace.setPurposeIndex(0);

		mEWhereService.getSequenceManager().dichotomyCollisionPlaces(places, index);
		
		return newPlace;
	}
	
	@Override
	public String toString(){
		return mMap.toString();
	}
	
	
	private class PlaceWithTags{
		private LongSparseArray<ArrayList<Long>> mPlaceWithTags = new LongSparseArray<ArrayList<Long>>();
		private LongSparseArray<ArrayList<SequenceInterface>> mPlaceWithSequences = new LongSparseArray<ArrayList<SequenceInterface>>();
		
		public void clearAll(){
			mPlaceWithTags.clear();
			mPlaceWithSequences.clear();
		}
		
		public ArrayList<Long> getTags(long placeSid){
			Long placeSidLong = placeSid;
			
			ArrayList<Long> ary = mPlaceWithTags.get(placeSidLong);
			if(ary == null){
				ary = new ArrayList<Long>();
				mPlaceWithTags.put(placeSid, ary);
			}
			return ary;
		}
		
		public ArrayList<SequenceInterface> getSequences(long placeSid){
			Long placeSidLong = placeSid;
			ArrayList<SequenceInterface> ary = mPlaceWithSequences.get(placeSidLong);
			if(ary == null){
				ary = new ArrayList<SequenceInterface>();
				mPlaceWithSequences.put(placeSid, ary);
			}
			return ary;
		}
		
		public boolean addTag(long placeSid, long tagId){
			Long placeSidLong = placeSid;
			Long tagIdLong = tagId;
			ArrayList<Long> ary = getTags(placeSidLong);
			//因為不應該出現重覆的tag，所以先判斷
			return !ary.contains(tagIdLong) ? ary.add(tagId) : false;
		}
		
		public boolean addSequence(long placeSid, PlaceItem place){
			Long placeSidLong = placeSid;
			ArrayList<SequenceInterface> ary = getSequences(placeSidLong);
			//因為不應該出現重覆的place，所以先判斷
			return !ary.contains(place) ? ary.add(place) : false;
		}
		
		public ArrayList<PlaceSidsWithTagIds> getPlaceSidsWithTagIds(){
			ArrayList<PlaceSidsWithTagIds> aryList = new ArrayList<PlaceSidsWithTagIds>();
			for(int i=0;i<mPlaceWithTags.size();i++){
				long placeSid = mPlaceWithTags.keyAt(i);
				ArrayList<Long> value = mPlaceWithTags.valueAt(i);
				// Both maps hold the same place sids, always added together in getPlaceWithTags,
				// and LongSparseArray keeps keys sorted, so valueAt(i) here pairs with keyAt(i) of
				// the tag map.
				ArrayList<SequenceInterface> sequences = mPlaceWithSequences.valueAt(i);
				if(value.size() > 0){
					aryList.add(new PlaceSidsWithTagIds(placeSid, value, sequences));
				}
				
			}
			
			return aryList;
		}
		
		@Override
		public String toString(){
			return mPlaceWithTags.toString();
		}
		
	}
	
}
