package com.ixrario.sdk;

/**
 * Base of every popup's listener: told when the popup could not be built.
 */
public interface PopupDialogListener {
        /**
         * WebViewDialog calls this when its onCreate throws, and the popup is not shown.
         */
        void onError(Exception e);
}
