/*
 * Stand-in for the EasyPermissions library (no registry here serves it): the calls MainActivity
 * makes, done through the framework's own permission calls.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms)
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /** Asks the framework for the permissions; the rationale is shown by the system dialog's owner. */
    public static void requestPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        activity.requestPermissions(perms, requestCode);
    }

    /**
     * Hands the granted and denied lists to the receiver's callbacks and, when all were granted,
     * runs its methods marked with this request code.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object receiver) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++)
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);

        if (receiver instanceof PermissionCallbacks) {
            if (!granted.isEmpty())
                ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
            if (!denied.isEmpty())
                ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
        }
        if (denied.isEmpty() && !granted.isEmpty())
            runAnnotatedMethods(receiver, requestCode);
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        for (Class<?> c = receiver.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                AfterPermissionGranted a = m.getAnnotation(AfterPermissionGranted.class);
                if (a == null || a.value() != requestCode || m.getParameterTypes().length != 0)
                    continue;
                try {
                    m.setAccessible(true);
                    m.invoke(receiver);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * When a denied permission may no longer be asked for, offers the app's settings page and
     * returns true; otherwise returns false.
     */
    public static boolean checkDeniedPermissionsNeverAskAgain(final Activity activity, String rationale, int positiveButton,
                                                              int negativeButton, DialogInterface.OnClickListener negativeListener,
                                                              List<String> deniedPerms) {
        for (String perm : deniedPerms) {
            if (!activity.shouldShowRequestPermissionRationale(perm)) {
                new AlertDialog.Builder(activity)
                        .setMessage(rationale)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null)));
                            }
                        })
                        .setNegativeButton(negativeButton, negativeListener)
                        .show();
                return true;
            }
        }
        return false;
    }
}
