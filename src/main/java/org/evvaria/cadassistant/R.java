package org.evvaria.cadassistant;

public final class R {
	public final static class mipmap {
		public static final int ic_launcher = 2130903040;
		public static final int ic_launcher_background = 2130903041;
		public static final int ic_launcher_foreground = 2130903042;
	}

	public final static class layout {
		public static final int splash = 2130968576;
	}

	public final static class drawable {
		public static final int splash = 2130837504;
	}

	public final static class attr {
	}


	public final static class string {
		public static final int app_name = 2131099648;
		public static final int ministro_not_found_msg = 2131099649;
		public static final int ministro_needed_msg = 2131099650;
		public static final int fatal_error_msg = 2131099651;
		public static final int unsupported_android_version = 2131099652;
	}

	public final static class array {
		public static final int qt_sources = 2131034112;
		public static final int bundled_libs = 2131034113;
		public static final int qt_libs = 2131034114;
		public static final int bundled_in_lib = 2131034115;
		public static final int bundled_in_assets = 2131034116;
	}
}
