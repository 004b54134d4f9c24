package com.elnetec.apm.uem.mobile.android;

import android.os.Build;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * This implements a root detector and is helpful in libraries to detect if the device
 * running the app is rooted or not.
 *
 * Three methods are available for rooted-device detection
 * <ol>
 *   <li>Checks for test-keys build tags. This is usually an indicator for rooted devices</li>
 *   <li>Check for the default location for the super-user application</li>
 *   <li>Check whether the su binary can be located</li>
 * </ol>
 *
 */
public class RootDetector {

    private static String LOGTAG = Global.LOG_PREFIX + RootDetector.class.getSimpleName();
    private static File SU_APK = new File("/system/app/Superuser.apk");
    private static String[] WHICH_SU = new String[] { "/system/xbin/which", "su" };

    private static final String TEST_KEYS = "test-keys";

    /**
     *
     * @return true if device is rooted.
     */
    public static boolean isDeviceRooted() {
        // The checks short-circuit, so the su command runs only when the two cheaper checks both
        // return false.
        return checkTestKeys() || checkSuperuserFiles() || checkSuBinary();
    }

    /**
     * This does detail root detection via super user binary.
     * @return true when su binary exists.
     */
    private static boolean checkSuBinary() {
      boolean isRooted = false;

      Process process = null;
      ArrayList<String> response = new ArrayList<String>();
      BufferedReader in = null;

      // try executing the command
      try {
          // Runs `which su`. Any failure to start the process, such as a missing binary or a
          // denied permission, counts as not rooted.
          process = Runtime.getRuntime().exec(WHICH_SU);
      }
      catch (Exception e) {
          return isRooted;
      }

      // gets the input stream to get the output of the executed command
      try {
          in = new BufferedReader(new InputStreamReader(process.getInputStream()));
      }
      catch(Exception e) {
          Utility.zlogE(LOGTAG, WHICH_SU.toString(), e);
          process.destroy();
          return isRooted;
      }

      // append return output as a response
      if (in != null) {
          try {
          String thisLine = null;

          // Reads the whole output. Only the presence of at least one line matters, not its
          // content.
          while ((thisLine = in.readLine()) != null) {
              response.add(thisLine);
          }
          }
          catch(Exception e) {
              // A read error returns false even if some lines were already collected.
              Utility.zlogE(LOGTAG, WHICH_SU.toString(), e);
              return isRooted;
          }
          finally {
              try {
                  in.close();
              }
              catch(Exception e) {
              }
              process.destroy();
          }
      }

      // when a response is received the output is considered as su has root access
      if (response.size() > 0) {
        isRooted = true;
      }

      return isRooted;
    }

    /**
     * Uses known superuser file detection
     * @return true when root access is detected via known superuser app path check
     */
    private static boolean checkSuperuserFiles() {
        try {
            // An exception from the existence check is logged and treated as not rooted.
            if (SU_APK.exists()) {
                return true;
            }
        }
        catch(Exception e) {
            Utility.zlogE(LOGTAG, SU_APK.toString(), e);
        }
        return false;
    }

    /**
     * This checks for test-keys, which usually indicate a build that allows root access.
     * @return true when test-keys are detected in the BUILD TAGS.
     */
    private static boolean checkTestKeys() {
        String tags = Build.TAGS;
        // Build.TAGS may be null, which is treated as no test-keys.
        if (tags != null && tags.contains(TEST_KEYS)) {
            return true;
        }
        else {
            return false;
        }
    }

}
