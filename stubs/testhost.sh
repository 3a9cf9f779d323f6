#!/usr/bin/env bash
# Stand-in for the local network's DNS server: a test host in network namespace "nr-testhost", joined
# to this machine by a veth (10.53.0.1 here, 10.53.0.2 there), where Debian's dnsmasq answers on
# 10.53.0.2:53 from stubs/testhost.hosts (and nothing else: it forwards nowhere). As root.
#   testhost.sh up     create it (installs dnsmasq-base when missing) and start dnsmasq
#   testhost.sh down   stop dnsmasq and remove it
set -eu
NS=nr-testhost
here=$(cd "$(dirname "$0")" && pwd)
pidfile=/run/nr-testhost-dnsmasq.pid
case "${1:-}" in
up)
  command -v dnsmasq >/dev/null || { apt-get update -qq >/dev/null && apt-get install -y -qq dnsmasq-base >/dev/null; }
  ip netns list | grep -qw "$NS" || {
    ip netns add "$NS"
    ip link add nr-th0 type veth peer name nr-th1
    ip link set nr-th1 netns "$NS"
    ip addr add 10.53.0.1/24 dev nr-th0
    ip link set nr-th0 up
    ip -n "$NS" addr add 10.53.0.2/24 dev nr-th1
    ip -n "$NS" link set nr-th1 up
    ip -n "$NS" link set lo up
  }
  [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null && sleep 0.5 || true
  ip netns exec "$NS" dnsmasq --conf-file=/dev/null --no-resolv --no-hosts --addn-hosts="$here/testhost.hosts" \
    --listen-address=10.53.0.2 --bind-interfaces --user=root --pid-file="$pidfile" \
    --log-queries --log-facility=/tmp/nr-testhost-dnsmasq.log
  echo "test host $NS up: local DNS 10.53.0.2 answers from $here/testhost.hosts"
  ;;
down)
  [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null || true
  rm -f "$pidfile"
  ip link del nr-th0 2>/dev/null || true
  ip netns del "$NS" 2>/dev/null || true
  ;;
*) sed -n '2,7p' "$0"; exit 2 ;;
esac
