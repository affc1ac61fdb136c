#!/bin/bash
# Runs the console stand-in Ps4Console.java (a stand-in for the PS4, a device that is not rebuilt) as root
# in network namespace ps4, so that it and the app can both use UDP port 20000: veth ps4h 10.77.0.1/24
# on this side, ps4c 10.77.0.2/24 inside. Usage: run.sh [--jpeg FILE] NAME...; stdin and stdout are the
# console's. Removes what it made (and any leftover of an earlier run) when it ends.
dir=$(cd "$(dirname "$0")" && pwd)
pid=
down() {
    if [ -n "$pid" ]; then kill "$pid" 2>/dev/null; wait "$pid"; fi
    ip link del ps4h 2>/dev/null
    ip netns del ps4 2>/dev/null
}
down
trap down EXIT
trap 'exit 130' INT
trap 'exit 143' TERM
ip netns add ps4 &&
ip link add ps4h type veth peer name ps4c &&
ip link set ps4c netns ps4 &&
ip addr add 10.77.0.1/24 dev ps4h &&
ip link set ps4h up &&
ip netns exec ps4 ip addr add 10.77.0.2/24 dev ps4c &&
ip netns exec ps4 ip link set ps4c up &&
ip netns exec ps4 ip link set lo up || exit 1
# in the background (stdin passed on) so that a signal to this script is handled at once
ip netns exec ps4 java "$dir/Ps4Console.java" "$@" <&0 &
pid=$!
wait "$pid"
