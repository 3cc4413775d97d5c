#!/usr/bin/python3
"""Stand-in for BlueZ (bluetoothd) with one GAN gen2 smart cube on it, for machines without Bluetooth.

It owns org.bluez on a private D-Bus bus (start.sh starts one with bus.conf) and serves what
bt/BlueZTransport.kt calls: the ObjectManager at /, the adapter /org/bluez/hci0 (Adapter1), and,
once discovery starts, the cube (Device1) with its GATT service and characteristics (GattService1,
GattCharacteristic1). The cube holds a real 3x3 state as 54 facelets (URFDLB order, as
bt/GanFacelets.kt reads them), applies the turns typed on standard input ("R U R' U'", "F2"),
notifies each turn as a gen2 move packet, and answers the commands the gen2 driver writes
(facelets, hardware, battery, reset to solved). Packets are laid out as bt/GanGen2ProtocolDriver.kt
reads them and encrypted as bt/GanEncrypter.kt does, with the key and IV that bt/GanDefinitions.kt
holds, salted by the cube's MAC. A client that leaves the bus ends its discovery and drops its
connection to the cube, so a killed program can connect again.

Needs Debian's python3-dbus, python3-gi and python3-cryptography; run it with /usr/bin/python3.
"""
import argparse
import os
import sys
import time

import dbus
import dbus.bus
import dbus.mainloop.glib
import dbus.service
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes
from gi.repository import GLib

OBJECT_MANAGER = "org.freedesktop.DBus.ObjectManager"
PROPERTIES = "org.freedesktop.DBus.Properties"
ADAPTER = "org.bluez.Adapter1"
DEVICE = "org.bluez.Device1"
GATT_SERVICE = "org.bluez.GattService1"
GATT_CHAR = "org.bluez.GattCharacteristic1"
ADAPTER_PATH = "/org/bluez/hci0"

# bt/GanDefinitions.kt: GEN2_SERVICE, GEN2_COMMAND, GEN2_STATE.
GEN2_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dc4179"
GEN2_COMMAND = "28be4a4a-cd67-11e9-a32f-2a2ae2dbcce4"
GEN2_STATE = "28be4cb6-cd67-11e9-a32f-2a2ae2dbcce4"
# bt/GanDefinitions.kt: GAN_KEY, exactly as the code holds it.
GAN_KEY = bytes(16)
GAN_IV = bytes(16)
# Any company id whose low byte is 0x01 is GAN's to GanDefinitions.isGanCic.
GAN_CIC = 0x0001

FACES = "URFDLB"


# --- the cube -----------------------------------------------------------------------------------

def _sticker(face, row, col):
    """Position of a facelet in cube coordinates: x to R, y to U, z to F, each -1..1."""
    return {
        "U": (col - 1, 1, row - 1), "R": (1, 1 - row, 1 - col), "F": (col - 1, 1 - row, 1),
        "D": (col - 1, -1, 1 - row), "L": (-1, 1 - row, col - 1), "B": (1 - col, 1 - row, -1),
    }[face]


NORMALS = {"U": (0, 1, 0), "R": (1, 0, 0), "F": (0, 0, 1), "D": (0, -1, 0), "L": (-1, 0, 0), "B": (0, 0, -1)}
STICKERS = [(_sticker(f, i // 3, i % 3), NORMALS[f]) for f in FACES for i in range(9)]
INDEX = {s: i for i, s in enumerate(STICKERS)}


def _clockwise(v, n):
    """v turned a quarter clockwise about the outward axis n (as seen looking at that face)."""
    cross = (n[1] * v[2] - n[2] * v[1], n[2] * v[0] - n[0] * v[2], n[0] * v[1] - n[1] * v[0])
    dot = sum(a * b for a, b in zip(n, v))
    return tuple(a * dot - c for a, c in zip(n, cross))


def _turn(face):
    """For a clockwise turn of face: perm[new index] = old index."""
    n = NORMALS[face]
    perm = list(range(54))
    for i, (pos, normal) in enumerate(STICKERS):
        if sum(a * b for a, b in zip(pos, n)) == 1:
            perm[INDEX[(_clockwise(pos, n), _clockwise(normal, n))]] = i
    return perm


TURNS = {f: _turn(f) for f in FACES}
# bt/GanFacelets.kt: the facelets of each corner and edge position.
CORNERS = [(8, 9, 20), (6, 18, 38), (0, 36, 47), (2, 45, 11), (29, 26, 15), (27, 44, 24), (33, 53, 42), (35, 17, 51)]
EDGES = [(5, 10), (7, 19), (3, 37), (1, 46), (32, 16), (28, 25), (30, 43), (34, 52), (23, 12), (21, 41), (50, 39), (48, 14)]
SOLVED = "".join(f * 9 for f in FACES)


class BitWriter:
    """MSB-first bit fields, as bt/GanBitReader.kt reads them (16-bit fields big-endian)."""

    def __init__(self, size):
        self.bytes = bytearray(size)

    def put(self, start, length, value):
        for i in range(length):
            if (value >> (length - 1 - i)) & 1:
                self.bytes[(start + i) >> 3] |= 0x80 >> ((start + i) & 7)
        return self


class Encrypter:
    """bt/GanEncrypter.kt: key and IV salted by the reversed MAC; first and last 16 bytes each XORed with the IV and AES-128 encrypted."""

    def __init__(self, key, iv, mac):
        salt = bytes(int(p, 16) for p in reversed(mac.split(":")))
        self.key, self.iv = bytearray(key), bytearray(iv)
        for i in range(6):
            self.key[i] = (key[i] + salt[i]) % 255
            self.iv[i] = (iv[i] + salt[i]) % 255
        self.aes = Cipher(algorithms.AES(bytes(self.key)), modes.ECB())

    def _enc(self, buf, off):
        e = self.aes.encryptor()
        buf[off:off + 16] = e.update(bytes(b ^ v for b, v in zip(buf[off:off + 16], self.iv))) + e.finalize()

    def _dec(self, buf, off):
        d = self.aes.decryptor()
        plain = d.update(bytes(buf[off:off + 16])) + d.finalize()
        buf[off:off + 16] = bytes(b ^ v for b, v in zip(plain, self.iv))

    def encrypt(self, data):
        res = bytearray(data)
        self._enc(res, 0)
        if len(res) > 16:
            self._enc(res, len(res) - 16)
        return bytes(res)

    def decrypt(self, data):
        res = bytearray(data)
        if len(res) > 16:
            self._dec(res, len(res) - 16)
        self._dec(res, 0)
        return bytes(res)


class Cube:
    """The cube's own state and its gen2 packets (plain; the device encrypts them)."""

    def __init__(self, name, battery):
        self.name = name
        self.battery = battery
        self.facelets = list(SOLVED)
        self.serial = 0
        self.history = []  # (face, direction, elapsed ms), newest first
        self.last_move = time.monotonic()

    def turn(self, face, direction):
        for _ in range(3 if direction else 1):
            perm = TURNS[FACES[face]]
            self.facelets = [self.facelets[perm[i]] for i in range(54)]
        now = time.monotonic()
        elapsed = min(max(int((now - self.last_move) * 1000), 1), 0xFFFF)
        self.last_move = now
        self.serial = (self.serial + 1) & 0xFF
        self.history = [(face, direction, elapsed)] + self.history[:6]

    def cubies(self):
        """Corner and edge permutation and orientation read from the facelets, as GanFacelets.toKociemba lays them."""
        f = self.facelets
        cp, co, ep, eo = [], [], [], []
        for pos in CORNERS:
            ori = next(o for o in range(3) if f[pos[o]] in "UD")
            colors = (f[pos[ori]], f[pos[(ori + 1) % 3]], f[pos[(ori + 2) % 3]])
            cp.append(next(j for j, c in enumerate(CORNERS) if tuple(FACES[x // 9] for x in c) == colors))
            co.append(ori)
        for pos in EDGES:
            colors = (f[pos[0]], f[pos[1]])
            for j, e in enumerate(EDGES):
                home = (FACES[e[0] // 9], FACES[e[1] // 9])
                if colors in (home, home[::-1]):
                    ep.append(j)
                    eo.append(0 if colors == home else 1)
        return cp, co, ep, eo

    def move_packet(self):
        w = BitWriter(20).put(0, 4, 0x02).put(4, 8, self.serial)
        for i, (face, direction, elapsed) in enumerate(self.history):
            w.put(12 + 5 * i, 4, face).put(16 + 5 * i, 1, direction).put(47 + 16 * i, 16, elapsed)
        return bytes(w.bytes)

    def facelets_packet(self):
        cp, co, ep, eo = self.cubies()
        w = BitWriter(20).put(0, 4, 0x04).put(4, 8, self.serial)
        for i in range(7):
            w.put(12 + 3 * i, 3, cp[i]).put(33 + 2 * i, 2, co[i])
        for i in range(11):
            w.put(47 + 4 * i, 4, ep[i]).put(91 + i, 1, eo[i])
        return bytes(w.bytes)

    def hardware_packet(self):
        w = BitWriter(20).put(0, 4, 0x05).put(8, 8, 1).put(16, 8, 0).put(24, 8, 2).put(32, 8, 1)
        for i, ch in enumerate(self.name.encode("ascii")[:8]):
            w.put(40 + 8 * i, 8, ch)
        return bytes(w.put(104, 1, 0).bytes)

    def battery_packet(self):
        return bytes(BitWriter(20).put(0, 4, 0x09).put(8, 8, self.battery).bytes)

    def answer(self, command):
        """The reply to a plain command packet, or None."""
        if command[0] == 0x04:
            return self.facelets_packet()
        if command[0] == 0x05:
            return self.hardware_packet()
        if command[0] == 0x09:
            return self.battery_packet()
        if command[0] == 0x0A:
            self.facelets = list(SOLVED)
        return None


# --- D-Bus objects ------------------------------------------------------------------------------

class NotSupported(dbus.DBusException):
    _dbus_error_name = "org.bluez.Error.NotSupported"


class InProgress(dbus.DBusException):
    _dbus_error_name = "org.bluez.Error.InProgress"


class Failed(dbus.DBusException):
    _dbus_error_name = "org.bluez.Error.Failed"


class Root(dbus.service.Object):
    def __init__(self, bus):
        super().__init__(bus, "/")
        self.bus = bus
        self.objects = {}

    def add(self, obj):
        """Puts obj on the bus and in the managed objects."""
        obj.add_to_connection(self.bus, obj.path)
        self.objects[obj.path] = obj
        self.InterfacesAdded(obj.path, obj.props)

    def remove(self, obj):
        del self.objects[obj.path]
        obj.remove_from_connection()
        self.InterfacesRemoved(obj.path, list(obj.props))

    @dbus.service.method(OBJECT_MANAGER, out_signature="a{oa{sa{sv}}}")
    def GetManagedObjects(self):
        return {p: o.props for p, o in self.objects.items()}

    @dbus.service.signal(OBJECT_MANAGER, signature="oa{sa{sv}}")
    def InterfacesAdded(self, path, interfaces):
        pass

    @dbus.service.signal(OBJECT_MANAGER, signature="oas")
    def InterfacesRemoved(self, path, interfaces):
        pass


class BluezObject(dbus.service.Object):
    """An object with properties: Get, GetAll and PropertiesChanged."""

    def __init__(self, path, iface, props):
        super().__init__()
        self.path = dbus.ObjectPath(path)
        self.iface = iface
        self.props = {iface: props}

    def set(self, **changed):
        self.props[self.iface].update(changed)
        self.PropertiesChanged(self.iface, changed, [])

    @dbus.service.method(PROPERTIES, in_signature="ss", out_signature="v")
    def Get(self, iface, name):
        return self.GetAll(iface)[name]

    @dbus.service.method(PROPERTIES, in_signature="s", out_signature="a{sv}")
    def GetAll(self, iface):
        if iface not in self.props:
            raise dbus.DBusException("No such interface " + iface,
                                     name="org.freedesktop.DBus.Error.InvalidArgs")
        return self.props[iface]

    @dbus.service.signal(PROPERTIES, signature="sa{sv}as")
    def PropertiesChanged(self, iface, changed, invalidated):
        pass


def _bytes(b):
    return dbus.Array([dbus.Byte(x) for x in b], signature="y")


class Characteristic(BluezObject):
    def __init__(self, path, service, uuid, flags, device):
        super().__init__(path, GATT_CHAR, {
            "UUID": uuid, "Service": dbus.ObjectPath(service),
            "Flags": dbus.Array(flags, signature="s"),
            "Notifying": False, "Value": _bytes(b""),
        })
        self.device = device

    @dbus.service.method(GATT_CHAR, in_signature="a{sv}", out_signature="ay")
    def ReadValue(self, options):
        return self.props[GATT_CHAR]["Value"]

    @dbus.service.method(GATT_CHAR, in_signature="aya{sv}")
    def WriteValue(self, value, options):
        if "write" not in self.props[GATT_CHAR]["Flags"]:
            raise NotSupported("Write not permitted")
        self.device.command(bytes(value))

    @dbus.service.method(GATT_CHAR)
    def StartNotify(self):
        if "notify" not in self.props[GATT_CHAR]["Flags"]:
            raise NotSupported("Notify not permitted")
        if not self.props[GATT_CHAR]["Notifying"]:
            self.set(Notifying=True)

    @dbus.service.method(GATT_CHAR)
    def StopNotify(self):
        if self.props[GATT_CHAR]["Notifying"]:
            self.set(Notifying=False)

    def notify(self, value):
        if self.props[GATT_CHAR]["Notifying"]:
            self.set(Value=_bytes(value))


class Device(BluezObject):
    def __init__(self, root, mac, cube, rssi):
        super().__init__(ADAPTER_PATH + "/dev_" + mac.replace(":", "_"), DEVICE, {
            "Address": mac, "AddressType": "public", "Name": cube.name, "Alias": cube.name,
            "Adapter": dbus.ObjectPath(ADAPTER_PATH), "RSSI": dbus.Int16(rssi),
            "UUIDs": dbus.Array([GEN2_SERVICE], signature="s"),
            # Three bytes, then the MAC backwards: GanDefinitions.macFromManufacturerData reads the last 6 of 9.
            "ManufacturerData": dbus.Dictionary(
                {dbus.UInt16(GAN_CIC): _bytes(bytes(3) + bytes(int(p, 16) for p in reversed(mac.split(":"))))},
                signature="qv"),
            "Paired": False, "Trusted": False, "Connected": False, "ServicesResolved": False,
        })
        self.root, self.mac, self.cube = root, mac, cube
        self.encrypter = Encrypter(GAN_KEY, GAN_IV, mac)
        self.client = None
        self.gatt = []

    @dbus.service.method(DEVICE, sender_keyword="sender")
    def Connect(self, sender=None):
        self.client = sender
        if self.props[DEVICE]["Connected"]:
            return
        self.set(Connected=True)
        # The first turn after connecting reports the time since the connection.
        self.cube.last_move = time.monotonic()
        service = self.path + "/service000c"
        self.state = Characteristic(service + "/char000d", service, GEN2_STATE, ["notify"], self)
        self.commands = Characteristic(service + "/char0010", service, GEN2_COMMAND,
                                       ["write-without-response", "write"], self)
        self.gatt = [BluezObject(service, GATT_SERVICE, {
            "UUID": GEN2_SERVICE, "Device": self.path, "Primary": True}), self.state, self.commands]
        for obj in self.gatt:
            self.root.add(obj)
        self.set(ServicesResolved=True)
        log("connected to " + sender)

    @dbus.service.method(DEVICE)
    def Disconnect(self):
        if not self.props[DEVICE]["Connected"]:
            return
        for obj in reversed(self.gatt):
            self.root.remove(obj)
        self.gatt = []
        self.client = None
        self.set(ServicesResolved=False)
        self.set(Connected=False)
        log("disconnected")

    def command(self, value):
        plain = self.encrypter.decrypt(value)
        log("command %02x" % plain[0])
        reply = self.cube.answer(plain)
        if plain[0] == 0x0A:
            log("reset to solved")
        if reply is not None:
            self.state.notify(self.encrypter.encrypt(reply))

    def moved(self):
        if self.props[DEVICE]["Connected"]:
            self.state.notify(self.encrypter.encrypt(self.cube.move_packet()))


class Adapter(BluezObject):
    def __init__(self, root, device):
        super().__init__(ADAPTER_PATH, ADAPTER, {
            "Address": "00:00:00:00:00:01", "Name": "stand-in", "Alias": "stand-in",
            "Powered": True, "Discoverable": False, "Discovering": False,
            "UUIDs": dbus.Array([], signature="s"),
        })
        self.root, self.device = root, device
        self.clients = set()
        self.timer = None

    @dbus.service.method(ADAPTER, in_signature="a{sv}", sender_keyword="sender")
    def SetDiscoveryFilter(self, filter, sender=None):
        pass

    @dbus.service.method(ADAPTER, sender_keyword="sender")
    def StartDiscovery(self, sender=None):
        if sender in self.clients:
            raise InProgress("Operation already in progress")
        self.clients.add(sender)
        if not self.props[ADAPTER]["Discovering"]:
            self.set(Discovering=True)
        if self.timer is None:
            # The cube is heard shortly after discovery starts, then advertises about once a second.
            self.timer = GLib.timeout_add(500, self.advertise)

    @dbus.service.method(ADAPTER, sender_keyword="sender")
    def StopDiscovery(self, sender=None):
        if sender not in self.clients:
            raise Failed("No discovery started")
        self.clients.discard(sender)
        if not self.clients:
            self.set(Discovering=False)

    def advertise(self):
        if not self.clients:
            self.timer = None
            return False
        d = self.device
        if d.path not in self.root.objects:
            self.root.add(d)
            log("cube advertising as %s (%s)" % (d.mac, d.cube.name))
        elif not d.props[DEVICE]["Connected"]:
            d.set(RSSI=dbus.Int16(-50 - int(time.monotonic() * 7) % 9))
        self.timer = GLib.timeout_add(1000, self.advertise)
        return False

    def gone(self, name):
        """A client left the bus: its discovery ends, and its connection drops."""
        if name in self.clients:
            self.StopDiscovery(sender=name)
        if self.device.client == name:
            self.device.Disconnect()


def log(msg):
    print("[bluez] " + msg, file=sys.stderr, flush=True)


def parse_moves(text):
    """'R U2 F'' -> [(face, direction)], a half turn as two quarter turns."""
    moves = []
    for token in text.split():
        face = FACES.find(token[0])
        if face < 0 or token[1:] not in ("", "'", "2", "2'"):
            log("not a turn: " + token)
            continue
        moves += [(face, 1 if token[1:] == "'" else 0)] * (2 if token[1:2] == "2" else 1)
    return moves


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--address", default=os.environ.get("DBUS_SYSTEM_BUS_ADDRESS"),
                    help="bus address (default $DBUS_SYSTEM_BUS_ADDRESS)")
    ap.add_argument("--mac", default="AB:12:34:56:78:9A")
    ap.add_argument("--name", default="GANstub")
    ap.add_argument("--battery", type=int, default=80)
    ap.add_argument("--turn-ms", type=int, default=150, help="time between turns typed on one line")
    args = ap.parse_args()
    if not args.address:
        sys.exit("no bus: give --address or set DBUS_SYSTEM_BUS_ADDRESS")

    dbus.mainloop.glib.DBusGMainLoop(set_as_default=True)
    bus = dbus.bus.BusConnection(args.address)
    cube = Cube(args.name, args.battery)
    root = Root(bus)
    device = Device(root, args.mac.upper(), cube, -55)
    adapter = Adapter(root, device)
    root.add(adapter)
    bus.add_signal_receiver(lambda name, old, new: new == "" and adapter.gone(name),
                            "NameOwnerChanged", "org.freedesktop.DBus", "org.freedesktop.DBus",
                            "/org/freedesktop/DBus")
    if bus.request_name("org.bluez", dbus.bus.NAME_FLAG_DO_NOT_QUEUE) != dbus.bus.REQUEST_NAME_REPLY_PRIMARY_OWNER:
        sys.exit("org.bluez is already owned on this bus")

    pending = []

    def next_turn():
        face, direction = pending.pop(0)
        cube.turn(face, direction)
        device.moved()
        print("%s%s  serial %d  facelets %s" % (FACES[face], "'" if direction else "", cube.serial,
                                                 "".join(cube.facelets)), flush=True)
        return bool(pending)

    def read_stdin(fd, condition):
        data = os.read(fd, 4096)
        if not data:
            return False
        idle = not pending
        pending.extend(parse_moves(data.decode(errors="replace")))
        if idle and pending and next_turn():
            GLib.timeout_add(args.turn_ms, next_turn)
        return True

    GLib.io_add_watch(sys.stdin.fileno(), GLib.IO_IN | GLib.IO_HUP, read_stdin)
    log("org.bluez on %s; cube %s (%s) is heard once discovery starts" % (args.address, args.mac, args.name))
    print("Type turns (e.g. R U R' U' F2) and Enter to turn the cube.", flush=True)
    try:
        GLib.MainLoop().run()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
