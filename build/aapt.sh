#!/bin/bash
# Unpacks each AAR that Maven copied to target/aar: its classes go into target/classes, and its
# res/ is compiled with src/main/res into target/resources.ap_, with R.java for the app and for
# each AAR package (Robolectric reads the .ap_ through test_config.properties).
set -e
t=target
res=() pkgs=(com.zb.live.sdk) assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p $t/classes $t/generated-sources/r
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  # Kotlin finds an AAR's top-level functions (ComponentActivity.enableEdgeToEdge) by its module file
  [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" 'META-INF/*.kotlin_module' -d $t/classes 2>/dev/null || true; }
  # material's res needs appcompat's, which is not on the build: its classes alone are used
  if [ -d "$d/res" ] && [[ $d != */material-* ]]; then
    # aapt reads ids only in the <item type="id"> form, and knows no attribute newer than its
    # framework-res.apk (Android 10), such as android:lStar
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [[ $d != */material-* ]] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.flutter_demo
P
