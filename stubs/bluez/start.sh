#!/bin/bash
# Stand-in for BlueZ: starts a private D-Bus bus (bus.conf) and, on it, the BlueZ stand-in with one
# GAN cube (gan_cube_bluez.py), which then reads turns on this terminal. It prints the
# DBUS_SYSTEM_BUS_ADDRESS that points the program at it (also written to $DIR/address).
# Needs Debian's dbus, python3-dbus, python3-gi and python3-cryptography.
# usage: stubs/bluez/start.sh [--mac AA:BB:CC:DD:EE:FF] [--name GAN...] [--battery N] [--turn-ms N]
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${ROOKERY_BLUEZ_DIR:-/tmp/rookery-bluez}
mkdir -p "$DIR"
rm -f "$DIR/system_bus_socket"
ADDRESS="unix:path=$DIR/system_bus_socket"
dbus-daemon --config-file="$HERE/bus.conf" --address="$ADDRESS" --nofork 2>"$DIR/bus.log" &
BUS=$!
trap 'kill $BUS 2>/dev/null' EXIT
for _ in $(seq 50); do [ -S "$DIR/system_bus_socket" ] && break; sleep 0.1; done
echo "$ADDRESS" > "$DIR/address"
echo "export DBUS_SYSTEM_BUS_ADDRESS=$ADDRESS"
/usr/bin/python3 "$HERE/gan_cube_bluez.py" --address "$ADDRESS" "$@"
