// Stand-in for com.crashlytics.android.answers.SignUpEvent (analytics, not served here): accepts the fields
// and keeps none, as Answers sends nothing.
package com.crashlytics.android.answers;

public class SignUpEvent {

    public SignUpEvent putMethod(String method) {
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        return this;
    }
}
