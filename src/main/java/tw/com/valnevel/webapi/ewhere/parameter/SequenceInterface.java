/*
 * Declares only getters: a place ID, a tag ID under that place, and that tag's sequence number,
 * its update time and a change flag.
 */
package tw.com.valnevel.webapi.ewhere.parameter;

public interface SequenceInterface {

	/**
	 * 取得地點(場域)流水號
	 */
	public long getPlaceId() ;
	
	/**
	 * 取得地點(場域)下的群組物件流水號
	 */
	public long getPlaceTagId() ;
	
	/**
	 * 取得群組物件指令流水號
	 */
	public long getSequence() ;
	
	/**
	 * 取得流水號更新時間
	 */
	public long getSequenceUpdatedAt() ;
	
	/**
	 * 檢查群組物件流水號是否有被變更
	 */
	public boolean isSequenceChanged() ;
	
}
