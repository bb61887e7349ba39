/*
 * Wraps an inflated map-option panel: it finds the cancel button and the row of map-type toggles,
 * then wires click handlers that hide the panel. Tapping the outer area or the cancel button only
 * hides it. Each map-type toggle, once an EZMap has been supplied through setEZMap, switches the
 * map type, marks itself as the single checked and unclickable toggle among its siblings, then
 * hides the panel; with no map set, a toggle tap does nothing.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import tw.com.valnevel.apps.ezmap.EZMap;

public class MapOptionSectionView {

	/**
	 * Null until setEZMap is called; every toggle handler checks it and skips all its work while
	 * it is null.
	 */
	private EZMap mEZMap;
	private Context mContext;
	private View mView;
	
	private Button mButtonCancelButton;
	private View mLinearLayoutMapOptionNormal;
	
	public MapOptionSectionView(Context context, View view) {
		this.mContext = context;
		this.mView = view;
		
		// initView must run first because initViewEvent attaches listeners to the views it looks
		// up.
		initView();
		
		initViewEvent();
	}
	
	public void setEZMap(EZMap EZMap) {
		this.mEZMap = EZMap;
	}
	
	private void initView() {
		mButtonCancelButton = (Button) mView.findViewById(R.id.button_cancelButton);
		mLinearLayoutMapOptionNormal = mView.findViewById(R.id.linearLayoutmapOption_normal);
	}
	
	private void initViewEvent() {
		
		// 最外圍
		mView.findViewById(R.id.relativeLayout_mapOptionSection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setVisibility(View.GONE);
			}
		});	
		
		// 取消按鈕
		mButtonCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setVisibility(View.GONE);
			}
		});	
		
		// The Standard, Hybrid and Satellite handlers follow the same steps; only the map type
		// passed to EZMap differs.
		mLinearLayoutMapOptionNormal.findViewById(R.id.toggleButton_mapOptionStandard).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mEZMap != null) {
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_NORMAL);
					
					// 轉換按鈕互斥狀態
					ViewGroup vg = (ViewGroup) v.getParent();
					// Walks every child of the tapped toggle's parent: the tapped one is checked
					// and made unclickable so a second tap cannot turn it off, the rest are
					// unchecked and clickable, which gives radio-group behaviour.
					for (int i = 0; i < vg.getChildCount(); i++) {
						try {
							// A sibling that is not a ToggleButton fails this cast; the catch
							// prints the trace and the loop goes on with the next child.
							ToggleButton childView = (ToggleButton) vg.getChildAt(i);
							
							if(v.equals(childView)) {
								childView.setClickable(false);
								childView.setChecked(true);
							} else {
								childView.setClickable(true);
								childView.setChecked(false);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					setVisibility(View.GONE);
				}
			}			
		});
		
		mLinearLayoutMapOptionNormal.findViewById(R.id.toggleButton_mapOptionHybird).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mEZMap != null) {
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_HYBRID);
				
					// 轉換按鈕互斥狀態
					ViewGroup vg = (ViewGroup) v.getParent();
					for (int i = 0; i < vg.getChildCount(); i++) {
						try {
							ToggleButton childView = (ToggleButton) vg.getChildAt(i);
							
							if(v.equals(childView)) {
								childView.setClickable(false);
								childView.setChecked(true);
							} else {
								childView.setClickable(true);
								childView.setChecked(false);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					setVisibility(View.GONE);
				}
			}			
		});
		
		mLinearLayoutMapOptionNormal.findViewById(R.id.toggleButton_mapOptionSatellite).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mEZMap != null) {
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_SATELLITE);
				
					// 轉換按鈕互斥狀態
					ViewGroup vg = (ViewGroup) v.getParent();
					for (int i = 0; i < vg.getChildCount(); i++) {
						try {
							ToggleButton childView = (ToggleButton) vg.getChildAt(i);
							
							if(v.equals(childView)) {
								childView.setClickable(false);
								childView.setChecked(true);
							} else {
								childView.setClickable(true);
								childView.setChecked(false);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					setVisibility(View.GONE);
				}
			}			
		});
	}
	
	/**
	 * Shows or hides the whole section; takes View.VISIBLE, View.INVISIBLE or View.GONE.
	 */
	public void setVisibility(int status) {
		mView.setVisibility(status);
	}
	
}
