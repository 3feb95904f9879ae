/*
 * Runs an Apache SSHD server on a free local port for the app to log in to and run commands on.
 * The constructor sets it up and starts it, so getPort is valid right away. authorize and script
 * change its answers while it runs, because the authenticators read authorizedModulus at each
 * login and every command looks in the bin folder. scriptLinuxServer fills bin with fake uname,
 * ps, service and similar commands that print fixed text. close stops the server at once.
 */
package com.fennovel.servermonitorlite;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;

/**
 * SSH server on 127.0.0.1 with the legacy algorithms trilead-ssh2 speaks. Each command runs in the
 * local shell with a folder of scripts, written by the test, first on its PATH.
 */
public class ScriptedSshServer implements Closeable {

    public static final String USER = "monitor";
    public static final String PASSWORD = "secret";

    /**
     * Temporary folder of scripts, placed first on PATH for every command.
     */
    private final File bin;
    private final SshServer sshd;
    /**
     * Null until authorize is called, and equals(null) is false, so key logins are refused until
     * then.
     */
    private BigInteger authorizedModulus;

    public ScriptedSshServer() throws IOException {
        bin = Files.createTempDirectory("ssh-bin").toFile();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; getPort reports the bound port once the server
        // has started.
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm("RSA");
        sshd.setKeyPairProvider(hostKey);
        // Narrows negotiation to one choice each: group-14 Diffie-Hellman, ssh-rsa signatures and
        // hmac-sha1.
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                Collections.singletonList(BuiltinDHFactories.dhg14), ServerBuilder.DH2KEX));
        sshd.setSignatureFactories(Collections.singletonList(BuiltinSignatures.rsa));
        sshd.setMacFactories(Collections.singletonList(BuiltinMacs.hmacsha1));
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> USER.equals(user)
                && key instanceof RSAPublicKey && ((RSAPublicKey) key).getModulus().equals(authorizedModulus));
        // Each command gets its own sh process whose PATH starts with bin, so a script hides the
        // system command of the same name; commands without a script still run the real one.
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command,
                "/bin/sh", "-c", "PATH=" + bin + ":$PATH; " + command).createShell(channel));
        sshd.start();
    }

    public int getPort() {
        return sshd.getPort();
    }

    /**
     * How many client connections are open
     */
    public int openSessions() {
        return sshd.getActiveSessions().size();
    }

    /**
     * Accepts public-key logins with the RSA key of that modulus
     */
    public void authorize(BigInteger modulus) {
        authorizedModulus = modulus;
    }

    /**
     * Writes a shell script under that command name
     */
    public void script(String name, String body) throws IOException {
        File file = new File(bin, name);
        // With the shebang line, the file runs as a command once it is made executable.
        Files.write(file.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        file.setExecutable(true);
    }

    /**
     * A server with one running service: apache2 (in /etc/init.d/), its processes and state
     */
    public void scriptLinuxServer() throws IOException {
        // Prints Debian for -si and 12 for any other argument.
        script("lsb_release", "[ \"$1\" = -si ] && echo Debian || echo 12");
        script("uname", "echo 6.1.0-test");
        script("uptime", "echo ' 10:00:00 up 3 days,  4:05,  1 user,  load average: 0.15, 0.10, 0.05'");
        // Lists two names, apache2 and ssh, like a folder of service scripts.
        script("ls", "printf 'apache2\\nssh\\n'");
        script("ps", "echo 'USER PID %CPU %MEM VSZ RSS TTY STAT START TIME COMMAND'\n"
                + "echo 'root 1 0.0 0.1 1000 100 ? Ss 09:00 0:01 init'\n"
                + "echo 'www 20 1.5 2.5 9000 900 ? S 09:00 0:07 apache2'");
        // Prints 1 when the second argument contains apache and 0 otherwise, like a process count.
        script("pgrep", "case \"$2\" in *apache*) echo 1;; *) echo 0;; esac");
        // the service runs while its state file is there
        script("service", "f=\"$(dirname \"$0\")/$1.running\"\n"
                + "case \"$2\" in\n"
                + "start|restart) touch \"$f\"; echo \"Starting $1\";;\n"
                + "stop) rm -f \"$f\"; echo \"Stopping $1\";;\n"
                + "status) [ -f \"$f\" ] && echo \"$1 is running\" || echo \"$1 is not running\";;\n"
                + "esac");
        // apache2 starts out running, because its empty state file already exists.
        script("apache2.running", "");
    }

    @Override
    public void close() throws IOException {
        // stop(true) closes immediately, without waiting for open sessions.
        sshd.stop(true);
    }
}
