package com.lanralor.gdtool;

public final class R {
	private R() {
	}

	public static final class layout {
		public static final int gdtool_loading = 2131492913;
		public static final int layout_progressbar = 2131492919;

		private layout() {
		}
	}

	public static final class string {

		public static final int app_name = 2131820573;

		private string() {
		}
	}

	public static final class style {
		public static final int AppBaseTheme = 2131886085;
		public static final int AppTheme = 2131886086;
		public static final int LodingDialog = 2131886285;
		public static final int gdtool_LoadingDialog = 2131886517;

		private style() {
		}
	}
}
