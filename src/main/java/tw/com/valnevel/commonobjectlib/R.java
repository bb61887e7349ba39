package tw.com.valnevel.commonobjectlib;

public final class R {

	public static final class color {
		public static final int colorAccent=0x7f0b0014;
		public static final int colorPrimary=0x7f0b0015;
		public static final int colorPrimaryDark=0x7f0b0016;
	}
	public static final class mipmap {
		public static final int ic_launcher=0x7f030000;
	}
	public static final class string {
		public static final int app_name=0x7f070039;
	}
	public static final class style {
        public static final int AppTheme=0x7f0900a5;
	}
}
