#!/usr/bin/python3
# Stand-in Stackmat timer's clock (stubs/ only, not part of the program).
#
# ALSA's file device has no clock: read from a plain file, the whole signal arrives at once, before
# one can go to the Timer tab. This plays a raw file made by stackmat_signal.py into a named pipe in
# real time (44.1 kHz, 16-bit mono: 88200 bytes a second), as a timer would send it; point
# STACKMAT_RAW at the pipe. Each time the input is opened it starts over; after the signal it sends
# silence until the input is closed. Writes are 4096 bytes, which a pipe delivers whole, so each read
# of the program (2048 bytes) finds whole data. Start this before the program: the input waits for it.
#
# usage: stackmat_play.py PIPE RAW     e.g. stackmat_play.py /tmp/stackmat.pipe /tmp/stackmat.raw

import os
import sys
import time

CHUNK = 4096          # at most PIPE_BUF, so each write lands whole
RATE = 44100 * 2      # bytes a second


def main(pipe, raw):
    if not os.path.exists(pipe):
        os.mkfifo(pipe)
    data = open(raw, 'rb').read()
    data += bytes(-len(data) % CHUNK)
    while True:
        fd = os.open(pipe, os.O_WRONLY)    # waits until the input is opened
        start, at = time.monotonic(), 0
        try:
            while True:
                time.sleep(max(0, start + at / RATE - time.monotonic()))
                os.write(fd, data[at:at + CHUNK] or bytes(CHUNK))
                at += CHUNK
        except BrokenPipeError:            # the input was closed
            pass
        finally:
            os.close(fd)


if __name__ == '__main__':
    if len(sys.argv) != 3:
        sys.exit('usage: stackmat_play.py PIPE RAW')
    main(*sys.argv[1:])
