package app.core;

import android.app.Application;

/** The application's base type; PTTClientApplication is the one application class. */
public abstract class AppContextHolder extends Application {
}
