/*
 * Works on a list held in descending sequence order, with index 0 highest, and gives a moved item
 * a value between its new neighbours. dichotomyCollision moves the item to its purpose index,
 * takes a value from calculateDichotomyValue, then scans upward for neighbours that no longer
 * strictly descend and spreads that run with procCollision. setDifference must run first, because
 * it is the only place that sets the step, the maximum and the per-item gap.
 */
package tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy;

import java.util.ArrayList;

public class DichotomyTools {

	private long mDifference; // 差值
	private long mLongMax; // 紀錄允許的最大值
	private long mLongCollision; // 紀錄衝撞的時候每一個資料最小值應該要是多少差距

	public void setDifference(long value) {
		mDifference = value;
		mLongMax = Long.MAX_VALUE;
		// procCollision widens a run until its bounds are at least this gap times (items + 1)
		// apart.
		mLongCollision = (long) (Math.pow(2, 16) - 1); // 65535
	}

	public long getDifference() {
		return mDifference;
	}

	public ArrayList<DichotomyInterface> dichotomyCollision(
			ArrayList<DichotomyInterface> source, int index) {

		if (source == null || (index >= source.size()) || (index < 0)) {
			return source;
		}

		boolean isCollision = false;
		int startCollision = 0;
		int endCollision = 0;

		// datas is the caller's list, so the move and every new value change source in place.
		// purpose must be a valid insert index after the removal, or add throws.
		ArrayList<DichotomyInterface> datas = source;
		DichotomyInterface move = datas.get(index);

		int purpose = move.getPurposeIndex(); // 目的要移動的目的位置
		datas.remove(index);
		datas.add(purpose, move);

		// 把移動的資料丟進去算值
		long value = calculateDichotomyValue(purpose, datas);
		move.setSequenceValue(value);

		int start = purpose + 1; // 要檢查的起始點是移動者的下一個
		if (start < 0) {
			start = 0;
		}

		// Clamping keeps start a valid index when the item went last. The loop then walks up to
		// index 1, and an item not strictly below the one above opens a run. For example, values
		// 10, 9, 9 at indexes 1 to 3 give start 3 and end 2.
		if (start >= datas.size()) {
			start = datas.size() - 1;
		}

		// 從後面開始訪問
		for (int i = start; i > 0; i--) {

			DichotomyInterface object = datas.get(i);
			DichotomyInterface prew = datas.get(i - 1);

			boolean thanPrewSize = object.getSequenceValue() >= prew
					.getSequenceValue();

			if (thanPrewSize) {
				// 目前這一個的值要比後面的大 就發生衝撞
				if (!isCollision) {
					isCollision = true;
					startCollision = i;
				}
			} else {

				// 目前這一個的值要比後面的小，找到衝撞資料起始點與結束點 進行處理衝撞
				if (isCollision) {
					endCollision = i;
					procCollision(datas, startCollision,
							endCollision);
					isCollision = false;
					break; // 找到一個連續衝撞就處理掉 再來離開四捨五入
				}
			}
		}

		if (isCollision) {
			procCollision(datas, startCollision, endCollision);
		}

		source = datas;
		return source;
	}

	/***
	 * 當衝撞發生的時候 從衝撞的開始點前一個 看要退幾個來做4捨5入處理
	 * @param datas
	 * @param start 需要處理的資料起始點
	 * @param end 需要處理的資料結束點
	 */
	private void procCollision(ArrayList<DichotomyInterface> datas, int start,
			int end) {

		boolean assignFinish = false;
		long greatest = getGreatest(datas); // 取得現在的最大值 準備做參考的資料
		long count = start - end + 1;
		while (!assignFinish) {

			// 4捨5入的過程出現超過上線時候才會處理
			if (end <= 0) {
				if (isOverFlow(greatest)) {//把資料重新排序
					reOrderDatas(datas);
					break;
				}
			}

			// The bounds are the item above the run and the item below it. At the top, the upper
			// bound becomes greatest plus mDifference, and below the last item the lower bound is
			// 0.
			long zoneMax = getPrewDifference(datas, end, greatest);
			long zoneMin = getNextDifference(datas, start);

			// 檢查區域最大值-最小值相較 得到的差值要比要處理的數量再乘上衝撞資料量要大才執行4捨5入
			boolean isEnough = zoneMax >= (zoneMin + (mLongCollision
					* (count + 1)));

			if (!isEnough) {

				// When the gap is too narrow, the run grows upward by one item and the loop
				// retries. Once end reaches 0, greatest takes the last upper bound, so each
				// further pass raises that bound by mDifference until the gap is wide enough.
				end--; // 衝撞處理

				// 退到最後一個的時候準備處理完全清空 那時候的最大差值是現在的最大差值
				if (end <= 0) {
					greatest = zoneMax;
					continue;
				}

				count++; // 重新設定要處理的元件資料量
				continue;
			}

			// Spreads the run evenly from the bottom up. For example, bounds 0 and 300001 with two
			// items give a range of 150000, so start gets 150000 and end gets 300000.
			long range = (zoneMax - 1 - zoneMin) / count;
			if (end < 0) {
				end = 0;
			}
			long multiplier = 1;
			for (int i = start; i >= end; i--) {
				DichotomyInterface object = datas.get(i);
				object.setSequenceValue((range * multiplier) + zoneMin);
				multiplier++;
			}
			break;
		}
	}

	/***
	 * 取得下一個的值
	 * @param datas
	 * @param current
	 */
	private long getNextDifference(ArrayList<DichotomyInterface> datas,
			long current) {
		long retDifference = 0;
		if (current < 0) { // 代表開頭 就會回傳0
			retDifference = 0;
		} else if (current == (datas.size() - 1)) {
			retDifference = 0;
		} else {
			DichotomyInterface object;
			if (current >= datas.size()) {
				object = datas.get(datas.size() - 1);
			} else {
				object = datas.get((int) (current + 1));
			}
			retDifference = object.getSequenceValue();
			if (retDifference < 0) {
				retDifference = 0;
			}
		}
		return retDifference;
	}

	/***
	 * 取得前一個差值
	 * @param datas
	 * @param current
	 * @return
	 */
	private long getPrewDifference(ArrayList<DichotomyInterface> datas,
			long current, long greatest) {

		long retDifference = 0;

		long totalCount = datas.size();
		if (current >= totalCount) {
			retDifference = mDifference + greatest;
		} else if (current <= 0) {
			retDifference = mDifference + greatest;
		} else {
			DichotomyInterface object = datas.get((int) (current - 1));
			retDifference = object.getSequenceValue();
		}
		return retDifference;
	}

	/***
	 * 取得最大值
	 * @param datas
	 * @return
	 */
	private long getGreatest(ArrayList<DichotomyInterface> datas) {
		long greatest = mDifference;
		for (DichotomyInterface protocol : datas) {
			long order = protocol.getSequenceValue();
			if (order > greatest) {
				greatest = order;
			}
		}
		return greatest;
	}

	/***
	 * 計算四捨5入的值
	 * @param index
	 * @param datas
	 * @return
	 */
	public long calculateDichotomyValue(long index,
			ArrayList<DichotomyInterface> datas) {

		long retDichotomy = 0;

		// index要大於0 且小於陣列資料的長度+最後一筆
		if (index <= 0) {
			// The top slot gets greatest plus mDifference; with a largest value of 4000 and a step
			// of 1000, that is 5000.
			long greatest = getGreatest(datas);
			if (isOverFlow(greatest)) {
				reOrderDatas(datas);
				greatest = getGreatest(datas);
				retDichotomy = greatest;
			} else {
				retDichotomy = greatest + mDifference;
			}
		} else {
			// The last slot takes half the value above it, so 1000 above gives 500; this needs at
			// least two items.
			if (index >= (datas.size() - 1)) { // 最後一筆
				DichotomyInterface last = datas.get(datas.size() - 2);
				retDichotomy = last.getSequenceValue() / 2;
			} else {

				long greatest = getGreatest(datas);
				long zoneMax = getPrewDifference(datas, index, greatest);
				long zoneMin = getNextDifference(datas, index);
				// This is the midpoint of the neighbours: 3000 above and 1000 below give 2000.
				retDichotomy = zoneMin + ((zoneMax - zoneMin) / 2);

			}
		}

		return retDichotomy;
	}

	/***
	 * 資料重新排序 從最大值開始 推到最小值
	 * @param datas
	 */
	private void reOrderDatas(ArrayList<DichotomyInterface> datas) {

		long totalCount = datas.size();

		for (DichotomyInterface protocol : datas) {
			// Assigns multiples of mDifference in list order, so three items with a step of 100
			// get 300, 200 and 100.
			protocol.setSequenceValue(mDifference * totalCount);
			totalCount--;
		}
	}

	/***
	 * 檢查是否要超過設定
	 * @param value
	 * @return
	 */
	public boolean isOverFlow(long value) {
		boolean ret = false;

		if (mLongMax < value) {
			ret = true;
		}
		return ret;
	}

}
