// Stand-in for the Facebook Android SDK's com.facebook.FacebookCallback (not served here).
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);
}
