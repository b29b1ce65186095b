// Stand-in for Connect SDK 1.6's LaunchSession (cast devices, not served here): the handle of a launched
// app or media; the stand-in keeps nothing in it.
package com.connectsdk.service.sessions;

public class LaunchSession {
}
