# Unpacks the AAR dependencies that Maven copied to target/aars and runs Debian's aapt, which
# writes R.java for the app and every library package, and the resources apk Robolectric reads.
out=target
rm -rf $out/aar-x
mkdir -p $out/aar-x $out/classes $out/test-classes $out/generated-sources/r
res=""
packages=""
for aar in $(find $out/aars -name '*.aar' | sort); do
  name=$(basename $aar .aar)
  scope=$(basename $(dirname $aar))
  dir=$out/aar-x/$name
  mkdir -p $dir
  unzip -qo $aar -d $dir
  if [ "$scope" = test ]; then
    classes=$out/test-classes
  else
    classes=$out/classes
  fi
  if [ -f $dir/classes.jar ]; then
    unzip -qo $dir/classes.jar -d $classes
  fi
  for jar in $dir/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $classes; fi
  done
  if [ "$scope" != test ] && [ -d $dir/res ]; then
    res="$res -S $dir/res"
    package=$(tr '\n' ' ' < $dir/AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
    packages="$packages:$package"
  fi
done
rm -rf $out/classes/META-INF $out/test-classes/META-INF
assets=""
if [ -d src/main/assets ]; then assets="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $res $assets \
  -J $out/generated-sources/r -F $out/resources.ap_ \
  --extra-packages ${packages#:}
