package android.support.v4.content;

import android.content.Context;

/** Stand-in for the support ContextCompat: hands on to the platform. */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
