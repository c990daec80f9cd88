/*
 * Keeps the page shown through loadDataWithBaseURL alive across Android view state save and
 * restore. Each such call records its data and base URL. onSaveInstanceState wraps the superclass
 * state in a LatestPageState only when data has been recorded. onRestoreInstanceState unwraps that
 * state, hands the inner state to WebView and reloads the page. The state object carries both
 * strings through a Parcel.
 */
package com.youdao.dictpad.controls;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class KeepPageWebView extends WebView {
    /**
     * Set by every call to loadDataWithBaseURL, including the one made during restore; a non-null
     * lastLocalData is what makes onSaveInstanceState add the page to the saved state.
     */
    private String lastLocalData;
    private String lastLocalAddress;

    /**
     * Restore always reloads with these fixed values, because the MIME type and encoding of the
     * original call are not kept.
     */
    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "utf-8";

    public KeepPageWebView(Context context) {
        super(context);
    }

    public KeepPageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeepPageWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States saved while lastLocalData was null are plain superclass states, so they are
        // passed through unchanged.
        if (!(state instanceof LatestPageState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        LatestPageState currentState = (LatestPageState)state;
        super.onRestoreInstanceState(currentState.getSuperState());

        // Null or empty data skips the reload, while a null base URL is passed on as null.
        if (currentState.data != null && currentState.data.length() > 0) {
            this.loadDataWithBaseURL(
                    currentState.address == null ? null : currentState.address.toString(), 
                    currentState.data.toString(),
                    MIME_TYPE,
                    ENCODING,
                    null);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (lastLocalData != null) {
            superState = new LatestPageState(superState, lastLocalData, lastLocalAddress);
        }
        return superState;
    }

    /**
     * Records the arguments before delegating so the page can be saved later; only data and
     * baseUrl are kept.
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data,
            String mimeType, String encoding, String failUrl) {
        lastLocalData = data;
        lastLocalAddress = baseUrl;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
    }
    
    /**
     * True once any non-null data has gone through loadDataWithBaseURL, whether from a caller or
     * from onRestoreInstanceState.
     */
    public boolean pageRestored() {
        return lastLocalData != null;
    }

    public static class LatestPageState extends View.BaseSavedState {
        private CharSequence data;
        private CharSequence address;

        public LatestPageState(Parcelable superState, CharSequence data, CharSequence address) {
            super(superState);
            this.data = data;
            this.address = address;
        }

        /**
         * Reads in the same order writeToParcel writes: superclass state, then data, then address;
         * changing either order breaks restore.
         */
        private LatestPageState(Parcel in) {
            super(in);
            this.data = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            this.address = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            TextUtils.writeToParcel(this.data, out, flags);
            TextUtils.writeToParcel(this.address, out, flags);
        }

        @Override
        public String toString() {
            String str = "KeepPageWebView.SavedState{";
            if (this.data != null) str += "data=" + this.data;
            return str + "}";
        }

        /**
         * Android uses this creator to rebuild the state object from the parcel during restore.
         */
        public static final Parcelable.Creator<LatestPageState> CREATOR
        = new Parcelable.Creator<LatestPageState>() {
            public LatestPageState createFromParcel(Parcel in) {
                return new LatestPageState(in);
            }

            public LatestPageState[] newArray(int size) {
                return new LatestPageState[size];
            }
        };
    }
}
