#!/usr/bin/env bash
# Starts the app: builds it, starts the backend stand-in, and runs the app under Robolectric from the
# manifest's launcher (or from SchemeActivity with --link URL) through the given steps.
#   ./start.sh [--link URL] [--camera FILE] [--gallery DIR] [--network wifi] [--location LAT,LNG,CITY] [--place NAME|ADDRESS|CITY|LAT|LNG ...] [--contact NAME=PHONE ...] [STEP ...]
# Steps: type:ID=TEXT  sms:ID=PHONE (the last SMS code the backend stand-in logged for PHONE)  click:ID  click:ID:N  text:TEXT  tap:TEXT  until:TEXT
#        row:ID:N  long:ID:N  long:ID  hold:ID:SECONDS  page:ID:N (ViewPager page)  push:JSON  back  wait:SECONDS
# After each step it prints the current activity and its views; screens are saved as target/start/step-NN.png.
set -eu
cd "$(dirname "$0")"
link="" device=()
contacts="" places=""
while [ $# -gt 0 ]; do
  case "$1" in
    --link) link=$2 ;;
    --camera) device+=("-Dcamera.frame.file=$(realpath "$2")") ;;
    --gallery) device+=("-Dstart.gallery=$(realpath "$2")") ;;
    --network) device+=("-Dstart.network=$2") ;;
    --location) IFS=, read -r lat lng city <<< "$2"
      device+=("-Dlocation.latitude=$lat" "-Dlocation.longitude=$lng" "-Dlocation.city=$city") ;;
    --contact) contacts="$contacts${contacts:+;}$2" ;;
    --place) places="$places${places:+;}$2" ;;
    *) break ;;
  esac
  shift 2
done
if [ -n "$contacts" ]; then device+=("-Dstart.contacts=$contacts"); fi
if [ -n "$places" ]; then device+=("-Dlocation.pois=$places"); fi
mvn -q -B -DskipTests test-compile
# the manifest's application and launcher must be built
for cls in $(python3 - <<'PY'
import xml.etree.ElementTree as ET
A = '{http://schemas.android.com/apk/res/android}'
app = ET.parse('src/main/AndroidManifest.xml').getroot().find('application')
print(app.get(A + 'name'))
for act in app.findall('activity'):
    for f in act.findall('intent-filter'):
        if any(c.get(A + 'name') == 'android.intent.category.LAUNCHER' for c in f.findall('category')):
            print(act.get(A + 'name'))
PY
); do
  if [ ! -f "target/classes/${cls//.//}.class" ]; then
    echo "START: $cls is not yet built (it is out of the build)"; exit 1
  fi
done
mkdir -p target/start
rm -f target/start/*.png
printf '%s\n' "$@" > target/start/steps.txt
if [ -f stubs/backend/start.sh ]; then
  bash stubs/backend/start.sh
  trap 'bash stubs/backend/stop.sh' EXIT
fi
mvn -q -B surefire:test -Dtest=StartApp -Dstart.link="$link" ${device[@]+"${device[@]}"} -Dsurefire.failIfNoSpecifiedTests=false
