/*
 * Picks a device-identifier supplier for the running device, caches it, and reads or creates other
 * device identifiers. initIdentifier reuses the supplier in SupplierHolder if one is there.
 * Otherwise it checks Build fields and system properties in a fixed order to choose a vendor
 * supplier, caches it, swaps a missing or unsupported one for a fallback chain, then calls init
 * with the callback. getImei returns an IMEI or MEID only below Android Q and only with
 * phone-state permission. getGuid reads a UUID from system settings, then from the file given by
 * getGuidFile, then from shared preferences, and creates one and writes it back where it can when
 * none is found.
 */
package device.id;

import common.XiaomiIdSupplier;

import providers.MultiIdSupplier;

import vendor.FallbackIdSupplier;
import vendor.OppoIdSupplier;
import vendor.VendorIdSupplier;
import vendor.HonorIdSupplier;
import vendor.HuaweiIdSupplier;

import extra.PrizeIdSupplier;
import misc.UiVersionIdSupplier;
import fallback.NullIdSupplier;

import identifier.SystemProperties;
import identifier.InitCallback;
import identifier.IdSupplier;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.UUID;

import app.camera.SupplierHolder;

public final class DeviceIds {
    /**
     * Set only by the one-argument constructor; none of the static methods read or write it.
     */
    public String guid;

    public DeviceIds(String guid) {
        this.guid = guid;
    }

    public static void initIdentifier(Context context, InitCallback callback) {
        // A null context stays null and is passed on to the suppliers as is; any non-Application
        // context is replaced by its application context.
        if (context != null && !(context instanceof Application)) {
            context = context.getApplicationContext();
        }

        // Detection below runs only while SupplierHolder.supplier is null; otherwise the cached
        // instance is used and only init runs.
        IdSupplier supplier = SupplierHolder.supplier;
        if (supplier == null) {

            // Checks run top to bottom and the first match decides; Lenovo, ZUK and Motorola all
            // get VendorIdSupplier mode 2.
            if (Build.MANUFACTURER.equalsIgnoreCase("LENOVO")
                    || Build.BRAND.equalsIgnoreCase("LENOVO")
                    || Build.BRAND.equalsIgnoreCase("ZUK")) {
                supplier = new VendorIdSupplier(context, 2);
            } else if (Build.MANUFACTURER.toUpperCase().contains("MOTO") || Build.BRAND.toUpperCase().contains("MOTO")
                    || Build.BRAND.equalsIgnoreCase("MOTOROLA")) {
                supplier = new VendorIdSupplier(context, 2);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("MEIZU") || Build.BRAND.equalsIgnoreCase("MEIZU")
                    || Build.DISPLAY.toUpperCase().contains("FLYME")) {
                // Meizu is also recognised by a Build.DISPLAY containing FLYME.
                supplier = new MultiIdSupplier(context, 3, false);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("NUBIA") || Build.BRAND.equalsIgnoreCase("NUBIA")) {
                supplier = new MultiIdSupplier(context, 4, false);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("XIAOMI")
                    || Build.BRAND.equalsIgnoreCase("XIAOMI")
                    || Build.BRAND.equalsIgnoreCase("REDMI")
                    || Build.MANUFACTURER.equalsIgnoreCase("BLACKSHARK")
                    || Build.BRAND.equalsIgnoreCase("BLACKSHARK")
                    || !TextUtils.isEmpty(SystemProperties.get("ro.miui.ui.version.name", ""))) {
                // Xiaomi-family devices get the multi supplier when GMS is present or the build is
                // non-CN global. Otherwise they get the Xiaomi one.
                if (!TextUtils.isEmpty(SystemProperties.get("ro.com.google.gmsversion", ""))
                        || (!SystemProperties.get("ro.miui.region", "").equalsIgnoreCase("CN")
                        && SystemProperties.get("ro.product.mod_device", "").endsWith("_global"))) {
                    // Example: a device without GMS whose region is IN and whose mod_device ends
                    // in _global takes this branch; a device whose region is CN needs the GMS
                    // property to take it.
                    supplier = new MultiIdSupplier(context, 2, false);
                } else {
                    supplier = new XiaomiIdSupplier(context);
                }
            } else if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG") || Build.BRAND.equalsIgnoreCase("SAMSUNG")) {
                supplier = new VendorIdSupplier(context, 4);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("VIVO")
                    || Build.BRAND.equalsIgnoreCase("VIVO")
                    || !TextUtils.isEmpty(SystemProperties.get("ro.vivo.os.version", ""))) {
                // Vivo is also recognised by a non-empty ro.vivo.os.version.
                supplier = new MultiIdSupplier(context, 5, false);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("ASUS") || Build.BRAND.equalsIgnoreCase("ASUS")) {
                supplier = new VendorIdSupplier(context, 0);
            } else if (Build.BRAND.equalsIgnoreCase("HONOR")
                    && TextUtils.isEmpty(SystemProperties.get("ro.build.version.emui", ""))) {
                // Honor's own supplier, otherwise the one used for Huawei devices
                supplier = new HonorIdSupplier(context);
                // An unsupported Honor supplier falls back to the Huawei one before the common
                // fallback chain below.
                if (!supplier.isSupported()) {
                    supplier = new HuaweiIdSupplier(context);
                }
            } else {
                // Every device not matched above reaches this branch, including Honor devices that
                // report an EMUI version; the brand check counts those as Huawei.
                boolean huaweiOs = Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") || Build.BRAND.equalsIgnoreCase("HUAWEI")
                        || Build.BRAND.equalsIgnoreCase("HONOR");
                if (!huaweiOs) {
                    // Huawei builds report a non-empty OS brand through BuildEx
                    try {
                        // Any failure here, such as the class or method not existing, leaves
                        // huaweiOs false.
                        Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
                        // getOsBrand is called as a static method; Method.invoke ignores the
                        // receiver argument for static methods.
                        Object osBrand = buildEx.getMethod("getOsBrand").invoke(buildEx);
                        huaweiOs = osBrand != null && osBrand.toString().length() > 0;
                    } catch (Throwable e) {
                        // ignore
                    }
                }

                // A Huawei signal, an EMUI version or a Magic version sends control to
                // HuaweiIdSupplier in the final else branch.
                if (!huaweiOs
                        && TextUtils.isEmpty(SystemProperties.get("ro.build.version.emui", ""))
                        && TextUtils.isEmpty(SystemProperties.get("ro.build.version.magic", ""))) {
                    // Devices that are not Oppo, Realme or OnePlus and have no opporom property go
                    // through the Coolpad, Prize, FreeMe and uiversion checks.
                    if (!Build.MANUFACTURER.equalsIgnoreCase("OPPO")
                            && !Build.BRAND.equalsIgnoreCase("OPPO")
                            && !Build.BRAND.equalsIgnoreCase("REALME")
                            && TextUtils.isEmpty(SystemProperties.get("ro.build.version.opporom", ""))
                            && !Build.MANUFACTURER.equalsIgnoreCase("ONEPLUS")
                            && !Build.BRAND.equalsIgnoreCase("ONEPLUS")) {
                        // Stays true when a manufacturer, brand or model name contains COOL, or
                        // when the com.coolpad.deviceidsupport package is installed; only the
                        // catch block clears it.
                        boolean coolpad = true;
                        if (!Build.MANUFACTURER.toUpperCase().contains("COOL")
                                && !Build.BRAND.toUpperCase().contains("COOL")
                                && !Build.MODEL.toUpperCase().contains("COOL")) {
                            try {
                                // getPackageInfo throws when the package is absent, which moves
                                // control into the catch block; a null context also lands there
                                // through the NullPointerException.
                                context.getPackageManager().getPackageInfo("com.coolpad.deviceidsupport", 0);
                            } catch (Throwable e) {
                                coolpad = false;
                                if (SystemProperties.get("ro.odm.manufacturer", "").equalsIgnoreCase("PRIZE")) {
                                    supplier = new PrizeIdSupplier(context, 10);
                                } else if (!TextUtils.isEmpty(SystemProperties.get("ro.build.freeme.label", ""))) {
                                    supplier = new VendorIdSupplier(context, 1);
                                } else {
                                    // If the Prize, FreeMe and uiversion checks all fail, supplier
                                    // stays null and the fallback chain after the branches picks
                                    // one.
                                    if (!TextUtils.isEmpty(SystemProperties.get("ro.build.uiversion", ""))) {
                                        // The supplier is set up through its public fields after
                                        // it is built with 0.
                                        UiVersionIdSupplier idSupplier = new UiVersionIdSupplier(0);
                                        idSupplier.flag = true;
                                        idSupplier.context = context;
                                        supplier = idSupplier;
                                    }

                                }
                            }
                        }
                        // This branch uses the two-argument MultiIdSupplier constructor, unlike
                        // the other MultiIdSupplier branches.
                        if (coolpad) {
                            supplier = new MultiIdSupplier(context, 1);
                        }
                    } else {
                        // Oppo, Realme and OnePlus share this supplier. FallbackIdSupplier
                        // replaces it when it reports no support, and that replacement is checked
                        // again in the chain below.
                        supplier = new OppoIdSupplier(context);
                        if (!supplier.isSupported()) {
                            supplier = new FallbackIdSupplier(context);
                        }
                    }
                } else {
                    supplier = new HuaweiIdSupplier(context);
                }
            }

            // The first choice is cached even when it is null or unsupported; in that case the
            // fallback block overwrites it with the supplier it settles on.
            SupplierHolder.supplier = supplier;
            // Fallback order is VendorIdSupplier mode 3, then MultiIdSupplier mode 2, then
            // NullIdSupplier. NullIdSupplier is taken without a support check, so supplier is
            // never null when init runs.
            if (supplier == null || !supplier.isSupported()) {
                supplier = new VendorIdSupplier(context, 3);
                if (!supplier.isSupported()) {
                    supplier = new MultiIdSupplier(context, 2, false);
                    if (!supplier.isSupported()) {
                        supplier = new NullIdSupplier(0);
                    }
                }
                SupplierHolder.supplier = supplier;
            }
        }

        // Runs on every call, so a later call with a cached supplier calls init again on the same
        // instance.
        supplier.init(callback);
    }

    /**
     * get IMEI
     */
    public static String getImei(Context context) {
        String imei = "";

        // From Android Q on, the empty string is returned and TelephonyManager is never touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return imei;
        }

        // A null context, or a context without READ_PHONE_STATE, leaves the result empty.
        if (context != null
                && context.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // An empty IMEI falls back to the MEID. Any Exception or Error gives the empty
                // string, for example a SecurityException, or a NoSuchMethodError on platforms
                // older than API 26, where these methods do not exist.
                imei = tm.getImei();
                if (TextUtils.isEmpty(imei)) {
                    imei = tm.getMeid();
                }
            } catch (Exception | Error e) {
                imei = "";
            }
        }

        return imei;
    }

    public static String getGuid(Context context) {
        String uuid = "";
        // The lookup order is the system setting GUID_uuid, then the external file, then the
        // GUID/uuid preference. The first non-empty value wins and is not copied to the other
        // stores.
        if (context != null) {
            uuid = Settings.System.getString(context.getContentResolver(), "GUID_uuid");
        }

        if (TextUtils.isEmpty(uuid)) {
            if (context != null) {
                File guidFile = getGuidFile(context);
                if (guidFile != null) {
                    try (BufferedReader reader = new BufferedReader(new FileReader(guidFile))) {
                        // Only the first line of the file is used. A missing, empty or unreadable
                        // file leaves uuid empty or null, and TextUtils.isEmpty treats both as
                        // empty.
                        uuid = reader.readLine();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        // A null context gives the empty string here and never touches preferences.
        if (TextUtils.isEmpty(uuid))
            uuid = context == null ? "" : context.getSharedPreferences("GUID", Context.MODE_PRIVATE).getString("uuid", "");

        // With a null context, a new random UUID is returned on each call and is stored nowhere.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            if (context != null) {
                context.getSharedPreferences("GUID", Context.MODE_PRIVATE).edit().putString("uuid", uuid).apply();
            }

            // canWrite is true only when the app holds the WRITE_SETTINGS grant; otherwise this
            // store is skipped, and failures of putString are ignored.
            if (context != null && Settings.System.canWrite(context)) {
                try {
                    Settings.System.putString(context.getContentResolver(), "GUID_uuid", uuid);
                } catch (Exception e) {
                    // ignore
                }
            }

            if (context != null) {
                File guidFile = getGuidFile(context);
                if (guidFile != null) {
                    // Opening the FileWriter already creates or truncates the file, so the exists
                    // check usually finds it present. Any write failure is ignored.
                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(guidFile))) {
                        if (!guidFile.exists()) {
                            guidFile.createNewFile();
                        }

                        bw.write(uuid);
                        bw.flush();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        return uuid;
    }

    public static File getGuidFile(Context context) {
        // The hidden file Android/.GUID_uuid at the external storage root is used only below
        // Android R, with WRITE_EXTERNAL_STORAGE granted and storage mounted. In every other case
        // null is returned, and getGuid then skips the file for both reading and writing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && context != null
                && context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                && "mounted".equals(Environment.getExternalStorageState())) {
            return new File(Environment.getExternalStorageDirectory(), "Android/.GUID_uuid");
        }

        return null;
    }

    /**
     * Leaves guid null.
     */
    public DeviceIds() {}
}
