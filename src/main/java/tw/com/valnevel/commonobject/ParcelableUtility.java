/*
 * Copies an object's non-static fields into and out of a Parcel by reflection, starting at the
 * runtime class and recursing up through superclasses until Object or a caller-supplied stop
 * condition ends the walk. writeFields and readFields traverse classes and fields the same way, so
 * a Parcel written by one is meant to be read by the other with the same class chain and the same
 * stop condition. Each field value passes through Parcel.writeValue or Parcel.readValue. Log
 * output is produced only while sIsDebug is true.
 */
package tw.com.valnevel.commonobject;

import android.os.Parcel;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 簡化Parcelabl行為動作
 */
public class ParcelableUtility {
	// 以回遘方式回朔父欄位時，由此介面判斷是否停止，true則為停止回朔
	public static interface ParcelableStopCondition {
		/**
		 * Checked once per class before its fields are handled; true skips that class and every
		 * ancestor above it.
		 */
		boolean isStop(final Class clazz, final Object obj);
	}

	/**
	 * Off by default, so log calls print nothing.
	 */
	private static boolean sIsDebug = false;

	/**
	 * 支援反射模式，以回遘方式找出繼承與屬性，回寫到Parcel
	 *
	 * @param srcObject Serialize來源物件
	 * @param findClass 自動反射預設查詢型別，通常給null讓此工具自動找類別
	 * @param dest Parcel寫入來源
	 * @param condtion 搜尋結束條件判斷
	 */
	public static void writeFields(final Object srcObject, final Class findClass, Parcel dest, final ParcelableStopCondition condtion) {
		// A null findClass marks the first call and starts at the runtime class; each recursive
		// call passes the next superclass instead.
		Class clazz = findClass;
		if (clazz == null) {
			log("writeFields,begin=>" + srcObject.getClass());
			clazz = srcObject.getClass();
			
		}
		Field[] fields = clazz.getDeclaredFields();
		if (Object.class.equals(clazz)) {
			log("writeFields,end=>" + srcObject.getClass());
			
			return;
		}
		// Example: for Foo extends BaseMoObject, Foo's fields are written, then the recursion
		// reaches BaseMoObject, where the condition returns true and the walk ends.
		if (condtion.isStop(clazz, srcObject)) {
			log("writeFields,end=>" + srcObject.getClass());
			// 停止執行
			return;
		}
		for (Field field : fields) {
			if (isStaticField(field)) {
				// 忽略static欄位
				continue;
			}
			try {
				// setAccessible lets private and protected fields be read as well.
				field.setAccessible(true);
				log("writeFields,name=" + field.getName() + ",valie=" + field.get(srcObject));
				dest.writeValue(field.get(srcObject));
			} 
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// 回朔處理繼承shadow field
		writeFields(srcObject, clazz.getSuperclass(), dest, condtion);

	}

	/**
	 * 從Parcel回寫欄位，支援反射繼承回朔模式層層父欄位都讀取回來
	 * 
	 * @param srcObject readFromParcel來源物件
	 * @param findClass 自動反射預設查詢型別，通常給null讓此工具自動找類別
	 * @param in readFromParcel寫入來源
	 * @param condtion 搜尋結束條件判斷
	 */
	public static void readFields(final Object srcObject, final Class findClass, Parcel in,
			final ParcelableStopCondition condtion) {
		Class clazz = findClass;
		if (clazz == null) {
			log("readFields,begin=>" + srcObject.getClass());
			clazz = srcObject.getClass();
		}
		Field[] fields = clazz.getDeclaredFields();
		if (Object.class.equals(clazz)) {
			log("readFields,end=>" + srcObject.getClass());
			return;
		}
		if (condtion.isStop(clazz, srcObject)) {
			// 停止執行
			log("readFields,end=>" + srcObject.getClass());
			return;
		}
		for (Field field : fields) {
			if (isStaticField(field)) {
				// 忽略static欄位
				continue;
			}
			try {
				field.setAccessible(true);
				// Values are consumed in the order they were written; the object's own class
				// loader is passed so app-defined Parcelable or Serializable values can be
				// resolved.
				Object readValue = in.readValue(srcObject.getClass().getClassLoader());
				// set throws IllegalArgumentException when the read value does not fit the field,
				// for example null into a primitive int field; that field is skipped.
				field.set(srcObject, readValue);
				log("readFields,name=" + field.getName() + ",valie=" + field.get(srcObject) + ",readValue[" + readValue
						+ "]");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		readFields(srcObject, clazz.getSuperclass(), in, condtion);
	}

	/**
	 * Static fields belong to the class rather than the instance, so both directions skip them.
	 */
	private static boolean isStaticField(Field field) {
		boolean isStatic = Modifier.isStatic(field.getModifiers());
		if (isStatic) {
			log("isStatic,name=" + field.getName());
		}
		return isStatic;
	}

	private static void log(final String value) {
		if (sIsDebug) {
			Log.d("BaseMoObject", value);
		}
	}
}
