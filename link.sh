#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that Maven copied to target/aar, puts
# their classes in target/classes and links the app's resources with theirs into
# target/resources.ap_, which Robolectric loads.
set -euo pipefail
fw=/usr/share/android-framework-res/framework-res.apk
t=target
mkdir -p $t/classes $t/gen
res=()
for aar in $t/aar/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $fw -F $t/resources.ap_ -J $t/gen \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core
# The committed R.java is the app's R; only AndroidX's generated R classes are compiled.
javac -nowarn -d $t/classes $(find $t/gen -name R.java ! -path '*/com/lornero/booth/*')

# A tiny APK of this app at versionCode 2, for the update tests to serve.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.lornero.booth" android:versionCode="2"/>' > $t/gen/AndroidManifest.xml
aapt package -f -M $t/gen/AndroidManifest.xml -I $fw -F $t/booth-v2.apk
