#!/usr/bin/env bash
# Stand-in network (PLAN.md): the namespaces `phone` (the app) and `radio` (the stand-in radio and
# server), joined by a veth, so that nothing the app sends reaches a real network.
#   phone: lo, 192.168.10.3/24; the CAI networks 12/8, 13/8, 14/8 via 192.168.10.2; no default route
#   radio: lo, 192.168.10.2/24; 12/8, 13/8, 14/8 local on lo (a socket on 0.0.0.0 gets them all)
# Usage: stubs/netns.sh up|down   (root, iproute2; both are idempotent)
set -euo pipefail
has() { ip netns list | grep -qw "$1"; }
case "${1:-}" in
  up)
    has phone || ip netns add phone
    has radio || ip netns add radio
    ip -n phone link show veth-phone >/dev/null 2>&1 ||
      ip link add veth-phone netns phone type veth peer name veth-radio netns radio
    ip -n phone addr replace 192.168.10.3/24 dev veth-phone
    ip -n radio addr replace 192.168.10.2/24 dev veth-radio
    for ns in phone radio; do ip -n $ns link set lo up; done
    ip -n phone link set veth-phone up
    ip -n radio link set veth-radio up
    for net in 12 13 14; do
      ip -n phone route replace $net.0.0.0/8 via 192.168.10.2
      ip -n radio route replace local $net.0.0.0/8 dev lo table local
    done
    ;;
  down)
    has phone && ip netns del phone
    has radio && ip netns del radio
    true
    ;;
  *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
