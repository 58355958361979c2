/*
 * A screen with no UI of its own. The caller starts it through startActivityForResult with a list
 * of permission names, onCreate requests them all at once, and onRequestPermissionsResult folds
 * the answers into one result code before finishing. The caller gets that code in its
 * onActivityResult under the request code it passed.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * Asks for the permissions it was started with, then finishes with RESULT_OK when all are granted
 * and RESULT_CANCELED otherwise.
 */
public class PermissionsActivity extends Activity {

    /**
     * Intent extra that carries the String array of permissions from startActivityForResult to
     * onCreate.
     */
    private static final String EXTRA_PERMISSIONS = "util.PermissionsActivity.permissions";

    private static final int PERMISSION_REQUEST_CODE = 0;

    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks on every creation, so a recreated screen asks again.
        ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int result = RESULT_OK;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                // One denial is enough. The loop keeps going, but the result stays
                // RESULT_CANCELED.
                result = RESULT_CANCELED;
            }
        }
        setResult(result);
        finish();
    }
}
