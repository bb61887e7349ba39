package tw.com.valnevel.ewmpp;

public final class R {
	public static final class color {
		public static final int colorAccent = 0x7f0b0014;
		public static final int colorPrimary = 0x7f0b0015;
		public static final int colorPrimaryDark = 0x7f0b0016;
	}

	public static final class drawable {
		public static final int ic_action_search = 0x7f02024e;
		public static final int ic_launcher = 0x7f02024f;
	}

	public static final class id {
		public static final int button_connect = 0x7f0d012d;
		public static final int button_connect2 = 0x7f0d012f;
		public static final int button_panpel = 0x7f0d012c;
		public static final int button_stop = 0x7f0d012e;
		public static final int button_stop2 = 0x7f0d0130;
		public static final int editText_address = 0x7f0d012a;
		public static final int editText_log = 0x7f0d0129;
		public static final int editText_port = 0x7f0d012b;
	}

	public static final class layout {
		public static final int activity_ewmpp_main = 0x7f040030;
	}

	public static final class mipmap {
		public static final int ic_launcher = 0x7f030000;
	}

	public static final class string {
		public static final int app_name = 0x7f070039;
	}

	public static final class style {
		public static final int AppTheme = 0x7f0900a5;
	}

}
