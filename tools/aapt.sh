#!/bin/bash
# Compile app + AAR resources with Debian's aapt v1 into target/resources.ap_ and library R.java files.
# usage: tools/aapt.sh <basedir> <builddir>
set -euo pipefail
B=$1; T=$2
AARS=$T/aars; RES=$T/aar-res; GEN=$T/generated-sources/aapt
rm -rf $RES $GEN $T/app-res; mkdir -p $RES $GEN $T/assets
PK=()
for d in $AARS/*/; do
  n=$(basename $d)
  a=$(ls $d/*.aar); mkdir -p $RES/$n
  unzip -q -o $a AndroidManifest.xml -d $RES/$n
  unzip -q -o $a 'res/*' -d $RES/$n 2>/dev/null || true
  # library R class only for AARs whose R.txt is non-empty (same set AGP would give R classes with content)
  if [ -n "$(unzip -p $a R.txt 2>/dev/null)" ]; then
    PK+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $RES/$n/AndroidManifest.xml | head -1))
  fi
done
KEEP_V31=1 python3 $B/tools/fix-res.py $RES/*/res
cp -r $B/src/main/res $T/app-res
python3 $B/tools/gen-public.py $B/src/main/java/com/example/messapp/R.java $T/app-res > $T/app-res/values/public.xml
S=(-S $T/app-res)
for r in $RES/*/res; do [ -n "$(ls -A $r)" ] && S+=(-S $r); done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M $B/src/main/AndroidManifest.xml "${S[@]}" -A $B/src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $GEN --extra-packages "$(IFS=:; echo "${PK[*]}")" -F $T/resources.ap_
rm -f $GEN/com/example/messapp/R.java   # the app's R class is the given src/main/java/.../R.java
python3 $B/tools/patch-lstar.py $GEN
