#!/bin/bash
# One-time machine set-up for the build and the tests (run as root):
# installs aapt and the Android framework resources aapt links against, and points the
# cloud API's host names at this machine, where the cloud stand-in (stubs/java/cloudstub) listens.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
HOSTS="api.cloud-service.example api.doorbell-cloud.example api.doorbell.example cloud.example cloud.vendor.example iot-cloud.example iot.vendor.example mqtt.cloud.example mqtt.cloudcam.example mqtt.doorbell-cloud.example mqtt.doorcam.example mqtt.example mqtt.smartview.example mqtt.vendor.example "
for h in $HOSTS; do grep -qE "^127\.0\.0\.1[[:space:]]+$h$" /etc/hosts || echo "127.0.0.1 $h" >> /etc/hosts; done
