#!/usr/bin/env bash
# Starts or stops a second OpenSSH server (Debian's openssh-server) on port 2222 of the local node
# addresses 127.0.0.1 and 127.0.0.2 for the
# capture's remote fetch, with its own config, host key, an authorised client key and a
# known_hosts file, all under work/sshd/ (client key: work/sshd/id_rsa, user: the current one).
#   node/sshd.sh start | stop
set -eu
cd "$(dirname "$0")/.."
dir=$PWD/work/sshd
if [ "${1:-start}" = stop ]; then
    [ -f "$dir/sshd.pid" ] && kill "$(cat "$dir/sshd.pid")" 2>/dev/null || true
    rm -f "$dir/sshd.pid"; exit 0
fi
mkdir -p "$dir" /run/sshd
[ -f "$dir/host_key" ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -f "$dir/host_key"
[ -f "$dir/id_rsa" ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -f "$dir/id_rsa"
cp "$dir/id_rsa.pub" "$dir/authorized_keys"
echo "[127.0.0.1]:2222,[127.0.0.2]:2222 $(cut -d' ' -f1,2 "$dir/host_key.pub")" > "$dir/known_hosts"
cat > "$dir/sshd_config" <<CONF
Port 2222
ListenAddress 127.0.0.1
ListenAddress 127.0.0.2
HostKey $dir/host_key
PidFile $dir/sshd.pid
AuthorizedKeysFile $dir/authorized_keys
PubkeyAuthentication yes
PasswordAuthentication no
PermitRootLogin prohibit-password
StrictModes no
UsePAM no
Subsystem sftp internal-sftp
CONF
/usr/sbin/sshd -f "$dir/sshd_config" -E "$dir/sshd.log"
echo "sshd: listening on 127.0.0.1:2222 and 127.0.0.2:2222"
