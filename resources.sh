#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the AARs to target/aar: puts their classes in
# target/classes, compiles the app's resources with theirs by Debian's aapt (v1) into R classes
# and target/resources.ap_, and tells Robolectric where these are.
set -e
t=target
rm -rf $t/aar-res $t/r
mkdir -p $t/classes $t/r $t/aar-res $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # aapt v1 and the API 29 framework know neither these folders nor these forms.
  rm -rf "$d"/res/*-v3[1-9]*
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' \
    -e 's/<attr \(format="[^"]*" \)\?name="\(android:[^"]*\)"\( format="[^"]*"\)\?/<attr name="\2"/g' \
    -e 's/<dimen name=\("[^"]*"\)>\([^<]*%\)<\/dimen>/<item type="dimen" format="fraction" name=\1>\2<\/item>/g' {} +
  find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J $t/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=eu.dorbefen.zvonek
EOF
