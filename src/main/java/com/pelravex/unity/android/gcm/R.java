package com.pelravex.unity.android.gcm;

public final class R {
	public static final class attr {
		public static final int circleCrop = 2130772153;
		public static final int imageAspectRatio = 2130772152;
		public static final int imageAspectRatioAdjust = 2130772151;
	}
	public static final class color {
		public static final int icon_notification_color = 2131296314;
	}
	public static final class drawable {
		public static final int icon_notification = 2130837636;
	}
	public static final class id {
		public static final int adjust_height = 2131361821;
		public static final int adjust_width = 2131361822;
		public static final int none = 2131361806;
	}
	public static final class integer {
		public static final int google_play_services_version = 2131427331;
	}
	public static final class string {
		public static final int app_name = 2131034180;
		public static final int common_google_play_services_unknown_issue = 2131034155;
	}
	public static final class styleable {
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int[] LoadingImageView = {
			2130772151, 2130772152, 2130772153
		};
	}
}
