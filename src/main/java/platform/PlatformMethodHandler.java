/*
 * Serves Flutter method-channel calls for several channels, chosen by the operation number given
 * at construction. Operation 0 toggles a settings observer, 1 reads or switches the launcher icon
 * alias, 2 sets the keyboard adjust mode, 3 reports the channel read from the installed APK, and 4
 * handles device ids and external UUID files. Any other value picks images or video. Within each
 * case the method name picks the action, and unknown names get notImplemented. Lasting state, such
 * as the listening flag and the observer, lives on the MainActivity passed in.
 */
package platform;

import kotlin.ranges.RangesKt;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import info.ChannelInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import app.camera.ApkChannelReader;
import app.dispatch.ChannelResult;

import observers.SettingsObserver;

import com.example.flutter_demo.MainActivity;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static android.content.pm.PackageManager.DONT_KILL_APP;

public final class PlatformMethodHandler implements MethodCallHandler {
    // Selects which channel's calls this handler serves.
    public final int operation;
    /**
     * Shared by every branch for its content resolver, package manager, window and helper methods.
     */
    public final MainActivity activity;

    public PlatformMethodHandler(MainActivity activity, int operation) {
        this.operation = operation;
        this.activity = activity;
    }

    /**
     * ok and currentIcon are per-call locals. currentIcon stays null unless getCurrentIcon finds a
     * match, so it serves as a null fallback in setIcon and getChannel.
     */
    @Override
    public final void onMethodCall(MethodCall call, Result result) throws PackageManager.NameNotFoundException {
        int operation = this.operation;
        boolean ok = true;
        String currentIcon = null;
        MainActivity activity = this.activity;
        switch (operation) {
            case 0:
                {
                    // Throws at once if call is null, before any branch reads it.
                    Intrinsics.checkNotNullParameter(call, "call");
                    if (Intrinsics.areEqual(call.method, "setListening")) {
                        // Comparing with true makes a missing or non-boolean enabled argument
                        // count as false.
                        boolean enabled = Intrinsics.areEqual(call.argument("enabled") ,true);
                        boolean listening = activity.listening;
                        SettingsObserver observer = activity.settingsObserver;
                        // Acting only on a change keeps the observer from being registered twice
                        // or unregistered while not registered. A repeated call with the same
                        // value just succeeds.
                        if (enabled!=listening) {
                            activity.listening = enabled;
                            if (enabled) {
                                // Passing true also reports changes to URIs below the system
                                // settings table. onListeningStarted runs only when turning on.
                                activity.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,true, observer);
                                activity.onListeningStarted();
                            } else {
                                activity.getContentResolver().unregisterContentObserver(observer);
                            }
                        }
                        result.success(null);
                    } else {
                        result.notImplemented();
                    }
                    return;
                }
            case 1:
                {
                    Intrinsics.checkNotNullParameter(call, "call");
                    String method = call.method;
                    if (method != null) {
                        // The hash narrows the name and equals confirms it, so a different string
                        // with a colliding hash still reaches notImplemented.
                        int hash = method.hashCode();
                        int index = 0;
                        if (hash != -39366564) {
                            if (hash != 1158616740) {
                                if (hash == 1984654331 && method.equals("setIcon")) {
                                    String iconName = call.argument("iconName");
                                    activity.getClass();
                                    try {
                                        PackageManager packageManager = activity.getPackageManager();
                                        // MATCH_DISABLED_COMPONENTS also lists disabled aliases,
                                        // so switching to an alias that is currently off still
                                        // finds it.
                                        ActivityInfo[] activities = packageManager.getPackageInfo(activity.getPackageName(),PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities;
                                        if (activities!=null) {
                                            ArrayList aliases = new ArrayList();
                                            for (ActivityInfo info : activities) {
                                                // Only entries with a targetActivity are activity
                                                // aliases; real activities are never enabled or
                                                // disabled here.
                                                if (info.targetActivity!=null) {
                                                    aliases.add(info);
                                                }
                                            }
                                            if (!aliases.isEmpty()) {
                                                // A null, blank or "0" iconName falls back to
                                                // currentIcon, which is still null in this branch,
                                                // so the lookup uses a null key.
                                                String name = iconName!=null && !StringsKt.isBlank(iconName) && !iconName.equals("0") ? iconName: currentIcon;
                                                String className = (String) MainActivity.iconAliases().get(name);
                                                if (className!=null) {
                                                    // Alias class names are gathered so that className
                                                    // can be checked before any component state changes.
                                                    ArrayList names = new ArrayList(CollectionsKt.collectionSizeOrDefault(aliases, 10));
                                                    int count = aliases.size();
                                                    int nameIndex = 0;
                                                    while (nameIndex < count) {
                                                        Object item = aliases.get(nameIndex);
                                                        nameIndex = nameIndex + 1;
                                                        names.add(((ActivityInfo)item).name);
                                                    }
                                                    // A name that is not a declared alias leaves every
                                                    // alias as it was and replies false.
                                                    if (CollectionsKt.toSet(names).contains(className)) {
                                                        // Enable only the chosen alias, disable all others.
                                                        int aliasCount = aliases.size();
                                                        int aliasIndex = 0;
                                                        while (aliasIndex < aliasCount) {
                                                            Object item = aliases.get(aliasIndex);
                                                            aliasIndex = aliasIndex + 1;
                                                            ActivityInfo alias = (ActivityInfo)item;
                                                            boolean enabled = Intrinsics.areEqual(alias.name ,className);
                                                            // Example: with aliases A, B and C and className B,
                                                            // B becomes ENABLED and A and C become DISABLED.
                                                            // DONT_KILL_APP keeps the process running while the
                                                            // state changes. If a call throws partway, the
                                                            // aliases already handled keep their new state and
                                                            // the reply is false.
                                                            packageManager.setComponentEnabledSetting(new ComponentName(activity.getPackageName(),alias.name), enabled ? COMPONENT_ENABLED_STATE_ENABLED: COMPONENT_ENABLED_STATE_DISABLED,DONT_KILL_APP);
                                                        }
                                                    } else {
                                                        ok = false;
                                                    }
                                                } else {
                                                    ok = false;
                                                }
                                            } else {
                                                ok = false;
                                            }
                                        } else {
                                            ok = false;
                                        }
                                    } catch (Exception ex) {
                                        // Any exception, including NameNotFoundException from
                                        // getPackageInfo, becomes a false reply instead of a
                                        // channel error.
                                        ok = false;
                                    }
                                    Boolean resultValue = ok;
                                    // Replies true only when every alias was updated; each
                                    // rejection path above sets false.
                                    result.success(resultValue);
                                    return;
                                }
                            } else if (method.equals("isSupported")) {
                                // Always answers true; no capability is checked.
                                Boolean resultValue = Boolean.TRUE;
                                result.success(resultValue);
                                return;
                            }
                        } else if (method.equals("getCurrentIcon")) {
                            PackageManager packageManager = activity.getPackageManager();
                            // This call's NameNotFoundException is not caught in this branch; it
                            // leaves onMethodCall through its throws clause.
                            ActivityInfo[] activities = packageManager.getPackageInfo(activity.getPackageName(),PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities;
                            if (activities!=null) {
                                int length = activities.length;
                                while (index < length) {
                                    ActivityInfo info = activities[index];
                                    if (info.targetActivity!=null) {
                                        int state = packageManager.getComponentEnabledSetting(new ComponentName(activity.getPackageName(),info.name));
                                        // An alias counts as on when explicitly enabled, or when
                                        // left at its default state and enabled in the manifest;
                                        // && binds tighter than ||.
                                        if (state==COMPONENT_ENABLED_STATE_ENABLED || state==COMPONENT_ENABLED_STATE_DEFAULT && info.enabled) {
                                            Iterator iterator = MainActivity.iconAliases().entrySet().iterator();
                                            Object item;
                                            Map.Entry candidate;
                                            // Finds the first map entry whose value is this
                                            // alias's class name and whose key is not "0"; item
                                            // ends null when none matches. Example: with {"0"→X,
                                            // "red"→X} and X enabled, the result is "red".
                                            do {
                                                if (!iterator.hasNext()) {
                                                    item = null;
                                                    break;
                                                }
                                                item = iterator.next();
                                                candidate = (Map.Entry)item;
                                            } while (!Intrinsics.areEqual(candidate.getValue() ,info.name) || Intrinsics.areEqual(candidate.getKey() ,"0"));
                                            Map.Entry match = (Map.Entry)item;
                                            if (match!=null) {
                                                currentIcon = (String) match.getKey();
                                            }
                                            // Stops at the first enabled alias even when no key
                                            // matched, leaving currentIcon null in that case.
                                            break;
                                        }
                                    }
                                    index = index + 1;
                                }
                            }
                            // Sends the icon name, or null when no alias is on or none maps back
                            // to a name.
                            result.success(currentIcon);
                            return;
                        }
                    }
                    result.notImplemented();
                    return;
                }
            case 2:
                {
                    Intrinsics.checkNotNullParameter(call, "call");
                    if (!Intrinsics.areEqual(call.method ,"setSoftInputMode")) {
                        result.notImplemented();
                    } else {
                        String mode = call.argument("mode");
                        // Only "nothing" selects ADJUST_NOTHING; any other value, including a
                        // missing mode, selects ADJUST_RESIZE.
                        activity.getWindow().setSoftInputMode(Intrinsics.areEqual(mode ,"nothing") ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING: WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        result.success(null);
                    }
                    return;
                }
            case 3:
                {
                    Intrinsics.checkNotNullParameter(call, "call");
                    if (Intrinsics.areEqual(call.method ,"getChannel")) {
                        Context applicationContext = activity.getApplicationContext();
                        String sourceDir;
                        try {
                            // sourceDir is the APK path. A missing ApplicationInfo or any
                            // throwable leaves it null, and then no channel is looked up.
                            ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
                            if (applicationInfo!=null) {
                                sourceDir = applicationInfo.sourceDir;
                            } else {
                                sourceDir = null;
                            }
                        } catch (Throwable ex) {
                            sourceDir = null;
                        }
                        ChannelInfo channelInfo;
                        // isEmpty treats null and "" alike, so both skip reading the file.
                        if (!TextUtils.isEmpty(sourceDir)) {
                            File file = new File(sourceDir);
                            HashMap map;
                            try {
                                // read returns JSON text or null. A JSONException from parsing or
                                // from getString drops the whole map, not just one key.
                                String json = ApkChannelReader.read(file);
                                if (json!=null) {
                                    JSONObject object = new JSONObject(json);
                                    Iterator iterator = object.keys();
                                    map = new HashMap();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next().toString();
                                        map.put(key,object.getString(key));
                                    }
                                } else {
                                    map = null;
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                map = null;
                            }
                            if (map!=null) {
                                // Only the channel entry is used; a JSON without that key yields a
                                // null channel. The other keys are discarded.
                                String channel = (String)map.get("channel");
                                map.remove("channel");
                                channelInfo = new ChannelInfo(channel,2);
                            } else {
                                channelInfo = null;
                            }
                        } else {
                            channelInfo = null;
                        }
                        // currentIcon is always null in this case, so null is sent whenever no
                        // channel was found.
                        String channel = channelInfo!=null ? channelInfo.channel: currentIcon;
                        result.success(channel);
                    } else {
                        result.notImplemented();
                    }
                    return;
                }
            case 4:
                {
                    // Starting from "" means a failure in the digest step still replies with an
                    // empty string, never an error.
                    String deviceId = "";
                    Intrinsics.checkNotNullParameter(call, "call");
                    String method = call.method;
                    if (method!=null) {
                        // Same narrowing as before: each hash case confirms the name with equals
                        // and breaks to notImplemented when it differs.
                        switch (method.hashCode()) {
                            case -439846783:
                                {
                                    if (!method.equals("getVueDeviceId")) {
                                        break;
                                    }
                                    // SHA-1 hex of android_id, serial and a UUID derived from build properties.
                                    activity.getClass();
                                    String androidId;
                                    try {
                                        // Each source falls back to "" on null or exception, so a
                                        // missing part is simply left out of the joined text.
                                        androidId = Settings.Secure.getString(activity.getContentResolver(),"android_id");
                                        if (androidId == null) androidId="";
                                    } catch (Exception ex) {
                                        androidId = "";
                                    }
                                    String serial;
                                    try {
                                        serial = Build.SERIAL;
                                        if (serial == null) serial="";
                                    } catch (Exception ex) {
                                        serial = "";
                                    }
                                    String uuid;
                                    try {
                                        // Builds a digit string: the fixed prefix, then each Build
                                        // field's length mod 10. For example, a 12-character BOARD
                                        // adds "2". The serial's length mod 10 is appended last.
                                        StringBuilder idBuilder = new StringBuilder("8545121")
                                            .append(Build.BOARD.length() % 10).append(Build.BRAND.length() % 10).append(Build.DEVICE.length() % 10).append(Build.HARDWARE.length() % 10)
                                            .append(Build.ID.length() % 10).append(Build.MODEL.length() % 10).append(Build.PRODUCT.length() % 10);
                                        String serialValue = Build.SERIAL;
                                        // The int hashCode is widened to long with sign extension,
                                        // so -5 becomes 0xFFFFFFFFFFFFFFFB, and forms the UUID's
                                        // high 64 bits. The serial's hashCode forms the low 64
                                        // bits the same way.
                                        long hash = idBuilder.append((serialValue == null ? "" : serialValue).length() % 10).toString().hashCode();
                                        uuid = new UUID(hash,(serialValue == null ? "" : serialValue).hashCode()).toString();
                                        Intrinsics.checkNotNull(uuid);
                                    } catch (Exception ex) {
                                        uuid = "";
                                    }
                                    String uuidNoDashes = StringsKt.replace(uuid,"-","",false);
                                    StringBuilder builder = new StringBuilder();
                                    // Example: androidId "abc", an empty serial and uuid "1f…"
                                    // join as "abc|1f…". With an empty uuid, "abc|s|" keeps its
                                    // trailing separator.
                                    if (androidId.length() > 0) {
                                        builder.append(androidId);
                                        builder.append("|");
                                    }
                                    if (serial.length() > 0) {
                                        builder.append(serial);
                                        builder.append("|");
                                    }
                                    if (uuidNoDashes.length() > 0) {
                                        builder.append(uuidNoDashes);
                                    }
                                    // When all three parts are empty, nothing is hashed and "" is
                                    // returned.
                                    if (builder.length() != 0) {
                                        try {
                                            // SHA-1 yields 20 bytes, which bytesToHex turns into
                                            // text. Any exception is swallowed and deviceId stays
                                            // "".
                                            MessageDigest digest = MessageDigest.getInstance("SHA1");
                                            digest.reset();
                                            String text = builder.toString();
                                            Intrinsics.checkNotNullExpressionValue(text,"toString(...)");
                                            // Encoding with an explicit UTF-8 keeps the bytes, and
                                            // so the hash, independent of the default charset.
                                            byte[] bytes = text.getBytes(Charsets.UTF_8);
                                            Intrinsics.checkNotNullExpressionValue(bytes,"getBytes(...)");
                                            digest.update(bytes);
                                            byte[] hashBytes = digest.digest();
                                            Intrinsics.checkNotNullExpressionValue(hashBytes,"digest(...)");
                                            deviceId = MainActivity.bytesToHex(hashBytes);
                                        } catch (Exception ex) {
                                        }
                                    }
                                    result.success(deviceId);
                                    return;
                                }
                            case -162872411:
                                {
                                    if (!method.equals("writeExternalUuid")) {
                                        break;
                                    }
                                    String fileName = call.argument("fileName");
                                    String content = call.argument("content");
                                    // Both arguments are required; if either is missing, the reply
                                    // is INVALID_ARGS and nothing is written.
                                    if (fileName!=null && content!=null) {
                                        try {
                                            // Replies true on success. Any exception becomes
                                            // WRITE_ERROR carrying the exception message, which
                                            // may be null.
                                            activity.writeExternalUuid(fileName,content);
                                            Boolean resultValue = Boolean.TRUE;
                                            result.success(resultValue);
                                            return;
                                        } catch (Exception ex) {
                                            String message = ex.getMessage();
                                            result.error("WRITE_ERROR",message,null);
                                            return;
                                        }
                                    }
                                    result.error("INVALID_ARGS","fileName and content required",null);
                                    return;
                                }
                            case 1122095412:
                                {
                                    if (!method.equals("getAndroidId")) {
                                        break;
                                    }
                                    // No fallback here: the raw value, possibly null, is sent,
                                    // whereas getVueDeviceId substitutes "".
                                    String androidId = Settings.Secure.getString(activity.getContentResolver(),"android_id");
                                    result.success(androidId);
                                    return;
                                }
                            case 1575873244:
                                {
                                    if (!method.equals("readExternalUuid")) {
                                        break;
                                    }
                                    String fileName = call.argument("fileName");
                                    if (fileName==null) {
                                        result.error("INVALID_ARGS","fileName required",null);
                                        return;
                                    }
                                    try {
                                        // The content read is returned as is; any exception
                                        // becomes READ_ERROR with its message.
                                        String content = activity.readExternalUuid(fileName);
                                        result.success(content);
                                        return;
                                    } catch (Exception ex) {
                                        String message = ex.getMessage();
                                        result.error("READ_ERROR",message,null);
                                        return;
                                    }
                                }
                            default:
                                break;
                        }
                    }
                    // Reached for an unknown name, a null name, or a name whose hash matches a
                    // case but whose text differs.
                    result.notImplemented();
                    return;
                }
            default:
                {
                    // Any operation value outside 0 to 4 lands here.
                    Intrinsics.checkNotNullParameter(call, "call");
                    String method = call.method;
                    if (Intrinsics.areEqual(method ,"pickImages")) {
                        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        Intrinsics.checkNotNullExpressionValue(uri,"EXTERNAL_CONTENT_URI");
                        Integer limit = call.argument("limit");
                        // limit defaults to 1 and is clamped to 1..3, so 5 becomes 3 and 0 becomes
                        // 1. The cast needs the Result to be a ChannelResult. This branch sends no
                        // reply itself and leaves it to pickMedia.
                        activity.pickMedia(uri,"image/*", RangesKt.coerceIn(limit!=null ? limit.intValue(): 1,1,3),(ChannelResult)result);
                    } else if (Intrinsics.areEqual(method ,"pickVideo")) {
                        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        Intrinsics.checkNotNullExpressionValue(uri,"EXTERNAL_CONTENT_URI");
                        // Video picking always asks for exactly one item.
                        activity.pickMedia(uri,"video/*",1,(ChannelResult)result);
                    } else {
                        result.notImplemented();
                    }
                    return;
                }
        }
    }
}
