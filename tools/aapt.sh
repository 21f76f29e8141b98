#!/bin/sh
# Build step (run by Maven in generate-sources): puts the classes of the AAR dependencies on the
# class paths, makes the R classes and the resource table with Debian's aapt, tells Robolectric
# where they are, and makes the TLS key pair of the server stand-ins in stubs/.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r $T/stubs

unpack_classes() { # aar, destination
    if unzip -l "$1" classes.jar >/dev/null 2>&1; then
        unzip -p "$1" classes.jar > $T/aar-classes.jar
        (cd "$2" && unzip -oq "$OLDPWD/$T/aar-classes.jar")
    fi
}

RES="-S src/main/res"
PKGS=""
for aar in $T/aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" $T/classes
    if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
        rm -rf $T/aar-res/$name
        unzip -oq "$aar" 'res/*' -d $T/aar-res/$name
        # aapt 1 takes no <id name="x"/> inside values
        find $T/aar-res/$name -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        RES="$RES -S $T/aar-res/$name/res"
    fi
    if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
        pkg=$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -1)
        PKGS="$PKGS:$pkg"
    fi
done
for aar in $T/aar-test/*.aar; do
    [ -e "$aar" ] && [ ! -e "$T/aar/$(basename "$aar")" ] && unpack_classes "$aar" $T/test-classes
done

# R packages of the project that aapt makes (the first commit writes its other R classes by hand)
PKGS="$PKGS$(cat src/main/r-packages 2>/dev/null | tr '\n' ':' | sed 's/^/:/; s/:$//')"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -I $FRAMEWORK \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${PKGS#:}"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
PROPS

# Native stand-ins (C in stubs/native), built with gcc for this machine's own arch: into target/native,
# which surefire puts on java.library.path, and the EGL driver, which the test JVM loads as an agent
JDK=${JDK:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
JNI="-shared -fPIC -I$JDK/include -I$JDK/include/linux"
mkdir -p $T/native
gcc $JNI -o $T/native/libccvoice.so stubs/native/ccvoice.c
gcc $JNI -o $T/native/libOrbitSDK.so stubs/native/OrbitSDK.c
gcc $JNI -o $T/native/libOrbitSDKAndroidSupport.so stubs/native/OrbitSDKAndroidSupport.c \
    -L$T/native -lOrbitSDK -Wl,-rpath,'$ORIGIN'
mkdir -p $T/stubs
gcc $JNI -o $T/stubs/libeglstub.so stubs/native/egl.c

if [ ! -e $T/stubs/keystore.jks ]; then
    keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
        -ext "SAN=dns:domestic.sdk.example,dns:overseas.sdk.example,dns:rank.service.example,dns:rank.oversea.example,dns:localhost" \
        -keystore $T/stubs/keystore.jks -storepass changeit -keypass changeit -noprompt >/dev/null 2>&1
    keytool -exportcert -alias stubs -keystore $T/stubs/keystore.jks -storepass changeit -file $T/stubs/stubs.cer >/dev/null 2>&1
    keytool -importcert -alias stubs -file $T/stubs/stubs.cer -keystore $T/stubs/truststore.jks -storepass changeit -noprompt >/dev/null 2>&1
fi
