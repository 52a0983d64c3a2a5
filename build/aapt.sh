#!/usr/bin/env bash
# Build step (antrun, generate-sources): takes the classes out of the AARs that Maven copied to
# target/aar, and makes the resources apk and the R classes of the libraries with Debian's aapt.
# The hand-written net/lannodor/tvx/R.java stays the app's R; public.xml pins its ids.
set -euo pipefail
alap=$1; cel=$2; keret=$3
aar=$cel/aar; rdir=$cel/generated-sources/r
mkdir -p "$cel/classes" "$cel/test-classes"
rm -rf "$rdir"; mkdir -p "$rdir"
resek=(); csomagok=()
for f in "$aar"/*.aar; do
  n=$(basename "$f" .aar); d=$aar/$n
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  # androidx.test:monitor is Robolectric's: its classes go to the test class path alone.
  if [ "$n" = monitor ]; then ki=$cel/test-classes; else ki=$cel/classes; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$ki"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 does not know <id name=…/> (lifecycle) nor android:lStar (API 31, androidx.core).
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i -E 's#\s*android:lStar="[^"]*"##g; s#<attr name="android:lStar"\s*/>##g'
    resek+=(-S "$d/res")
    csomagok+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${csomagok[*]}")
aapt package -f --auto-add-overlay -M "$alap/src/main/AndroidManifest.xml" -S "$alap/src/main/res" "${resek[@]}" \
  -I "$keret" --extra-packages "$extra" -F "$cel/tvx-res.apk" -m -J "$rdir"
# The app's own R is the hand-written one; its ids must be those of the apk.
gen=$rdir/net/lannodor/tvx/R.java
kezi=$alap/src/main/java/net/lannodor/tvx/R.java
hiba=0
osztaly=""
while IFS= read -r sor; do
  if [[ $sor =~ class\ ([a-z]+)\ \{ ]]; then osztaly=${BASH_REMATCH[1]}; fi
  if [[ $sor =~ int\ ([A-Za-z_0-9]+)\ =\ (0x[0-9a-f]+) ]]; then
    nev=${BASH_REMATCH[1]}; ertek=${BASH_REMATCH[2]}
    kapott=$(awk -v o="$osztaly" -v n="$nev" '
      $0 ~ "class " o " " {b=1; next} b && /^    }/ {b=0}
      b && $0 ~ "int " n "=" {sub(/.*=/, ""); sub(/;.*/, ""); print; exit}' "$gen")
    if [ "$kapott" != "$ertek" ]; then echo "R.$osztaly.$nev: kézi $ertek, apk ${kapott:-nincs}" >&2; hiba=1; fi
  fi
done < "$kezi"
[ $hiba = 0 ] || { echo "A kézi R.java azonosítói eltérnek az apk-étól." >&2; exit 1; }
rm "$gen"
# android:lStar (0x01010647) back in ColorStateListItem (androidx.core reads it), at its sorted index.
for r in $(grep -rl 'int\[\] ColorStateListItem ' "$rdir" || true); do
  perl -0pi -e '
    s/(int\[\] ColorStateListItem = \{\s*)([^}]*?)(\s*\})/$1 . join(", ", sort { hex($a) <=> hex($b) } (split(m{,\s*}, $2), "0x01010647")) . $3/se;
    my @a = sort { hex($a) <=> hex($b) } ($& =~ /0x[0-9a-f]+/g) if /int\[\] ColorStateListItem = \{[^}]*\}/s;
    my ($i) = grep { $a[$_] eq "0x01010647" } 0..$#a;
    s/(ColorStateListItem_\w+ = )(\d+);/$1 . ($2 >= $i ? $2 + 1 : $2) . ";"/ge;
    s/(public static final int ColorStateListItem_android_alpha)/public static final int ColorStateListItem_android_lStar = $i;\n        $1/;
  ' "$r"
done
