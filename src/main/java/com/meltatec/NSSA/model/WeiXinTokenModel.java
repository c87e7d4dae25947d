/*
 * Carries a token and an openid between components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the two strings in the same order, access_token then openid. If the
 * order differed, the values would swap on unparceling.
 */
package com.meltatec.NSSA.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 微信授权返回的token，经Intent传递
 */
public class WeiXinTokenModel implements Parcelable {
    public String access_token;
    public String openid;

    public WeiXinTokenModel() {
    }

    protected WeiXinTokenModel(Parcel in) {
        access_token = in.readString();
        openid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access_token);
        dest.writeString(openid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable mechanism looks up CREATOR by name to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<WeiXinTokenModel> CREATOR = new Creator<WeiXinTokenModel>() {
        @Override
        public WeiXinTokenModel createFromParcel(Parcel in) {
            return new WeiXinTokenModel(in);
        }

        @Override
        public WeiXinTokenModel[] newArray(int size) {
            return new WeiXinTokenModel[size];
        }
    };
}
