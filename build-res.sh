#!/usr/bin/env bash
# Builds the Android resources for the Maven build: unpacks the AAR dependencies (their classes go
# into target/classes), keeps the ids of the committed R.java through a generated public.xml, and
# runs aapt against Debian's framework-res. Output: target/resources.ap_ and the R classes of the
# libraries in target/generated-sources/r.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
rm -rf "$T/aar" "$T/public-res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/public-res/values" "$T/generated-sources/r"

# Robolectric's own AARs (androidx.test) only need their classes, for the tests
mkdir -p "$T/test-aar-classes"
for aar in "$T"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  unzip -p "$aar" classes.jar > "$T/test-aar.jar" && unzip -qo "$T/test-aar.jar" -d "$T/test-aar-classes" -x 'META-INF/*'
done
rm -f "$T/test-aar.jar"

RES_ARGS=()
PACKAGES=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt1 does not know AAPT2's <id name="x"/> form
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# public.xml: the committed ids for every resource that src/main/res defines
RES=src/main/res
defined() { # type name
  local t=$1 n=$2
  case "$t" in
    layout|menu|xml|drawable|mipmap) ls "$RES"/"$t"*/"$n".* >/dev/null 2>&1 ;;
    id) grep -rqs "@+id/$n\"" "$RES" ;;
    style) grep -qs "<style name=\"${n//_/[._]}\"" "$RES"/values/*.xml ;;
    array) grep -Eqs "<(string-|integer-)?array name=\"$n\"" "$RES"/values/*.xml ;;
    *) grep -qs "<$t name=\"$n\"" "$RES"/values/*.xml ;;
  esac
}
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  type=""
  while IFS= read -r line; do
    if [[ $line =~ class\ ([a-z]+)\ \{ ]]; then type=${BASH_REMATCH[1]}; continue; fi
    if [[ $line =~ public\ static\ int\ ([A-Za-z0-9_]+)\ =\ ([0-9]+)\; ]]; then
      n=${BASH_REMATCH[1]}; v=${BASH_REMATCH[2]}
      defined "$type" "$n" || continue
      if [ "$type" = style ]; then
        n=$(grep -ohs "<style name=\"${n//_/[._]}\"" "$RES"/values/*.xml | head -1 | sed 's/<style name="\(.*\)"/\1/')
      fi
      [ "$type" = id ] && echo "  <item type=\"id\" name=\"$n\"/>"
      printf '  <public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$n" "$v"
    fi
  done < src/main/java/com/example/coltapp/R.java
  echo '</resources>'
} > "$T/public-res/values/public.xml"

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S "$RES" -S "$T/public-res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -F "$T/resources.ap_" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA"

# the committed R classes are compiled instead of these
rm -f "$T/generated-sources/r/com/example/coltapp/R.java" "$T/generated-sources/r/androidx/fragment/R.java"
