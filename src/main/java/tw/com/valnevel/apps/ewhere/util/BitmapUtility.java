/*
 * Decodes image files into bitmaps bounded by a target size, rotates them by EXIF orientation,
 * scales them, writes JPEG files into the app cache directory and rounds bitmap corners.
 * resizeBitmapFile chains the pieces. It reads only the image bounds, computes a proportional
 * target through resizeByCompareWidthOrHeight, decodes with a sample size from
 * resizeBitmap(String,...), scales again with ThumbnailUtils and then rotates. The decode, scale
 * and rotate methods catch OutOfMemoryError, call System.gc() and retry once, then fall back to
 * null or the input bitmap. The singleton holds no state.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Bitmap 相關的共用方法
 */
public class BitmapUtility {
	/**
	 * Created lazily by getInstance. The class has no instance fields, so every caller shares one
	 * stateless object.
	 */
	private static BitmapUtility instance;
	
	/**
	 * Result holder for resizeByCompareWidthOrHeight. scanle is the proportional factor, 1.0 when
	 * no shrink is needed, and width/height are the scaled target in pixels. They are kept as
	 * doubles and truncated by callers.
	 */
	class Info { 
		double scanle;
		double originWidth;
		double originHeight; 
		double width;
		double height;
	}
	
	private BitmapUtility() {};
	
	/**
	 * 取得 instance 物件
	 * @return
	 */
	public static BitmapUtility getInstance() {
		// Double-checked locking: the outer test skips the lock once the instance exists, and the
		// inner test stops two threads that both saw null from each creating one.
		if(instance == null) {
			synchronized(BitmapUtility.class) {
				if(instance == null) {
					instance = new BitmapUtility();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * 取得 bitmap, 限制在 compareWidth, compareHeight 的像素內, 並取得旋轉後的 bitmap
	 * 系統內建會產生兩張暫存 bitmap
	 * @param filePath
	 * @param compareWidth
	 * @param compareHeight
	 * @param rotate
	 * @return
	 */
	public Bitmap resizeBitmapFile(String filePath, int compareWidth, int compareHeight, float rotate) {
		// step 1, 取得圖片檔案的 pixel 大小
		BitmapFactory.Options option = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile fills outWidth/outHeight without allocating
		// pixels, so a large file costs no bitmap memory here.
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, option);
		int originWidth = option.outWidth;
    	int originHeight = option.outHeight;
    	
    	// step 2. 將原圖用比例的方式縮放
    	Info info = resizeByCompareWidthOrHeight(originWidth, originHeight, compareWidth, compareHeight);
    	// The sampled decode only gets near the target, so this bitmap may still be larger than
    	// info.width x info.height.
    	Bitmap tmpBitmap = resizeBitmap(filePath, (int) info.width, (int) info.height);
    	
    	// step 3. 將步驟 2 在縮放
    	if(info.scanle != 1.0) {
    		// Runs only when a shrink was computed: ThumbnailUtils scales and center-crops the
    		// sampled bitmap to the exact target, and OPTIONS_RECYCLE_INPUT frees the sampled
    		// copy. When scanle is 1.0 the target equals the original size, the sampling loop
    		// stops at once and the decode is already full size.
    		tmpBitmap = this.resizeBitmap(tmpBitmap, (int) info.width, (int) info.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    	}
    	
    	// step 4. 將圖片旋轉 rotate 角度
    	return rotateBitmap(tmpBitmap, rotate, true);
	}
	
	/**
	 * 旋轉 bitmap
	 * @param bmp
	 * @param rotate
	 * @param autoRecycle
	 * @return
	 */
	public Bitmap rotateBitmap(Bitmap bmp, float rotate, boolean autoRecycle) {
		// Null input yields null, and a zero angle returns the same object untouched. Otherwise a
		// rotated copy is made, and the source is recycled if autoRecycle is set. If both attempts
		// run out of memory, the unrotated source is returned and is not recycled.
		Bitmap ret;
		
		if(bmp == null) {
			ret = null;
		} else if(rotate == 0) {
			ret = bmp;
		} else {
			// 旋轉原始 bitmap
	    	Matrix m = new Matrix();
	    	m.setRotate(rotate);
	    	
	    	try {
	    		// The final true turns on filtering for the rotated copy. For 90 degrees width and
	    		// height swap, so 800x600 becomes 600x800.
	    		ret = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	    		
	    		if(autoRecycle && !bmp.isRecycled()) {
	    			bmp.recycle();
	    		}
	    	} catch(OutOfMemoryError e) {
	    		e.printStackTrace();
	    		System.gc();
	    		
	    		try {
	    			ret = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	    			
	    			if(autoRecycle && !bmp.isRecycled()) {
		    			bmp.recycle();
		    		}
	    		} catch(OutOfMemoryError e1) {
	    			e1.printStackTrace();
	    			
	    			ret = bmp;
	    		}
	    	}
		}
		
		return ret;
	}
	
	/**
	 * Takes the smaller of the two ratios so that both sides fit inside the limit with the aspect
	 * kept. Example: 4000x3000 into 1280x1280 gives wscale 0.32 and hscale 0.4267, so scale is
	 * 0.32 and the target is 1280x960. Images already within both limits keep their size with
	 * scale 1.0, so this never enlarges.
	 */
	private Info resizeByCompareWidthOrHeight(int originWidth, int originHeight, int compareWidth, int compareHeight) {
		Info info = new Info();
		info.originHeight = originWidth;
    	info.originWidth = originHeight;
    	
    	// step 2. 比較原圖寬度, 高度, 是否大於限制的寬度, 高度
    	if(originWidth > compareWidth || originHeight > compareHeight) {
    		// 大於就進行縮小
    		double wscale = (double) compareWidth / originWidth;
    		double hscale = (double) compareHeight / originHeight;
    		double scale = (wscale > hscale) ? hscale : wscale;
    		
    		info.scanle = scale;
    		info.width = originWidth * scale;
    		info.height = originHeight * scale;
    	} else {
    		// 小於就直接回傳原圖
    		info.scanle = 1.0;
    		info.width = originWidth;
    		info.height = originHeight;
    	}
    	
    	return info;
	}
	
	/**
	 * 將圖片用指定的尺寸縮放
	 * @param strImage
	 * @param targetWidth
	 * @param targetHeight
	 * @return
	 */
	public Bitmap resizeBitmap(String strImage, int targetWidth, int targetHeight) {
		// step 1. 先取得圖片的尺寸大小
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strImage, option);
		
		// step 2. 計算縮放倍率
		int width = option.outWidth;
		int height = option.outHeight;
		// scale starts at 1 and grows by one for each halving of both sides that stays at or above
		// the target. Example: 4000x3000 toward 1280x960 halves to 2000x1500 (scale 2). 1000 would
		// fall below 1280, so the loop stops and inSampleSize is 2.
		int scale = 1;
		
		//計算縮放比例
		while(true) {
			if(width/2 < targetWidth || height/2<targetHeight) {
			    break;
			}
				
			width /= 2;
			height /= 2;
			scale++; 
		}
		
		// 依縮放比例解碼圖片
		Bitmap ret;
		
		BitmapFactory.Options option1 = new BitmapFactory.Options();
		// This is a fresh Options without inJustDecodeBounds, so this pass really allocates
		// pixels.
		option1.inSampleSize =  scale;
		
		try {
			ret = BitmapFactory.decodeFile(strImage, option1);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			
			System.gc();
			try {
				ret = BitmapFactory.decodeFile(strImage, option1);
			} catch(OutOfMemoryError e1) {
				e1.printStackTrace();
				ret = null;
			}
		}
		
		return ret;
	}
	
	/**
	 * 將圖片用指定的尺寸縮放, 縮放後的圖片和原圖不同
	 * @param source
	 * @param width
	 * @param height
	 * @return
	 */
	public Bitmap resizeBitmap(Bitmap source, int width, int height) {
		Bitmap ret;
		
		try {
			// extractThumbnail scales and center-crops to exactly width x height, so a target
			// whose aspect differs from the source loses edges. This overload leaves the source
			// bitmap alone.
			ret = ThumbnailUtils.extractThumbnail(source, width, height);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			
			System.gc();
			
			try {
				ret = ThumbnailUtils.extractThumbnail(source, width, height);
			} catch(OutOfMemoryError e1) {
				e1.printStackTrace();
				ret = null;
			}
		}
		
		return ret;
	}
	
	/**
	 * Same as the three-argument version but forwards ThumbnailUtils options; resizeBitmapFile
	 * passes OPTIONS_RECYCLE_INPUT. Returns null for a null source or a second out-of-memory.
	 */
	public Bitmap resizeBitmap(Bitmap source, int width, int height, int options) {
		Bitmap ret = null;
		
		if(source != null) {
			try {
				ret = ThumbnailUtils.extractThumbnail(source, width, height, options);
			} catch(OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				
				try {
					ret = ThumbnailUtils.extractThumbnail(source, width, height, options);
				} catch(OutOfMemoryError e1) {
					e1.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * 比較原始圖片的寬, 高, 較大值不超過 maxWidth 或 maxHeight 的值, 進行縮放比例
	 * @param res
	 * @param maxWidth
	 * @param maxHeight
	 * @param isRecycleBitmap
	 * @return
	 */
	public Bitmap resizeBitmapCompareMaxWH(
			Bitmap res, 
			int maxWidth, 
			int maxHeight,
			boolean isRecycleBitmap) {
		Bitmap ret;
		
		if(res == null) {
			ret = null;
		} else {
			// 比較原圖寬度和高度的最大值
			float scale = 0;
			// Scales by the longer side only: a wider image uses maxWidth, otherwise maxHeight,
			// and a square takes the width branch. The factor may exceed 1, so small bitmaps are
			// enlarged. Example: 3000x2000 with maxWidth 1000 gives scale 0.333 and 1000x666.
			int tmp = Math.max(res.getWidth(), res.getHeight());
			
			if(tmp == res.getWidth()) {
				// 寬度較大, 和傳入參數比較
				scale = (float) maxWidth / tmp;
		    } else if(tmp == res.getHeight()){
		    	// 高度較大, 和傳入參數比較
				scale = (float) maxHeight / tmp;
		    }
			
			// 如果想要對圖片進行縮放比例, 縮放後在取得
		    if(scale != 1.0f) {
		    	// resizeBitmap makes a new bitmap, so the source can be recycled afterwards when
		    	// isRecycleBitmap is set. With a factor of exactly 1 the input itself is returned
		    	// instead.
		    	ret = resizeBitmap(res, (int)(res.getWidth() * scale), (int)(res.getHeight() * scale));
		    	
		    	if(isRecycleBitmap && !res.isRecycled()) {
		    		res.recycle();
		    	}
		    } else {
		    	ret = res;
		    }
		}
	    return ret;
	}
	
	/**
	 * 將 bitmap 寫入 cache 資料夾, 檔案類型為 jpeg, 品質 100
	 * @param context
	 * @param bitmap
	 * @param filename
	 * @return
	 */
	public File writeBitmapToJPEGFile(Context context, Bitmap bitmap, String filename) {
		// The File is returned even when opening or writing fails, so the result alone doesn't
		// show whether it holds the image. A cache file with the same name is overwritten.
		File f = new File(context.getCacheDir(), filename);
		
		try {
			FileOutputStream fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100 /* 品質 */, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return f;
	}
	
	/**
	 * 將 bitmap 寫入 cache 資料夾, 檔案類型為 jpeg
	 * @param context
	 * @param bitmap
	 * @param filename
	 * @param quality 品質, 0 - 100
	 * @return
	 */
	public File writeBitmapToJPEGFile(Context context, Bitmap bitmap, String filename, int quality) {
		// Same as the quality-100 overload, but the caller picks the JPEG quality, 0 to 100.
		File f = new File(context.getCacheDir(), filename);
		
		try {
			FileOutputStream fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality /* 品質 */, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return f;
	}
	
	/**
	 * Maps the EXIF orientation tag to degrees for rotateBitmap: ROTATE_90 and TRANSPOSE give 90,
	 * ROTATE_270 and TRANSVERSE give -90, ROTATE_180 and FLIP_VERTICAL give 180, and every other
	 * value gives 0. A missing tag makes Integer.valueOf throw NumberFormatException and an
	 * unreadable file throws IOException; both are caught, so the result is 0.
	 */
	public float getRotate(String path) {
		float ret = 0.0f;
		
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			String  attr = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
			
			int rotationInDegrees = 0;
			int val = Integer.valueOf(attr);
			
			if(val == ExifInterface.ORIENTATION_ROTATE_90 || val == ExifInterface.ORIENTATION_TRANSPOSE) {
				rotationInDegrees = 90;
			} else if(val == ExifInterface.ORIENTATION_ROTATE_270 || val == ExifInterface.ORIENTATION_TRANSVERSE) {
				rotationInDegrees = -90;
			} else if(val == ExifInterface.ORIENTATION_ROTATE_180 || val == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
				rotationInDegrees = 180;
			}
			
			ret = rotationInDegrees;
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 取得圖片檔案的 pixel 大小
	 * @param path
	 * @return
	 */
	public BitmapFactory.Options getImageSize(File path){
		// Stays null only when the file can't be opened. Otherwise the Options carries
		// outWidth/outHeight from a bounds-only decode.
		BitmapFactory.Options ret = null;
		InputStream in = null;
		
		try {
			in = new FileInputStream(path);
			
			ret = new BitmapFactory.Options();
			ret.inJustDecodeBounds = true;
			
			try {
				BitmapFactory.decodeStream(in, null, ret);
			} catch(OutOfMemoryError e) {
				e.printStackTrace();
				
				System.gc();
				
				try {
					BitmapFactory.decodeStream(in, null, ret);
				} catch(OutOfMemoryError e1) {
					e1.printStackTrace();
				}
			}
			
			in.close();
		} catch (IOException e) {
			// 開啟或關閉檔案失敗時, 直接回傳目前的結果
		}
		
		return ret;
	} 
	
	/**
	 * 取得圖片檔案在 maxWidth 和 maxHeight 的參照比較下, 所應該的長寬倍率
	 * @param outWidth
	 * @param outHeight
	 * @param maxWidth
	 * @param maxHeight
	 * @return
	 */
	public BitmapFactory.Options getCompareSize(int outWidth, int outHeight, int maxWidth, int maxHeight) {
		// Same longer-side arithmetic as resizeBitmapCompareMaxWH, but on plain numbers: the
		// would-be size goes into outWidth/outHeight and nothing is decoded. Example: 1200x1600
		// with maxHeight 800 gives scale 0.5 and 600x800.
		BitmapFactory.Options ret = new BitmapFactory.Options();
		
		float scale = 0;
		int tmp = Math.max(outWidth, outHeight);
		
		if(tmp == outWidth) {
			// 寬度較大, 和傳入參數比較
			scale = (float) maxWidth / tmp;
	    } else if(tmp == outHeight){
	    	// 高度較大, 和傳入參數比較
			scale = (float) maxHeight / tmp;
	    }
		
		if(scale != 1.0f) {
			// 需要進行圖片的縮放
			ret.outWidth = (int)(outWidth * scale);
			ret.outHeight = (int)(outHeight * scale);
		} else {
			// 不需要進行圖片的縮放
			ret.outWidth = outWidth;
			ret.outHeight = outHeight;
		}
		
		return ret;
	}
	
	/**
	 * 將原始圖片轉成圓角的圖片, roundPx 為圓角的半徑
	 * @param bitmap srcBitmap
	 * @param roundPx
	 * @return
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		// 儲存結果用的變數
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    
		// canvas 用來將 bitmap 畫在 output, 並且是用 rect 的大小畫的
		// 和原 bitmap 無關係, 所以即使 input Bitmap 不是正方形也沒有關係
	    Canvas canvas = new Canvas(output);
	    Paint paint = new Paint(); // paint 用來畫到 canvas 上
	    
	    // Rect 範圍和 output 一樣大
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);

	    // 抗鋸齒打開, 填滿透明
	    paint.setAntiAlias(true);
	    // Clears the output to transparent. The opaque rounded rectangle drawn next only marks
	    // where pixels will survive, so its color never shows.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(0xff424242); // 可以用於畫四個角
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    // SRC_IN keeps the source bitmap's pixels only where the rounded rectangle has alpha, so
	    // the corners outside it stay transparent.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output; // 回傳畫好的 bitmap
	}
}
