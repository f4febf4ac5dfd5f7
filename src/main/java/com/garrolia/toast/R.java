package com.garrolia.toast;

public final class R {
    public static final class id {
        public static final int popupWindow=0x7f080040;
    }
    public static final class layout {
        public static final int webview_popup=0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f070024;
        public static final int hello=0x7f070023;
    }
}
