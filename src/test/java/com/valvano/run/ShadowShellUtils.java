package com.valvano.run;

import com.blankj.utilcode.util.ShellUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Under Robolectric the app's shell commands (sysctl, ifconfig eth0, ip route, as root) would run
 * on this machine itself. Every ShellUtils.execCmd form ends in this one, which keeps the commands
 * the app gives and runs none: the app's code runs up to the system call, the host stays as it is.
 */
@Implements(ShellUtils.class)
public class ShadowShellUtils {
    public static final List<String> commands = new CopyOnWriteArrayList<>();

    @Implementation
    protected static ShellUtils.CommandResult execCmd(String[] cmds, String[] envp, boolean isRooted, boolean isNeedResultMsg) {
        commands.addAll(Arrays.asList(cmds));
        return new ShellUtils.CommandResult(1, "", "not run on this host");
    }
}
