#!/usr/bin/env python3
"""Stand-in for the hardware: a Cricket, or an interface brick with its RCX, on a pseudo-terminal.

Not the real devices: it answers their serial protocol byte by byte and keeps 64 KiB of memory,
but interprets no bytecode. Usage: device.py cricket|brick [LINK]; it prints the terminal's path
(and links it at LINK) and then one line for each command it carries out.
"""
import os, pty, sys, tty

KIND = sys.argv[1]
memory = bytearray(0x10000)
lengths = {}
master, slave = pty.openpty()
tty.setraw(slave)
path = os.ttyname(slave)
if len(sys.argv) > 2:
    if os.path.lexists(sys.argv[2]):
        os.remove(sys.argv[2])
    os.symlink(path, sys.argv[2])


def say(*words):
    print(*words, flush=True)


def send(*data):
    os.write(master, bytes(data))


def receive():
    """Next byte from the program."""
    while True:
        data = os.read(master, 1)
        if data:
            return data[0]


def echoed(n):
    """Reads n bytes, echoing each."""
    got = []
    for _ in range(n):
        got.append(receive())
        send(got[-1])
    return got


def word(hi, lo):
    return (hi << 8) | lo


def run(addr):
    data = memory[addr:addr + lengths.get(addr, 16)]
    say("run $%x:" % addr, " ".join(str(b) for b in data))


def store(addr, data):
    memory[addr:addr + len(data)] = bytes(data)
    lengths[addr] = len(data)
    say("write $%x length %d:" % (addr, len(data)), " ".join(str(b) for b in data))


def cricket():
    pointer = 0
    while True:
        c = receive()
        send(c)
        if c == 0x87:  # check: the padding byte is answered by the cricket
            echoed(1)
            send(0x37)
            say("check")
        elif c == 0x83:  # set the data pointer
            pointer = word(*echoed(2))
        elif c == 0x85:  # write a list: each byte echoed and acknowledged
            data = []
            for _ in range(word(*echoed(2))):
                data += echoed(1)
                send(0)
            store(pointer, data)
            pointer += len(data)
        elif c == 0x84:  # read a list
            n = word(*echoed(2))
            send(*memory[pointer:pointer + n])
            say("read $%x length %d" % (pointer, n))
            pointer += n
        elif c == 0x86:
            run(pointer)


def packet(op):
    """Reads the rest of an RCX packet whose opcode op has been read and echoed."""
    echoed(1)  # complement
    data = [op]

    def more(n):
        for _ in range(n):
            data.append(echoed(2)[0])  # a byte and its complement
    if op in (0x45, 0x4d):  # block number, length, the data and its checksum
        more(4)
        more(word(data[4], data[3]) + 1)
    else:
        more(5)
    return data, echoed(2)[0]


def brick():
    total = 0
    while True:
        c = receive()
        if c == 0x55:  # an RCX packet: 0x55 0xff 0x00, bytes with complements, checksum
            send(c)
            echoed(2)
            op = receive()
            send(op)
            data, checksum = packet(op)
            if checksum != sum(data) % 256:
                say("bad packet checksum", checksum)
                continue
            if op == 0xa5:
                say("unlock firmware")
                continue
            if op == 0x65:
                say("delete firmware")
            elif op == 0x75:
                total = 0
                say("start download at $%x checksum %d" % (word(data[2], data[1]), word(data[4], data[3])))
            else:
                total += len(data) - 6
                say("block %d length %d sum %d (data so far %d)"
                    % (word(data[2], data[1]), word(data[4], data[3]), sum(data[5:-1]), total))
            reply = 255 - op
            send(0x55, 0xff, 0x00, reply, 255 - reply, 0, 255, reply, 255 - reply)
            continue
        send(c)
        if c == ord('@'):
            send(ord('+'))
        elif c == ord('>'):
            addr, n = word(*echoed(2)), word(*echoed(2))
            store(addr, echoed(n))
        elif c == ord('{'):
            addr, n = word(*echoed(2)), word(*echoed(2))
            send(*memory[addr:addr + n])
            say("read $%x length %d" % (addr, n))
        elif c == ord('='):
            run(0x9600)


say(path)
cricket() if KIND == "cricket" else brick()
