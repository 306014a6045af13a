package com.selletor.colortrax;

import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command: StartTest in Robolectric's native graphics, run by name
 * (mvn test -Dtest=StartShot -Dshot=FILE); the test suite keeps the default graphics mode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartShot extends StartTest {
}
