package com.selletor.colortrax;

import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command: StartTest in Robolectric's native graphics, which has no Linux-on-Arm
 * build, so it is run by name only (mvn test -Dtest=StartShot -Dshot=FILE).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartShot extends StartTest {
}
