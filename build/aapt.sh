#!/bin/bash
# Packs src/main/res with aapt into target/resources.ap_, fails when aapt gives any resource an id
# other than the committed R.java's, and tells Robolectric where the manifest and resources are.
# Usage (from pom.xml): bash build/aapt.sh <framework-res.apk>
set -e
cd "$(dirname "$0")/.."
mkdir -p target/aapt-r target/test-classes/com/android/tools
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$1" -F target/resources.ap_ -J target/aapt-r

# "class.name=0x..." pairs, sorted: aapt orders its own R.java differently.
pairs() { awk '/ class [a-z]+ /{c=$5} /int [A-Za-z0-9_]+=0x/{sub(/.*int /, ""); sub(/;.*/, ""); print c "." $0}' "$1" | sort; }
if ! diff <(pairs src/main/java/com/lornelix/bosshunt/R.java) <(pairs target/aapt-r/R.java); then
	echo "aapt ids differ from src/main/java/com/lornelix/bosshunt/R.java (< R.java, > aapt)" >&2
	exit 1
fi
echo "aapt: $(pairs target/aapt-r/R.java | wc -l) resource ids match R.java"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lornelix.bosshunt\n' \
	"$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
