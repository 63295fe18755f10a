/*
 * Runs as a JUnit test to start the servers and launch Login from its launcher intent. It then
 * signs in with the institution, user and password system properties, or their defaults, and
 * prints and screenshots each screen it reaches. When sign-in does not end the login screen, it
 * records that screen as login-failed and stops before Main.
 */
package com.next.vula;

import android.app.Activity;

import com.rennevio.vulapackage.Login;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the stand-in servers, launches Login from its launcher intent,
 * signs in with -Dinstitution, -Duser and -Dpassword and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.startServers();
        Login login = AppDriver.launch();
        show(login, "login");
        AppDriver.signIn(login, System.getProperty("institution", "University of Cape Town"),
                System.getProperty("user", "stu001"), System.getProperty("password", "pass1"));
        // If the login screen is still open, sign-in failed, and there is no Main screen to wait
        // for.
        if (!AppDriver.loginEnded(login)) {
            show(login, "login-failed");
            return;
        }
        Main main = AppDriver.next(login, Main.class);
        // The home screen counts as loaded once Content holds more than one text.
        AppDriver.waitFor("the home screen", () -> AppDriver.texts(main.findViewById(com.rennevio.vulapackage.R.id.Content)).size() > 1);
        show(main, "main");
    }

    private static void show(Activity a, String name) {
        System.out.println(AppDriver.describe(a));
        // If screen.outdir is unset, getProperty returns null, and File(null, name) then resolves
        // the file name against the working directory.
        File png = new File(System.getProperty("screen.outdir"), "screen-" + name + ".png");
        // The path is printed only when screenshot reports that it wrote the file.
        if (AppDriver.screenshot(a, png)) System.out.println("saved " + png);
    }
}
