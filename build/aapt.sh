#!/bin/bash
# Unpacks each AAR that Maven copied to target/aar: its classes go into target/classes, and its
# res/ is compiled with src/main/res into target/resources.ap_, with R.java for the app and for
# each AAR package (Robolectric reads the .ap_ through test_config.properties).
set -e
out=target
res=() pkgs=(com.zb.live.sdk) assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p $out/classes $out/generated-sources/r
for aar in $out/aar/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/classes -x 'META-INF/*'
  # Kotlin finds an AAR's top-level functions (ComponentActivity.enableEdgeToEdge) by its module file
  [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d $out/classes 2>/dev/null || true; }
  # material's res needs appcompat's, which is not on the build: its classes alone are used
  if [ -d "$dir/res" ] && [[ $dir != */material-* ]]; then
    # aapt reads ids only in the <item type="id"> form, and knows no attribute newer than its
    # framework-res.apk (Android 10), such as android:lStar
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [[ $dir != */material-* ]] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $out/generated-sources/r -F $out/resources.ap_
mkdir -p $out/test-classes/com/android/tools
cat > $out/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.flutter_demo
P
