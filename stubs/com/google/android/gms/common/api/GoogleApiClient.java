// Stand-in for Google Play services' API client (sign-in is not rebuilt here): connect() answers on
// the main looper, connected with the device's first com.google account, or failed with
// SIGN_IN_REQUIRED and a resolution that starts a sign-in screen when the device holds none.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private ConnectionCallbacks mCallbacks;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Each call replaces the single stored callback; Play services keeps a list and calls
         * every callback added.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        /**
         * The API is ignored, and build() never checks that one was added; Play services' build()
         * throws when no API was added.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addScope(Object scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder mBuilder;
    private Account mAccount;
    private boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mBuilder = builder;
    }

    public void connect() {
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting)
                    return;
                mConnecting = false;
                Account[] accounts = AccountManager.get(mBuilder.mContext).getAccountsByType("com.google");
                if (accounts.length > 0) {
                    mAccount = accounts[0];
                    mBuilder.mCallbacks.onConnected(null);
                } else {
                    Intent signIn = new Intent("com.google.android.gms.SIGN_IN");
                    PendingIntent resolution = PendingIntent.getActivity(mBuilder.mContext, 0, signIn, PendingIntent.FLAG_IMMUTABLE);
                    mBuilder.mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution, "no Google account on this device"));
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mAccount = null;
    }

    public boolean isConnected() {
        return mAccount != null;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** The signed-in account, or null; the stand-in's games API reads the player from it. */
    public Account getAccount() {
        return mAccount;
    }
}
