# Unpacks the classes of every AAR in $1 (classes.jar and libs/*.jar) into the class folder $2.
set -e
mkdir -p "$2"
for aar in "$1"/*.aar; do
  [ -f "$aar" ] || continue
  work="$1/unpacked/$(basename "$aar" .aar)"
  mkdir -p "$work"
  (cd "$work" && jar xf "$aar")
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
  done
done
exit 0
