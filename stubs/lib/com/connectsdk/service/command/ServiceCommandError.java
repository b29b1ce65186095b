// Stand-in for Connect SDK 1.6's ServiceCommandError (cast devices, not served here): why a command failed.
package com.connectsdk.service.command;

public class ServiceCommandError extends Error {
    public ServiceCommandError(int code, String desc) {
        super(code + " " + desc);
    }
}
