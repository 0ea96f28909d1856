/*
 * Answers a request from another activity and finishes at once without showing any layout. The
 * result carries a SUCCESS extra that is "success" only when both expected extras match, the
 * intent names this package, the activity g.app.augl.auglpro.YesItIsPro resolves, and that
 * package's installer matches the expected one. Every other path returns "not success", except an
 * exception other than a failed lookup after the extras matched, which leaves no result set.
 */
package g.app.gl.al.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import kotlin.jvm.internal.Intrinsics;
import app.bitmap.InstallerHelper;

public final class ClearDataComplete extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Bundle bundle = getIntent().getExtras();
        // set once both extras match; from then on the checks below decide the result themselves
        boolean checkForCorrectIntent = false;
        try {
            if (bundle!=null) {
                if (Intrinsics.areEqual(bundle.getString("ISITTHECORRECTPROOWNER"), "YES i'm contributed.makeAUGLpro@janedoe r")) {
                    if (Intrinsics.areEqual(bundle.getString("YESproPack"), "YES i'm contributed.itsPro,&makeAUGLpro@janedoe r")) {
                        checkForCorrectIntent = true;
                        try {
                            // getPackage is null when the intent names no package, so such a
                            // request fails here.
                            if(Intrinsics.areEqual(getIntent().getPackage(), getPackageName())) {
                                ComponentName componentName = new ComponentName("g.app.augl.auglpro", "g.app.augl.auglpro.YesItIsPro");
                                // The returned info is discarded; the call matters only because a
                                // missing activity throws NameNotFoundException, which leads to
                                // the failed result below.
                                getPackageManager().getActivityInfo(componentName, 0);

                                if (isProInstalled()) { // real pro
                                    sharedPreferences.getBoolean("ISPRO", false);
                                    // the pro flags are never written here
                                    if (false) {
                                        SharedPreferences.Editor editor1 = sharedPreferences.edit();
                                        editor1.putBoolean("ISPRO", true);
                                        editor1.putBoolean("BECOMEFREE", false);
                                        editor1.commit();}
                                    // Success and failure use the same key and RESULT_OK, so only
                                    // the extra's value tells them apart.
                                    Intent intent = new Intent();
                                    intent.putExtra("SUCCESS", "success");
                                    setResult(Activity.RESULT_OK, intent);
                                } else {
                                    setFailedResult();
                                }
                            } else {
                                setFailedResult();
                            }
                        } catch (final PackageManager.NameNotFoundException e) {
                            setFailedResult();
                        } catch (Exception e) {
                            // no result is set in this case
                        }
                    }
                }
            }
        } catch(Exception e){
            checkForCorrectIntent = false;
        }

        // Covers a missing bundle, mismatched extras, or an exception while reading them.
        if (!checkForCorrectIntent){
            setFailedResult();
        }
        finish();
    }



    private void setFailedResult(){
        Intent intent=new Intent();
        intent.putExtra("SUCCESS","not success");
        setResult(Activity.RESULT_OK,intent);
    }

    /**
     * True only when the installer reported for g.app.augl.auglpro equals the expected package
     * name; any exception from the lookup yields false.
     */
    private boolean isProInstalled() {
        boolean installed = false;
        try {
            PackageManager pm = getPackageManager();
            InstallerHelper installerHelper = InstallerHelper.INSTANCE;
            installed = Intrinsics.areEqual("com.android.vending", installerHelper.getInstallerPackage(pm, "g.app.augl.auglpro"));
        } catch (Exception e){}

        return installed;
    }

}
