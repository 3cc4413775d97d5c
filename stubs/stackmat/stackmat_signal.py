#!/usr/bin/python3
# Stand-in for a Stackmat timer (stubs/ only, not part of the program).
#
# Writes the signal a Stackmat timer puts on its audio lead, as a raw sound file
# (44.1 kHz, 16-bit signed little-endian, mono: the format DesktopHost.openAudio captures),
# for stackmat/StackmatDecoder to read through the ALSA `file` capture device in ./asoundrc.
#
# The signal: serial bytes at 1200 baud, ten bits each (a start bit opposite the idle level,
# eight data bits least significant first, a stop bit at the idle level; a 1 is sent at the
# idle level). A packet is eight bytes: the status byte, six digits (minutes, seconds, seconds,
# thousandths x3) and a checksum of 64 + the digits' sum. Packets are separated by idle gaps.
#
# usage: stackmat_signal.py OUT.raw STEP VALUE [STEP VALUE ...]
#   reset SECONDS    shows 0:00.000 with status 'I' for SECONDS
#   ready SECONDS    shows 0:00.000 with status 'A' (both hands down) for SECONDS
#   running TIME     runs from 0 to TIME seconds, counting up (status ' '), lasting TIME seconds
#   stopped SECONDS  shows the time the last run reached, status 'S', for SECONDS
# e.g. stackmat_signal.py /tmp/stackmat.raw reset 1 ready 1 running 12.345 stopped 2 reset 1

import struct
import sys

RATE = 44100
BAUD = 1200
LEVEL = 12000          # amplitude of the square wave
GAP_BITS = 40          # idle bits between packets: one packet every 120 bits = 0.1 s
PACKET_S = (80 + GAP_BITS) / BAUD
STATUS = {'reset': 'I', 'ready': 'A', 'running': ' ', 'stopped': 'S'}


def packet(status, ms):
    minutes, rest = divmod(ms, 60_000)
    digits = '%d%02d%03d' % (minutes, rest // 1000, rest % 1000)
    return (status + digits).encode('ascii') + bytes([64 + sum(int(d) for d in digits)])


def bits(data):
    out = []
    for b in data:
        out.append(0)                                 # start bit
        out.extend((b >> k) & 1 for k in range(8))    # data, least significant first
        out.append(1)                                 # stop bit
    return out + [1] * GAP_BITS


def main(args):
    if len(args) < 3 or len(args) % 2 == 0:
        sys.exit('usage: stackmat_signal.py OUT.raw STEP VALUE [STEP VALUE ...]  (steps: reset, ready, running, stopped)')
    line = [1] * GAP_BITS    # the line starts idle
    shown = 0
    steps = list(zip(args[1::2], args[2::2]))
    for step, value in steps:
        seconds = float(value)
        if step == 'running':
            count = max(1, round(seconds / PACKET_S))
            for i in range(count):
                line += bits(packet(' ', round(i * PACKET_S * 1000)))
            shown = round(seconds * 1000)
            continue
        if step in ('reset', 'ready'):
            shown = 0
        for _ in range(max(1, round(seconds / PACKET_S))):
            line += bits(packet(STATUS[step], shown))
    samples = bytearray()
    done = 0
    for i, bit in enumerate(line):
        # Bit boundaries fall on round(k * 36.75) samples, so the timing doesn't drift.
        end = round((i + 1) * RATE / BAUD)
        samples += struct.pack('<h', LEVEL if bit else -LEVEL) * (end - done)
        done = end
    with open(args[0], 'wb') as f:
        f.write(samples)
    print('%s: %.1f s of signal' % (args[0], done / RATE))


if __name__ == '__main__':
    main(sys.argv[1:])
